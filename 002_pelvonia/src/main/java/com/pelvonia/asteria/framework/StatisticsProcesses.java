/*
 * Samples the JVM's total and used heap into a statistics file and draws a graph of them. The
 * constructor checks the file's age, then opens the file or rebuilds it with two data sources and
 * three archives. It then starts an updater whose Listener reads Runtime memory figures. close
 * stops the updater and then the database. The static rendering overloads and main draw the graph
 * through StatisticsGraphBuilder.getRenderer(2), and main writes one image file.
 */
package com.pelvonia.asteria.framework;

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
 * プロセス全体のメモリ使用量の統計取得機能。<br>
 * 統計データは10秒間隔で取得します。<br>
 * 取得したデータは指定のファイル名で保存・管理されます。
 */
public class StatisticsProcesses
{
    public static final String DSNAME_MEMORY_TOTAL = "memory.total";
    public static final String DSNAME_MEMORY_USE   = "memory.use";

    private Database  _database = null;
    private Updater   _updater  = null;

    StatisticsProcesses(String filename) throws IOException, StatisticsFileTooOldException
    {
        // A file unmodified for over 90 days makes the constructor throw here, before the file is
        // opened.
        StatisticsUtil.checkFileDate(filename); // 古い統計ファイルは例外で通知

        _database = Database.open(filename, false);
        // Because && binds tighter than ||, a rebuild happens when open gives null, or when the
        // file has exactly two sources and the second is memory.free. Position 1 now receives used
        // memory, so keeping such a file would mix free and used values under one source.
        if (_database==null ||
            _database.getDataSourceSize()==2 &&
            _database.getDataSource(1).getName().equals("memory.free")) {
            // ファイルが無ければ作成  または free から use へ切り替えのとき作り直す
            _database = Database.create(filename);
            // Position 0 gets total and position 1 gets use, matching the indices the Listener
            // writes.
            _database.setPDPStep(10);

            // データソースの作成 (total memory)
            _database.addDataSource(_database.createDataSource(DSNAME_MEMORY_TOTAL,
                                                               1,
                                                               0.0, Double.NaN));
            // データソースの作成 (just memory usage)
            _database.addDataSource(_database.createDataSource(DSNAME_MEMORY_USE,
                                                               1,
                                                               0.0, Double.NaN));

            // アーカイブの作成 (PDPステップ10秒)
            _database.addArchive(3, 6, 360*40); // 1分間隔-10日
            _database.addArchive(3, 6*60, 12*31*6); // 1時間間隔-93日
            _database.addArchive(3, 18*60, 12*61*4);// 3時間間隔-366日
            // ファイルの作成
            _database.create(true);
        }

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

    private class Listener extends UpdaterListener
    {
        @Override
        public void beforeUpdate(Updater updater)
        {
            // Used memory is total minus free at sampling time; for example, 256 MB total with 64
            // MB free records 256 MB and 192 MB, both in bytes as Runtime reports them.
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            updater.set(0, totalMemory);
            updater.set(1, totalMemory - freeMemory);
        }
    }

    /**
     * アドレス空間上に割り当てられたメモリサイズ、及び使用メモリのグラフを生成します。<br>
     *
     * @param render レンダリングコンテキスト
     * @param filename グラフ生成元となる統計ファイル
     * @return 生成したグラフのバイナリイメージ及びグラフメタ情報を収集するGraphResultインターフェースの実装クラスのインスタンス。
     * @exception Exception ファイル入出力等の例外を返します。
     * @see com.pelvonia.asteria.statistics.graph.GraphResult
     */
    public static GraphResult rendering(GraphRender render, String filename)
            throws Exception
    {
        return rendering(render, filename, Locale.getDefault());
    }

    /**
     * アドレス空間上に割り当てられたメモリサイズ、及び使用メモリのグラフを、指定した Locale で生成します。<br>
     *
     * @param render レンダリングコンテキスト
     * @param filename グラフ生成元となる統計ファイル
     * @param locale 使用する Locale クラスのインスタンス
     * @return 生成したグラフのバイナリイメージ及びグラフメタ情報を収集するGraphResultインターフェースの実装クラスのインスタンス。
     * @exception Exception ファイル入出力等の例外を返します。
     * @see com.pelvonia.asteria.statistics.graph.GraphResult
     * @see java.util.Locale
     */
    public static GraphResult rendering(GraphRender render,
                                        String filename,
                                        Locale locale)
            throws Exception
    {
        // The single render is wrapped in a one-element array for renderer 2, and element 0 of the
        // result array is returned.
        StatisticsGraphBuilder.GraphRenderer renderer =
                StatisticsGraphBuilder.getRenderer(2);
        GraphRender[] arg = new GraphRender[] { render };
        return renderer.rendering(arg, filename, locale)[0];
    }

    /**
     * args[0] names the statistics file, and later arguments are applied to the one graph with
     * parseCommand. The graph's own file name and type decide where and how the image is written.
     * Exceptions are printed and main returns; a missing file argument exits with status 1.
     */
    public static void main(String[] args)
    {
        try {
            System.out.println("ASTERIA Framework Statistics Controller " + Main.getVersion());
            System.out.println("Copyright (C) 2004 Example Corporation");
            System.out.println("All rights reserved.");
            System.out.println();
            if (args.length < 1) {
                System.out.println("usage: com.pelvonia.asteria.framework.StatisticsProcesses filename ...");
                System.exit(1);
            }

            Graph graph = new Graph();
            StatisticsGraphBuilder.GraphRenderer renderer =
                    StatisticsGraphBuilder.getRenderer(2);
            GraphRender[] arg = new GraphRender[] { graph.getRender() };
            renderer.setupRender(arg, args[0], 0, Locale.getDefault());

            for (int i=1; i<args.length; i++) {
                graph.parseCommand(args[i]);
            }
            GraphResult result = graph.rendering();

            System.out.println("Writing " + graph.getFilename() + " (" +
                               result.getWidth() + "x" + result.getHeight() + ")");
            ImageIO.write(result.getImage(),
                          graph.getFiletype(),
                          new File(graph.getFilename()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
// end of StatisticsProcesses.java
