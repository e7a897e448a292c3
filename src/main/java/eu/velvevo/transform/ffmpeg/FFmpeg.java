package eu.velvevo.transform.ffmpeg;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static methods for accessing the FFmpeg video processing tool.
 */
public class FFmpeg {

	/**
	 * Maximum number of concurrent executions (symmetric to {@link FFmpeg#sExecutionsPermits}).
	 */
	protected static int sMaxConcurrentExecutions = 1;
	/**
	 * Maximum number of concurrent executions. A run should have exclusive access over a so-called "permit".
	 */
	protected static volatile Semaphore sExecutionsPermits = new Semaphore(sMaxConcurrentExecutions);

	public static void setMaxConcurrentExecutions(int pMax){
		// Runs already in progress release the old semaphore they acquired. The new limit
		// therefore applies only to runs started after this call.
		sMaxConcurrentExecutions = pMax;
		sExecutionsPermits = new Semaphore(pMax);
	}

	public static int getMaxConcurrentExecutions(){
		return sMaxConcurrentExecutions;
	}

	/**
	 * The path to the FFmpeg executable.
	 */
	protected static String sExePath = "ffmpeg";
	
	public static void setExePath(String pPath){
		sExePath = SystemPropsParser.replaceProps(pPath);
	}

	/**
	 * Regex pattern for input line.
	 * <ul>
	 * <li>Group 1: format (" 'mov,mp4,m4a,3gp,3g2,mj2' ")</li>
	 * <li>Group 2: file (" 'D:\_test.sepms\720x576p25.MPEG4_AVC_MP3\Video\MOV\Video.mov' ")</li>
	 * </ul>
	 */
	protected static Pattern sInputPattern = Pattern.compile("^Input #0, (\\w+(?:,\\w+)*), from '(.+)':$");

	/**
	 * Regex pattern for metadata start line.
	 * <ul>
	 * <li>Group 1: name ("Metadata" or "Side data")</li>
	 * </ul>
	 */
	protected static Pattern sMetadataPattern = Pattern.compile("^\\s+(Metadata|Side data):$");

	/**
	 * Regex pattern for media info line.
	 * <ul>
	 * <li>Group 1: duration ("00:00:05.04", or "N/A" if it can't be read)</li>
	 * <li>Group 2: details, including the bit rate ("bitrate: 126 kb/s")</li>
	 * </ul>
	 */
	protected static Pattern sDurationPattern = Pattern.compile("^\\s{2}Duration: (.+?), (.+)$");

	/**
	 * Regex pattern for time.
	 * <ul>
	 * <li>Group 1: hours ("05")</li>
	 * <li>Group 2: minutes ("04")</li>
	 * <li>Group 3: seconds ("07.54")</li>
	 * </ul>
	 */
	protected static Pattern sTimePattern = Pattern.compile("^(\\d\\d):(\\d\\d):(\\d\\d\\.\\d+)$");

	/**
	 * Regex pattern for stream info line.
	 * <ul>
	 * <li>Group 1: type ("Audio", "Video" or "Data")</li>
	 * <li>Group 2: codec ("mpeg2video")</li>
	 * <li>Group 3: informations ("yuv420p, 720x576, 1500 kb/s, 25 fps, 50 tbr, 90k tbn, 50 tbc")</li>
	 * <li>Group 4: " (default)" which can indicate the default stream</li>
	 * </ul>
	 */
	protected static Pattern sStreamPattern = Pattern.compile("^\\s{2,4}Stream #.+?: (Audio|Video|Data): (\\w+)(?: .+?)?, (.+?)( \\(default\\))?$");

	/**
	 * Regex pattern for bit rate.
	 */
	protected static Pattern sBitRatePattern = Pattern.compile("^(?:bitrate: )?(\\d+(?:.\\d+)?) kb/s$");

	/**
	 * Regex pattern for video dimensions.
	 * <ul>
	 * <li>Group 1: width ("720")</li>
	 * <li>Group 2: height ("576")</li>
	 * </ul>
	 */
	protected static Pattern sDimensionPattern = Pattern.compile("^(\\d+)x(\\d+)(?: .*)?$");

	/**
	 * Regex pattern for video frame rate.
	 * <ul>
	 * <li>Group 1: frame rate ("25")</li>
	 * </ul>
	 */
	protected static Pattern sFrameRatePattern = Pattern.compile("^(\\d+(?:.\\d+)?) fps$");

	/**
	 * Regex pattern for audio sampling rate.
	 * <ul>
	 * <li>Group 1: sampling rate ("44100")</li>
	 * </ul>
	 */
	protected static Pattern sSamplingRatePattern = Pattern.compile("^(\\d+) Hz$");

	/**
	 * Regex pattern for audio channels.
	 * <ul>
	 * <li>Group 1: channels ("mono" or "stereo" or "5.1" or "2.1")</li>
	 * </ul>
	 */
	protected static Pattern sChannelsPattern = Pattern.compile("^(mono|stereo|\\d\\.\\d)(?:\\((?:side|back)\\))?$");

	/**
	 * Executes FFmpeg with the specified parameters.
	 *
	 * @param pOptions
	 *          the command-line options
	 * @param pFailOnExitValue
	 *          fail on non-zero exit values
	 * @return the output of the command
	 * @throws Exception
	 *           if an error has occured
	 */
	public static StringBuilder exec(ArrayList<String> pOptions, boolean pFailOnExitValue) throws Exception {
		// A local copy is kept so that the release goes to the same semaphore that was acquired,
		// even if setMaxConcurrentExecutions swaps it in between.
		Semaphore vExecutionsPermits = sExecutionsPermits;
		// If this wait is interrupted, the exception leaves before the try, so nothing is
		// released.
		vExecutionsPermits.acquire();
		try{
			return callFfmpeg(pOptions, pFailOnExitValue);
		}finally{
			vExecutionsPermits.release();
		}
	}

	/**
	 * This runs without taking a permit; getInfo calls it directly, so info reads are not counted
	 * against the limit.
	 */
	public static StringBuilder callFfmpeg(ArrayList<String> pOptions, boolean pFailOnExitValue) throws Exception{
		ArrayList<String> vArgs = new ArrayList<>();
		// The executable comes first, followed by the options unchanged. No shell is involved, so
		// arguments containing spaces need no quoting here.
		vArgs.add(sExePath);
		vArgs.addAll(pOptions);
		Process vProcess = null;
		StringBuilder vErr = null;
		try{
			vProcess = new ProcessBuilder(vArgs).start();
			// Only stderr is collected, and draining starts before waitFor. The returned text is
			// FFmpeg's stderr.
			Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
			vProcess.waitFor();
			vErr = vPipeErr.get();
			// When pFailOnExitValue is false, a non-zero exit still returns the output. getInfo
			// relies on this because its "-i" call gives no output file.
			if(vProcess.exitValue() != 0 && pFailOnExitValue) throw new IOException();
			return vErr;
		}catch (Exception e){
			StringBuilder vMessage = new StringBuilder("FFmpeg processing failed:\n");
			for(String vArg : vArgs){
				// Quotes are added only in the error message, to make the logged command line
				// readable.
				if(vArg.contains(" ")) vArg = "\"" + vArg + "\"";
				vMessage.append(vArg);
				vMessage.append(" ");
			}
			// vErr is still null when the failure happened before stderr was fully read.
			if(vErr != null){
				vMessage.append("\n");
				vMessage.append(vErr);
			}
			throw (Exception)LogMgr.addMessage(e, vMessage.toString());
		}
	}

	/**
	 * Gets the media info.
	 *
	 * @param pMediaFile
	 *          the media file
	 * @return the properties of the media
	 * @throws Exception
	 *           if an I/O error has occured
	 */
	public static MediaInfo getInfo(File pMediaFile) throws Exception {
		// Let FFmpeg writes the MediaInfo to stderr
		ArrayList<String> vOptions = new ArrayList<>();
		vOptions.add("-i");
		vOptions.add(pMediaFile.getCanonicalPath());
		StringBuilder vOutput = callFfmpeg(vOptions, false);
		// Get the MediaInfo from the output
		MediaInfo vMediaInfo = parseInfo(new BufferedReader(new StringReader(vOutput.toString())));
		if(vMediaInfo == null) {
			throw LogMgr.newException("Read properties from media failed:\n" + vOutput); // $NON-NLS-1$
		}
		return vMediaInfo;
	}

	/**
	 * Extracts the media info from the stream.
	 *
	 * @param pOutputReader
	 *          the FFmpeg output to parse
	 * @return the properties of the media
	 */
	protected static MediaInfo parseInfo(BufferedReader pOutputReader) throws Exception {
		String vLine = null;
		try{
			// Read the output line by line
			vLine = pOutputReader.readLine();
			while(vLine != null){
				// Look for the information's start
				if(vLine.startsWith("Input #0")){ //$NON-NLS-1$
					break;
				}
				vLine = pOutputReader.readLine();
			}
			// Couldn't find it
			if(vLine == null) throw new UnexpectedEndException();
			MediaInfo vMediaInfo = new MediaInfo();
			Matcher vMatcher = sInputPattern.matcher(vLine);
			// The result is not checked. On a mismatch, group() throws IllegalStateException,
			// which the generic catch reports together with this line.
			vMatcher.matches();
			vMediaInfo.fFormat = vMatcher.group(1);
			vMediaInfo.fFile = vMatcher.group(2);
			vLine = pOutputReader.readLine();
			if(vLine == null) throw new UnexpectedEndException();
			vMatcher = sMetadataPattern.matcher(vLine);
			// Container metadata lines are indented by four spaces. split(":", 2) keeps later
			// colons in the value, so "title : a:b" gives key "title" and value "a:b".
			if(vMatcher.matches()){
				Map<String, String> vMetadatas = new HashMap<>();
				vLine = pOutputReader.readLine();
				while(vLine.startsWith("    ")){
					String[] vMetadata = vLine.split(":", 2);
					vMetadatas.put(vMetadata[0].trim(), vMetadata[1].trim());
					vLine = pOutputReader.readLine();
					if(vLine == null) throw new UnexpectedEndException();
				}
				vMediaInfo.fMetadatas = vMetadatas;
			}
			vMatcher = sDurationPattern.matcher(vLine);
			// This skips any lines, such as a "Side data" block, until the Duration line.
			while(!vMatcher.matches()){
				vLine = pOutputReader.readLine();
				if(vLine == null) throw new UnexpectedEndException();
				vMatcher = sDurationPattern.matcher(vLine);
			}
			String vDuration = vMatcher.group(1);
			String[] vDurationDetails = vMatcher.group(2).split(", ");
			if(!vDuration.equals("N/A")){
				vMatcher = sTimePattern.matcher(vDuration);
				if(vMatcher.matches()){
					// In seconds, "01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5. When the duration
					// is "N/A", fDuration keeps its default.
					vMediaInfo.fDuration = Integer.valueOf(vMatcher.group(1)) * 3600 + Integer.valueOf(vMatcher.group(2)) * 60 + Float.valueOf(vMatcher.group(3));
				}else{
					throw new Exception("Unable to read the duration");
				}
			}
			for(String vDurationDetail : vDurationDetails){
				if((vMatcher = sBitRatePattern.matcher(vDurationDetail)) != null && vMatcher.matches()){
					// "bitrate: 126 kb/s" gives 126. If several details match, the last one wins.
					vMediaInfo.fBitRate = Float.valueOf(vMatcher.group(1));
				}
			}
			vLine = pOutputReader.readLine();
			if(vLine == null) throw new UnexpectedEndException();
			vMatcher = sStreamPattern.matcher(vLine);
			while(!vMatcher.matches()){
				vLine = pOutputReader.readLine();
				if(vLine == null) throw new UnexpectedEndException();
				vMatcher = sStreamPattern.matcher(vLine);
			}
			while(vMatcher.matches()){
				String vStreamType = vMatcher.group(1);
				String vStreamCodec = vMatcher.group(2);
				String[] vStreamDetails = vMatcher.group(3).split(", ");
				MediaInfo.StreamInfo vStreamInfo = null;
				if(vStreamType.equals("Video")){ //$NON-NLS-1$
					MediaInfo.VideoInfo vVideoInfo = new MediaInfo.VideoInfo();
					vVideoInfo.fCodec = vStreamCodec;
					for(String vStreamDetail : vStreamDetails){
						// Text after the size is allowed, so "720x576 [SAR 16:15 DAR 4:3]" gives a
						// width of 720 and a height of 576.
						if((vMatcher = sDimensionPattern.matcher(vStreamDetail)) != null && vMatcher.matches()){
							vVideoInfo.fWidth = Integer.valueOf(vMatcher.group(1));
							vVideoInfo.fHeight = Integer.valueOf(vMatcher.group(2));
						}else if((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()){
							vVideoInfo.fBitRate = Float.valueOf(vMatcher.group(1));
						}else if((vMatcher = sFrameRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()){
							vVideoInfo.fFrameRate = Float.valueOf(vMatcher.group(1));
						}
					}
					vStreamInfo = vVideoInfo;
				}else if(vStreamType.equals("Audio")){ //$NON-NLS-1$
					MediaInfo.AudioInfo vAudioInfo = new MediaInfo.AudioInfo();
					vAudioInfo.fCodec = vStreamCodec;
					for(String vStreamDetail : vStreamDetails){
						if((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()){
							vAudioInfo.fBitRate = Float.valueOf(vMatcher.group(1));
						}else if((vMatcher = sSamplingRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()){
							vAudioInfo.fSamplingRate = Integer.valueOf(vMatcher.group(1));
						}else if((vMatcher = sChannelsPattern.matcher(vStreamDetail)) != null && vMatcher.matches()){
							vAudioInfo.fChannels = vMatcher.group(1);
						}
					}
					vStreamInfo = vAudioInfo;
				}else if(vStreamType.equals("Data")){ //$NON-NLS-1$
					// sStreamPattern only accepts Audio, Video or Data, so vStreamInfo is never
					// null after this chain.
					vStreamInfo = new MediaInfo.DataInfo();
				}
				vLine = pOutputReader.readLine();
				if(vLine == null) throw new UnexpectedEndException();
				vMatcher = sMetadataPattern.matcher(vLine);
				Map<String, String> vMetadatas = new HashMap<>();
				while(vMatcher.matches()){
					vLine = pOutputReader.readLine();
					if(vLine == null) throw new UnexpectedEndException();
					// Stream metadata is indented by six spaces. Several Metadata or Side data
					// blocks are merged into one map, and a repeated key keeps its last value.
					while(vLine.startsWith("      ")){
						String[] vMetadata = vLine.split(":", 2);
						vMetadatas.put(vMetadata[0].trim(), vMetadata[1].trim());
						vLine = pOutputReader.readLine();
						if(vLine == null) throw new UnexpectedEndException();
					}
					vMatcher = sMetadataPattern.matcher(vLine);
				}
				if(vMetadatas.size() > 0) vStreamInfo.fMetadatas = vMetadatas;
				vMediaInfo.fStreamInfos.add(vStreamInfo);
				vMatcher = sStreamPattern.matcher(vLine);
			}
			// Reduce the combined format names reported by FFmpeg to a single format
			if(vMediaInfo.fFormat.equals("matroska,webm")){ //$NON-NLS-1$
				MediaInfo.VideoInfo vFirstVideoInfo = vMediaInfo.getFirstVideoInfo();
				// fCodec is always set for a video stream, because the pattern requires a codec
				// group. Only vp8 yields "webm"; any other first video codec, or no video stream
				// at all, yields "matroska".
				if(vFirstVideoInfo != null && vFirstVideoInfo.fCodec.equals("vp8")){ //$NON-NLS-1$
					vMediaInfo.fFormat = "webm"; //$NON-NLS-1$
				}else{
					vMediaInfo.fFormat = "matroska"; //$NON-NLS-1$
				}
			}else if(vMediaInfo.fFormat.equals("mov,mp4,m4a,3gp,3g2,mj2")){ //$NON-NLS-1$
				vMediaInfo.fFormat = "mp4"; //$NON-NLS-1$
			}
			return vMediaInfo;
		}catch (UnexpectedEndException e){
			// At this point vLine is null, so the message leaves it out.
			throw (Exception)LogMgr.addMessage(e, "Unable to extract the media properties."); // $NON-NLS-1$
		}catch (Exception e){
			throw (Exception)LogMgr.addMessage(e, "Unable to extract the media properties: " + vLine); // $NON-NLS-1$
		}
	}

	/**
	 * This thread collects FFmpeg's stderr. fBuffer is only set once run starts, so getReader and
	 * toString should be called after the thread has finished.
	 */
	static class FFmpegOutput extends Thread {

		protected Process fProcess;

		protected StringBuilder fBuffer;

		public FFmpegOutput(Process vProcess) {
			fProcess = vProcess;
		}

		public BufferedReader getReader() {
			return new BufferedReader(new StringReader(fBuffer.toString()));
		}

		@Override
		public String toString() {
			return fBuffer.toString();
		}

		@Override
		public void run() {
			try{
				// Read the process error output (which contains the FFmpeg output)
				InputStream vStream = fProcess.getErrorStream();
				BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream));
				fBuffer = new StringBuilder();
				String vLine;
				while((vLine = vReader.readLine()) != null){
					fBuffer.append(vLine).append('\n');
				}
			}catch (IOException e){
				// A read error is only logged. fBuffer keeps the lines read before the error.
				LogMgr.addMessage(e, "Unable to read the FFmpeg output."); //$NON-NLS-1$
			}
		}
	}

	static class UnexpectedEndException extends Exception {
		@Override
		public String getMessage() {
			return "Unexpected end of FFmpeg output"; //$NON-NLS-1$
		}
	}
}
