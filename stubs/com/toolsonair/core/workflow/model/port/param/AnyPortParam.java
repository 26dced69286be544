// Stand-in for the workflow host's any port annotation (the host can't be had), read by the runner at run time.
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AnyPortParam {
    boolean isInput() default false;

    boolean isOutput() default false;

    String name();

    String uid();
}
