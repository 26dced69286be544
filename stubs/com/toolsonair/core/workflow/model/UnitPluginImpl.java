// Stand-in for the workflow host's unit description annotation (the host can't be had).
package com.toolsonair.core.workflow.model;

public @interface UnitPluginImpl {
    String name();

    String version();

    long uid();

    String defaultInputTriggerUid() default "";

    String defaultInputTriggerName() default "";

    String defaultOutputTriggerUid() default "";

    String defaultOutputTriggerName() default "";

    String defaultFailTriggerUid() default "";
}
