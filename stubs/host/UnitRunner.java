// Stand-in for the workflow host (it can't be had): creates a unit of plugins.units.movie as the host does, sets its
// inputs, executes it and prints its outputs.
// Usage: UnitRunner <UnitName> ['Port Name=value' ...]   (an index port is set by item name)
package host;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.index.IndexPort;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public final class UnitRunner {
    private UnitRunner() {
    }

    public static void main(String[] _args) throws Exception {
        UnitPlugin unit = create(_args[0]);
        for (int i = 1; i < _args.length; i++) {
            int eq = _args[i].indexOf('=');
            set(unit, _args[i].substring(0, eq), _args[i].substring(eq + 1));
        }
        unit.execute(unit.getWorkflow());
        for (Field field : unit.getClass().getFields()) {
            Annotation param = portParam(field);
            if (param != null && (boolean) attribute(param, "isOutput")) {
                System.out.println(attribute(param, "name") + " = " + ((Variable<?>) field.get(unit)).getStringValue());
            }
        }
        System.out.println("Output trigger fired: " + unit.isOutputTriggerFired());
        unit.shutDown(unit.getWorkflow());
    }

    /** Creates the unit, its annotated ports and registers its inputs, then sets it up and starts it. */
    public static UnitPlugin create(String _unitName) throws Exception {
        UnitPlugin unit = (UnitPlugin) Class.forName("plugins.units.movie." + _unitName).getConstructor().newInstance();
        for (Field field : unit.getClass().getFields()) {
            Annotation param = portParam(field);
            if (param == null) {
                continue;
            }
            String name = (String) attribute(param, "name");
            Variable<?> port = field.getType() == IndexPort.class
                    ? new IndexPort(unit, name, new String[0], (String) attribute(param, "uid"))
                    : (Variable<?>) field.getType().getConstructor(UnitPlugin.class, String.class).newInstance(unit, name);
            Object value = attribute(param, "value");
            if (value != null) {
                port.setStringValue(String.valueOf(value));
            }
            field.set(unit, port);
            if ((boolean) attribute(param, "isInput")) {
                unit.addInput(port);
            }
        }
        unit.setupPorts();
        unit.startUp(new Workflow(), 0);
        return unit;
    }

    /** Sets the input port of that name from its text. */
    public static void set(UnitPlugin _unit, String _portName, String _value) {
        for (Variable<?> port : _unit.getInputs()) {
            if (port.getName().equals(_portName)) {
                port.setStringValue(_value);
                return;
            }
        }
        throw new IllegalArgumentException(_unit.getClass().getSimpleName() + " has no input " + _portName);
    }

    private static Annotation portParam(Field _field) {
        for (Annotation annotation : _field.getAnnotations()) {
            if (annotation.annotationType().getSimpleName().endsWith("PortParam")) {
                return annotation;
            }
        }
        return null;
    }

    private static Object attribute(Annotation _param, String _name) throws Exception {
        try {
            return _param.annotationType().getMethod(_name).invoke(_param);
        } catch (NoSuchMethodException _e) {
            return null;
        }
    }
}
