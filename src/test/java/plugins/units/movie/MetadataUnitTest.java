/*
 * Runs MetadataUnit on a clip whose video is not the first stream, and checks timebase, durations,
 * file and completion flag. An empty path must leave the flag false and fire nothing.
 */
package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataUnitTest {

    @Test
    void readsTimebaseAndDurationBehindAnAudioStream(@TempDir Path _dir) throws Exception {
        // Stream 0 is a 2 second sine tone and stream 1 a 30 frames per second picture, so the
        // unit must look past the audio. Two seconds at 30 gives 60 frames, and the timebase reads
        // as the frame rate 30.
        String clip = TestUnits.clip(_dir, "clip.mov", "-f", "lavfi", "-i", "sine=duration=2",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=30:duration=2", "-map", "0:a", "-map", "1:v");
        MetadataUnit unit = TestUnits.run("MetadataUnit", "Input Movie", clip);
        assertEquals(List.of("30", "2.0", "60.0", clip), List.of(unit.outputTimebase.get(), unit.outputDurationInSec.get(),
                unit.outputDurationInFrames.get(), unit.outputFile.get()));
        assertTrue(unit.outputCompleted.get());
        assertTrue(unit.isOutputTriggerFired());
    }

    @Test
    void emptyInputRunsNothing() throws Exception {
        MetadataUnit unit = TestUnits.run("MetadataUnit", "Input Movie", "");
        assertFalse(unit.outputCompleted.get());
        assertFalse(unit.isOutputTriggerFired());
    }
}
