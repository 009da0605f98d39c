/*
 * Base release entry that can be compared with the running base version; isTypeCorrect accepts
 * only BASE entries.
 */
package com.pelvonia.asteria.monitor.util.releasejson;

/**
 *　バージョンリリース情報
 */
public class VersionJsonInfo extends ReleaseJsonInfo{

    public VersionJsonInfo() {
        // Nothing
    }

    /**
     * ベースバージョンより大きいかどうか
     * @param currentBaseVersion 現在のベースバージョン
     * @return trueは現在のバージョンより大きい、falseは現在のバージョン以下
     */
    public boolean isLater(String currentBaseVersion) {
        boolean later = true;
        try{
            later = Integer.parseInt(getVersion()) > Integer.parseInt(currentBaseVersion);
        }catch(NumberFormatException e){
            // Used when either side is not an integer: 12 against 9 is later numerically, while 4a
            // against 4 is later by string order.
            later = getVersion().compareTo(currentBaseVersion) > 0;
        }

        return later;
    }

    @Override
    public boolean isTypeCorrect() {
        return getType() == ReleaseJsonInfo.Type.BASE;
    }
}
