// Stand-in for the workflow host's unit base class (the host can't be had): started-up state, output trigger mark,
// registered inputs and the value-change listeners that their ports call.
package com.toolsonair.core.workflow.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class UnitPlugin {
    private final List<Variable<?>> inputs = new ArrayList<>();
    private final Map<Variable<?>, Consumer<Variable<?>>> valueChangeListeners = new HashMap<>();
    private Consumer<Variable<?>> inputValueChangeListener;
    private Workflow workflow;
    private boolean startedUp;
    private boolean outputTriggerFired;

    public abstract UnitCategory[] getCategories();

    public abstract void execute(Workflow _workflow);

    public void setupPorts() {
    }

    public boolean startUp(Workflow _workflow, long _delay) {
        workflow = _workflow;
        startedUp = true;
        return true;
    }

    public boolean shutDown(Workflow _workflow) {
        startedUp = false;
        return true;
    }

    public boolean isStartedUp() {
        return startedUp;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setDefaultOutputTrigger() {
        outputTriggerFired = true;
    }

    public void resetOutputTriggerPorts() {
        outputTriggerFired = false;
    }

    public boolean isOutputTriggerFired() {
        return outputTriggerFired;
    }

    public void addInput(Variable<?> _port) {
        inputs.add(_port);
    }

    public List<Variable<?>> getInputs() {
        return inputs;
    }

    public void setValueChangeListener(Variable<?> _port, Consumer<Variable<?>> _listener) {
        valueChangeListeners.put(_port, _listener);
    }

    public void setInputValueChangeListener(Consumer<Variable<?>> _listener) {
        inputValueChangeListener = _listener;
    }

    /** Called by a port whenever its value is set. */
    public void valueChanged(Variable<?> _port) {
        Consumer<Variable<?>> listener = valueChangeListeners.get(_port);
        if (listener != null) {
            listener.accept(_port);
        }
        if (inputValueChangeListener != null && inputs.contains(_port)) {
            inputValueChangeListener.accept(_port);
        }
    }

    protected static String PORT_UID(String _uid) {
        return _uid;
    }

    public void debug(String _message) {
        log("DEBUG", _message);
    }

    public void trace(String _message) {
        log("TRACE", _message);
    }

    public void error(String _message) {
        log("ERROR", _message);
    }

    private void log(String _level, String _message) {
        System.err.println(_level + " [" + getClass().getSimpleName() + "] " + _message);
    }
}
