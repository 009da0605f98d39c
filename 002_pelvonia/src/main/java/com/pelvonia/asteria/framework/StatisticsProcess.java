/*
 * Records flow statistics for the work pipeline in a statistics file and draws graphs from it. The
 * constructor rejects a stale file through StatisticsUtil, then opens the file or builds a new one
 * with nine data sources and their archives. It stores the queue and thread limits as attributes
 * and starts an updater, whose Listener samples the ProcessManager's queue, WorkerManager and
 * AccepterManager by index. close stops the updater before the database. The static rendering
 * method and main draw graphs through StatisticsGraphBuilder.getRenderer(1), and main writes four
 * image files.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.statistics.DataSource;
import com.pelvonia.asteria.statistics.Database;
import com.pelvonia.asteria.statistics.Updater;
import com.pelvonia.asteria.statistics.UpdaterListener;
import com.pelvonia.asteria.statistics.command.Graph;
import com.pelvonia.asteria.statistics.graph.GraphRender;
import com.pelvonia.asteria.statistics.graph.GraphResult;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * StatisticsProcess class.
 *
 */
public class StatisticsProcess
{
    // データソース名定数。
    public static final String DSNAME_QUEUE_SIZE   = "queue.size";
    public static final String DSNAME_PTIME_MAX    = "ptime.max";
    public static final String DSNAME_PTIME_MIN    = "ptime.min";
    public static final String DSNAME_WORKER_POOL  = "worker.pool";
    public static final String DSNAME_WORKER_RUN   = "worker.run";
    public static final String DSNAME_WORKER_DEAD  = "worker.dead";
    public static final String DSNAME_RCOUNT_ACCEPTER    = "rcount.accepter";
    public static final String DSNAME_RCOUNT_WORKERIN  = "rcount.worker.in";
    public static final String DSNAME_RCOUNT_WORKEROUT  = "rcount.worker.out";

    private Database  _database = null;
    private Updater   _updater  = null;
    private ProcessManager _pman;

    StatisticsProcess(String filename, ProcessManager pman,
                      int queuemax, int threadmax) throws IOException, StatisticsFileTooOldException
    {
        // This check runs before anything is opened, so a file unmodified for over 90 days makes
        // the constructor throw StatisticsFileTooOldException, and no database or updater exists.
        StatisticsUtil.checkFileDate(filename); // 古い統計ファイルは例外で通知
        _pman = pman;

        _database = Database.open(filename, false);
        // A null from open leads to a full rebuild below; an opened file keeps the layout it was
        // created with.
        if (_database==null) {
            // ファイルが無ければ作成
            _database = Database.create(filename);
            // The archive comments count in this 10-second step. The six sources added next and
            // the three after them take positions 0 to 8 in that order, which are the indices the
            // Listener passes to updater.set, so reordering the additions would file values under
            // the wrong names.
            _database.setPDPStep(10);

            // データソースの作成
            _database.addDataSource(_database.createDataSource(DSNAME_QUEUE_SIZE,
                                                               1,
                                                               0.0, Double.NaN));
            // データソースの作成
            _database.addDataSource(_database.createDataSource(DSNAME_PTIME_MAX,
                                                               1,
                                                               0.0, Double.NaN));
            // データソースの作成
            _database.addDataSource(_database.createDataSource(DSNAME_PTIME_MIN,
                                                               1,
                                                               0.0, Double.NaN));
            // データソースの作成
            _database.addDataSource(_database.createDataSource(DSNAME_WORKER_POOL,
                                                               1,
                                                               0.0, Double.NaN));
            // データソースの作成
            _database.addDataSource(_database.createDataSource(DSNAME_WORKER_RUN,
                                                               1,
                                                               0.0, Double.NaN));
            // データソースの作成
            _database.addDataSource(_database.createDataSource(DSNAME_WORKER_DEAD,
                                                               1,
                                                               0.0, Double.NaN));

            // アーカイブの作成 (PDPステップ10秒)
            _database.addArchive(3, 6, 360*40); // 1分間隔-10日
            // The one-minute archive above keeps 360*40 = 14400 rows, which is 10 days of minutes.
            // This one groups 6*60 = 360 steps, one hour, per row across 12*31*6 = 2232 rows,
            // which is 93 days.
            _database.addArchive(3, 6*60, 12*31*6); // 1時間間隔-93日
            // 18*60 = 1080 steps is 10800 s, three hours, per row; 12*61*4 = 2928 rows times three
            // hours is 8784 hours, 366 days.
            _database.addArchive(3, 18*60, 12*61*4);// 3時間間隔-366日

            // データソースの作成
            DataSource ds = null;
            // The three run-count sources are built differently from the six above. Each is
            // created with 4 where those use 1. Its archives, whose first argument is 1 instead of
            // 3, are added on the DataSource itself before the source joins the database.
            ds = _database.createDataSource(DSNAME_RCOUNT_ACCEPTER,
                                            4,
                                            0.0, Double.NaN);

            // アーカイブの作成 (PDPステップ10秒)
            ds.addArchive(1, 6, 360*40); // 1分間隔-10日
            ds.addArchive(1, 6*60, 12*31*6); // 1時間間隔-93日
            ds.addArchive(1, 18*60, 12*61*4);// 3時間間隔-366日

            _database.addDataSource(ds);

            // データソースの作成
            ds = _database.createDataSource(DSNAME_RCOUNT_WORKERIN,
                                            4,
                                            0.0, Double.NaN);

            // アーカイブの作成 (PDPステップ10秒)
            ds.addArchive(1, 6, 360*40); // 1分間隔-10日
            ds.addArchive(1, 6*60, 12*31*6); // 1時間間隔-93日
            ds.addArchive(1, 18*60, 12*61*4);// 3時間間隔-366日

            _database.addDataSource(ds);

            // データソースの作成
            ds = _database.createDataSource(DSNAME_RCOUNT_WORKEROUT,
                                            4,
                                            0.0, Double.NaN);

            // アーカイブの作成 (PDPステップ10秒)
            ds.addArchive(1, 6, 360*40); // 1分間隔-10日
            ds.addArchive(1, 6*60, 12*31*6); // 1時間間隔-93日
            ds.addArchive(1, 18*60, 12*61*4);// 3時間間隔-366日

            _database.addDataSource(ds);

            // ファイル属性の設定
            _database.setAttributeSize(2);

            // ファイルの作成
            _database.create(true);
        }
        // This runs for new and existing files alike, so the stored limits are replaced by the
        // values passed to this constructor, and write saves them.
        _database.setAttribute(0, queuemax);
        _database.setAttribute(1, threadmax);
        _database.write();

        // The updater is made only after the file is complete; its Listener reaches the managers
        // through _pman, which is assigned at the top of the constructor.
        _updater = _database.createUpdater(true);
        _updater.setListener(new Listener());
    }

    void close()
    {
        if (_updater != null) {
            _updater.terminate();
        }
        if (_database != null) {
            _database.close();
        }
    }

    /**
     * Fills all nine positions in beforeUpdate from live counters, clearing the interval counters
     * it reads.
     */
    private class Listener extends UpdaterListener
    {
        @Override
        public void beforeUpdate(Updater updater)
        {
            AccepterManager aman = _pman.getAccepterManager();
            WorkerManager wman = _pman.getWorkerManager();

        // Processing size of queue
            updater.set(0, _pman.getWorkInfoQueue().size());

        // Time needed in WorkInfo processing.
            long maxtime, mintime;

            // Max and min are read and then cleared under the processing-time lock. Each sample
            // therefore covers only the time since the previous one, and no time recorded between
            // the read and the clear is lost.
            wman.lockProcessingTime();
            maxtime = wman.getStatMaxProcessingTime();
            mintime = wman.getStatMinProcessingTime();
            // The clamp keeps min at or below max; for example, a stored min of 5000 with a max of
            // 0 records 0 for both.
            if (mintime > maxtime) {
                mintime = maxtime;
            }
            wman.clearStatProcessingTime();
            wman.unlockProcessingTime();

            updater.set(1, maxtime);
            updater.set(2, mintime);

        // Worker thread count
            updater.set(3, wman.getThreadCount());
            updater.set(4, wman.getRunThreadCount());
            updater.set(5, wman.getDeadThreadCount());

        // Runcount of Accepter->Worker and Work->Accepter
            int acc, win, wout;

            // Both locks are taken, accepter first, so the three counts are read and cleared as
            // one snapshot; the values reach the updater only after the locks are released.
            aman.lockRuncount();
            wman.lockRuncount();

            acc = aman.getStatRuncountOut();
            win = wman.getStatRuncountIn();
            wout = wman.getStatRuncountOut();

            aman.clearStatRuncount();
            wman.clearStatRuncount();

            aman.unlockRuncount();
            wman.unlockRuncount();

            updater.set(6, acc);
            updater.set(7, win);
            updater.set(8, wout);
        }
    }

    /**
     * Needs no running process: it passes the renders, file, step and locale to renderer 1 and
     * returns that renderer's results.
     */
    public static GraphResult[] rendering(GraphRender[] renders,
                                          String filename,
                                          long step,
                                          Locale locale)
            throws Exception
    {
        StatisticsGraphBuilder.GraphRenderer renderer =
                StatisticsGraphBuilder.getRenderer(1);
        return renderer.rendering(renders, filename, step, locale);
    }

    /**
     * args[0] names the statistics file, and each later argument goes to parseCommand on all four
     * graphs. The fixed file names are set after parsing, so they replace any name a command
     * supplied. Exceptions are printed and main returns; a missing file argument exits with status
     * 1.
     */
    public static void main(String[] args)
    {
        try {
            System.out.println("ASTERIA Framework Statistics Controller " + Main.getVersion());
            System.out.println("Copyright (C) 2004 Example Corporation");
            System.out.println("All rights reserved.");
            System.out.println();
            if (args.length < 1) {
                System.out.println("usage: com.pelvonia.asteria.framework.StatisticsProcess filename ...");
                System.exit(1);
            }

            Graph[] graphs = new Graph[4];
            GraphRender[] renders = new GraphRender[graphs.length];
            for (int i=0; i<graphs.length; i++) {
                graphs[i] = new Graph();
                renders[i] = graphs[i].getRender();
            }
            StatisticsGraphBuilder.GraphRenderer renderer =
                    StatisticsGraphBuilder.getRenderer(1);
            renderer.setupRender(renders, args[0], -1, Locale.getDefault());

            for (int i=1; i<args.length; i++) {
                for (int j=0; j<graphs.length; j++) {
                    graphs[j].parseCommand(args[i]);
                }
            }

            graphs[0].setFilename("flow_queue.png");
            graphs[1].setFilename("flow_count.png");
            graphs[2].setFilename("flow_ptime.png");
            graphs[3].setFilename("flow_worker.png");

            for (int i=0; i<graphs.length; i++) {
                GraphResult result = graphs[i].rendering();
                System.out.println("Writing " + graphs[i].getFilename() + " (" +
                                   result.getWidth() + "x" + result.getHeight() + ")");
                ImageIO.write(result.getImage(), graphs[i].getFiletype(), new File(graphs[i].getFilename()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
// end of StatisticsProcess.java
