// Stand-in for the workflow host's Variable (the host can't be had): a named value of a unit, which is told when it is set.
package com.toolsonair.core.workflow.model;

public abstract class Variable<T> {
    private final UnitPlugin unit;
    private final String name;
    private T value;

    protected Variable(UnitPlugin _unit, String _name, T _value) {
        unit = _unit;
        name = _name;
        value = _value;
    }

    public String getName() {
        return name;
    }

    public T get() {
        return value;
    }

    public void set(T _value) {
        value = _value;
        unit.valueChanged(this);
    }

    public T getValue() {
        return get();
    }

    public void setValue(T _value) {
        set(_value);
    }

    public String getStringValue() {
        return String.valueOf(value);
    }

    /** Sets the value from its text, as the runner reads it from the command line. */
    public abstract void setStringValue(String _text);
}
