/*
 * Runs ThumbnailUnit and checks the written image, the FileID passed through, the log's state
 * entry and the trigger. It covers a good run, an input with no base name, an unreadable movie and
 * an interrupt during encoding. The image takes its name from the input's base name and the
 * format, so clip.mp4 with PNG gives clip.png in the output dir.
 */
package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThumbnailUnitTest {

    @Test
    void writesAFrameOfTheAskedSize(@TempDir Path _dir) throws Exception {
        String clip = TestUnits.clip(_dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1");
        // A 320x240 frame is asked for at 160x90. The read-back picture must have exactly the
        // asked size, even though its aspect ratio differs from the clip's.
        ThumbnailUnit unit = TestUnits.run("ThumbnailUnit", "Input Movie", clip, "Output Directory", _dir.toString(),
                "Output Width", "160", "Output Height", "90", "Format", "PNG", "FileID", "id7");
        String image = _dir.resolve("clip.png").toString();
        assertEquals(List.of(image, "id7"), List.of(unit.outputFilename.get(), unit.outputFileID.get()));
        BufferedImage picture = ImageIO.read(new File(image));
        assertEquals(List.of(160, 90), List.of(picture.getWidth(), picture.getHeight()));
        assertTrue(unit.outputLog.get().toString().contains("state=TN_F"));
        assertTrue(unit.isOutputTriggerFired());
    }

    @Test
    void inputWithoutANameWritesNothing(@TempDir Path _dir) throws Exception {
        // The file name .mp4 has nothing before its extension. An empty dir and a null log
        // afterwards show that ffmpeg was never started.
        ThumbnailUnit unit = TestUnits.run("ThumbnailUnit", "Input Movie", _dir.resolve(".mp4").toString(),
                "Output Directory", _dir.toString(), "Output Width", "160", "Output Height", "90");
        try (var files = Files.list(_dir)) {
            assertEquals(0, files.count());
        }
        assertNull(unit.outputLog.get());
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void failingFfmpegIsAnError(@TempDir Path _dir) throws Exception {
        // A text file named clip.mp4: ffmpeg fails on it, so the file name must be empty and the
        // log must carry the error state.
        String movie = Files.writeString(_dir.resolve("clip.mp4"), "no movie").toString();
        ThumbnailUnit unit = TestUnits.run("ThumbnailUnit", "Input Movie", movie, "Output Directory", _dir.toString(),
                "Output Width", "160", "Output Height", "90");
        assertEquals("", unit.outputFilename.get());
        assertTrue(unit.outputLog.get().toString().contains("state=TN_E"));
        assertFalse(unit.isOutputTriggerFired());
    }

    @Test
    void interruptRemovesTheUnfinishedFile(@TempDir Path _dir) throws Exception {
        String clip = TestUnits.clip(_dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1");
        // A 6000x4500 PNG makes encoding slow enough that a child process with over 300 ms of CPU
        // time is still working when it is interrupted.
        ThumbnailUnit unit = TestUnits.create("ThumbnailUnit", "Input Movie", clip, "Output Directory", _dir.toString(),
                "Output Width", "6000", "Output Height", "4500", "Format", "PNG");
        // ffmpeg, stopped while it encodes the large image, still writes it
        TestUnits.executeAndInterrupt(unit, () -> ProcessHandle.current().children()
                .anyMatch(_p -> _p.info().totalCpuDuration().orElse(Duration.ZERO).toMillis() > 300));
        assertFalse(Files.exists(_dir.resolve("clip.png")));
        // The log must record the stopped state, even though no trigger fires.
        assertTrue(unit.outputLog.get().toString().contains("state=TN_S"));
    }
}
