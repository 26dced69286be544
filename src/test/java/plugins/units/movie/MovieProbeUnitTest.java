/*
 * Runs MovieProbeUnit on generated clips and checks the stream counts, size, frame rate, frame
 * count, format and codec it reports. It also checks the choice of a stream by number, and that a
 * missing file leaves the JSON empty and fires nothing.
 */
package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovieProbeUnitTest {

    @Test
    void probesVideoAndAudioStreams(@TempDir Path _dir) throws Exception {
        // One 320x240 video stream at 25 frames per second and one sine audio stream, both 2
        // seconds long: 2 streams and 50 frames.
        String clip = TestUnits.clip(_dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2");
        MovieProbeUnit unit = TestUnits.run("MovieProbeUnit", "Input Movie", clip);
        assertEquals(List.of(2, 1, 1, 320, 240, 50), List.of(unit.outputNrOfStreams.get(), unit.outputNrOfVideoStreams.get(),
                unit.outputNrOfAudioStreams.get(), unit.outputMovieWidth.get(), unit.outputMovieHeight.get(), unit.outputDurationInFrames.get()));
        // ffprobe names the format of an mp4 file as a comma list that starts with mov, so mov is
        // expected here rather than mp4.
        assertEquals(List.of("mov", "h264"), List.of(unit.outputFormat.getStringValue(), unit.outputVideoCodec.getStringValue()));
        assertEquals(25.0, unit.outputFramerate.get());
        // The size output must match the byte length of the file on disk.
        assertEquals(new File(clip).length(), unit.outputSizeInBytes.get());
        assertTrue(unit.isOutputTriggerFired());
    }

    @Test
    void probesTheGivenStreamNumber(@TempDir Path _dir) throws Exception {
        // Two video streams in one file. Stream numbers count from 0, so 1 selects the 160x120
        // stream at 10 frames per second, and its 1 second gives 10 frames.
        String clip = TestUnits.clip(_dir, "two.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-map", "0", "-map", "1");
        MovieProbeUnit unit = TestUnits.run("MovieProbeUnit", "Input Movie", clip, "Stream Number", "1");
        assertEquals(List.of(160, 120, 10), List.of(unit.outputMovieWidth.get(), unit.outputMovieHeight.get(), unit.outputDurationInFrames.get()));
        assertTrue(unit.isOutputTriggerFired());
        unit.inputStreamNumber.set(2); // there is no third stream
        // The trigger is still set from the first run, so the next assertion holds only if this
        // second execute clears it.
        unit.execute(unit.getWorkflow());
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void missingFileIsAnError(@TempDir Path _dir) throws Exception {
        MovieProbeUnit unit = TestUnits.run("MovieProbeUnit", "Input Movie", _dir.resolve("missing.mp4").toString());
        assertEquals("", unit.outputJSON.get());
        assertFalse(unit.isOutputTriggerFired());
    }
}
