// Stand-in for the workflow host's Interruptible (the host can't be had): a unit the host may interrupt while it runs.
package com.toolsonair.core.workflow.model;

public interface Interruptible {
    void interrupt();
}
