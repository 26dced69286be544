package plugins.units.movie;

import com.toolsonair.core.lib.FFmpegUtils;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

@UnitDoc(doc = "Gets metadata from a movie file (Timebase, Duration in frames or seconds...).")
@UnitPluginImpl( name = "Metadata", uid = -4226567390945910229L, version = "1.0" )
public class MetadataUnit extends UnitPlugin implements Interruptible{
    @StringPortParam( isInput = true, name = "Input Movie", uid = "dmov" )
    public StringPort inputFile;
    @StringPortParam( isOutput = true, name = "Timebase", uid = "tbas" )
    public StringPort outputTimebase;
    @StringPortParam( isOutput = true, name = "Duration (Sec)", uid = "odur" )
    public StringPort outputDurationInSec;
    @StringPortParam( isOutput = true, name = "Duration (Frames)", uid = "fdur" )
    public StringPort outputDurationInFrames;
    @StringPortParam( isOutput = true, name = "Output Movie", uid = "opmv" )
    public StringPort outputFile;
    @BooleanPortParam( isOutput = true, name = "Completed", uid = "comd" )
    public BooleanPort outputCompleted;

    private boolean startDuration;
    
    /**
     * Holds the ffmpeg run in progress, so interrupt or shutDown can destroy it; null when nothing
     * has been started or after it was destroyed.
     */
    private ProcessExecutor executingProcess = null;
    /**
     * Volatile because interrupt can set it from another thread while start is still looping over
     * the process output.
     */
    private volatile boolean isInterrupted;


    
    protected static final long serialVersionUID = -4226567390945910229L;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[]{
            UnitCategory.MOVIE
        };
    }    
    
    @Override
    public boolean startUp( Workflow _workflow, long _delay ) {
        // Cleared on every start-up, so an interrupt from an earlier run does not stop the read
        // loops of a new one.
        isInterrupted = false;
        return super.startUp( _workflow, _delay);
    }
    
       
    @Override
    public void execute( Workflow _workflow ) {
       // With an empty input nothing runs, and the output ports keep whatever values they held
       // before.
       if(!inputFile.getStringValue().isEmpty()) {           
                this.startDuration = true;
                startMetadataGathering();
        }
    }

    @Override
    public boolean shutDown( Workflow _workflow ) {
        
        shutdownProcesses();

        return super.shutDown( _workflow);
    }
    
    @Override
    public void interrupt(){
        isInterrupted = true;
        shutdownProcesses();
    }
    
    /**
     * Destroys and forgets the current executor, so a second call, for example interrupt followed
     * by shutDown, does nothing.
     */
    private void shutdownProcesses(){
        if( executingProcess != null ){
            executingProcess.destroy();
            executingProcess = null;
        }
    }    
   
  public void startMetadataGathering() {

      
      ArrayList<String> command = new ArrayList<String>();
      command.add(FFmpegUtils.getFFmpegExecutablePath(this));
      command.add("-i");

      // The path resolved against the workflow is used both as the ffmpeg input and, through the
      // executor, as the value of Output Movie.
      String path = FileUtils.checkPath(this.inputFile.get(), this.getWorkflow());
      
      command.add(path);

		executingProcess = new ProcessExecutor(path,command);
		// Blocks until ffmpeg's streams close or an interrupt stops the reading.
		executingProcess.start();
  }
    
    class ProcessExecutor {

        ProcessBuilder processBuilder;
        Process process;
        final String outFilename;

        public ProcessExecutor( String _outFilename, ArrayList<String> _command ) {
           outFilename = _outFilename;
            processBuilder = new ProcessBuilder( _command );
        }

        public void start() {
            try {
                // All outputs are reset first, so a run that fails with an IOException leaves them
                // empty and Completed false.
                outputCompleted.set( false );
                outputFile.set("");
                outputTimebase.set("");
                outputDurationInFrames.set("");
                outputDurationInSec.set("");

                process = processBuilder.start();

                try( // Get error stream (ffmpeg prints the metadata there)
                        InputStream errorStream = process.getErrorStream();
                        InputStreamReader errorStreamReader = new InputStreamReader(errorStream);
                        BufferedReader errorReader = new BufferedReader(errorStreamReader)
                ) {
                    String line;
                    String timebase = "";
                    
                    // The interrupt flag is checked before each read, so reading stops at the next
                    // line after interrupt is called.
                    while( !isInterrupted && (line = errorReader.readLine()) != null ) {
                        debug(line);

                        String cline = line.trim();

                        // A trimmed ffmpeg line such as "Duration: 00:01:30.50, start: 0.000000"
                        // yields "90.5" here.
                        if (cline.startsWith("Duration")) {
                            String duration = parseDuration(cline);
                            
                            outputDurationInSec.setValue(duration);
                        }
                        // The timebase stays empty if a Stream line has no fps or tbr part, so the
                        // next Stream line is tried as well.
                        if (cline.startsWith("Stream") && timebase.isEmpty()) //only first
                        {
                            timebase = parseTimebase(cline);
                            timebase = timebase.trim();
                            outputTimebase.setValue(timebase);
                            if(!timebase.isEmpty()) {
                                float f_timebase = Float.parseFloat(timebase);
                                // Relies on the Duration line having set the seconds earlier in
                                // the output; with 25 fps and 90.5 s, frames become 25 × 90.5 =
                                // 2262.5.
                                float f_durInSec = Float.parseFloat(outputDurationInSec.getValue());
                                float f_durInFrames = f_timebase * f_durInSec;
                                outputDurationInFrames.setDoubleValue(f_durInFrames);
                            }
                            else {
                                // A Stream line with no rate gives a frame count of 0.
                                outputDurationInFrames.setDoubleValue(0);
                            }
                        }
                    }
                }

                // Standard output is read only after the error stream has ended, and only to pass
                // its lines to debug.
                try( // Get input stream
                        InputStream inputStream = process.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader inputReader = new BufferedReader(inputStreamReader)
                ) {
                    String line;

                    while( !isInterrupted && (line = inputReader.readLine()) != null ) {
                        debug(line);
                    }
                }

               // Output Movie and Completed are set even after an interrupt, but the trigger fires
               // only for a run that was not interrupted.
               outputFile.set(outFilename);
               outputCompleted.set( true );

                // Set default outputTrigger if not stopped
                if( !isInterrupted ) {
                    setDefaultOutputTrigger();
                }
            } catch( IOException e ) {
                error( e.getMessage() );
            }
        }
                
         String parseDuration ( String durationString){        
                 String returnValue = "";

                 if( !durationString.isEmpty() && durationString.startsWith("Duration") )
                 {
                     // Takes the text between the first colon and the first comma, for example "
                     // 00:01:30.50" from the line above.
                     int startpos = durationString.indexOf(":")+1;
                     int endpos = durationString.indexOf(",");
                     String tempdur = durationString.substring(startpos, endpos);

                     // Each missing or unparsable token counts as 0, so "00:01" gives 0 h, 1 min,
                     // 0 s.
                     String[] tokens = tempdur.split(":");

                     int hours = 0;
                     String strValue  ="";

                     try
                     {
                         strValue = tokens[0].trim();
                         hours = Integer.parseInt(strValue);
                     }
                     catch (Exception e) { hours = 0; }

                     int minutes = 0;
                     try
                     {
                         strValue = tokens[1].trim();
                         minutes = Integer.parseInt(strValue);
                     }
                     catch (Exception e) { minutes = 0; }

                     float seconds = 0;
                     try
                     {
                         strValue = tokens[2].trim();
                         seconds = Float.parseFloat(strValue);
                     }
                     catch (Exception e) { seconds = 0; }                

                     // For "00:01:30.50" this is 3600×0 + 60×1 + 30.5 = 90.5.
                     float duration = 3600 * hours + 60 * minutes + seconds;
                     returnValue = String.valueOf(duration);
                 }
                 return returnValue;
         }
         
         String parseTimebase(String timebaseString) {

             String returnValue = "";

             if( !timebaseString.isEmpty() && timebaseString.startsWith("Stream") )
             {
                 // The first comma-separated part containing "fps" wins, and the text before "fps"
                 // is returned untrimmed, for example " 25 " from " 25 fps". Only when no part has
                 // "fps" is the "tbr" value used in the same way.
                 String[] parts = timebaseString.split(",");
                 for(int i = 0; i < parts.length; i++) {
                     if (parts[i].contains("fps")) {
                         return parts[i].substring(0, parts[i].indexOf("fps"));
                     }
                 }
                 for(int i = 0; i < parts.length; i++) {
                     if (parts[i].contains("tbr")) {
                         return parts[i].substring(0, parts[i].indexOf("tbr"));
                     }
                 }

             }
             return returnValue;
         }




        /**
         * The process is null if start has not reached processBuilder.start, in which case only
         * the references are cleared.
         */
        void destroy() {
            if( process != null ) {
                process.destroy();
            }
            process = null;
            processBuilder = null;
        }
    }  
    
}
