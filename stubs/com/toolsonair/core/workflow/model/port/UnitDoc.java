// Stand-in for the workflow host's unit documentation annotation (the host can't be had).
package com.toolsonair.core.workflow.model.port;

public @interface UnitDoc {
    String doc();
}
