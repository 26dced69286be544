// Stand-in for the workflow host's boolean port (the host can't be had); its value starts as false.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

public class BooleanPort extends Variable<Boolean> {
    public BooleanPort(UnitPlugin _unit, String _name) {
        super(_unit, _name, false);
    }

    @Override
    public void setStringValue(String _text) {
        set(Boolean.valueOf(_text.trim()));
    }
}
