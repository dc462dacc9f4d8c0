package com.zenvidex.util;

import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 仿真终端操作工具类
 */
public class TerminalUtility {
	public static final String TAG = "TermUtil";

	// sh -c "ls -l / | grep '^-'": an optional link count, owner, group, size, a date of one or two
	// words, a time or year, and the rest of the line as the name
	public static final String FILE_REGEX = "(-[rwx-]{9}?)\\s+(?:\\d+\\s+)?(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(.+?)\\s+(\\d+:\\d+|\\d{4})\\s+(.+)";

	// sh -c "ls -l / | grep '^d'": as above, with the size optional and not captured
	public static final String DIR_REGEX = "(d[rwx-]{9}?)\\s+(?:\\d+\\s+)?(\\S+)\\s+(\\S+)\\s+(?:\\d+\\s+)?(.+?)\\s+(\\d+:\\d+|\\d{4})\\s+(.+)";

	// id
	public static final String ID_REGEX = "uid=(\\d+)\\((.+)\\) gid=(\\d+)\\((.+)\\) groups=(\\d+)\\((.+)\\).*";

	/**
	 * 使用cp命令复制文件
	 * @param isRooted 是否需要root权限的复制操作
	 * @param source 待复制的原始文件或目录
	 * @param target 复制后的目标文件位置
	 * @param recursive 是否需要递归处理
	 * @throws Exception
	 */
	public static void copyWithCp(
			final boolean isRooted, 
			final String source, 
			final String target,
			final boolean recursive) throws Exception {
		// "su" runs the commands as root and "sh" runs them as the app user. In both cases the
		// commands are written to the shell's stdin, not passed as arguments.
		String cmd = isRooted ? "su" : "sh";
		String[] output = new String[] {
			"cp -f" + (recursive?"r ":" ") + quoteArg(source) + " " + quoteArg(target),
			"exit",
		};

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		try {
			// Uses a 30 s overall limit with no idle limit, so a long recursive copy with no
			// output is not killed early.
			if (execute(cmd, null, output, stdout, stderr, -1, 30 * 1000) != 0)
				throw new Exception("cp failed: " + stderr.toString().trim());
		}
		catch (Exception ex) {
			throw ex;
		}

		return;
	}

	/**
	 * 使用rm命令删除文件
	 * @param isRooted 是否需要root权限的操作
	 * @param name 待删除的文件名 @see RoyFileInfo
	 * @param recursive 是否需要递归删除
	 * @throws Exception
	 */
	public static void removeFile(
			final boolean isRooted, 
			final String name,
			final boolean recursive) throws Exception {
		String cmd = isRooted ? "su" : "sh";
		String[] output = new String[] {
			"rm " + (recursive?"-R ":"") + quoteArg(name),
			"exit",
		};

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		try {
			if (execute(cmd, null, output, stdout, stderr, -1, 30 * 1000) != 0)
				throw new Exception("rm failed: " + stderr.toString().trim());
		}
		catch (Exception ex) {
			throw ex;
		}

		return;
	}

	/**
	 * 获取文件信息
	 * @param isRooted 是否需要root权限进行相关操作
	 * @param name 文件名
	 * @return 文件属性信息 @see RoyFileInfo
	 */
	public static RoyFileInfo getFileInfo(final boolean isRooted, final String name) throws Exception {
		String cmd = isRooted ? "su" : "sh";
		String[] output = new String[] {
			"ls -a -d -l " + quoteArg(name),
			"exit",
		};

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		try {
			// Uses a 10 s idle limit with no overall limit.
			execute(cmd, null, output, stdout, stderr, 10 * 1000, -1);
		}
		catch (Exception ex) {
			throw ex;
		}

		RoyFileInfo ret = new RoyFileInfo(); 
		ret.path = name;
		ret.exists = false;

		// -rwxr-x--- 1 root root 0 Oct 10 12:04 index.htm
		Pattern filePattern = Pattern.compile(FILE_REGEX);
		// d---rwx--- 2 root root 0 Oct 10 12:04 misc
		Pattern dirPattern = Pattern.compile(DIR_REGEX);

		Log.d(TAG, "rootGetFileInfo output: " + stdout.toString());
		// Every output line is tried in turn, and a later matching line overwrites the fields from
		// an earlier one. If no line matches, exists stays false and the other fields stay unset.
		String[] es = stdout.toString().split("\\n");

		for (int i=0;i<es.length;i++) {
			String e = es[i]; 

			Matcher fileMatcher = filePattern.matcher(e);
			Matcher dirMatcher = dirPattern.matcher(e);
			Matcher matcher = null;

			// The last group holds the name as ls prints it. A line is taken only if that name
			// appears inside the requested path.
			if (fileMatcher.find() && fileMatcher.groupCount() >= 7 && 
					name.indexOf(fileMatcher.group(7)) >= 0) {
				matcher = fileMatcher;
			}
			else if (dirMatcher.find() && dirMatcher.groupCount() >= 6 &&
					name.indexOf(dirMatcher.group(6)) >= 0) {
				matcher = dirMatcher;
			}

			String[] fields = null;
			int j;

			if (matcher != null) {
				// groupCount() depends on the pattern, not on the line: 7 for FILE_REGEX and 6 for
				// DIR_REGEX. Directory lines therefore always take the else branch and get no
				// size.
				if (matcher.groupCount() >= 7) {
					// privilege, owner, group, size, date, time, name
					fields = new String[7];
					for (j=0;j<fields.length;j++) {
						fields[j] = matcher.group(j+1);
					}
				}
				else {
					// privilege, owner, group, no size, date, time, name
					fields = new String[7];
					for (j=0;j<=2;j++) {
						fields[j] = matcher.group(j+1);
					}
					// Size is left null here, and groups 4..6 fill fields 4..6 (date, time, name).
					fields[3] = null;
					for (j=4;j<7;j++) {
						fields[j] = matcher.group(j);
					}
				}
			}

			if (fields != null) {
				for (j=0;j<fields.length;j++) {
					switch (j) {
						case 0: // privilege
							if (fields[j] != null) {
								ret.privilege = fields[j].trim();
								// The regexes only match when the first character is '-' or 'd',
								// so exists is set for every matched line.
								if (fields[j].trim().toLowerCase().charAt(0) == 'd') {
									ret.exists = true;
									ret.isDir = true;
									ret.isFile = false;
								}
								else if (fields[j].trim().toLowerCase().charAt(0) == '-') {
									ret.exists = true;
									ret.isDir = false;
									ret.isFile = true;
								}
							}
							break;
						case 1: // owner
							ret.owner = fields[j];
							break;
						case 2: // group
							ret.group = fields[j];
							break;
						case 3: // size
							if (fields[j] != null) {
								try {
									// If the text in the size slot is not a number, the size is
									// logged and set to 0.
									ret.size = Long.parseLong(fields[j]);
								}
								catch (Exception ex) {
									ret.size = 0L;
									Log.e(TAG, "Failed to parse file size: " + ex.toString());
								}
							}
							else {
								ret.size = 0;
							}
							break;
						case 4: // date
							ret.date = fields[j];
							break;
						case 5: // time
							ret.time = fields[j];
							break;
						case 6: // name
							ret.name = fields[j] == null ? null : fields[j].trim();
							break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 解析文件信息
	 * @param ret 存储文件属性信息的对象 @see RoyFileInfo
	 * @param line 通过语法执行后获取的文件属性信息结果
	 * @return 解析成功返回true，无法匹配则返回false
	 */
	public static boolean parseFileInfo(RoyFileInfo ret, String line) {
		// -rwxr-x--- 1 root root 0 Oct 10 12:04 index.htm
		Pattern filePattern = Pattern.compile(FILE_REGEX);
		// d---rwx--- 2 root root 0 Oct 10 12:04 misc
		Pattern dirPattern = Pattern.compile(DIR_REGEX);

		Matcher fileMatcher = filePattern.matcher(line);
		Matcher dirMatcher = dirPattern.matcher(line);
		Matcher matcher = null;

		// Returns false only when neither pattern matches. Fields of ret that are not listed are
		// left unchanged.
		if (fileMatcher.find() && fileMatcher.groupCount() >= 7) {
			matcher = fileMatcher;
		}
		else if (dirMatcher.find() && dirMatcher.groupCount() >= 6) {
			matcher = dirMatcher;
		}
		else {
			return false;
		}

		String[] fields = null;
		int j;

		if (matcher != null) {
			if (matcher.groupCount() >= 7) {
				// privilege, owner, group, size, date, time, name
				fields = new String[7];
				for (j=0;j<fields.length;j++) {
					fields[j] = matcher.group(j+1);
				}
			}
			else {
				// privilege, owner, group, no size, date, time, name
				fields = new String[7];
				for (j=0;j<=2;j++) {
					fields[j] = matcher.group(j+1);
				}
				fields[3] = null;
				for (j=4;j<7;j++) {
					fields[j] = matcher.group(j);
				}
			}
		}

		if (fields != null) {
			for (j=0;j<fields.length;j++) {
				switch (j) {
					case 0: // privilege
						if (fields[j] != null) {
							ret.privilege = fields[j].trim();
							if (fields[j].trim().toLowerCase().charAt(0) == 'd') {
								ret.exists = true;
								ret.isDir = true;
								ret.isFile = false;
							}
							else if (fields[j].trim().toLowerCase().charAt(0) == '-') {
								ret.exists = true;
								ret.isDir = false;
								ret.isFile = true;
							}
						}
						break;
					case 1: // owner
						ret.owner = fields[j];
						break;
					case 2: // group
						ret.group = fields[j];
						break;
					case 3: // size
						if (fields[j] != null) {
							try {
								ret.size = Long.parseLong(fields[j]);
							}
							catch (Exception ex) {
								ret.size = 0L;
								Log.e(TAG, "Failed to parse file size: " + ex.toString());
							}
						}
						else {
							ret.size = 0;
						}
						break;
					case 4: // date
						ret.date = fields[j];
						break;
					case 5: // time
						ret.time = fields[j];
						break;
					case 6: // name
						ret.name = fields[j] == null ? null : fields[j].trim();
						break;
				}
			}
		}

        return true;
    }

	/**
	 * 获取指定路径的目录文件信息
	 * @param isRooted 是否需要root权限进行相关操作
	 * @param name 文件目录路径
	 * @param recursive 是否需要递归获取信息
	 * @return 文件属性信息字符串
	 */
	public static String listDirFiles(
            final boolean isRooted,
            final String name,
            final boolean recursive) throws Exception {
		String cmd = isRooted ? "su" : "sh";
		String[] output = new String[] {
			"ls -a " + (recursive?"-R ":"") + "-l " + quoteArg(name),
			"exit",
		};

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		try {
			execute(cmd, null, output, stdout, stderr, 30 * 1000, -1);
		}
		catch (Exception ex) {
			throw ex;
		}

		return stdout.toString();
	}

	/**
	 * 检查APP权限是否为Root权限
	 * @return true为有Root权限，false则无Root权限
	 */
	public static boolean checkRoot() {
		String cmd = "su";
		String[] output = new String[] {
			"id",
			"exit",
		};

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		boolean ret = false;

		try {
			execute(cmd, null, output, stdout, stderr, -1, 10 * 1000);
			Log.d(TAG, "Output: " + stdout.toString());
			CurrentUser cu = parseCurrentUser(stdout.toString());
			if (cu == null) {
				ret = false;
			}
			else {
				// Root is decided by the user name in the "id" output, not by uid. If su fails or
				// prints no matching line, the result is false.
				ret = cu.username.equalsIgnoreCase("root");
			}
		}
		catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Parses the first line that matches ID_REGEX and returns null if none does. The groups part
	 * captures only the first group id and name. A number that cannot be parsed becomes 0.
	 */
	public static CurrentUser parseCurrentUser(String str) {
		Pattern pattern = Pattern.compile(ID_REGEX);

		String[] es = str.split("\\n");
		for (int i=0;i<es.length;i++) {
			String e = es[i];

			Matcher matcher = pattern.matcher(e);
			// groupCount() is always 6 for ID_REGEX, so cases 5 and 6 always run.
			if (matcher.find() && matcher.groupCount() >= 4) {
				CurrentUser ret = new CurrentUser();

				for (int j=1;j<=matcher.groupCount();j++) {
					switch (j) {
						case 1: // UID
							try {
								ret.uid = Integer.parseInt(matcher.group(j));
							}
							catch (Exception ex) {
								ret.uid = 0;
								Log.e(TAG, ex.toString());
							}
							break;
						case 2: // name
							ret.username = matcher.group(j);
							break;
						case 3: // GID
							try {
								ret.gid = Integer.parseInt(matcher.group(j));
							}
							catch (Exception ex) {
								ret.gid = 0;
								Log.e(TAG, ex.toString());
							}
							break;
						case 4: // group name
							ret.groupname = matcher.group(j);
							break;
						case 5: // groups
							try {
								ret.groups = Integer.parseInt(matcher.group(j));
							}
							catch (Exception ex) {
								ret.groups = 0;
								Log.e(TAG, ex.toString());
							}
							break;
						case 6: // groups name
							ret.groupsname = matcher.group(j);
							break;
					}
				}

				return ret;
			}
		}

		return null;
	}

	/**
	 * 执行指定命令或应用程序
	 * @param cmd 待执行的命令或应用程序完整路径
	 * @param envp 环境变量信息
	 * @param output 语法命令
	 * @param stdout 输出结果
	 * @param stderr 错误输出结果
	 * @param inTimeout 无输出超时时长（毫秒）
	 * @param overallTimeout 总超时时长（毫秒）
	 * @return exitValue 退值
	 */
	public static int execute(
			final String cmd, 
			final String[] envp, 
			final String[] output,
			final StringBuffer stdout,
			final StringBuffer stderr,
			final long inTimeout,	// ms
			final long overallTimeout
			) throws OperationTimedOutException, Exception {
		// for logging filter only
		final String sessionUID = UUID.randomUUID().toString();
		Process process = null;

		// -2 is returned when waitFor() is interrupted or fails before setting a value.
		int exitValue = -2;

		try {
			process = Runtime.getRuntime().exec(cmd, envp);
			final Process fProcess = process;
			// Process streams
			final InputStream in = process.getInputStream();
			final InputStream err = process.getErrorStream();
			final OutputStream out = process.getOutputStream();

			if (output != null && output.length > 0) {
				for (int i=0;i<output.length;i++) {
					// Each command is followed by a newline so the shell runs it. The last
					// command, "exit", ends the shell so the stream reads reach end of file.
					out.write((output[i] + "\n").getBytes());
				}
			}
			out.flush();
			out.close();

			// The flags are one-element arrays so the anonymous watchdog threads can change them.
			// Java lambdas and inner classes can only capture effectively final locals.
			final boolean[] cancelled = new boolean[1];
			cancelled[0] = false;
			final boolean[] isOverallTimedOut = new boolean[1];
			isOverallTimedOut[0] = false;
			final boolean[] isInputTimedOut = new boolean[1];
			isInputTimedOut[0] = false;

			// Overall time out
			if (overallTimeout > 0) {
				// The overall limit counts from after the commands have been written to stdin, not
				// from process start.
				final long startTime = System.currentTimeMillis();

				// Each watchdog polls once a second, so a timeout fires up to about a second after
				// its limit.
				Thread watchdog = new Thread("Overall Watchdog Thread - " + sessionUID) {
					public void run() {
						// Kill the process if it is still running after the time out
						while (
							!cancelled[0] && 
							isProcessAlive(fProcess) && 
							(System.currentTimeMillis() - startTime) < overallTimeout) {
							try {Thread.sleep(1000);} catch (Exception ex) {}
						}

						// Setting cancelled first makes the other watchdog's loop and final check
						// skip, so only one of them kills the process and records a timeout.
						if (!cancelled[0] && isProcessAlive(fProcess)) {
							cancelled[0] = true;
							isOverallTimedOut[0] = true;

							try {
								// Closing the streams makes the blocking read() in the reader
								// threads fail or return, so execute can return once the process is
								// killed.
								in.close();
								err.close();
							}
							catch (Exception ex) {Log.e(TAG, ex.toString());}
							fProcess.destroy();
							Log.d(TAG, getName() + " - terminate the process.");
						}

						Log.d(TAG, getName() + " ran to end.");
					}
				};
				watchdog.start();
			}

			// Every char read moves this forward. The input watchdog kills the process only after
			// inTimeout ms pass with nothing read from either stream.
			final long[] lastInputTime = new long[1];
			lastInputTime[0] = System.currentTimeMillis();

			// Input stream time out
			if (inTimeout > 0) {
				Thread watchdog = new Thread("Input Watchdog Thread - " + sessionUID) {
					public void run() {
						// Kill the process if it is still running without output after the time out
						while (
							!cancelled[0] && 
							isProcessAlive(fProcess) && 
							(System.currentTimeMillis() - lastInputTime[0]) < inTimeout) {
							try {Thread.sleep(1000);} catch (Exception ex) {}
						}

						if (!cancelled[0] && isProcessAlive(fProcess)) {
							cancelled[0] = true;
							isInputTimedOut[0] = true;

							try {
								in.close();
								err.close();
							}
							catch (Exception ex) {Log.e(TAG, ex.toString());}
							fProcess.destroy();
							Log.d(TAG, getName() + " - terminate the process.");
						}

						Log.d(TAG, getName() + " ran to end.");
					}
				};
				watchdog.start();
			}

			try {
				// Both streams are read at once, so a full pipe on one never blocks the process
				// while the other is read. Both also end early when a watchdog closes them.
				Thread errReader = readText(err, stderr, lastInputTime);
				readText(in, stdout, lastInputTime).join();
				errReader.join();
			}
			catch (Exception ex) {
				Log.e(TAG, "stdin/stderr exception: " + ex.getMessage());
			}

			try {in.close(); err.close();}
			catch (Exception ex) {ex.printStackTrace();Log.e(TAG, ex.toString());}
			try {exitValue = process.waitFor();}
			catch (Exception ex) {ex.printStackTrace();Log.e(TAG, ex.toString());}

			// The overall timeout is checked before the input timeout. Either one throws even
			// though exitValue was already read.
			if (isOverallTimedOut[0]) throw new OperationTimedOutException("overall timed out");

			if (isInputTimedOut[0]) throw new OperationTimedOutException("input timed out");
		}
		catch (Exception ex) {throw ex;}
		finally {
			// The process is destroyed on every path, including normal exit and timeout
			// exceptions.
			if (process != null) {
				try {process.destroy();}
				catch (Exception ex) {}
			}
		}

		return exitValue;
	}

	/**
	 * Starts a thread that appends the stream's UTF-8 text to sb until its end, moving
	 * lastInputTime[0] forward with each char read.
	 */
	private static Thread readText(final InputStream stream, final StringBuffer sb, final long[] lastInputTime) {
		Thread reader = new Thread() {
			public void run() {
				try {
					Reader text = new InputStreamReader(stream, "UTF-8");
					int c;
					while ((c = text.read()) != -1) {
						sb.append((char)c);
						lastInputTime[0] = System.currentTimeMillis();
					}
				}
				catch (Exception ex) {
					Log.e(TAG, "stdin/stderr exception: " + ex.getMessage());
				}
			}
		};
		reader.start();
		return reader;
	}

	private static String quoteArg(String arg) {
		// Wraps the argument in single quotes so the shell takes it literally, and turns each
		// embedded quote into '\'' (close, escaped quote, reopen). For example, a'b becomes
		// 'a'\''b'. A null argument becomes the text null.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	/**
	 * Process.exitValue() throws while the process is still running, so an exception here means
	 * "alive".
	 */
	public static boolean isProcessAlive(Process process) {
		try {
			process.exitValue();
			// process is dead
			return false;
		} catch (Exception ex) {
			// process is still alive
			return true;
		}
	}

	public static class AsyncWorker {
		protected String mCmd;
		protected String[] mEnvp;
		protected String[] mOutput;
		protected StringBuffer mStdout;
		protected StringBuffer mStderr;
		protected long mInTimeout;
		protected long mOverallTimeout;
			
		protected boolean mStarted = false;
		protected boolean mCompleted = false;
		protected boolean mCancelled = false;

		protected ManualResetEvent mEvent = new ManualResetEvent(false);
		protected String mUuid;

		protected Thread mWorkerThread;
		protected Process mProcess;
		protected InputStream mInStream;
		protected InputStream mErrStream;
		protected OutputStream mOutStream;

		protected Throwable mException = null;
		protected int mExitValue = -2;

		public AsyncWorker(
				final String cmd, 
				final String[] envp, 
				final String[] output,
				final StringBuffer stdout,
				final StringBuffer stderr,
				final long inTimeout,	// ms
				final long overallTimeout
				) {
			mCmd = cmd;
			mEnvp = envp;
			mOutput = output;
			mStdout = stdout;
			mStderr = stderr;
			mInTimeout = inTimeout;
			mOverallTimeout = overallTimeout;

			mUuid = UUID.randomUUID().toString();
		}

		public void startExecute() {
			// Starting again has no effect because mStarted is never cleared. Each worker runs its
			// command at most once.
			if (!mStarted) {
				mStarted = true;
				mCompleted = false;
				mCancelled = false;
				mException = null;
				mExitValue = -2;
				mEvent.reset();

				mWorkerThread = new Thread("AsyncWorkerThread-" + mUuid) {
					@Override
					public void run() {
						try {
							mProcess = Runtime.getRuntime().exec(mCmd, mEnvp);
							mInStream = mProcess.getInputStream();
							mErrStream = mProcess.getErrorStream();
							mOutStream = mProcess.getOutputStream();

							if (mOutput != null && mOutput.length > 0) {
								for (int i=0;i<mOutput.length;i++) {
									mOutStream.write((mOutput[i] + "\n").getBytes());
								}
							}

							mOutStream.flush();
							mOutStream.close();

							final boolean[] isOverallTimedOut = new boolean[1];
							isOverallTimedOut[0] = false;
							final boolean[] isInputTimedOut = new boolean[1];
							isInputTimedOut[0] = false;

							final long[] lastInputTime = new long[1];
							lastInputTime[0] = System.currentTimeMillis();

							// One watchdog handles both limits, and it stops at whichever limit is
							// exceeded first. When it breaks out, it always kills a process that
							// is still alive.
							if (mOverallTimeout > 0 || mInTimeout > 0) {
								final long startTime = System.currentTimeMillis();

								Thread watchdog = new Thread("Terminal Watchdog Thread-" + mUuid) {
									@Override
									public void run() {
										// Kill the process if it is still running after a time out
										while (
											!mCancelled && 
											isProcessAlive(mProcess) &&
											(mOverallTimeout > 0 || mInTimeout > 0)) {
											if (mOverallTimeout > 0
											 && (System.currentTimeMillis() - startTime) > mOverallTimeout) {
												isOverallTimedOut[0] = true;
												break;
											}

											if (mInTimeout > 0
											 && (System.currentTimeMillis() - lastInputTime[0]) > mInTimeout) {
												isInputTimedOut[0] = true;
												break;
											}

											try {Thread.sleep(1000);} catch (Exception ex) {}
										}

										// mCancelled is set here as well, so a process already
										// killed is not closed or destroyed a second time.
										if (!mCancelled && isProcessAlive(mProcess)) {
											mCancelled = true;

											try {
												mInStream.close();
												mErrStream.close();
											}
											catch (Exception ex) {Log.e(TAG, ex.toString());}
											mProcess.destroy();
											Log.d(TAG, getName() + " - terminate the process.");
										}

										Log.d(TAG, getName() + " ran to end.");
									}
								};
								watchdog.start();
							}

							try {
								// Both streams are read at once, as in execute.
								Thread errReader = readText(mErrStream, mStderr, lastInputTime);
								readText(mInStream, mStdout, lastInputTime).join();
								errReader.join();
							}
							catch (Exception ex) {
								Log.e(TAG, "stdin/stderr exception: " + ex.getMessage());
							}

							try {mInStream.close();mErrStream.close();}
							catch (Exception ex) {ex.printStackTrace();Log.e(TAG, ex.toString());}

							try {mExitValue = mProcess.waitFor();}
							catch (Exception ex) {ex.printStackTrace();Log.e(TAG, ex.toString());}

							// mCompleted and any timeout exception are set before mEvent.set(), so
							// a thread woken by the event sees the final state.
							mCompleted = true;

							if (isOverallTimedOut[0]) {
								mException = new OperationTimedOutException("overall timed out");
							}
							else if (isInputTimedOut[0]) {
								mException = new OperationTimedOutException("input timed out");
							}

							mEvent.set();
						}
						catch (Exception ex) {
							ex.printStackTrace();
							if (mProcess != null) mProcess.destroy();
							mException = ex;
							mCompleted = true;
							mEvent.set();
						}
					}
				};
				mWorkerThread.start();
			}
		}

		/**
		 * Returns false at once when startExecute() was never called; otherwise waits for the
		 * worker, throws the time-out that it recorded, and returns whether the command ran to its
		 * end without an error. AsyncResult.waitForComplete delegates to this method.
		 */
		protected boolean waitForComplete() throws InterruptedException, OperationTimedOutException {
			if (!mStarted)
				return false;
			mEvent.waitOne();
			if (mException instanceof OperationTimedOutException)
				throw (OperationTimedOutException) mException;
			return mCompleted && mException == null;
		}

		public AsyncResult getAsyncResult() {return new AsyncResult();}

		public class AsyncResult {
			public boolean waitForComplete() throws InterruptedException, OperationTimedOutException {
				return AsyncWorker.this.waitForComplete();
			}
		}
	}
}
