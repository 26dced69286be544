// Stand-in for the workflow host's double port (the host can't be had); its value starts as 0.0.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

public class DoublePort extends Variable<Double> {
    public DoublePort(UnitPlugin _unit, String _name) {
        super(_unit, _name, 0.0);
    }

    @Override
    public void setStringValue(String _text) {
        set(Double.valueOf(_text.trim()));
    }

    public double getDoubleValue() {
        return get();
    }
}
