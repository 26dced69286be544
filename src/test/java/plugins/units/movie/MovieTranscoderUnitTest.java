package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovieTranscoderUnitTest {
    @TempDir
    Path dir;

    @Test
    void interruptStopsFfmpegAndRemovesTheFile() throws Exception {
        String clip = TestUnits.clip(dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=20");
        Path output = dir.resolve("clip.mkv");
        MovieTranscoderUnit unit = TestUnits.create("MovieTranscoderUnit", "Input Movie", clip, "Output Directory", dir.toString(),
                "Format (Short)", "matroska", "Additional Argument", "-vf realtime");
        TestUnits.executeAndInterrupt(unit, () -> Files.exists(output));
        assertFalse(Files.exists(output));
    }
}
