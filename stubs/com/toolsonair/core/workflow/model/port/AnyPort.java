// Stand-in for the workflow host's port of any value (the host can't be had); its value starts as null.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

public class AnyPort extends Variable<Object> {
    public AnyPort(UnitPlugin _unit, String _name) {
        super(_unit, _name, null);
    }

    @Override
    public void setStringValue(String _text) {
        set(_text);
    }
}
