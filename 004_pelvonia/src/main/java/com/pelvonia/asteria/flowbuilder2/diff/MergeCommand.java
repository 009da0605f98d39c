/*
 * Maps a file path to an external merge program and runs that program on a left, a right and an
 * output file. getMergeCommand matches the file name against the static pattern list, which holds
 * only the "*.xfp" entry, and wraps the matching command. execute then starts the process with
 * canonical paths, in the left file's directory, and passes a "-title" option first when the
 * command is the flow merge tool and a title is given.
 */
package com.pelvonia.asteria.flowbuilder2.diff;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * マージツールのコマンドを管理するクラス
 */
public class MergeCommand {

    public static final String PATTERN_FLOW = "*.xfp";

    public static final String COMMAND_FLOW = "FlowMerge.exe";

    /**
     * Pattern and command pairs, checked in order by getMergeCommand; the first match wins.
     */
    private static List<DiffInfo> _list = new ArrayList<DiffInfo>();
    static {
        _list.add(new DiffInfo(PATTERN_FLOW, COMMAND_FLOW));
    }

    /**
     * Only '/' separators are stripped, so "dir/a.xfp" is tested as "a.xfp". Null is returned when
     * no entry matches.
     */
    public static MergeCommand getMergeCommand(String filepath) {
        // ディレクトリ部分を除いたファイル名で判定する
        String filename = filepath;
        int idx = filepath.lastIndexOf('/');
        if (idx != -1) {
            filename = filepath.substring(idx + 1);
        }
        for (int i = 0; i < _list.size(); i++) {
            if (_list.get(i).match(filename)) {
                return new MergeCommand(_list.get(i).getCommand());
            }
        }
        return null;
    }

    private String _command;

    /**
     * If the command resolves to the same canonical file as FlowMerge.exe relative to the working
     * directory, it is replaced by that absolute path. On IOException the command stays as given.
     */
    public MergeCommand(String command) {
        _command = command;
        try {
            File commandFile = new File(command).getCanonicalFile();
            File defaultFile = new File(COMMAND_FLOW).getCanonicalFile();
            if (commandFile.equals(defaultFile)) {
                _command = defaultFile.getCanonicalPath();
            }
        } catch (IOException e) {
        }
    }

    /**
     * マージ処理を実行します。
     *
     * @param left   左ファイル
     * @param right  右ファイル
     * @param output 出力ファイル
     */
    public void execute(File left, File right, File output) throws IOException {
        execute(left, right, output, null);
    }

    /**
     * マージ処理を実行します。
     *
     * @param left   左ファイル
     * @param right  右ファイル
     * @param output 出力ファイル
     * @param title  タイトル
     */
    public void execute(File left, File right, File output, String title) throws IOException {
        if (isFlowDiff() && title != null) {
            String[] array = new String[6];
            array[0] = _command;
            array[1] = "-title";
            array[2] = title;
            array[3] = left.getCanonicalPath();
            array[4] = right.getCanonicalPath();
            array[5] = output.getCanonicalPath();
            // exec starts the process without waiting for it, and the null environment makes the
            // process inherit the current one.
            Runtime.getRuntime().exec(array, null, left.getParentFile());
        } else {
            String[] array = new String[4];
            array[0] = _command;
            array[1] = left.getCanonicalPath();
            array[2] = right.getCanonicalPath();
            array[3] = output.getCanonicalPath();
            Runtime.getRuntime().exec(array, null, left.getParentFile());
        }
    }

    /**
     * フローのマージツールを使うか
     */
    private boolean isFlowDiff() {
        // A substring test, so any command path containing FlowMerge.exe counts.
        return (_command.indexOf(COMMAND_FLOW) != -1);
    }

}
