// Stand-in for the workflow host's index port (the host can't be had): the selected index into a list of items.
package com.toolsonair.core.workflow.model.port.index;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;

import java.util.Arrays;

public class IndexPort extends Variable<Integer> {
    private String[] items;

    public IndexPort(UnitPlugin _unit, String _name, String[] _items, String _uid) {
        super(_unit, _name, 0);
        items = _items;
    }

    public void setItems(String[] _items) {
        items = _items;
    }

    public int getIntValue() {
        return get();
    }

    /** The selected item. */
    @Override
    public String getStringValue() {
        return items[get()];
    }

    /** Selects the item of that name. */
    @Override
    public void setStringValue(String _text) {
        int index = Arrays.asList(items).indexOf(_text);
        if (index < 0) {
            throw new IllegalArgumentException(getName() + " has no item " + _text + ", only " + Arrays.toString(items));
        }
        set(index);
    }
}
