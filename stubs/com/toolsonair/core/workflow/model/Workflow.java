// Stand-in for the workflow host's Workflow (the host can't be had): the units only hand it on.
package com.toolsonair.core.workflow.model;

public class Workflow {
}
