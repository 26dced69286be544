// Stand-in for the workflow host's unit categories (the host can't be had): only the one that the units use.
package com.toolsonair.core.workflow.model;

public enum UnitCategory {
    MOVIE
}
