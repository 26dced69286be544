package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.UnitPlugin;

import host.UnitRunner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Makes clips with the bundled ffmpeg, and runs units as the host does. */
final class TestUnits {
    private TestUnits() {
    }

    /** Writes dir/name with ffmpeg from the given arguments (lavfi sources and filters). */
    static String clip(Path _dir, String _name, String... _ffmpegArgs) throws Exception {
        // "-v error" keeps ffmpeg's output to errors, and "-y" lets it overwrite without asking.
        List<String> command = new ArrayList<>(List.of(FFmpegUtils.getFFmpegExecutablePath(null), "-v", "error", "-y"));
        Collections.addAll(command, _ffmpegArgs);
        String path = _dir.resolve(_name).toString();
        command.add(path);
        // inheritIO sends ffmpeg's errors to the test output and cannot stall it on a full pipe;
        // any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return path;
    }

    /** Creates the unit through the runner and sets the inputs given as name, value pairs. */
    @SuppressWarnings("unchecked")
    static <U extends UnitPlugin> U create(String _unitName, String... _inputs) throws Exception {
        U unit = (U) UnitRunner.create(_unitName);
        // The inputs are name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < _inputs.length; i += 2) {
            UnitRunner.set(unit, _inputs[i], _inputs[i + 1]);
        }
        return unit;
    }

    /** Creates the unit, sets its inputs and executes it. */
    static <U extends UnitPlugin> U run(String _unitName, String... _inputs) throws Exception {
        U unit = create(_unitName, _inputs);
        unit.execute(unit.getWorkflow());
        return unit;
    }

    /** Executes the unit, interrupts it from another thread once it is running, and checks that its ffmpeg ends. */
    static void executeAndInterrupt(UnitPlugin _unit, BooleanSupplier _running) throws Exception {
        // The interrupter polls every 50 ms until the unit is really running, since an interrupt
        // before ffmpeg starts would test nothing; the condition must become true or join never
        // returns.
        Thread interrupter = new Thread(() -> {
            while (!_running.getAsBoolean()) {
                LockSupport.parkNanos(50_000_000);
            }
            ((Interruptible) _unit).interrupt();
        });
        interrupter.start();
        // Runs on the test thread and returns once the unit has handled the interrupt.
        _unit.execute(_unit.getWorkflow());
        interrupter.join();
        // ffmpeg may take a moment to exit, so this waits up to 50 x 100 ms = 5 s; any child
        // process of the JVM counts.
        for (int i = 0; i < 50 && ProcessHandle.current().children().findAny().isPresent(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ProcessHandle.current().children().findAny().isPresent(), "ffmpeg still runs");
        assertFalse(_unit.isOutputTriggerFired());
    }
}
