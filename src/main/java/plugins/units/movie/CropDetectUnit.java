/*
 * Runs FFmpeg with the cropdetect filter on the input file, discards the encoded result, and turns
 * the last crop suggestion it logs into four integer output ports. execute builds the command from
 * the limit, round, reset and frame-count ports. It reads the process's error stream line by line
 * and passes the last crop line to processOutputs before firing the default output trigger.
 * interrupt may be called from another thread and only sets a volatile flag that the read loop
 * polls; startUp clears that flag before each run.
 */
package plugins.units.movie;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs the FFmpeg cropdetect filter on an input file and outputs the suggested crop area from the last reported crop line.
 */
@UnitDoc(doc = "Executes a FFmpeg crop detect on given input file, used to identify black edges in frame material")
@UnitPluginImpl(name = "FFmpeg Crop Detect", version = "1.0", uid = -5285212022391754533L, defaultInputTriggerUid = "lc01", defaultOutputTriggerUid = "lc30")
public class CropDetectUnit extends UnitPlugin implements Interruptible {

    protected static final long serialVersionUID = -5285212022391754533L;

    // port declarations
    @PortDoc(doc = "Source movie file")
    @StringPortParam(isInput = true, name = "Input File", uid = "lc02")
    public StringPort inputFile;

    /**
     * Passed as the first cropdetect argument, the black threshold; the port limits it to 0 to
     * 255.
     */
    @PortDoc(doc = "Crop Detect limit")
    @IntegerPortParam(isInput = true, name = "Limit", uid = "crpl", value = 24, minimum = 0, maximum = 255)
    public IntegerPort crpLim;

    /**
     * Second cropdetect argument; the default of 16 makes FFmpeg round the suggested width and
     * height to multiples of 16.
     */
    @PortDoc(doc = "Round value, The value which the width/height should be divisible by")
    @IntegerPortParam(isInput = true, name = "Round", uid = "crpr", value = 16)
    public IntegerPort crpRound;

    @PortDoc(doc = "Determines after how many frames cropdetect will reset the previously detected largest video area and start over to detect the current optimal crop area")
    @IntegerPortParam(isInput = true, name = "Reset Count", uid = "crre", value = 0)
    public IntegerPort crpReset;

    /**
     * Zero leaves out -vframes so FFmpeg scans the whole file; any positive value is passed as the
     * -vframes limit.
     */
    @PortDoc(doc = "Number of frames to check, if 0 then all will be checked")
    @IntegerPortParam(isInput = true, name = "Frames To Check", uid = "fram", value = 0, minimum = 0)
    public IntegerPort framesToCheck;

    @PortDoc(doc = "Suggested Crop Width")
    @IntegerPortParam(isOutput = true, name = "Crop Width", uid = "crpw")
    public IntegerPort cropWidth;

    @PortDoc(doc = "Suggested Crop Height")
    @IntegerPortParam(isOutput = true, name = "Crop Height", uid = "crph")
    public IntegerPort cropHeight;

    @PortDoc(doc = "Suggested Crop X")
    @IntegerPortParam(isOutput = true, name = "Crop X", uid = "crpx")
    public IntegerPort cropX;

    @PortDoc(doc = "Suggested Crop Y")
    @IntegerPortParam(isOutput = true, name = "Crop Y", uid = "crpy")
    public IntegerPort cropY;

    /**
     * Written by interrupt on another thread and polled by the read loop in execute; volatile
     * makes the change visible without locking.
     */
    volatile boolean isInterrupted;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.MOVIE };
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
    	// Clears a flag left over from an earlier interrupt; otherwise every later run would leave
    	// its read loop at once and set no outputs.
    	isInterrupted = false;
    	return super.startUp(_workflow, _delay);
    }

    public void interrupt() {
        isInterrupted = true;
    }

    @Override
    public void execute(Workflow _workflow) {
        // get input paths and name
        String strInputFile = FileUtils.checkPath(this.inputFile.get(), _workflow);
        String strInputFileName = FileUtils.getNameOfFile(strInputFile);

        // An empty file name skips the run entirely, so no outputs are set and no trigger fires.
        if (!strInputFileName.isEmpty()) {
            // With the defaults this yields "cropdetect=24:16:0", giving limit, round and reset in
            // the filter's positional order.
            String cropdetectCommand = "cropdetect=" + this.crpLim.get() + ":" + this.crpRound.get() + ":" + this.crpReset.get();

            ArrayList<String> command = new ArrayList<String>();
            command.add(FFmpegUtils.getFFmpegExecutablePath(this));
            command.add("-i");
            command.add(strInputFile);
            command.add("-vf");
            command.add(cropdetectCommand);
            if (this.framesToCheck.get() > 0) {
                command.add("-vframes");
                command.add(String.valueOf(this.framesToCheck.get()));
            }
            // The null muxer with output "-" makes FFmpeg decode and filter the frames without
            // writing a file.
            command.add("-f");
            command.add("null");
            command.add("-");

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process pr = null;
            // If FFmpeg cannot be launched, the failure is logged and execute returns with no
            // outputs and no trigger.
            try {
                pr = processBuilder.start();
            } catch (IOException _e) {
                Logging.logException("Error during process execution: ", _e);
                return;
            }

            // FFmpeg writes its log, including the cropdetect reports, to the error stream, so
            // only that stream is read.
            try (InputStream es = pr.getErrorStream();
                    InputStreamReader esr = new InputStreamReader(es);
                    BufferedReader ebr = new BufferedReader(esr);) {
                String line, lastLine = null;
                // The flag is checked before each read, so an interrupt is noticed only when the
                // next line arrives or the stream ends.
                while (!this.isInterrupted && (line = ebr.readLine()) != null) {
                    Logging.info(line);
                    // Only the most recent crop line is kept, so the outputs come from the last
                    // suggestion FFmpeg reported.
                    if (line.contains("crop=")) {
                        lastLine = line;
                    }
                }
                if (this.isInterrupted) pr.destroy(); // ffmpeg does not stop when its error stream is closed

                // Outputs and the trigger are set only for an uninterrupted run that reported at
                // least one crop line.
                if (!this.isInterrupted && (lastLine != null)) {
                    processOutputs(lastLine);
                    setDefaultOutputTrigger();
                }
            } catch (IOException _e) {
                Logging.logException("Error during ffmpeg input stream reading: ", _e);
            }
        }
    }

    /**
     * Example: a line ending in "crop=1920:800:0:140" sets width 1920, height 800, X 0 and Y 140.
     * lastIndexOf picks the final "crop=" in the line, and the offset of 5 skips that text itself.
     */
    private void processOutputs(String _commandReturn) {
        int idx = _commandReturn.lastIndexOf("crop=");
        if (idx != -1) {
            String sub = _commandReturn.substring(idx + 5);
            // The fields come in width, height, x, y order; a non-numeric field makes parseInt
            // throw NumberFormatException, which is not caught here or in execute.
            String[] subs = sub.split(":");
            this.cropWidth.setValue(Integer.parseInt(subs[0]));
            this.cropHeight.setValue(Integer.parseInt(subs[1]));
            this.cropX.setValue(Integer.parseInt(subs[2]));
            this.cropY.setValue(Integer.parseInt(subs[3]));
        }
    }
}
