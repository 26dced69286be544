/*
 * Runs ffprobe on an input movie and publishes the parsed JSON metadata on the unit's output
 * ports. execute checks and resolves the input path, builds the ffprobe command and hands it to a
 * ProcessExecutor. Its start() runs in the calling thread: it reads the whole stdout, parses it,
 * fills the ports and fires the default output trigger. executingProcess and the volatile
 * isInterrupted flag are shared with interrupt and shutDown, which destroy the running child
 * process. When a JSON key is missing, that port gets 0, -1 or an empty string instead of failing
 * the run.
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
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@UnitDoc(doc = "Get movie metadata using FFprobe (ffprobe has to be in the same directory as FFmpeg).")
@UnitPluginImpl(name = "Movie Probe", version = "1.0", uid = -5876631604014799969L, defaultInputTriggerUid = "fp01", defaultOutputTriggerUid = "fp35", defaultOutputTriggerName = "Success", defaultFailTriggerUid = "fp34")
public class MovieProbeUnit extends UnitPlugin implements Interruptible
{
	/**
	 * Holds the same value as the uid in the plugin annotation above.
	 */
	protected static final long serialVersionUID = -5876631604014799969L;
	@PortDoc(doc = "Source movie file to get the metadata from")
	@StringPortParam(isInput = true, name = "Input Movie", uid = "fp02")
	public StringPort inputFile;
	/**
	 * A value of 0 means the first video stream is chosen automatically (see the selection loop in
	 * start); any other number is used as given.
	 */
	@PortDoc(doc = "Nr of stream to get the metadata from (default: 0)")
	@IntegerPortParam(isInput = true, name = "Stream Number", uid = "fp04")
	public IntegerPort inputStreamNumber;
	// out
	@PortDoc(doc = "Same as input movie file")
	@StringPortParam(isOutput = true, name = "Output Movie", uid = "fp20")
	public StringPort outputFile;
	/**
	 * Filled from format.nb_streams and also used as the upper bound when the requested stream
	 * index is checked.
	 */
	@PortDoc(doc = "Nr of streams found in source file")
	@IntegerPortParam(isOutput = true, name = "Nr. of Streams", uid = "fp22")
	public IntegerPort outputNrOfStreams;
	@PortDoc(doc = "Nr of video streams found in source file")
	@IntegerPortParam(isOutput = true, name = "Nr. of Video Streams", uid = "nrvs")
	public IntegerPort outputNrOfVideoStreams;
	@PortDoc(doc = "Nr of audio streams found in source file")
	@IntegerPortParam(isOutput = true, name = "Nr. of Audio Streams", uid = "nras")
	public IntegerPort outputNrOfAudioStreams;
	@PortDoc(doc = "Format of source file")
	@IndexPortParam(isOutput = true, name = "Format (Short)", uid = "fp23")
	public IndexPort outputFormat;
	@PortDoc(doc = "Video codec of source file")
	@IndexPortParam(isOutput = true, name = "Video Codec (Short)", uid = "fp24")
	public IndexPort outputVideoCodec;
	@PortDoc(doc = "Audio codec of source file")
	@IndexPortParam(isOutput = true, name = "Audio Codec (Short)", uid = "fp36")
	public IndexPort outputAudioCodec;
	@PortDoc(doc = "Aspect Ratio of source file")
	@StringPortParam(isOutput = true, name = "Display Aspect Ratio", uid = "fp25")
	public StringPort outputAspectRatio;
	@PortDoc(doc = "Sample Aspect Ratio of source file")
	@StringPortParam(isOutput = true, name = "Sample Aspect Ratio", uid = "sarr")
	public StringPort sampleAspectRatio;
	@PortDoc(doc = "Framerate of source file (avg_frame_rate)")
	@DoublePortParam(isOutput = true, name = "Framerate", uid = "fp26")
	public DoublePort outputFramerate;
	@PortDoc(doc = "Timebase of source file (time_base)")
	@DoublePortParam(isOutput = true, name = "Timebase", uid = "fp27")
	public DoublePort outputTimebase;
	@PortDoc(doc = "Duration of source file in seconds")
	@DoublePortParam(isOutput = true, name = "Duration (Seconds)", uid = "fp28")
	public DoublePort outputDurationInSec;
	@PortDoc(doc = "Duration in frame of source file (nb_frames)")
	@IntegerPortParam(isOutput = true, name = "Duration (Frames)", uid = "fp29")
	public IntegerPort outputDurationInFrames;
	@PortDoc(doc = "Size of source file in bytes")
	@LongPortParam(isOutput = true, name = "Size (Bytes)", uid = "fp30")
	public LongPort outputSizeInBytes;
	@PortDoc(doc = "Bitrate of source file")
	@LongPortParam(isOutput = true, name = "Bitrate", uid = "fp31")
	public LongPort outputBitRate;
	@PortDoc(doc = "Movie width of source file")
	@IntegerPortParam(isOutput = true, name = "Movie Width", uid = "fp32")
	public IntegerPort outputMovieWidth;
	@PortDoc(doc = "Movie height of source file")
	@IntegerPortParam(isOutput = true, name = "Movie Height", uid = "fp33")
	public IntegerPort outputMovieHeight;
	@PortDoc(doc = "ffprobe JSON output")
	@StringPortParam(isOutput = true, name = "JSON Output", uid = "json")
	public StringPort outputJSON;

	/**
	 * Set by execute and cleared by shutdownProcesses, so interrupt or shutDown can kill the
	 * ffprobe run that is in progress.
	 */
	private ProcessExecutor executingProcess = null;
	/**
	 * Written by interrupt and read by the read loop and the final trigger check; volatile makes
	 * the write visible to the thread running start().
	 */
	volatile boolean isInterrupted;

	@Override
	public UnitCategory[] getCategories()
	{
		return new UnitCategory[] { UnitCategory.MOVIE };
	}

	@Override
	public void setupPorts()
	{
		// The index ports hold positions in these FFmpegUtils lists; getFormatIndex and
		// getCodecIndex return indexes into the same lists, so the order of items must match.
		outputFormat.setItems(FFmpegUtils.ffmpegFormat);
		outputVideoCodec.setItems(FFmpegUtils.ffmpegCodec);
		outputAudioCodec.setItems(FFmpegUtils.ffmpegCodec);
	}

	@Override
	public boolean startUp(Workflow _workflow, long _delay)
	{
		// Cleared on every start-up so an interrupt from an earlier run does not cut the next
		// probe short.
		isInterrupted = false;
		return super.startUp(_workflow, _delay);
	}

	@Override
	public boolean shutDown(Workflow _workflow)
	{
		shutdownProcesses();
		return super.shutDown(_workflow);
	}

	@Override
	public void interrupt()
	{
		isInterrupted = true;
		shutdownProcesses();
	}

	private void shutdownProcesses()
	{
		// The null check covers calls made before any execute and repeated calls after the process
		// was already destroyed.
		if (null != executingProcess)
		{
			executingProcess.destroy();
			executingProcess = null;
		}
	}

	@Override
	public void execute(Workflow _workflow)
	{
		// An empty input path is not treated as an error: no probe runs and the output triggers
		// are only reset.
		if (inputFile.get().isEmpty())
		{
			resetOutputTriggerPorts();
			return;
		}

		// The resolved path is used both as the ffprobe argument and as the value echoed on the
		// Output Movie port.
		String path = FileUtils.checkPath(inputFile.get(), getWorkflow());
		File inputMovie = new File(path);
		if (!inputMovie.exists())
		{
			error("Input file does not exist at given path");
			resetOutputTriggerPorts();
			return;
		}

		// -v error -print_format json -show_format -show_streams "inputFile"

		ArrayList<String> command = new ArrayList<String>();
		// Each option is a separate list element passed to ProcessBuilder without a shell, so a
		// path containing spaces needs no quoting.
		command.add(FFmpegUtils.getFFprobeExecutablePath(this));
		command.add("-v");
		command.add("error"); // use error logging level
		command.add("-print_format");
		command.add("json");
		command.add("-show_format");
		command.add("-show_streams");
		command.add(path);

		// start() blocks until parsing finishes; the executor is stored first so interrupt can
		// reach the child process while it is being read.
		executingProcess = new ProcessExecutor(path, command);
		executingProcess.start();
	}

	class ProcessExecutor
	{
		ProcessBuilder processBuilder;
		Process process;
		/**
		 * Despite its name, this holds the input movie path, which is republished unchanged on
		 * outputFile.
		 */
		final String outFilename;

		public ProcessExecutor(String _outFilename, ArrayList<String> _command)
		{
			outFilename = _outFilename;
			this.processBuilder = new ProcessBuilder(_command);
		}

		void start()
		{
			try
			{
				process = processBuilder.start();
				StringBuffer sb = new StringBuffer();

				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				try (BufferedReader br = new BufferedReader(isr))
				{
					String line;
					// The interrupt flag is checked before every line, and lines are joined
					// without separators, which does not change how the JSON parses.
					while (!isInterrupted && (null != (line = br.readLine())))
					{
						sb.append(line);
					}
				}
				// After an interrupt the method returns without setting ports, firing triggers or
				// resetting them.
				if (isInterrupted) return;

				String jsonString = sb.toString();
				// An empty output or an empty JSON object logs an error and returns, but unlike
				// other failures it does not reset the output triggers.
				if (jsonString.isEmpty() || jsonString.equals("{}"))
				{
					error("no probing result");
					return;
				}
				outputJSON.set(jsonString);
				trace(jsonString);
				JSONObject obj = new JSONObject(jsonString);

				try
				{
					// If nb_streams is missing, 0 is stored, and the range check further down then
					// rejects every stream index.
					outputNrOfStreams.set(obj.getJSONObject("format").getInt("nb_streams") );
				}catch(Exception e) { outputNrOfStreams.set(0); }

				int numVideoStreams = 0;
				int numAudioStreams = 0;
				JSONArray streams = null;
				try
				{
					// streams stays null when the array is missing, and later lookups on it fall
					// into their catch blocks.
					streams = obj.getJSONArray("streams");
					for ( int i = 0 ; i < streams.length() ; i ++ )
					{
						String type = streams.getJSONObject(i).getString("codec_type") ;
						if ( type.equals("video") ) numVideoStreams++;
						if ( type.equals("audio") ) numAudioStreams++;
					}
				}catch(Exception e) { debug("no streams found in output for file: "+inputFile.get()); }
				outputNrOfVideoStreams.set(numVideoStreams);
				outputNrOfAudioStreams.set(numAudioStreams);

				try
				{
					// A format name that cannot be read or matched leaves index 0 on the port.
					outputFormat.set( FFmpegUtils.getFormatIndex( null, obj.getJSONObject("format").getString("format_name") ) );
				}catch(Exception e) { outputFormat.set(0); }
				try
				{
					outputDurationInSec.set( obj.getJSONObject("format").getDouble("duration") );
				}catch(Exception e) { outputDurationInSec.set(0d); }
				try
				{
					outputSizeInBytes.set( obj.getJSONObject("format").getLong("size") );
				}catch(Exception e) { outputSizeInBytes.set(0l); }
				try
				{
					outputBitRate.set( obj.getJSONObject("format").getLong("bit_rate") );
				}catch(Exception e) { outputBitRate.set(0l); }

				// get video stream index
				int streams_i = inputStreamNumber.get();
				// Auto-selection example: with streams [audio, video] and input 0, streams_i
				// becomes 1. If no video stream exists, index 0 is kept.
				if ( null != streams && 0 == streams_i ) // in case there are no streams in output; a given stream number is taken as it is
				{
					for ( int i = 0 ; i < streams.length() ; i ++ )
					{
						JSONObject stream = streams.getJSONObject(i);
						String codecType = stream.getString("codec_type");
						if ( codecType.equals("video") )
						{
							streams_i = i;
							break;
						}
					}
				}

				int numOfStreams = outputNrOfStreams.get();

				// Example: nb_streams is 2 and stream 2 is requested, so an exception is thrown
				// and the outer catch reports it and resets the triggers. The message shows the
				// requested number, not the resolved one.
				if (streams_i >= numOfStreams)
				{
					throw new Exception(String.format("Stream %s not found.", inputStreamNumber.getValue().toString()));
				}

				try
				{
					// The video codec port and the size ports are read from the selected stream
					// whatever its codec_type is, so an audio stream gives its own codec and no
					// width or height.
					outputVideoCodec.set( FFmpegUtils.getCodecIndex( null, streams.getJSONObject(streams_i).getString("codec_name") ) );
				}catch(Exception e) { outputVideoCodec.set(0); }
				try
				{
					outputMovieWidth.set( streams.getJSONObject(streams_i).getInt("width") );
				}catch(Exception e) { outputMovieWidth.set(0); }
				try
				{
					outputMovieHeight.set( streams.getJSONObject(streams_i).getInt("height") );
				}catch(Exception e) { outputMovieHeight.set(0); }

				try
				{
					outputAspectRatio.set(streams.getJSONObject(streams_i).getString("display_aspect_ratio"));
				}catch(Exception e) { outputAspectRatio.set(""); }
				try
				{
					sampleAspectRatio.set(streams.getJSONObject(streams_i).getString("sample_aspect_ratio"));
				}catch(Exception e) { sampleAspectRatio.set(""); }

				/* avg_frame_rate is a fraction. If it is not defined or contains zero values,
				 * r_frame_rate is used instead.
				 */
				double framerate = 0;
				// it is possible that the 'frame_rate' value is not valid (fraction with a zero value)
				// only set it when it is correct
				boolean foundFrameRate = false;
				// Example: "30000/1001" gives 29.97. If either part is not positive, such as
				// "0/0", r_frame_rate is tried in the same way.
				try
				{
					String strAvgFramerate = streams.getJSONObject(streams_i).getString("avg_frame_rate");
					String spAvgFramerate[] = strAvgFramerate.split("/");
					if (spAvgFramerate.length == 2)
					{
						int val1 = Integer.parseInt(spAvgFramerate[0]);
						int val2 = Integer.parseInt(spAvgFramerate[1]);
						if (val1 > 0 && val2 > 0)
						{
							framerate = (double) (val1) / (double) (val2);
							foundFrameRate = true;
						}
					}
					if (!foundFrameRate)
					{
						// 2nd try with r_frame_rate
						String strRFramerate = streams.getJSONObject(streams_i).getString("r_frame_rate");
						String spRFramerate[] = strRFramerate.split("/");
						if (spRFramerate.length == 2)
						{
							int val1 = Integer.parseInt(spRFramerate[0]);
							int val2 = Integer.parseInt(spRFramerate[1]);
							if (val1 > 0 && val2 > 0)
							{
								framerate = (double) (val1) / (double) (val2);
								foundFrameRate = true;
							}
						}
					}
				} catch (Exception e)
				{
					// A parse error is only logged; framerate stays 0 and the error below reports
					// it.
					Logging.logException(e);
				}
				if (!foundFrameRate)
				{
					error("could not get framerate, setting to 0.0");
				}

				outputFramerate.set(framerate);

				{
					// codec_time_base is given as a fraction like "1/30"; its inverse is stored
					double timebase = 0;
					try
					{
						String strCodectimebase = streams.getJSONObject(streams_i).getString("codec_time_base");
						String spCodecTimebase[] = strCodectimebase.split("/");
						if (spCodecTimebase.length == 2)
						{
							int val1 = Integer.parseInt(spCodecTimebase[0]);
							int val2 = Integer.parseInt(spCodecTimebase[1]);
							// Example: "1/25" gives 25.0. The value is computed in float and
							// widened to double when stored.
							timebase = ((float) (val2) / (float) (val1)); // inverse
						}
					} catch (Exception e)
					{
						Logging.logException(e);
					}
					outputTimebase.set(timebase);
				}

				// directly get duration in frames
				// if nb_frames is missing, approximate it from the duration in seconds and the framerate

				try
				{
					// If nb_frames is missing, it is estimated: framerate 25 and a duration of
					// 10.02 s give 250.5, which is rounded up to 251. -1 is stored when either
					// value is 0.
					outputDurationInFrames.set(streams.getJSONObject(streams_i).getInt("nb_frames"));
				} catch (Exception e)
				{
					if ( 0 == framerate ) 
					{
						Logging.error("framerate == 0");
						outputDurationInFrames.set(-1);
					}else 
					{
						// try to obtain duration from the duration in seconds IF we have a valid framerate
						double timeInSec = outputDurationInSec.getDoubleValue();
						if ( 0 == timeInSec ) 
						{ 
							Logging.error("duration in seconds == 0");
							outputDurationInFrames.set(-1);
						}
						else
						{
							double timeinframes = (framerate * timeInSec);
							Logging.info("'nb_frames' not found, approximating result. CAUTION: this may not be exact");
							outputDurationInFrames.set((int) Math.ceil(timeinframes));
						}
					}				
				}

				// The flag is checked again because an interrupt can arrive while the parsed
				// values are being stored.
				if (!isInterrupted)
				{
					// if all stuff is okay, sets output triggers
					outputFile.set(outFilename);
					// outputFile is set before the trigger fires, so units further down the
					// workflow already see the path.
					setDefaultOutputTrigger();
					outputFile.set(outFilename);
				}
			} catch (Exception e)
			{
				// This catch handles process start failures, JSON parse errors and the
				// stream-not-found exception: it reports the message and resets the output
				// triggers.
				Logging.logException(e);
				error(e.getMessage());
				resetOutputTriggerPorts();
			}
		}

		/**
		 * Both fields are nulled, so repeated calls from interrupt and shutDown do nothing after
		 * the first one.
		 */
		public void destroy()
		{
			if (process != null)
			{
				process.destroy();
			}
			process = null;
			processBuilder = null;
		}
	}
}
