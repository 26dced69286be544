package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.workflow.model.UnitPlugin;

import host.UnitRunner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Makes clips with the bundled ffmpeg, and runs units as the host does. */
final class TestUnits {
    private TestUnits() {
    }

    /** Writes dir/name with ffmpeg from the given arguments (lavfi sources and filters). */
    static String clip(Path _dir, String _name, String... _ffmpegArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(FFmpegUtils.getFFmpegExecutablePath(null), "-v", "error", "-y"));
        Collections.addAll(command, _ffmpegArgs);
        String path = _dir.resolve(_name).toString();
        command.add(path);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return path;
    }

    /** Creates the unit through the runner, sets the inputs given as name, value pairs, and executes it. */
    @SuppressWarnings("unchecked")
    static <U extends UnitPlugin> U run(String _unitName, String... _inputs) throws Exception {
        U unit = (U) UnitRunner.create(_unitName);
        for (int i = 0; i < _inputs.length; i += 2) {
            UnitRunner.set(unit, _inputs[i], _inputs[i + 1]);
        }
        unit.execute(unit.getWorkflow());
        return unit;
    }
}
