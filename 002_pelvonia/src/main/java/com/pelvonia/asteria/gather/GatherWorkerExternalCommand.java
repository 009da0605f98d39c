/*
 * Gathering worker that runs an external command each interval and turns one line of its console
 * output into sample values. initializeStatic first runs GatherWorker's setup. It then puts the
 * command, the space-split environment entries, the working directory and the result pattern into
 * the manager context. getUpdateValues reads those entries back, starts the process, collects its
 * standard output on a helper thread, and returns the numeric capture groups of the first line
 * that fully matches the pattern.
 */
package com.pelvonia.asteria.gather;

import com.pelvonia.asteria.framework.Context;
import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.monitor.ExternalProcess;
import com.pelvonia.asteria.statistics.ConvertUtil;
import com.pelvonia.asteria.util.text.PatternFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 外部コマンドデータ収集ワーカ実装クラス
 */
/*
 * ■ 設定例
 	#
 *	# データベースファイル名
 *	database.filename=exec-mrtg.xml
 *	# データソース 1
 *	database.datasource.1.name=room1
 *	database.datasource.1.type=COUNTER
 *	# データソース 2
 *	database.datasource.2.name=room2
 *	database.datasource.2.type=COUNTER
 *	# アーカイブ 1
 *	database.archive.1.type=LAST
 *	database.archive.1.steps=12
 *	database.archive.1.rows=36000
 *	# アーカイブ 2
 *	database.archive.2.type=AVERAGE
 *	database.archive.2.steps=12
 *	database.archive.2.rows=10800
 *	# アーカイブ 3
 *	database.archive.3.type=MIN
 *	database.archive.3.steps=12
 *	database.archive.3.rows=10800
 *	# アーカイブ 4
 *	database.archive.4.type=MAX
 *	database.archive.4.steps=12
 *	database.archive.4.rows=10800
 *	#
 *	# 外部コマンド
 *	external.exec.command=${exe}\ telnet\ "192.168.0.1 23"
 *	# 外部コマンド起動時環境変数
 *	external.exec.envp=
 *	# 外部コマンド起動時ディレクトリ
 *	external.exec.dir=
 *	# 結果取得正規表現パターン
 *	external.result.regexp=([0-9]+) +([0-9]+) +.+
 *	#
 */
public class GatherWorkerExternalCommand extends GatherWorker
{
	private static final String CONTEXT_EXEC_COMMAND = "exec.command";
	private static final String CONTEXT_EXEC_ENVP = "exec.envp";
	private static final String CONTEXT_EXEC_DIR = "exec.dir";
	private static final String CONTEXT_RESULT_REGEXP = "result.regexp";

	/**
	 * 静的初期化
	 *
	 * @param wman ワーカマネージャ
	 */
	public static void initializeStatic(WorkerManager wman)
	{
		GatherWorker.initializeStatic(wman);
		Parameter params = wman.getParameter();
		String command = params.getString("external.exec.command");
		String envp = params.getString("external.exec.envp");
		String dir = params.getString("external.exec.dir");
		String regexp = params.getString("external.result.regexp");
		Context context = wman.getContext();
		context.set(CONTEXT_EXEC_COMMAND, command);
		// The environment string is split on spaces, so a single entry cannot contain a space; for
		// example, "A=1 B=2" becomes two entries. When envp or dir is empty or absent, nothing is
		// stored under that key.
		if (envp != null && envp.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(envp, " ");
			String[] envps = new String[tokenizer.countTokens()];
			int i = 0;
			while (tokenizer.hasMoreTokens()) {
				envps[i] = tokenizer.nextToken();
				i++;
			}
			context.set(CONTEXT_EXEC_ENVP, envps);
		}
		if (dir != null && dir.length() > 0)
			context.set(CONTEXT_EXEC_DIR, new File(dir));
		context.set(CONTEXT_RESULT_REGEXP, regexp);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.gather.GatherWorker#getUpdateValues(long)
	 */
	public double[] getUpdateValues(long time)
	throws Exception
	{
		Context context = getContext();
		String command = (String)context.get(CONTEXT_EXEC_COMMAND);
		String[] envp = (String[])context.get(CONTEXT_EXEC_ENVP);
		File dir = (File)context.get(CONTEXT_EXEC_DIR);
		String regexp = (String)context.get(CONTEXT_RESULT_REGEXP);

		// When the context yields null for the environment or directory, Runtime.exec makes the
		// child inherit this process's environment or working directory.
		Process p = Runtime.getRuntime().exec(ExternalProcess.createExecuteCommandArray(command), envp, dir);
		try {
			// Output is drained on a separate thread while waitFor blocks, so a command that
			// writes a lot is not stalled by a full pipe. The thread is a daemon so it cannot keep
			// the JVM alive.
			ConsoleOutputThread thread = new ConsoleOutputThread(p.getInputStream());
			thread.setDaemon(true);
			thread.setName("console");
			thread.start();

			p.waitFor();
			// Calling join after waitFor ensures every line has been read into the list before it
			// is inspected, and makes those writes visible to this thread.
			thread.join();

			List<String> list = thread.getInputList();
			thread = null;

			// コマンドの出力結果から一致データの有無を調査
			if (list.size() > 0) {
				Pattern pattern = PatternFactory.build(regexp);
				// Lines are checked in output order with matches(), so the whole line must fit the
				// pattern. With ([0-9]+) +([0-9]+) +.+ and the line "120 340 ok", the groups 120
				// and 340 become a two-value array after conversion.
				for (String s : list) {
					Matcher matcher;
					if ((matcher = pattern.matcher(s)).matches()) {
						int groupCount = matcher.groupCount();
						if (groupCount != 0) {
							double[] result = new double[groupCount];
							for (int i = 0; i < groupCount; i++) {
								result[i] = ConvertUtil.convertValue(matcher.group(i + 1));
							}
							return result;
						}
						// A matching line with no groups stops the search, so later lines are
						// never examined and null is returned.
						break;
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure while waiting, matching or converting is printed and ends with null,
			// meaning no sample.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * コンソール出力を取得するクラス
	 * 
	 *
	 */
	private static class ConsoleOutputThread extends Thread
	{
		/**
		 * The list is filled only by run and read by the caller only after join.
		 */
		private BufferedReader _is;
		private List<String> _list = new LinkedList<String>();

		/**
		 * コンストラクタ
		 * 
		 * @param is コンソール出力
		 */
		ConsoleOutputThread(InputStream is)
		{
			_is = new BufferedReader(new InputStreamReader(is));
		}

		/* (非 Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run()
		{
			String s;
			try {
				// Reading stops at end of stream once the process closes its output. An
				// IOException stops reading and keeps the lines gathered so far.
				while((s = _is.readLine()) != null) {
					_list.add(s);
				}
			}
			catch (IOException e) {
				;
			}
		}

		/**
		 * コンソール出力を取得
		 * 
		 * @return コンソールの出力結果
		 */
		public List<String> getInputList()
		{
			return _list;
		}
	}
}
