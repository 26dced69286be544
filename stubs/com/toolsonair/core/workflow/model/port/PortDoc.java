// Stand-in for the workflow host's port documentation annotation (the host can't be had).
package com.toolsonair.core.workflow.model.port;

public @interface PortDoc {
    String doc();
}
