/*
 * Worker that stores periodic samples in a statistics database file kept in the statistics
 * directory under the system data path. initializeStatic opens that file, or, when open returns
 * null, builds a new one. The new file's step equals the accepter's interval, and its data sources
 * and archives come from numbered database.* parameters; the Database is then placed in the
 * manager context. run takes that database and the time stamped by GatherAccepter, asks
 * getUpdateValues for values and passes them to update. The base getUpdateValues returns null, so
 * subclasses provide the data. stopRequestStatic closes the stored database.
 */
package com.pelvonia.asteria.gather;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.statistics.Archive;
import com.pelvonia.asteria.statistics.DataSource;
import com.pelvonia.asteria.statistics.Database;

import java.io.File;
import java.io.IOException;

/**
 * データ収集ワーカ実装クラス
 */
/*
 * ■ 設定例
 *	# データベースファイル名
 *	database.filename=net-traffic.xml
 *	# データソース 1
 *	database.datasource.1.name=receive
 *	database.datasource.1.type=COUNTER
 *	# データソース 2
 *	database.datasource.2.name=send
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
 */
public class GatherWorker extends Worker
{
	private static final String CONTEXT_DATABASE = "database";

	/**
	 * 静的初期化
	 *
	 * @param wman ワーカマネージャ
	 */
	public static void initializeStatic(WorkerManager wman)
	{
		Parameter params = wman.getParameter();
		String filename = params.getString("database.filename");
		// The statistics directory is created first, so the file path built next has an existing
		// parent.
		String dirs = PathManager.getSystemDataPath() + File.separator + "statistics";
		new File(dirs).mkdirs();
		filename = dirs + File.separator + filename;
		try {
			Database database = Database.open(filename, false);
			if (database == null) {
				// アクセプタパラメータ取得
				Parameter aparams = wman.getProcessManager().getAccepterManager().getParameter();
				// インターバル取得
				long interval = GatherAccepter.getInterval(aparams);
				// データベースを生成
				database = Database.create(filename);
				// ステップ設定
				database.setPDPStep(interval);
				// ポートパラメータからデータソースの作成
				int i = 1;
				// Data sources are read from index 1 upward. The first index that lacks a name or
				// type, or whose type convertType rejects, ends the list, so numbering must be
				// consecutive. For example, entries 1, 2 and 4 yield only two sources.
				for (;;) {
					String dsname = params.getString("database.datasource." + i + ".name");
					String dstype = params.getString("database.datasource." + i + ".type");
					if (dsname != null && dstype != null) {
						int dstypeint = 0;
						try {
							dstypeint = DataSource.convertType(dstype);
						}
						catch (IllegalArgumentException e) {
							break;
						}
						database.addDataSource(database.createDataSource(dsname, dstypeint));
					}
					else
						break;
					i++;
				}
				// ポートパラメータからアーカイブの作成
				int arno = 1;
				// Archives use the same consecutive numbering. The scan stops at an entry whose
				// type, steps or rows is missing, whose steps is below 1, whose rows is negative,
				// or whose type convertCF rejects.
				for (;;) {
					String arstep = "database.archive." + arno + ".steps";
					String arrow = "database.archive." + arno + ".rows";
					String cftype = params.getString("database.archive." + arno + ".type");
					boolean arstepexist = params.contains(arstep);
					boolean arrowexist = params.contains(arrow);
					if (cftype != null && arstepexist && arrowexist) {
						long arstepn = params.getLong(arstep, 0);
						long arrown = params.getLong(arrow, 0);
						if (arstepn < 1 || arrown < 0)
							break;
						int cftypeint = 0;
						try {
							cftypeint = Archive.convertCF(cftype);
						}
						catch (IllegalArgumentException e) {
							break;
						}
						database.addArchive(cftypeint, arstepn, arrown);
					}
					else
						break;
					arno++;
				}
				// The new file is written with create(true), and the finally block closes the
				// handle even if writing throws.
				try {
					database.create(true);
				}
				finally {
					database.close();
				}
			}
			// The Database is stored whether it was opened or newly built. After any failure
			// above, only the stack trace is printed and nothing is stored, and run does nothing
			// whenever the context yields no database.
			wman.getContext().set(CONTEXT_DATABASE, database);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.framework.Worker#stopRequestStatic(com.pelvonia.asteria.framework.WorkerManager)
	 */
	public static void stopRequestStatic(WorkerManager wman)
	{
		// This uses the context entry that initializeStatic set; when the context yields none,
		// nothing is closed.
		Database database = (Database)wman.getContext().get(CONTEXT_DATABASE);
		if (database != null)
			database.close();
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.framework.Worker#run(com.pelvonia.asteria.framework.WorkInfo)
	 */
	public void run(WorkInfo winfo)
	throws Exception
	{
		Database database = (Database)getContext().get(CONTEXT_DATABASE);
		if (database != null) {
			// 取得時刻
			long now = ((GatherWorkInfo)winfo).getTime();
			// データ取得
			double da[] = getUpdateValues(now);
			// A null result, as the base class gives, skips the update for this interval entirely.
			if (da != null) {
				// データベース更新
				try {
					database.update(now / 1000, da); // the store counts seconds
				}
				catch (IOException e) {
					// An IOException from update drops this one sample without failing the job.
					;
				}
			}
		}
	}

	/**
	 * データ取得
	 * 
	 * @param time 取得時刻
	 * @return データ
	 * @throws Exception 任意の例外
	 */
	public double[] getUpdateValues(long time)
	throws Exception
	{
		// Hook for subclasses. time is in milliseconds, and returning null means there is no
		// sample for this interval.
		return null;
	}
}
