/*
 * Substitutes placeholders in a user-supplied command, runs it through bash, and reports progress,
 * status log entries and the output file name on output ports while it runs. execute builds the
 * output path and the command and probes the input with FFmpegFrameGrabber for frame rate and
 * frame count. It then runs a ProcessExecutor on the calling thread. ProcessExecutor parses the
 * process's error stream for frame numbers to drive the progress ports and judges success by
 * whether FFmpeg's start-of-processing prompt appeared. interrupt sets the volatile isInterrupted
 * flag and kills the process through executingProcess, after which the executor deletes the
 * partial output instead of reporting a result.
 */
package plugins.units.movie;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.lib.StringUtils;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Transcodes any file using FFmpeg Can be configured using a command line parameter subsititution is used to put parameters from the unit
 * into the command
 */
@UnitDoc(doc = "Transcode an input file using a FFmpeg command")
@UnitPluginImpl(name = "FFmpeg Transcoder", version = "1.0", uid = -5876631604014734578L, defaultInputTriggerUid = "lc01", defaultOutputTriggerUid = "lc31", defaultFailTriggerUid = "lc30")
public class FFmpegTranscoderUnit extends UnitPlugin implements Interruptible {

    protected static final long serialVersionUID = -5876631604014734578L;

    // port declarations
    @PortDoc(doc = "Use a file ID which will be provided as an output Port (optional)")
    @StringPortParam(isInput = true, name = "FileID", uid = "lc08")
    public StringPort inputFileID;

    @PortDoc(doc = "Source file to transcode")
    @StringPortParam(isInput = true, name = "Input File", uid = "lc02")
    public StringPort inputInputFile;

    @PortDoc(doc = "Output directory where the transcoded file is saved")
    @StringPortParam(isInput = true, name = "Output Directory", uid = "lc03")
    public StringPort inputOutputFolder;

    @PortDoc(doc = "Prefix which is added to the name of the transcoded file")
    @StringPortParam(isInput = true, name = "Output Prefix", uid = "lc04")
    public StringPort inputOutputPrefix;

    @PortDoc(doc = "Extension of the transcoded file, e.g. mxf")
    @StringPortParam(isInput = true, name = "Output Extension", uid = "lc05")
    public StringPort inputOutputExtension;

    @PortDoc(doc = "ffmpeg command line to transcode the input file. " + "Placeholders are used to subsitute the FFmpeg binary (#FFMPEG#), the FFprobe binary (#FFPROBE#), the FFbmc binary (#FFMBC#), the FFmpeg directory (#CMDDIR#),"
            + "the input file (#INFILE#) and the output file (#OUTFILE#). Example: \"#FFMPEG# -i #INFILE# #OUTFILE#\" (without quotes)")
    @StringPortParam(isInput = true, name = "Transcoding Script", uid = "lc06")
    public StringPort inputCommand;

    @PortDoc(doc = "Logging action in LogStructureUnit")
    @AnyPortParam(isOutput = true, name = "Log", uid = "lc07")
    public AnyPort outputLog;

    @StringPortParam(isOutput = true, name = "FileID", uid = "lc28")
    public StringPort outputFileID;

    @PortDoc(doc = "Name of the resulting file")
    @StringPortParam(isOutput = true, name = "Output File", uid = "lc29")
    public StringPort outputFilename;

    @PortDoc(doc = "Gives a progress from 0-100. Enable the \"Print Direct\" Input when using on a Print String Unit")
    @DoublePortParam(isOutput = true, name = "Progress", uid = "prog")
    public DoublePort outputProgress;

    @PortDoc(doc = "Frame rate of the resulting file")
    @DoublePortParam(isOutput = true, name = "Framerate", uid = "frat")
    public DoublePort outputFrameRate;

    @PortDoc(doc = "The frame that is currently being processed. Enable the \"Print Direct\" Input when using on a Print String Unit")
    @IntegerPortParam(isOutput = true, name = "Current Processing Frame", uid = "cfra")
    public IntegerPort outputCurrentProcessingFrame;

    @PortDoc(doc = "The total number of frames")
    @IntegerPortParam(isOutput = true, name = "Total Number of Frames", uid = "ftot")
    public IntegerPort outputTotalFrames;

    @PortDoc(doc = "True if Unit is processing")
    @BooleanPortParam(isOutput = true, name = "Is Processing", uid = "bisp")
    public BooleanPort outputIsProcessing;

    /**
     * The executor for the current run; shutdownProcesses destroys it and clears the field, so a
     * second call does nothing.
     */
    private ProcessExecutor executingProcess = null;
    
    /**
     * Set only by interrupt and read in the ProcessExecutor loop; startUp clears it before each
     * run.
     */
    volatile boolean isInterrupted;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.MOVIE };
    }

    @Override
    public void setupPorts() {
        // Copies the file ID to the output port whenever the input changes, independently of
        // execute, so the ID is available before transcoding starts.
        this.setValueChangeListener(this.inputFileID, _port -> {
            this.outputFileID.set(this.inputFileID.get());
        });
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
    	isInterrupted = false;
    	return super.startUp(_workflow, _delay);
    }

    @Override
    public void execute(Workflow _workflow) {
        // get input paths and name
        String strInputFile = FileUtils.checkPath(this.inputInputFile.get(), _workflow);
        String strInputFileName = FileUtils.getNameOfFile(strInputFile);
        String strOutputDirectory = FileUtils.checkPath(this.inputOutputFolder.get(), _workflow);
        String strCommand = this.inputCommand.get();

        // A missing input name, output directory or command ends the run with no output, no log
        // entry and no trigger.
        if (!strInputFileName.isEmpty() && !strOutputDirectory.isEmpty() && !strCommand.isEmpty()) {
            String strFileID = this.inputFileID.get();

            String selPrefix = "";
            if (this.inputOutputPrefix != null) {
                selPrefix = this.inputOutputPrefix.get();
            }

            // Example: directory "/out", prefix "hd_" and extension "mxf" give "/out/hd_" followed
            // by the input file name and ".mxf".
            final String outputFile = strOutputDirectory + "/" + selPrefix + strInputFileName + "." + this.inputOutputExtension.get();

            String command = strCommand;

            // Each binary path is wrapped by StringUtils.quotate before substitution; the contains
            // checks keep binaries the command does not use from being looked up.
            if (command.contains("#FFMPEG#")) {
                command = command.replaceAll("#FFMPEG#", StringUtils.quotate(FFmpegUtils.getFFmpegExecutablePath(this)));
            }

            if (command.contains("#FFPROBE#")) {
                command = command.replaceAll("#FFPROBE#", StringUtils.quotate(FFmpegUtils.getFFprobeExecutablePath(this)));
            }

            if (command.contains("#FFMBC#")) {
                command = command.replaceAll("#FFMBC#", StringUtils.quotate(FFmpegUtils.getFFmbcExecutablePath(this)));
            }

            if (command.contains("#CMDDIR#")) {
                // The replacement literal holds four backslashes, which replaceAll reduces to two,
                // and the replaceAll below reduces them to one. So "/opt/ff tools" ends up as
                // "/opt/ff\ tools", and bash reads the space as part of the path.
                String strCommandDirectory = FFmpegUtils.getFFPath(this).replaceAll(" ", "\\\\\\\\ ");
                command = command.replaceAll("#CMDDIR#", strCommandDirectory);
            }

            // Plain replace is used here, so characters in file paths are not read as regex
            // replacement syntax; shellQuote keeps spaces and quotes inside one bash word.
            command = command.replace("#INFILE#", shellQuote(strInputFile));
            command = command.replace("#OUTFILE#", shellQuote(outputFile));

            // The input is probed first so that the frame rate and total frame count are known for
            // progress; a probe failure logs the exception and returns without starting the
            // process or firing a trigger.
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(strInputFile);
            try {
                grabber.start();
                this.outputFrameRate.set(grabber.getFrameRate());
                this.outputTotalFrames.set(grabber.getLengthInFrames());
                grabber.stop();
            } catch (FrameGrabber.Exception _e) {
                Logging.logException(_e);
                return;
            }

            // start runs the whole transcoding on the calling thread and returns only after the
            // process's error stream ends, the read fails, or an interrupt is seen.
            this.executingProcess = new ProcessExecutor( strFileID, outputFile, command );
            this.executingProcess.start();
        }
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // Kills any running process when the workflow stops, without setting isInterrupted.
        shutdownProcesses();
        return super.shutDown(_workflow);
    }

    /**
     * The flag is set before the process is destroyed, so when the executor's read returns it
     * takes the interrupted branch and deletes the partial output.
     */
    @Override
    public void interrupt() {
        this.isInterrupted = true;
        shutdownProcesses();
    }

    private void shutdownProcesses() {
        if (this.executingProcess != null) {
            executingProcess.destroy();
            executingProcess = null;
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so that bash sees
     * one literal word; for example, it's becomes 'it'\''s'.
     */
    private static String shellQuote(String _value) {
        return "'" + _value.replace("'", "'\\''") + "'";
    }

    /**
     * Each call publishes a new Structure on the log port carrying the file ID, name, state and
     * message.
     */
    private void writeLogStateEntry(String lid, String lname, String lstate, String lmsg) {
        Structure logStruct = new Structure();
        logStruct.addMember("name", lname);
        logStruct.addMember("state", lstate);
        logStruct.addMember("message", lmsg);
        logStruct.addMember("id", lid);
        this.outputLog.set(logStruct);
    }

    /**
     * Owns one bash process for one run; its start method blocks while reading the process's error
     * stream and updates the outer unit's progress ports as lines arrive.
     */
    class ProcessExecutor {
        private ProcessBuilder processBuilder;
        private Process process;
        private final String command;
        private final String fileid;
        private final String outputFile;
        
        ProcessExecutor( String _fileid, String _outputFile, String _command ) {
        	fileid = _fileid;
        	outputFile = _outputFile;
        	command = _command;
            // Running through bash -c lets the substituted command use shell quoting, escapes and
            // any other shell syntax it contains.
            this.processBuilder = new ProcessBuilder("/bin/bash", "-c", _command);
        }

        void start() {
            try {
                String lastLine = "";
                // TL_S is logged before launch. A run then ends with TL_F on success or TL_E on
                // failure, except an interrupted run, which logs no end state.
                writeLogStateEntry(fileid, "", "TL_S", "");

                boolean didStartTranscoding = false;

                debug("Transcoding command: " + this.command);
                this.process = processBuilder.start();

                // Only the error stream is read, since FFmpeg writes its progress and messages
                // there.
                try (InputStream es = this.process.getErrorStream();
                        InputStreamReader esr = new InputStreamReader(es);
                        BufferedReader ebr = new BufferedReader(esr);) {
                    String line = null;
                    while (!isInterrupted && (line = ebr.readLine()) != null) {
                        // FFmpeg prints this prompt once it begins processing; seeing it marks the
                        // run as started, and the prompt line itself is not analysed for frame
                        // numbers.
                        if (line.startsWith("Press [q] to stop, [?] for help")) {
                            didStartTranscoding = true;
                        } else if (!isInterrupted) {
                            analyseLine(line);
                        }
                        // Is Processing turns true on the first line read and goes back to false
                        // through finishTranscoding, clearOutputs or the interrupted branch.
                        if (!outputIsProcessing.get()) {
                            outputIsProcessing.set(true);
                        }
                        lastLine = line;
                    }

                    // After a normal end of the stream, the current frame is forced to the total,
                    // which sets progress to 100 when the total is positive.
                    if (!isInterrupted) {
                        finishTranscoding();
                    }
                }

                // Success depends only on the start prompt having appeared, not on the process's
                // exit code; otherwise the last stderr line is logged as the error.
                if (!isInterrupted) {
                    if (didStartTranscoding) {
                        writeLogStateEntry(fileid, "", "TL_F", "");
                        outputFilename.set(this.outputFile);
                        setDefaultOutputTrigger();
                    } else {
                        error(lastLine);
                        writeLogStateEntry(fileid, "", "TL_E", "");
                        clearOutputs();
                    }
                } else {
                    // The interrupted branch deletes the partial output file and reports no result
                    // and no trigger.
                    debug("interrupted transcoding: removing unfinished file: " + this.outputFile);
                    Files.deleteIfExists(Paths.get(this.outputFile));
                    outputIsProcessing.set(false);
                }
            } catch (IOException e) {
                // A launch or read failure logs TL_E, zeroes every output and logs the exception
                // message.
                writeLogStateEntry(fileid, "", "TL_E", "");
                clearOutputs();
                error(e.getMessage());
            }
        }

        /**
         * Takes the first run of digits in any line containing "frame=", so a status line starting
         * "frame=  250 fps=25" sets the current frame to 250.
         */
        private void analyseLine(String line) {
            if (line.contains("frame=")) {
                String prefixPattern = ".*?";
                String digitsPattern = "(\\d+)";
                Pattern p = Pattern.compile(prefixPattern + digitsPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher m = p.matcher(line);

                if (m.find()) {
                    String frameNumber = m.group(1);
                    setCurrentProcessingFrame(Integer.parseInt(frameNumber));
                }
            }
        }

        /**
         * Zeroes the numeric outputs and clears Is Processing, so a failed run leaves no stale
         * progress behind.
         */
        private void clearOutputs() {
            outputFrameRate.set(0.0);
            outputProgress.set(0.0);
            outputCurrentProcessingFrame.set(0);
            outputTotalFrames.set(0);
            outputIsProcessing.set(false);
        }

        private void finishTranscoding() {
            setCurrentProcessingFrame(outputTotalFrames.get());
            outputIsProcessing.set(false);
        }

        private void setCurrentProcessingFrame(int _fr) {
            outputCurrentProcessingFrame.set(_fr);
            calculateProgress();
        }

        /**
         * Progress is a percentage: frame 250 of 1000 gives 25.0, and a current or total of zero
         * gives 0 instead of dividing by zero.
         */
        private void calculateProgress() {
            if (outputCurrentProcessingFrame != null) {
                double currentProgress = 0;
                if (outputCurrentProcessingFrame.get() == 0) {
                    currentProgress = 0;
                } else if (outputTotalFrames != null) {
                    if (outputTotalFrames.get() == 0) {
                        currentProgress = 0;
                    } else {
                        currentProgress = (double) outputCurrentProcessingFrame.get() / (double) outputTotalFrames.get() * 100;
                    }
                }
                outputProgress.set(currentProgress);
            }
        }

        /**
         * Nulling process and processBuilder makes repeated calls do nothing, while start keeps
         * reading from the stream it already opened.
         */
        void destroy() {
            if (this.process != null) {
                this.process.toHandle().destroy(); // leaves the streams open, so that start() sees the interrupt and removes the file
                this.process = null;
            }
            this.processBuilder = null;
        }
    }
}
