/*
 * Remaps data type numbers through a table that is read once, when the class loads, from the
 * system property asteria.rdb.types. resolveTypes returns the mapped number, or the input
 * unchanged when there is no mapping.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.util.HashMap;

/**
 * サポートされていないデータ型の代替処理クラス
 */
class UnsupportedTypeResolver {
    /** データ型対応Map*/
    private static final HashMap<Integer, Integer> _typesMap = new HashMap<Integer, Integer>();

    // システムプロパティからデータ型対応Mapの準備を行う。
    static {
        String propRdbTypes = System.getProperty("asteria.rdb.types");
        
        if ((null != propRdbTypes) && (0 < propRdbTypes.length())) {
            // The property is a comma-separated list of from:to pairs, so "12:1,7:4" maps 12 to 1
            // and 7 to 4. A later pair for the same key wins. Pairs without exactly one colon, or
            // with non-integer parts such as "12: 1" with its space, are skipped.
            String[] params = propRdbTypes.split(",");
            for (int i=0, n=params.length; i<n; i++) {
                String[] types = params[i].split(":");
                if (2 == types.length) {
                    try {
                        _typesMap.put(Integer.valueOf(types[0]), Integer.valueOf(types[1]));
                    } catch (NumberFormatException e) {
                        // nop
                    }
                }
            }
        }
    }

    /**
     * コンストラクタ
     */
    private UnsupportedTypeResolver() {
        // nop
    }

    /**
     * データ型を変換する。
     * 
     * @param types データ型
     * @return 変換後データ型
     */
    static int resolveTypes(int types) {
        if (0 == _typesMap.size()) {
            return types;
        }
        Integer convTypes = _typesMap.get(types);
        return (null == convTypes) ? types : convTypes;
    }
}
