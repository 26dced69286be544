/*
 * Runs CropDetectUnit through TestUnits on a clip made by ffmpeg and checks the four crop outputs
 * and the trigger. An empty input path must leave the width at 0 and fire nothing.
 */
package plugins.units.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CropDetectUnitTest {

    @Test
    void detectsTheBlackBars(@TempDir Path _dir) throws Exception {
        // The pad filter puts the 320x200 test picture at x 0, y 20 in a 320x240 frame. That
        // leaves 20 black rows above it and 20 below, which gives the expected crop of 320x200 at
        // 0,20.
        String clip = TestUnits.clip(_dir, "bars.mp4", "-f", "lavfi", "-i", "testsrc=size=320x200:rate=25:duration=1",
                "-vf", "pad=320:240:0:20:black");
        CropDetectUnit unit = TestUnits.run("CropDetectUnit", "Input File", clip, "Round", "8");
        assertEquals(List.of(320, 200, 0, 20), List.of(unit.cropWidth.get(), unit.cropHeight.get(), unit.cropX.get(), unit.cropY.get()));
        assertTrue(unit.isOutputTriggerFired());
    }

    @Test
    void emptyInputGivesNoCrop() throws Exception {
        CropDetectUnit unit = TestUnits.run("CropDetectUnit", "Input File", "");
        assertEquals(0, unit.cropWidth.get());
        assertFalse(unit.isOutputTriggerFired());
    }
}
