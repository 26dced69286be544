/*
 * Extracts one still frame from the start of a movie with ffmpeg and writes it as a PNG or JPG
 * image, scaled to the width and height ports, into the output folder. execute calls
 * StartThumbnailing, which derives the image name from the input file name without its extension,
 * builds the command and runs a ProcessExecutor on the calling thread. The executor emits log
 * structures carrying the file ID with the state TN_S at start, TN_F on success and TN_E on
 * failure. The file ID is also copied straight to its output port whenever it changes. interrupt
 * sets isInterrupt and kills the child so the executor deletes the unfinished image.
 */
package plugins.units.movie;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@UnitDoc(doc = "Generates a thumbnail from a movie and saves it to a directory.")
@UnitPluginImpl(name = "Thumbnail", version = "1.0", uid = 3414594836572886413L, defaultInputTriggerUid ="ttrt", defaultInputTriggerName="Start",
		defaultOutputTriggerUid = "tomp", defaultOutputTriggerName = "Completed")
public class ThumbnailUnit extends UnitPlugin implements Interruptible {
	protected static final long serialVersionUID = 3414594836572886413L;
	
	@PortDoc(doc = "Movie from which the thumbnail will be generated.")
	@StringPortParam(isInput=true, name="Input Movie", uid="tmov")
	public StringPort inputPath;
	
	@PortDoc(doc = "Directory where the thumbnail will be saved.")
	@StringPortParam(isInput=true, name="Output Directory", uid="tdir")
	public StringPort inputOutputFolder;
	
	@PortDoc(doc = "Target width of the output.")
	@IntegerPortParam(isInput=true, name="Output Width", uid="tomw")
	public IntegerPort inputOutputWidth;
	
	@PortDoc(doc = "Target height of the output.")
	@IntegerPortParam(isInput=true, name="Output Height", uid="tmh_")
	public IntegerPort inputOutputHeight;
	
	@PortDoc(doc = "Format of the thumbnail.")
	@IndexPortParam(isInput = true, name = "Format", uid = "tfmt")
	public IndexPort inputImageFormat;
	
	@StringPortParam(isInput=true, name="FileID", uid="ttfi")
	public StringPort inputFileID;
	
	@StringPortParam(isOutput = true, name="FileID", uid="tofi")
	public StringPort outputFileID;

	@PortDoc(doc = "Name of the resulting thumbnail file.")
	@StringPortParam(isOutput = true, name="Output File", uid="tfil")
	public StringPort outputFilename;
	
	@PortDoc(doc="Logging action in LogStructureUnit.")
	@AnyPortParam(isOutput=true, name="Log", uid="logt")
	public AnyPort outputLog;
	
	private ProcessExecutor executingProcess = null;
	
	/**
	 * These are parallel arrays: the Format port shows the names, and its selected index picks the
	 * file ending from the second array.
	 */
	static final String[] ffmpegImageFormatNames = { "PNG", "JPG" };
	static final String[] ffmpegImageFormat = { "png", "jpg" };
	
	/**
	 * Volatile because interrupt sets it on another thread while start polls it.
	 */
	volatile boolean isInterrupt = false;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.MOVIE };
	}
	
	@Override
	public void setupPorts() {
		inputImageFormat.setItems(ffmpegImageFormatNames);
		// The file ID is forwarded to the output on every change, independently of any run.
		setValueChangeListener(inputFileID, (final Variable<?> variable) ->
		{
			outputFileID.setValue(inputFileID.getValue());
		});
	}
	
	/**
	 * For /media/clip.final.mov this returns clip.final; a name without a dot returns "", and
	 * StartThumbnailing then does nothing.
	 */
	private String getInputFileName() {
		String out ="";
		String path = FileUtils.checkPath(inputPath.get(), getWorkflow());
		File file = new File(path);
		String filename = file.getName();
		int pIndex = filename.lastIndexOf('.');
		if(!filename.isEmpty() && pIndex != -1) {
		    out = filename.substring(0, pIndex);
		} 
		return out;
	}
	
	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		// Reset on each start-up so an earlier interrupt does not affect the next run.
		isInterrupt = false;
		return super.startUp(_workflow, _delay);
	}
	
	@Override 
	public void execute(Workflow _workflow) {
		// Blocks until ffmpeg ends or the run is interrupted.
		StartThumbnailing();
	}
	
	@Override
	public boolean shutDown(Workflow _workflow) {
		shutdownProcesses();
		return super.shutDown(_workflow);
	}

	@Override 
	public void interrupt() {
		isInterrupt = true;
		shutdownProcesses();
	}
	
	/**
	 * Clearing the field makes a repeated call from interrupt or shutDown do nothing.
	 */
	private void shutdownProcesses() {
		if (executingProcess != null) {
			executingProcess.destroy();
			executingProcess=null;
		}
	}

	/**
	 * Each call replaces the Log output with a new structure; every caller here passes empty name
	 * and message values.
	 */
	private void writeLogStateEntry(String lid, String lname, String lstate, String lmsg) {
		Structure logStruct = new Structure();
		logStruct.addMember("name", lname);
		logStruct.addMember("state", lstate);
		logStruct.addMember("message", lmsg);
		logStruct.addMember("id", lid);
		outputLog.set(logStruct);
	}

    public void StartThumbnailing() {
        String inputFilename = getInputFileName();
        if (!inputFilename.isEmpty()) {
            String strFileID = inputFileID.getStringValue();
            String selFileEnding = ffmpegImageFormat[inputImageFormat.getIntValue()];
            // Uses "/" as separator; for example, folder /thumbs, input clip.mov and JPG give
            // /thumbs/clip.jpg.
            String outputFileName = FileUtils.checkPath(inputOutputFolder.get(), getWorkflow()) + "/" + inputFilename + "." +selFileEnding;
            ArrayList<String> command = new ArrayList<>();
            command.add(FFmpegUtils.getFFmpegExecutablePath(this));
			command.add("-i");
			command.add(FileUtils.checkPath(inputPath.get(), getWorkflow()));
			// -ss 00:00:00 with -vframes 1 takes the first frame only, and -an drops audio.
			command.add("-an");
			command.add("-ss");
			command.add("00:00:00");
			command.add("-an");
			command.add("-r");
			command.add("1");
			command.add("-vframes");
			command.add("1");
			// The size is always added, built from the raw text of both ports; for example, 320
			// and 180 give 320x180.
			String size = inputOutputWidth.getStringValue() + "x" + inputOutputHeight.getStringValue();
			command.add("-s");
			command.add(size);
			// -y overwrites an existing image with the same name.
			command.add("-y");
			command.add(outputFileName);

			// Stored before start so interrupt can reach the running process.
			this.executingProcess = new ProcessExecutor(strFileID,outputFileName, command);
			executingProcess.start();
		}
	}
	
	class ProcessExecutor {
		ProcessBuilder processBuilder;
		Process process;
		String fileid;
		String outputFileName;

		public ProcessExecutor(String _fileid, String _outputFileName, ArrayList<String> _command) {
			this.fileid = _fileid;
			this.outputFileName = _outputFileName;
			processBuilder = new ProcessBuilder(_command);
		}
		
		public void start() {
			try {
				String line;
				// TN_S is logged before launch, so a launch that throws logs TN_S followed by
				// TN_E.
				writeLogStateEntry(fileid, "", "TN_S", "");
				
				Process process = this.process = processBuilder.start(); // destroy() may clear the field while this reads
				try (InputStream es = process.getErrorStream();
				InputStreamReader esr = new InputStreamReader(es);
				BufferedReader ebr = new BufferedReader(esr)) {
					// This loop does not check isInterrupt; it runs until stderr reaches its end.
					while ((line = ebr.readLine()) != null)
						debug(line);
				}
		        // read inputStream to avoid process blocking
				try (InputStream is = process.getInputStream();
						InputStreamReader isr = new InputStreamReader(is);
						BufferedReader br = new BufferedReader(isr)) {
							while (!isInterrupt && (line = br.readLine()) != null)
								debug(line);
						}
				// When interrupted, waitFor is skipped; a non-zero exit becomes an IOException
				// handled below.
				if (!isInterrupt && process.waitFor() != 0)
					throw new IOException("ffmpeg failed with exit code " + process.exitValue());
				// Success publishes the image path, fires the Completed trigger and logs TN_F; an
				// interrupted run logs nothing and removes the partial image.
				if (!isInterrupt) {
					    outputFilename.setValue(outputFileName);
						setDefaultOutputTrigger();
						writeLogStateEntry(fileid, "","TN_F", "");
				} else {
						debug("interrupted thumbnailing: removing unfinished file: " + outputFileName);
						Files.deleteIfExists(Paths.get(outputFileName));
				}
			} catch (IOException | InterruptedException e) {
					// Launch, read and exit-code failures all log TN_E before reporting the
					// message.
					writeLogStateEntry(fileid, "","TN_E", "");
					error(e.getMessage());
				}
		}
		
		/**
		 * Clears both fields, so a later call does nothing; start keeps its own reference to the
		 * process.
		 */
		void destroy() {
			if (process != null) {
				process.toHandle().destroy(); // leaves the streams open, so that start() sees the interrupt and removes the file
			}
			process=null;
			processBuilder=null;
		}
	}
}
