// Stand-in for the workflow host's long port (the host can't be had); its value starts as 0.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

public class LongPort extends Variable<Long> {
    public LongPort(UnitPlugin _unit, String _name) {
        super(_unit, _name, 0L);
    }

    @Override
    public void setStringValue(String _text) {
        set(Long.valueOf(_text.trim()));
    }
}
