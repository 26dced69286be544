/*
 * Runs MovieTranscoderUnit on generated 320x240 clips and checks each written file by running
 * MovieProbeUnit over it through probe(). Each test gets its own temporary dir holding both input
 * and output, so clip.mp4 in Matroska targets clip.mkv there. The copy-mode tests place an old
 * file at that name first. The codec test replaces the static lists of FFmpegUtils, which all
 * tests of the run share, and restores them afterwards.
 */
package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.toolsonair.core.lib.FFmpegUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovieTranscoderUnitTest {
    @TempDir
    Path dir;

    private String clip(int _seconds) throws Exception {
        return TestUnits.clip(dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + _seconds);
    }

    /** Format (Short), Video Codec (Short), width and height of the movie, as MovieProbeUnit reads them. */
    private static List<Object> probe(String _movie) throws Exception {
        MovieProbeUnit probe = TestUnits.run("MovieProbeUnit", "Input Movie", _movie);
        return List.of(probe.outputFormat.getStringValue(), probe.outputVideoCodec.getStringValue(),
                probe.outputMovieWidth.get(), probe.outputMovieHeight.get());
    }

    @Test
    void replacesTheTargetInFormatCodecAndSize() throws Exception {
        String input = clip(1);
        Path target = dir.resolve("clip.mkv");
        Files.writeString(target, "old");
        // The target already holds the text old, and no copy mode is given, so the unit must
        // overwrite it. The probe then shows a real Matroska file with MPEG-4 video at half the
        // input width and height.
        MovieTranscoderUnit unit = TestUnits.run("MovieTranscoderUnit", "Input Movie", input, "Output Directory", dir.toString(),
                "Format (Short)", "matroska", "Codec (Short)", "mpeg4", "Output Movie Width", "160", "Output Movie Height", "120");
        assertEquals(target.toString(), unit.outputFilename.get());
        assertEquals(List.of("matroska", "mpeg4", 160, 120), probe(target.toString()));
        assertTrue(unit.isOutputTriggerFired());
    }

    @Test
    void raiseErrorLeavesAnExistingTarget() throws Exception {
        // With RAISE_ERROR the old file must stay as it was, the file name must be empty and no
        // trigger may fire.
        Path target = Files.writeString(dir.resolve("clip.mkv"), "old");
        MovieTranscoderUnit unit = TestUnits.run("MovieTranscoderUnit", "Input Movie", clip(1), "Output Directory", dir.toString(),
                "Format (Short)", "matroska", "Copy Mode", "RAISE_ERROR");
        assertEquals("old", Files.readString(target));
        assertEquals("", unit.outputFilename.get());
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void renameNewFileWritesBesideTheTarget() throws Exception {
        String input = clip(1);
        Files.writeString(dir.resolve("clip.mkv"), "old");
        // The first pass writes clip_v2.mkv. In the second, the literal <milliseconds> becomes the
        // current time in milliseconds, 13 digits as the pattern expects. Both passes leave
        // clip.mkv holding old, which the last assertion checks.
        for (String postfix : new String[] { "_v2", "<milliseconds>" }) {
            MovieTranscoderUnit unit = TestUnits.run("MovieTranscoderUnit", "Input Movie", input, "Output Directory", dir.toString(),
                    "Format (Short)", "matroska", "Copy Mode", "RENAME_NEW_FILE", "Renaming Postfix", postfix);
            String output = unit.outputFilename.get();
            assertTrue(output.matches(".*/clip_(v2|\\d{13})\\.mkv"), output);
            assertEquals("matroska", probe(output).get(0));
            assertTrue(unit.isOutputTriggerFired());
        }
        assertEquals("old", Files.readString(dir.resolve("clip.mkv")));
    }

    @Test
    void codecListComesFromTheConfigurationFile() throws Exception {
        // Saved to be put back in finally, because loading a configuration file replaces these
        // static lists for the whole test run.
        String[] codecs = FFmpegUtils.ffmpegCodec;
        String[] codecNames = FFmpegUtils.ffmpegCodecNames;
        try {
            Path configuration = Files.writeString(dir.resolve("codecs.txt"), "mjpeg;Motion JPEG\nmpeg4;MPEG-4 part 2\n");
            MovieTranscoderUnit unit = TestUnits.run("MovieTranscoderUnit", "Input Movie", clip(1), "Output Directory", dir.toString(),
                    "Format (Short)", "avi", "Codec Configuration File", configuration.toString(), "Codec (Short)", "mjpeg");
            // The new list keeps the previous entry 0 and then takes the file's short names in
            // order, so codec index 1 is mjpeg and 2 is mpeg4.
            assertArrayEquals(new String[] { codecs[0], "mjpeg", "mpeg4" }, FFmpegUtils.ffmpegCodec);
            // Choosing mjpeg by short name must also select the matching long name from the file,
            // Motion JPEG.
            assertEquals("Motion JPEG", unit.inputCodecName.getStringValue());
            assertEquals("mjpeg", probe(unit.outputFilename.get()).get(1));
        } finally {
            FFmpegUtils.ffmpegCodec = codecs;
            FFmpegUtils.ffmpegCodecNames = codecNames;
        }
    }

    @Test
    void emptyInputRunsNothing() throws Exception {
        // clip() is not called here, so the dir starts empty and must stay so: an empty input
        // writes no file.
        MovieTranscoderUnit unit = TestUnits.run("MovieTranscoderUnit", "Input Movie", "", "Output Directory", dir.toString());
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void failingFfmpegIsAnError() throws Exception {
        // A text file with a movie's name, which ffmpeg cannot read, so the unit must report an
        // empty file name and no trigger.
        String movie = Files.writeString(dir.resolve("clip.mp4"), "no movie").toString();
        MovieTranscoderUnit unit = TestUnits.run("MovieTranscoderUnit", "Input Movie", movie, "Output Directory", dir.toString(),
                "Format (Short)", "matroska");
        assertEquals("", unit.outputFilename.get());
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void interruptStopsFfmpegAndRemovesTheFile() throws Exception {
        Path output = dir.resolve("clip.mkv");
        MovieTranscoderUnit unit = TestUnits.create("MovieTranscoderUnit", "Input Movie", clip(20), "Output Directory", dir.toString(),
                "Format (Short)", "matroska", "Additional Argument", "-vf realtime");
        TestUnits.executeAndInterrupt(unit, () -> Files.exists(output));
        // After the interrupt the unit must delete the partial target; executeAndInterrupt has
        // already checked that ffmpeg ended.
        assertFalse(Files.exists(output));
    }
}
