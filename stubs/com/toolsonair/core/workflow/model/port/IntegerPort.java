// Stand-in for the workflow host's integer port (the host can't be had); its value starts as 0.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

public class IntegerPort extends Variable<Integer> {
    public IntegerPort(UnitPlugin _unit, String _name) {
        super(_unit, _name, 0);
    }

    @Override
    public void setStringValue(String _text) {
        set(Integer.valueOf(_text.trim()));
    }
}
