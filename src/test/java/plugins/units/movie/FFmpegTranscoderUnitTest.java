/*
 * Drives FFmpegTranscoderUnit with scripts that contain #FFMPEG#, #INFILE# and #OUTFILE#, and
 * checks outputs, log and trigger for a good run, a failing ffmpeg, a missing input and an
 * interrupt. The dir field is a fresh temporary folder for each test. clip() writes the source
 * into it, and transcode() writes the result there too, with prefix t_, extension mkv and FileID
 * id3.
 */
package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FFmpegTranscoderUnitTest {
    @TempDir
    Path dir;

    /**
     * A 160x120 test picture at 25 frames per second; the seconds set its length and so its frame
     * count.
     */
    private String clip(int _seconds) throws Exception {
        return TestUnits.clip(dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=" + _seconds);
    }

    private FFmpegTranscoderUnit transcode(String _input, String _script) throws Exception {
        return TestUnits.run("FFmpegTranscoderUnit", "Input File", _input, "Output Directory", dir.toString(),
                "Output Prefix", "t_", "Output Extension", "mkv", "Transcoding Script", _script, "FileID", "id3");
    }

    @Test
    void transcodesWithTheCommand() throws Exception {
        FFmpegTranscoderUnit unit = transcode(clip(1), "#FFMPEG# -i #INFILE# -y #OUTFILE#");
        // Prefix, input base name and extension: t_ + clip + .mkv.
        String output = dir.resolve("t_clip.mkv").toString();
        assertTrue(Files.size(Path.of(output)) > 0);
        assertEquals(List.of(output, "id3"), List.of(unit.outputFilename.get(), unit.outputFileID.get()));
        // The frame rate is the clip's 25, and progress ends at 100.
        assertEquals(List.of(25.0, 100.0), List.of(unit.outputFrameRate.get(), unit.outputProgress.get()));
        // One second at 25 frames per second gives 25 frames.
        assertEquals(25, unit.outputTotalFrames.get());
        assertTrue(unit.outputLog.get().toString().contains("state=TL_F"));
        assertTrue(unit.isOutputTriggerFired());
    }

    @Test
    void failingFfmpegClearsTheOutputs() throws Exception {
        // ffmpeg does not know this encoder name and exits with an error, after which frame rate
        // and frame count must read 0.
        FFmpegTranscoderUnit unit = transcode(clip(1), "#FFMPEG# -i #INFILE# -c:v no_such_codec -y #OUTFILE#");
        assertTrue(unit.outputLog.get().toString().contains("state=TL_E"));
        assertEquals(List.of(0.0, 0), List.of(unit.outputFrameRate.get(), unit.outputTotalFrames.get()));
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void missingInputRunsNothing() throws Exception {
        FFmpegTranscoderUnit unit = transcode(dir.resolve("missing.mp4").toString(), "#FFMPEG# -i #INFILE# -y #OUTFILE#");
        // A null log shows that no ffmpeg was started at all, unlike the failing case, which logs
        // its error state.
        assertNull(unit.outputLog.get());
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void interruptStopsFfmpegAndRemovesTheFile() throws Exception {
        // No prefix is set, so the target is clip.mkv. -re makes ffmpeg read the 20 second clip at
        // its own pace, so the run lasts long enough to be interrupted once a frame is reported.
        FFmpegTranscoderUnit unit = TestUnits.create("FFmpegTranscoderUnit", "Input File", clip(20), "Output Directory", dir.toString(),
                "Output Extension", "mkv", "Transcoding Script", "#FFMPEG# -re -i #INFILE# -y #OUTFILE#");
        TestUnits.executeAndInterrupt(unit, () -> unit.outputCurrentProcessingFrame.get() > 0);
        // executeAndInterrupt has already checked that no child process remains; the half-written
        // file must also be gone.
        assertFalse(Files.exists(dir.resolve("clip.mkv")));
    }
}
