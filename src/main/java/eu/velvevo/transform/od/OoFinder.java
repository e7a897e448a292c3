/*
 * Finds the directory that holds an office installation's soffice executable by trying sources in
 * a fixed order: a system property, the UNO_PATH environment variable, then strategies chosen by
 * operating system. These are the Windows registry; the macOS default application bundle and
 * system_profiler; or PATH, which, locate and a list of fixed directories elsewhere. getPath
 * stores the first non-null answer in the static sOoPath. Later calls return that value without
 * searching again, but a null result is not kept, so the search repeats on every call until
 * something is found. The helpers that run external commands read stdout on the calling thread
 * while a StreamGobbler thread drains stderr. getCanonicalPathFromFileURL turns a local file URL
 * into the canonical directory of a soffice file under it.
 */
package eu.velvevo.transform.od;

import com.sun.star.lib.loader.WinRegKey;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonStandardHandler;
import eu.velvevo.commons.util.lang.WinRegistry;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;

/**
 * Locates the directory of the office "soffice" executable.
 */
public final class OoFinder {
	/**
	 * Name of the system property consulted before any other source.
	 */
	private static final String SYSPROP_NAME = "com.sun.star.lib.loader.unopath";
	private static final String ENVVAR_NAME = "UNO_PATH";
	private static final String SOFFICE = "soffice";
	private static final String SOFFICEBIN = "soffice.bin";
	private static final String DEFAULT_MACOS_PATH = "/Applications/LibreOffice.app";

	/**
	 * The path to the soffice executable in the office installation, i.e., the
	 * directory containing "soffice.bin" (Linux/Mac) or "soffice.exe" (Windows).
	 */
	protected static String sOoPath = null;


	/**
	 * Simple initializer.
	 */
	private OoFinder() {
		// Intentionally left empty.
	}

	/**
	 * Find the path to the soffice executable in the office installation.
	 *
   * @return directory containing "soffice.bin" (Linux/Mac) or "soffice.exe"
	 *      (Windows); <code>null</code> in the case of failure
	 */
	public static String getPath() {
		// Only a found path short-circuits here, since a null sOoPath sends every call through the
		// whole search again.
		if (sOoPath != null) return sOoPath;

		sOoPath = getPathFromProperty(SYSPROP_NAME);
		if (sOoPath == null) {
			sOoPath = getPathFromEnvVar(ENVVAR_NAME);
			if (sOoPath == null) {
				String osName = null;
				try {
					// os.name is lowercased so the prefix tests below match regardless of case; if
					// reading it is refused, the search ends with null.
					osName = System.getProperty("os.name").toLowerCase();
				} catch (java.lang.SecurityException e) {
					return null;
				}
				if (osName != null) {
					// The first matching prefix picks one strategy chain, and inside each chain a
					// later method runs only when the earlier ones returned null.
					if (osName.startsWith("windows")) {
						sOoPath = getPathFromWindowsRegistry();
					} else if (osName.startsWith("mac os x")) {
						sOoPath = getPathFromDefaultAppPath();
						if (sOoPath == null) {
							sOoPath = getPathFromSystemProfiler();
						}
					} else {
						sOoPath = getPathFromPathEnvVar();
						if (sOoPath == null) {
							sOoPath = getPathFromWhich();
							if (sOoPath == null) {
								sOoPath = getPathFromLocate();
								if (sOoPath == null) {
									sOoPath = getPathFromCommonPlacesUnix();
								}
							}
						}
					}
				}
			}
		}

		return sOoPath;
	}

	/**
	 * A SecurityException while reading the property is swallowed, so the caller simply sees null
	 * and moves on to the environment variable.
	 */
	private static String getPathFromProperty(final String prop) {
		String path = null;
		try {
			path = SystemProps.getProperty(prop);
		} catch (SecurityException e) {
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor defined by System property. '"+prop+"' in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	/**
	 * Catches Error as well as SecurityException, so any failure of System.getenv is treated as an
	 * unset variable.
	 */
	private static String getPathFromEnvVar(final String var) {
		String path = null;
		try {
			path = System.getenv(var);
		} catch (SecurityException | Error e) {
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor defined by env. var. '"+var+"' in: "+ path.toString(), LogType.Info);
		}
		return path;
	}


	private static String getPathFromWindowsRegistry() {
		// The second subkey is the node that 32-bit applications use on 64-bit Windows, tried only
		// after the first subkey fails in every way.
		final String[] SUBKEYNAMES =
			{"Software\\LibreOffice\\UNO\\InstallPath",
			 "Software\\Wow6432Node\\LibreOffice\\UNO\\InstallPath"};

		String path = null;
		// For each subkey the reads go WinRegistry HKCU, WinRegistry HKLM, WinRegKey HKCU,
		// WinRegKey HKLM, and the first non-null value leaves the loop.
		for (String subKey : SUBKEYNAMES) {

			if (WinRegistry.isAvailable()) {
				try {
					path = WinRegistry.readString(
							"HKEY_CURRENT_USER", subKey, "");
				} catch (Exception e) {
				}
				if (path != null)
					break;

				try {
					path = WinRegistry.readString(
							"HKEY_LOCAL_MACHINE", subKey, "");
				} catch (Exception e) {
				}
				if (path != null)
					break;
			}

			// WinRegKey is tried even when WinRegistry is available but found nothing, so both
			// registry APIs get a chance for each hive.
			try {
				WinRegKey key = new WinRegKey("HKEY_CURRENT_USER\\"+subKey);
				path = key.getStringValue();
			} catch (Exception e) {
			}
			if (path != null)
				break;

			try {
				WinRegKey key = new WinRegKey("HKEY_LOCAL_MACHINE\\"+subKey);
				path = key.getStringValue();
			} catch (Exception e) {
			}
			if (path != null)
				break;
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by registry key in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	/**
	 * A PATH entry is accepted only if it holds "soffice" and the real directory of that file also
	 * holds "soffice.bin". For example, /usr/bin/soffice linked to
	 * /usr/lib/libreoffice/program/soffice yields /usr/lib/libreoffice/program.
	 */
	private static String getPathFromPathEnvVar() {
		final String PATH_ENVVAR_NAME = "PATH";

		String path = null;
		String str = null;

		try {
			str = System.getenv(PATH_ENVVAR_NAME);
		} catch (SecurityException e) {
			return null;
		} catch (Error err) {
			return null;
		}
		if (str != null) {
			StringTokenizer tokens = new StringTokenizer(str,
					File.pathSeparator);
			while (tokens.hasMoreTokens()) {
				File soffice = new File(tokens.nextToken(), SOFFICE);
				try {
					if (soffice.exists()) {

						try {
							// getCanonicalFile resolves symbolic links, so the soffice.bin check
							// is made in the installation directory, not in the directory of the
							// link.
							String tmpPath = soffice.getCanonicalFile().getParent();
							if (tmpPath != null) {
								File sofficeBin = new File(tmpPath, SOFFICEBIN);
								if (sofficeBin.exists()) {
									path = tmpPath;
									break;
								}
							}
						} catch (IOException e) {
							System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromEnvVar: bad path: " + e);
						}
					}
				} catch (SecurityException e) {
					// An entry whose existence cannot be checked is skipped instead of ending the
					// scan.
					continue;
				}
			}
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by env. var. '"+PATH_ENVVAR_NAME+"' in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	/**
	 * Runs "which soffice" and looks in its output for a line naming an existing soffice whose
	 * real directory also holds soffice.bin.
	 */
	private static String getPathFromWhich() {
		final String WHICH = "which";

		String path = null;
		String cmdArray[] = new String[2];
		cmdArray[0] = WHICH;
		cmdArray[1] = SOFFICE;
		Process proc = null;
		Runtime rt = Runtime.getRuntime();

		try {
			proc = rt.exec(cmdArray);
		} catch (SecurityException e) {
			return null;
		} catch (IOException e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromWhich: which command failed: " + e);
			return null;
		}

		// consume error stream
		StreamGobbler gobbler = new StreamGobbler(proc.getErrorStream());
		// stderr is drained on its own thread so the child cannot stall on a full error pipe while
		// stdout is read here.
		gobbler.start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				proc.getInputStream()));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Lines are still read after a match, which drains stdout so the process can exit
				// before waitFor.
				if (path == null) {
					int index = line.lastIndexOf(SOFFICE);
					if (index != -1) {
						int end = index + SOFFICE.length();
						// Candidates start at successively later offsets and all end at the last
						// "soffice". For the line "soffice: /usr/bin/soffice", offsets 0 to 8 give
						// non-existent names and offset 9 gives /usr/bin/soffice.
						for (int i = 0; i <= index; i++) {
							File sofficeFile = new File(line.substring(i, end));
							try {
								if (sofficeFile.exists()) {

									String tmpPath = sofficeFile.getCanonicalFile().getParent();
									if (tmpPath != null) {
										File sofficeBin = new File(tmpPath, SOFFICEBIN);
										if (sofficeBin.exists()) {
											path = tmpPath;
											// This break leaves only the offset loop; the outer
											// loop keeps reading the remaining output.
											break;
										}
									}
								}
							} catch (SecurityException e) {
								// A SecurityException ends the lookup at once, without waiting for
								// the process.
								return null;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromWhich: reading which command output failed: " + e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			// The wait happens only after stdout hit EOF. If interrupted, the process is destroyed
			// and the interrupt flag is restored, and any path already found is still returned.
			proc.waitFor();
		} catch (InterruptedException e) {
			proc.destroy(); // destroy the Process
			Thread.currentThread().interrupt();
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by '"+WHICH+"' in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	/**
	 * Runs "locate soffice.bin" and uses the same offset scan as the which lookup, but takes the
	 * real parent of the first existing match without a separate soffice check.
	 */
	private static String getPathFromLocate() {
		final String LOCATE = "locate";

		String path = null;
		String cmdArray[] = new String[2];
		cmdArray[0] = LOCATE;
		cmdArray[1] = SOFFICEBIN;
		Process proc = null;
		Runtime rt = Runtime.getRuntime();

		try {
			proc = rt.exec(cmdArray);
		} catch (SecurityException e) {
			return null;
		} catch (IOException e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLocate: locate command failed: " + e);
			return null;
		}

		// consume error stream
		StreamGobbler gobbler = new StreamGobbler(proc.getErrorStream());
		gobbler.start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				proc.getInputStream()));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (path == null) {
					int index = line.lastIndexOf(SOFFICEBIN);
					if (index != -1) {
						int end = index + SOFFICEBIN.length();
						for (int i = 0; i <= index; i++) {
							File file = new File(line.substring(i, end));
							try {
								if (file.exists()) {
									path = file.getCanonicalFile().getParent();
									if (path != null)
										break; // good path found
								}
							} catch (SecurityException e) {
								return null;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLocate: reading locate command output failed: " + e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			proc.waitFor();
		} catch (InterruptedException e) {
			proc.destroy(); // destroy the Process
			Thread.currentThread().interrupt();
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by '"+LOCATE+"' in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	private static String getPathFromDefaultAppPath() {
		String path = null;
		try {
			// Only the fixed bundle location is checked, and the result is the bundle's
			// Contents/MacOS directory when soffice exists there.
			File loBinPath = new File(DEFAULT_MACOS_PATH, "Contents/MacOS/soffice");
			if (loBinPath.exists()) {
				path = loBinPath.getParentFile().getPath();
			}
		}
		catch (Exception e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromDefaultAppPath: Exception while testing path " + DEFAULT_MACOS_PATH + " : " + e);
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found in default application path: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	private static String getPathFromSystemProfiler() {
		// Asks system_profiler for the list of installed applications as JSON.
		String[] PROFILER_CMD = new String[] { "/usr/sbin/system_profiler", "-json", "SPApplicationsDataType" };

		StringBuilder out;
		try {
			Process proc = Runtime.getRuntime().exec(PROFILER_CMD);
			// stdout is collected through a Future set up before waitFor and read after the
			// process ends.
			Future<StringBuilder> pipeOut = ProcessPipeStream.pipeStream(proc.getInputStream(), new StringBuilder());
			proc.waitFor();
			out = pipeOut.get();
		}
		catch (Exception e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromSystemProfiler: system_profiler command failed: " + e);
			return null;
		}

		final JsonStandardHandler jsonHandler = new JsonStandardHandler();
		final JsonReader reader = new JsonReader(jsonHandler);
		reader.parseValue(out.toString());

		// Try to find the LibreOffice application path in the json profile
		String loAppPath = null;
		try {
			// The root is expected to map SPApplicationsDataType to a list of objects with _name
			// and path. A different shape, a missing key or a missing _name ends in the catch,
			// leaving loAppPath null.
			Map<String, List<Map<String, Object>>> profile = (Map<String, List<Map<String, Object>>>) jsonHandler.getRoot();
			List<Map<String, Object>> apps = profile.get("SPApplicationsDataType");
			for (Map<String, Object> app : apps) {
				// The first application whose name starts with "LibreOffice" wins, in the order
				// system_profiler lists them.
				if (((String)app.get("_name")).startsWith("LibreOffice")) {
					loAppPath = (String)app.get("path");
					break;
				}
			}
		} catch (Exception e) {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromSystemProfiler: Unable to read the JSON profile.: " + e);
		}

		String path = null;
		if (loAppPath != null) {
			try {
				File loBinPath = new File(loAppPath, "Contents/MacOS/soffice");
				if (loBinPath.exists()) {
					path = loBinPath.getParentFile().getPath();
				}
			}
			catch (Exception e) {
				System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromSystemProfiler: Exception while testing path " + loAppPath + " : " + e);
			}
		}
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by 'system_profiler' in: "+ path.toString(), LogType.Info);
		}
		return path;

	}

	/**
	 * Dumps the LaunchServices database, keeps bundle paths near office script entries, and
	 * returns the Contents/MacOS directory of the first existing bundle not under /Volumes or a
	 * trash folder.
	 */
	private static String getPathFromLaunchServices() {
		final String LSREG_PATHS = "/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support";
		final String LSREG_BIN = "lsregister";
		// The output is one path per line, sorted in reverse case-insensitive order, so the first
		// existing bundle in that order is chosen.
		final String LSREG_ARGS = " -dump | grep -B 15 -E 'org.(open|libre)office.script' | grep path: | grep -o /.*$ | sort -fr";
		String path = null;
		File lsregBin = null;

		// Try to find the lsregister binary
		StringTokenizer lsregTokens = new StringTokenizer(LSREG_PATHS, File.pathSeparator);
		while (lsregTokens.hasMoreTokens()) {
			lsregBin = new File(lsregTokens.nextToken(), LSREG_BIN);
			try {
				if (lsregBin.exists()) {
					break;
				}
			} catch (SecurityException e) {
				continue;
			}
		}

		// If no listed directory holds lsregister, lsregBin is the last candidate tried and this
		// test fails, leading to the error message and a null result.
		if (lsregBin.exists()) {
			File scriptFile = null;
			// Create a script to call lsregister
			try {
				scriptFile = File.createTempFile(LSREG_BIN, "");
				FileWriter scriptWriter = new FileWriter(scriptFile);
				// The command line is written to a temp script and run with /bin/sh, because the
				// pipes and quoting in LSREG_ARGS need a shell to be interpreted.
				scriptWriter.write(lsregBin.getPath() + LSREG_ARGS);
				scriptWriter.close();
			} catch (IOException e) {
				System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLaunchServices: Cannot create temp file.: " + e);
				return null;
			}

			String cmdArray[] = new String[2];
			cmdArray[0] = "/bin/sh";
			cmdArray[1] = scriptFile.getPath();
			Process proc = null;
			Runtime rt = Runtime.getRuntime();

			try {
				proc = rt.exec(cmdArray);
			} catch (Exception e) {
				System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLaunchServices: lsregister command failed: " + e);
				return null;
			}

			// consume error stream
			StreamGobbler gobbler = new StreamGobbler(proc.getErrorStream());
			gobbler.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					proc.getInputStream()));
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					if (!line.startsWith("/Volumes") && line.indexOf("/.Trash/") == -1) {
						try {
							File ooBinPath = new File(line, "Contents/MacOS/soffice");
							if (ooBinPath.exists()) {
								path = ooBinPath.getParentFile().getPath();
								break;
							}
						} catch (Exception e) {
							System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLaunchServices: Exception while testing path " + line + " : " + e);
						}

					}
				}
			} catch (Exception e) {
				System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLaunchServices: Exception while testing paths : " + e);
				return null;
			} finally {
				// The temp script is deleted whether the scan succeeds or throws.
				if (scriptFile != null) {
					scriptFile.delete(); // delete the temp file
				}
			}
		} else {
			System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromLaunchServices: lsregister cannot be found.");
		}

		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by 'LaunchServices' in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	/**
	 * Splits a File.pathSeparator list and returns the real directory of the first entry that
	 * holds soffice.bin. The colon-joined list below splits correctly where that separator is ':'.
	 */
	private static String getPathFromCommonPlaces(String paths) {
		String path = null;
		StringTokenizer tokens = new StringTokenizer(paths, File.pathSeparator);

		while (tokens.hasMoreTokens()) {
			File file = new File(tokens.nextToken(), SOFFICEBIN);
			try {
				if (file.exists()) {

					try {
						path = file.getCanonicalFile().getParent();
						if (path != null) {
							break;
						}
					} catch (IOException e) {
						System.err.println("eu.velvevo.transform.od.OoFinder::getPathFromEnvVar: bad path: " + e);
					}
				}
			} catch (SecurityException e) {
				continue;
			}
		}
		return path;
	}

	private static String getPathFromCommonPlacesUnix() {
		String path = null;

		// Listed from the newest version down, so when several are installed the first one listed
		// that exists wins.
		String paths =
			"/opt/libreoffice26.2/program"+
			":/opt/libreoffice25.2/program"+
			":/opt/libreoffice24.8/program"+
			":/opt/libreoffice24.2/program"+
			":/opt/libreoffice7.6/program"+
			":/opt/libreoffice7.5/program"+
			":/opt/libreoffice7.4/program"+
			":/opt/libreoffice7.3/program"+
			":/opt/libreoffice7.2/program"+
			":/opt/libreoffice7.1/program"+
			":/opt/libreoffice7.0/program";

		path = getPathFromCommonPlaces(paths);
		if (path != null) {
			LogMgr.publishTrace("OpenDocument editor found by looking in common paths in: "+ path.toString(), LogType.Info);
		}
		return path;
	}

	/**
	 * Get the file system path of an OOo URL.
	 */
	public static String getCanonicalPathFromFileURL(String oooUrl) {
		// The scheme check ignores case, but the rebuilt URL always starts with the lowercase
		// prefix.
		String prefix = "file://";
		if (oooUrl.length() >= prefix.length()
				&& oooUrl.substring(0, prefix.length()).toLowerCase()
						.equals(prefix)) {
			StringBuffer buf = new StringBuffer(prefix);
			// n marks the first '/' after the host, or the end of the string when there is no
			// path.
			int n = oooUrl.indexOf('/', prefix.length());
			if (n < 0) {
				n = oooUrl.length();
			}
			String host = oooUrl.substring(prefix.length(), n);
			// Only an empty host or localhost is accepted; any other host means a remote file and
			// gives null.
			if (host.length() != 0 && !host.toLowerCase().equals("localhost")) {
				return null;
			}
			buf.append(host);
			if (n != oooUrl.length()) {
				segments:
				while (n < oooUrl.length()) {
					// Each pass copies one segment: it appends '/', steps over the slash at n, and
					// processes characters up to the next slash at n2.
					buf.append('/');
					++n;
					int n2 = oooUrl.indexOf('/', n);
					if (n2 < 0) {
						n2 = oooUrl.length();
					}
					while (n < n2) {
						char c = oooUrl.charAt(n);
						switch (c) {
						// n is not advanced here; the check after the switch leaves every loop, so
						// '#' and everything after it are left out of buf.
						case '#':
							break;
						case '%': {
							// Each escape takes three characters, so (n2 - n) / 3 bytes is the
							// most this segment can decode.
							byte[] bytes = new byte[(n2 - n) / 3];
							int len = 0;

							// A run of consecutive escapes is decoded together so that multi-byte
							// UTF-8 stays whole. For example, "%C3%A9" gives the bytes 0xC3 and
							// 0xA9, which decode to one character, é.
							while (oooUrl.length() - n > 2
									&& oooUrl.charAt(n) == '%') {
								int d1 = Character.digit(oooUrl.charAt(n + 1),
										16);
								int d2 = Character.digit(oooUrl.charAt(n + 2),
										16);

								// A non-hex digit stops the run, and decoding resumes from n with
								// the characters that follow.
								if (d1 < 0 || d2 < 0) {
									break;
								}

								int d = d1 * 16 + d2;
								// An escaped slash would become a path separator after decoding,
								// so the whole URL is rejected.
								if (d == '/')
									return null; // no %2F allowed
								bytes[len++] = (byte) d;
								n += 3;
							}

							// len is zero only when the first escape in the run is invalid; the
							// '%' is then copied literally and n moves one step.
							if (len == 0) {
								// not a valid escape sequence: keep the '%' as is
								buf.append(c);
								++n;
								break;
							}

							String s;
							try {
								s = new String(bytes, 0, len, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								return null;
							}
							buf.append(s);
							break;
						}

						default:
							buf.append(c);
							++n;
							break;
						}
						// the fragment ends the path
						if (c == '#')
							break segments;
					}
				}
			} else {
				buf.append('/');
			}

			URL url;
			try {
				url = new URL(buf.toString());
			} catch (MalformedURLException e) {
				return null;
			}
			String path = url.getFile();
			String fragment = url.getRef();
			if (fragment != null) {
				path += "#" + fragment;
			}

			String ret = null;
			File file = new File(path,SOFFICE);
			try {
				// Relative paths give null, as does a missing soffice file.
				if (file.isAbsolute() && file.exists()) {
					try {
						ret = file.getCanonicalFile().getParent();
					} catch (IOException e) {
						return null;
					}
				}
			} catch (SecurityException e) {
				return null;
			}

			return ret;
		}

		return null;
	}

	/**
	 * A Thread used to keep open streams from external process
	 */
	private static final class StreamGobbler extends Thread {
		/**
		 * Stream read to EOF and closed by run; it is set once by the constructor before the
		 * thread starts.
		 */
		InputStream inStream;

		StreamGobbler(InputStream inStream) {
			this.inStream = inStream;
		}

		@Override
		public void run() {
			// Lines are read and discarded only to keep the pipe flowing, and any IOException just
			// ends the thread quietly.
			try {
				BufferedReader buf = new BufferedReader(
						new InputStreamReader(inStream));
				while (buf.readLine() != null);
				buf.close();
			} catch (IOException e) {
			}
		}
	}
}
