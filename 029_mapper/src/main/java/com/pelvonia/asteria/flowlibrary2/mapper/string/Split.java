/*
 * Splits a string at a literal separator into Count pieces, putting the first piece in the main
 * output and the rest in sub-values. postCompile sizes the sub-values to Count minus 1. execute
 * reads the separator, direction and mode, and the private split method builds an array of length
 * Count. Splitting from the left peels pieces off the front, while splitting from the right peels
 * them off the back and then reverses them. Missing pieces are filled with empty strings.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

/**
 * 文字列を区切り文字で分解する。
 * <ROBODOC>
 * ## Split(string <in>, string <separator>,
 *          property string [Separator], property string [SearchDir],
 *          property string [SeparatorMode], property integer [Count])
 * body:
 * input : string [in] 入力文字列<br>
 * input : string [separator] 区切り文字 (メタキャラクタ表記が使用可能)<br>
 * property : string [SearchDir] 区切り文字の検索方向(Right の場合は右から、それ以外は左から)<br>
 * property : string [SeparatorMode] 区切り文字を残す方向(Right or Left or None)<br>
 * property : integer [Count] 分割数 (デフォルト値 2)<br>
 * output : string 分割結果の1番目<br>
 * subvalue : string 分割結果の2番目以降<br>
 *   <br>
 * example:<br>
 * Split("A,BC,DEF",",") -> "A", p1="BC,DEF"<br>
 * Split("A,BC,DEF",",",dir=Right) -> "A,BC", p1="DEF"<br>
 * Split("A,BC,DEF",",",dir=Right,smode=Left) -> "A,BC,", p1="DEF"<br>
 * Split("A,BC,DEF",",",dir=Right,smode=Right) -> "A,BC", p1=",DEF"<br>
 * Split("A,BC,DEF",",",Count=3) -> "A", p1="BC", p2="DEF"<br>
 * Split("abc",",") -> "abc", p1=""<br>
 *  <br>
 * notes:
 * 区切り文字の数が分割数に満たない場合、残りには空文字列を設定する。<br>
 * 区切り文字が空の場合 2102 エラーとなる。<br>
 * </ROBODOC>
 */
public class Split extends MultiOutputFunction {
    private static final String FUNCTION_NAME = "Split";

    private static final String PROPERTY_SEPARATOR = "Separator";
    private static final String PROPERTY_SEARCH_DIR = "SearchDir";
    private static final String PROPERTY_SEP_MODE = "SeparatorMode";
    private static final String PROPERTY_COUNT = "Count";

    /**
     * Only "Right" for SearchDir, and "Left" or "Right" for SeparatorMode, are recognized. Any
     * other value, including None, falls back to left search with the separator dropped.
     */
    private static final String VALUE_LEFT = "Left";
    private static final String VALUE_RIGHT = "Right";
    private static final String VALUE_NONE = "None";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    public Split() {
        // 拡張可能サブバリュー有効
        super(true);
    }

    protected void internalInit() {
        registProperty(PROPERTY_SEPARATOR, Value.TYPE_STRING, false);
        registProperty(PROPERTY_SEARCH_DIR, Value.TYPE_STRING, true);
        registProperty(PROPERTY_SEP_MODE, Value.TYPE_STRING, true);
        // Count defaults to 2, giving one output and one sub-value.
        registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, true, new Value(2));
    }

    protected void postCompile(AbstractCompiler compiler) {
        // サブバリュー再定義
        int count = (int) getPropertyInteger(PROPERTY_COUNT) - 1;
        // A Count of 1 or less leaves the sub-value count as it was.
        if (count > 0) {
            setSubValueCount(count);
        }
    }

    public int getMinInputCount() {
        return 1;
    }

    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
    throws MapperException {
        String source = in[0].toString();
        // The separator passes through CONST.replaceMetaCharacter before the check, so a null or
        // empty result of that call raises error 2102.
        String searchStr = CONST.replaceMetaCharacter(getPropertyString(PROPERTY_SEPARATOR, in, 1));
        if (searchStr == null || searchStr.length() == 0) {
            throw new MapperException(2102, PROPERTY_SEPARATOR, searchStr);
        }
        // 分割方向、区切り文字を残す方向
        String searchDirStr = getPropertyString(PROPERTY_SEARCH_DIR);
        int searchDir = 0;
        if (VALUE_RIGHT.equals(searchDirStr)) {
            searchDir = 1;
        }
        String sepModeStr = getPropertyString(PROPERTY_SEP_MODE);
        int sepMode = 0;
        if (VALUE_LEFT.equals(sepModeStr)) {
            sepMode = 1;
        } else if (VALUE_RIGHT.equals(sepModeStr)) {
            sepMode = 2;
        }
        int count = (int) getPropertyInteger(PROPERTY_COUNT);
        // 分割
        String[] ret = split(source, searchStr, searchDir, sepMode, count);
        // 出力
        out.setValue(ret[0]);
        int idx = 1;
        // Sub-value i receives piece i+1, so the array from split must hold at least one more
        // entry than there are sub-values.
        for (int i = 0; i < getSubValueCount(); ++i)
            getSubValue(i).setValue(ret[i+1]);
    }

    // 文字列を分割
    private String[] split(String source, String sep, int dir, int sepMode, int count) {
        String[] ret = new String[count];
        int idx = 0;
        if (dir == 0) {
            // 左から分割
            int spos = 0;
            // Stops when no separator remains or when Count minus 1 pieces are taken, and each
            // pass cuts source down to what follows the split point. For "A,BC,DEF" with Count 3
            // and mode 0 this gives "A", then "BC", with "DEF" left over.
            for (int n = source.indexOf(sep, 0); n >= 0 && idx < (count - 1); n = source.indexOf(sep, spos)) {
                // 分割
                String part1 = null;
                String part2 = null;
                switch (sepMode) {
                case 0:
                    part1 = source.substring(0, n);
                    part2 = source.substring(n + sep.length());
                    break;
                // Mode 1 (Left) keeps the separator at the end of the left piece, so "A,BC,DEF"
                // gives "A," and "BC,DEF".
                case 1:
                    n += sep.length();
                    part1 = source.substring(0, n);
                    part2 = source.substring(n);
                    break;
                case 2:
                    part1 = source.substring(0, n);
                    part2 = source.substring(n);
                    // Mode 2 keeps the separator at the start of the remainder, so the next search
                    // begins after it instead of finding it again at position 0.
                    spos = sep.length();
                    break;
                }
                ret[idx++] = part1;
                source = part2;
                // 残り分割数が１個なら分割は終了
                if (idx == (count - 1))
                    break;
            }
            // The unsplit remainder becomes the last filled piece.
            ret[idx++] = source;
        } else {
            // 右から分割
            ArrayList<String> list = new ArrayList<String>(count);
            int epos = source.length();
            // epos bounds the next lastIndexOf so that a separator already used is not found
            // again.
            for (int n = source.lastIndexOf(sep, epos); n >= 0 && list.size() < (count - 1); n = source.lastIndexOf(sep, epos)) {
                // 分割
                String part1 = null;
                String part2 = null;
                switch (sepMode) {
                case 0:
                    epos = n;
                    part1 = source.substring(0, n);
                    part2 = source.substring(n + sep.length());
                    break;
                case 1:
                    // With mode 1, "A,BC,DEF" finds "," at 4, so the left piece becomes "A,BC,"
                    // and the next search starts at 3, before the retained separator.
                    epos = n - 1;
                    n += sep.length();
                    part1 = source.substring(0, n);
                    part2 = source.substring(n);
                    break;
                case 2:
                    epos = n;
                    part1 = source.substring(0, n);
                    part2 = source.substring(n);
                    break;
                }
                // Pieces are collected from the back, so the list holds them in reverse order.
                list.add(part2);
                source = part1;
                // 残り分割数が１個なら分割は終了
                if (list.size() == (count - 1))
                    break;
            }
            // 配列のリストの中身を逆順にしてコピーする
            list.add(source);
            // Reversing puts the front piece first; "A,BC,DEF" split from the right with Count 2
            // yields "A,BC" and "DEF".
            for (int i = list.size() - 1; i >= 0; --i) {
                ret[idx++] = list.get(i);
            }
        }
        // 空文字で残りを埋める
        while (idx < count) {
            // Used when the source has fewer separators than Count minus 1, as in "abc" giving
            // "abc" and "".
            ret[idx++] = "";
        }
        return ret;
    }

}
