/*
 * checkFileDate does nothing for a missing file and throws StatisticsFileTooOldException when the
 * file's last change is more than 90 whole days old.
 */
package com.pelvonia.asteria.framework;

import java.io.File;

/**
 * Statistics関連で使う便利メソッド群
 */
public class StatisticsUtil {

    /**
     * 統計ファイルの破棄日数<br>
     * これより更新日が古いファイルは統計ファイルを作り直す。<br>
     */
    private static final int STATISTICS_FILE_BORDER_NUMBER_OF_DAY = 90;          // 3か月

    /**
     *
     * 古い統計ファイルを確認する
     *
     * @param filename 統計ファイルの名称
     * @throws StatisticsFileTooOldException 指定日数以上 未更新のファイルを検出
     */
    public static void checkFileDate(String filename) throws StatisticsFileTooOldException {
        File file = new File(filename);
        if(!file.exists()) {
            // ファイルが存在しないのでOK
            return;
        }

        // ファイルが存在する場合
        long fileTime = file.lastModified();
        long now = System.currentTimeMillis();

        long oneDateTime = 1000L*60*60*24;             // 一日の時間（ミリ秒）
        // Integer division drops partial days: 90.9 days gives 90 and passes, while 91 full days
        // throws. A lastModified of 0 gives a huge age and also throws.
        long diffDays = (now - fileTime)/oneDateTime;  // 状態ファイルの経過日数

        if(diffDays > STATISTICS_FILE_BORDER_NUMBER_OF_DAY ) {
            // 指定日数以上 未更新のファイルを検出した場合は例外発生
            throw new StatisticsFileTooOldException();
        }
    }
}
