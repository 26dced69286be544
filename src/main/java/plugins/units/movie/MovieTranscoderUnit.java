/*
 * Transcodes one movie file by building an ffmpeg command line from the unit's input ports and
 * running it as a child process whose output lines are logged through debug. execute checks that
 * the input path names a file and sets isTranscoding so that a trigger during a run is ignored. It
 * then calls doTranscoding, which derives the target name, applies the copy mode, assembles the
 * arguments and hands them to a ProcessExecutor. The executor blocks the calling thread until
 * ffmpeg ends; on success it publishes the target path and fires the default output trigger.
 * interrupt and shutDown share the executingProcess field to kill the running child, and the
 * isInterrupted flag tells the executor to delete the partial file instead of reporting success.
 */
package plugins.units.movie;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

@UnitDoc(doc = "Transcoding movie file using FFmpeg.")
@UnitPluginImpl(name = "Movie Transcoder", version = "1.0", uid = -5876631604014799978L, defaultOutputTriggerName="Success", defaultFailTriggerUid= "trer")
public class MovieTranscoderUnit extends UnitPlugin implements Interruptible {
    protected static final long serialVersionUID = -5876631604014799978L;

    /**
     * Copy-mode keys; their position in copyModeTypes is the index that the Copy Mode port
     * selects.
     */
    private static final String CM_REPLACE_EXISTING_FILE = "REPLACE_EXISTING_FILE";
    private static final String CM_RENAME_NEW_FILE = "RENAME_NEW_FILE";
    private static final String CM_RAISE_ERROR = "RAISE_ERROR";

    @PortDoc(doc = "Configuration file including all allowed (ffmpeg) formats")
    @StringPortParam(isInput = true, name = "Format Configuration File", uid = "trcf")
    public StringPort inputFormatConfigurationFile;

    @PortDoc(doc = "Configuration file including all allowed (ffmpeg) codecs")
    @StringPortParam(isInput = true, name = "Codec Configuration File", uid = "trcc")
    public StringPort inputCodecConfigurationFile;

    @PortDoc(doc = "Input movie (including path information)")
    @StringPortParam(isInput = true, name = "Input Movie", uid = "imov")
    public StringPort inputPath;

    @PortDoc(doc = "Target directory")
    @StringPortParam(isInput = true, name = "Output Directory", uid = "odir")
    public StringPort inputOutputFolder;

    @PortDoc(doc = "Prefix added to the target file name. (Target file name is derived from the name of the input file")
    @StringPortParam(isInput = true, name = "Output Prefix", uid = "pfix")
    public StringPort inputOutputPrefix;

    /**
     * The two placeholders are matched case-insensitively in doTranscoding; any other value is
     * inserted literally before the file ending.
     */
    @PortDoc(doc = "Postfix which is added to file in case a target file with the same name already exists and CopyMode is set to RENAME_NEW_FILE. Can be a String or &lt;milliseconds&gt;  or &lt;datetime&gt;")
    @StringPortParam(isInput = true, name = "Renaming Postfix", uid = "pfst")
    public StringPort inputOutputPostfix;
    
    @PortDoc(doc = "Width of the transcoded target file.")
    @IntegerPortParam(isInput = true, name = "Output Movie Width", uid = "omw_")
    public IntegerPort inputOutputWidth;

    @PortDoc(doc = "Height of the transcoded target file.")
    @IntegerPortParam(isInput = true, name = "Output Movie Height", uid = "omh_")
    public IntegerPort inputOutputHeight;
    
    @PortDoc(doc = "Timebase of the transcoded target file.")
    @StringPortParam(isInput = true, name = "Timebase", uid = "mvtb")
    public StringPort inputTimebase;
    
    @PortDoc(doc = "Framerate of the transcoded target file.")
    @StringPortParam(isInput = true, name = "Framerate", uid = "mvfr")
    public StringPort inputFramerate;
    
    @BooleanPortParam(isInput=true, name="Audio Passthrough", uid="iapt")
    public BooleanPort inputAudioPass;
        
    /**
     * These IndexPort fields carry no param annotation; setupPorts creates and registers them.
     */
    @PortDoc(doc = "(ffmpeg) format of the input file.")
    public IndexPort inputFormat;

    @PortDoc(doc = "(ffmpeg) codec of the input file.")
    public IndexPort inputCodec;

    @PortDoc(doc = "Long (ffmpeg) format name of the input file.")
    public IndexPort inputFormatName;

    @PortDoc(doc = "Long (ffmpeg) codec name of the input file.")
    public IndexPort inputCodecName;
    
    @StringPortParam(isInput=true, name="Additional Argument", uid="iadd")
    public StringPort inputAdditionalArgs;
    
    @PortDoc(doc = "Descripes file handling if target file already exists: REPLACE_EXISTING_FILE=existing file is replaced; RENAME_NEW_FILE=file gets a new name (see Postfix)")
    public IndexPort inputCopyMode;

    @StringPortParam(isOutput = true, name = "Output File", uid = "ofil")
    public StringPort outputFilename;

    /**
     * The child process of the current run, or null; doTranscoding sets it, and shutdownProcesses
     * destroys and clears it.
     */
    private ProcessExecutor executingProcess;
    /**
     * Set before a run starts and cleared on every exit path of doTranscoding and
     * ProcessExecutor.start, so execute drops triggers while a run is in progress.
     */
    boolean isTranscoding;
    CopyOption[] copyOption = { StandardCopyOption.REPLACE_EXISTING };
    /**
     * Order must match the Copy Mode port: index 0 replaces, 1 renames, 2 raises an error.
     */
    static final String[] copyModeTypes = { CM_REPLACE_EXISTING_FILE, CM_RENAME_NEW_FILE, CM_RAISE_ERROR };
    /**
     * Volatile because interrupt sets it on another thread while start, blocked in its read loops,
     * polls it.
     */
    volatile boolean isInterrupted;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.MOVIE };
    }

    @Override
    public void setupPorts() {
        // Long-name and short-name ports come in pairs, so onValueChanged can copy the short
        // port's value into its long-name partner.
        addInput(inputFormatName = new IndexPort(this, "Format Name", FFmpegUtils.ffmpegFormatNames, PORT_UID("nfmt")));
        addInput(inputFormat = new IndexPort(this, "Format (Short)", FFmpegUtils.ffmpegFormat, PORT_UID("ifmt")));

        addInput(inputCodecName = new IndexPort(this, "Codec Name", FFmpegUtils.ffmpegCodecNames, PORT_UID("ncdc")));
        addInput(inputCodec = new IndexPort(this, "Codec (Short)", FFmpegUtils.ffmpegCodec, PORT_UID("icdc")));

        addInput(inputCopyMode = new IndexPort(this, "Copy Mode", copyModeTypes, PORT_UID("iccm")));
        
        setInputValueChangeListener((_port) -> {onValueChanged(_port);});
    }

    public boolean startUp(Workflow _workflow, long _delay) {
        // Cleared on each start-up so an interrupt from an earlier run does not stop the next one.
        isInterrupted = false;
        return super.startUp(_workflow, _delay);
    }

    public void execute(Workflow _workflow) {
        if (isStartedUp()) {
            // Only the file-name part is checked here; doTranscoding resolves the path again
            // against the workflow.
            String path = FileUtils.checkPath(inputPath.get(), _workflow);
            String filename = FileUtils.getNameOfFile(path);
            if (!filename.isEmpty()) {
                // A trigger arriving while a run is active is dropped, not queued.
                if (!isTranscoding) {
                    isTranscoding = true;
                    doTranscoding();
                }
            } else {
                error("no input file");
            }
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before killing the process so that, when the executor's reads end, it
        // deletes the partial output rather than publishing it.
        isInterrupted = true;
        shutdownProcesses();
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // Unlike interrupt, this leaves isInterrupted unchanged, so the executor judges the ended
        // process by its exit code.
        shutdownProcesses();
        return super.shutDown(_workflow);
    }

    /**
     * Shared by interrupt and shutDown; clearing the field makes a second call do nothing.
     */
    private void shutdownProcesses() {
        if (executingProcess != null) {
            executingProcess.destroy();
            executingProcess = null;
        }
    }

    private void onValueChanged(Variable<?> _port) {
        // Port changes are ignored until the unit has been started up.
        if(!isStartedUp()) return;
        
        if (_port == inputCodecConfigurationFile)
            FFmpegUtils.loadCodecConfigurationFile(inputCodec, inputCodecName, inputCodecConfigurationFile.get());

        if (_port == inputFormatConfigurationFile)
            FFmpegUtils.loadFormatConfigurationFile(inputFormat, inputFormatName, inputFormatConfigurationFile.get());

        // Choosing a short format or codec copies the same value into the matching long-name port.
        if (_port == inputFormat)
            inputFormatName.set(inputFormat.get());

        if (_port == inputCodec)
            inputCodecName.set(inputCodec.get());
    }

    private String getCopyMode() {
        // The Copy Mode port's integer value indexes copyModeTypes directly.
        return copyModeTypes[inputCopyMode.getIntValue()];
    }

    private void doTranscoding() {
        String path = FileUtils.checkPath(inputPath.get(), getWorkflow());
        String strInputFileName = FileUtils.getNameOfFile(path);
        String cm = getCopyMode();
        String outputPathStr = FileUtils.checkPath(inputOutputFolder.get(), getWorkflow());
        // The ending comes from the selected format index together with the input's lowercase
        // extension.
        String selFileEnding = FFmpegUtils.getUniqueFormatEnding(inputFormat.getIntValue(), FileUtils.getFileExtensionLowerCase(path));
        // With folder /out, prefix tc_, input name clip and ending mp4, the target is
        // /out/tc_clip.mp4.
        String outputFileName = outputPathStr + File.separator + inputOutputPrefix.get() + strInputFileName + "." + selFileEnding;

        // Raise-error mode stops before ffmpeg starts if the target exists, clearing isTranscoding
        // so the next trigger can run.
        if (cm.equals(CM_RAISE_ERROR)) {
            if (Files.exists(Paths.get(outputFileName))) {
                error("file existts");
                isTranscoding = false;
                return;
            }
        }

        // Rename mode changes the name only when the target exists; a literal postfix such as _2
        // turns tc_clip.mp4 into tc_clip_2.mp4.
        if (cm.equals(CM_RENAME_NEW_FILE)) {
            if (Files.exists(Paths.get(outputFileName))) {
                String postfixvalue = inputOutputPrefix.get() + strInputFileName + inputOutputPostfix.get() + "." + selFileEnding;
                // A postfix starting with "<" that matches neither placeholder keeps the literal
                // name built above.
                if (inputOutputPostfix.get().startsWith("<")) {
                    String startFilename=inputOutputPrefix.get() + strInputFileName + "." + selFileEnding;
                    String postFixPH = inputOutputPostfix.get().toLowerCase();
                    if (postFixPH.equals("<milliseconds>")) {
                        postfixvalue = FileUtils.extendFilenameWithTimestamp(startFilename);
                    }
                    else {
                        if (postFixPH.equals("<datetime>")) {
                            postfixvalue = FileUtils.extendFilenameWithDateTime(startFilename);
                        }
                    }
                }
                outputFileName=outputPathStr + File.separator + postfixvalue;
                // The renamed target is checked once more, and the run fails if it also exists;
                // replace mode has no check and relies on -y.
                if (Files.exists(Paths.get(outputFileName))) {
                    error("file exists");
                    isTranscoding = false;
                    return;
                }
            }
        }

        String selCodec = FFmpegUtils.ffmpegCodec[inputCodec.getIntValue()];
        
        ArrayList<String> command = new ArrayList<>();
        command.add(FFmpegUtils.getFFmpegExecutablePath(this));
        command.add("-i");
        command.add(path);
        
        // Both sizes fall back to 0 if either fails to parse, so -s is added only when both are
        // positive; for example, 1280 and 720 give "-s 1280x720".
        int s_width = 0; 
        int s_height = 0;
        try {
            s_width = Integer.parseInt(inputOutputWidth.getStringValue());
            s_height = Integer.parseInt(inputOutputHeight.getStringValue());
        } catch(Exception e) {
            s_width = 0; 
            s_height = 0;
        }
        if ((s_width > 0 && s_height > 0)) {
            command.add("-s");
            String size = inputOutputWidth.getStringValue() + "x" + inputOutputHeight.getStringValue();
            command.add(size);
        }
        
        // Index 0 adds no -vcodec, which leaves the video codec choice to ffmpeg.
        if (inputCodec.getIntValue()> 0) {
            command.add("-vcodec");
            command.add(selCodec);
        }
        
        // -y lets ffmpeg overwrite an existing target, and every output is forced to the yuv420p
        // pixel format.
        command.add("-y");
        command.add("-pix_fmt");
        command.add("yuv420p");
        
        String strFramerate = inputFramerate.getStringValue();
        // An empty framerate adds no -r option.
        if (!strFramerate.isEmpty()) {
            command.add("-r");
            command.add(inputFramerate.getStringValue());
        }

        // "-strict -2" allows encoders that ffmpeg marks as experimental.
        command.add("-strict");
        command.add("-2");
        
        // Audio passthrough copies the audio stream without re-encoding it.
        if (inputAudioPass.get()) {
            command.add("-c:a");
            command.add("copy");
        }
        
        if (!inputAdditionalArgs.get().isEmpty()) {
            // Arguments are split on single spaces, so quoted values are not kept together and
            // repeated spaces produce empty arguments.
            String[] additionals = inputAdditionalArgs.get().split(" ");
            Collections.addAll(command, additionals);
        }
        
        // The target goes last, after all the options that apply to it.
        command.add(outputFileName);

        // Stored before start so that interrupt or shutDown can reach the running process; start
        // returns only after ffmpeg ends or the run is interrupted.
        executingProcess = new ProcessExecutor(outputFileName, command);
        executingProcess.start();
    }

    /**
     * Runs one ffmpeg command on the caller's thread and reports the result through the outer
     * unit's ports, trigger and isTranscoding flag.
     */
    class ProcessExecutor {
        ProcessBuilder processBuilder;
        Process process;
        private final ArrayList<String> command;
        private final String outputFilenameStr;

        public ProcessExecutor(String _outputFilename, ArrayList<String> _command) {
            this.outputFilenameStr = _outputFilename;
            this.command = _command;
            processBuilder = new ProcessBuilder(_command);
        }

        void start() {
            try {
                debug("Transcoding command: " + command);
                process = processBuilder.start();
                // stderr is read to its end before stdout is read; both loops stop early once
                // isInterrupted is set.
                try (InputStream es = process.getErrorStream();
                        InputStreamReader esr = new InputStreamReader(es);
                        BufferedReader ebr = new BufferedReader(esr)) {
                    String line;
                    while (!isInterrupted && (line = ebr.readLine()) != null) {
                        debug(line);
                    }
                }

                try (InputStream is = process.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr)) {
                    String line;
                    while (!isInterrupted && (line = br.readLine()) != null) {
                        debug(line);
                    }
                }

                // When interrupted, waitFor is skipped; a non-zero exit becomes an IOException
                // that the catch reports through error.
                if (!isInterrupted && process.waitFor() != 0)
                    throw new IOException("ffmpeg failed with exit code " + process.exitValue());
                // Only a completed, uninterrupted run publishes the path and fires the trigger; an
                // interrupted run deletes whatever partial file exists.
                if (!isInterrupted) {
                    outputFilename.set(outputFilenameStr);
                    setDefaultOutputTrigger();
                    isTranscoding = false;
                } else {
                    Files.deleteIfExists(Paths.get(outputFilenameStr));
                    isTranscoding = false;
                }
            } catch (IOException | InterruptedException e) {
                // Every failure clears isTranscoding so a later trigger can start a new run.
                error(e.getMessage());
                isTranscoding = false;
            }
        }

        /**
         * Called from shutdownProcesses on another thread while start is blocked; it clears only
         * the builder and keeps the process field.
         */
        public void destroy() {
            if (process != null) {
                process.toHandle().destroy(); // leaves the streams open, so that start() sees the interrupt and removes the file
            }
            processBuilder = null;
        }
    }

}
