// Stand-in for the workflow host's text port (the host can't be had); its value starts as "".
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

public class StringPort extends Variable<String> {
    public StringPort(UnitPlugin _unit, String _name) {
        super(_unit, _name, "");
    }

    @Override
    public void setStringValue(String _text) {
        set(_text);
    }

    public void setDoubleValue(double _value) {
        set(String.valueOf(_value));
    }
}
