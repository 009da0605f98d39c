package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

import java.awt.datatransfer.DataFlavor;

import javax.swing.undo.UndoableEdit;

/**
 * プロパティとコンテキストツリーの間のドラッグ＆ドロップ処理を担当します。
 */

public interface DnDHandler {
    /**
     * ターゲットノードオブジェクトにドロップ可能かを確認します。
     * 
     * @param holder コンテキスト
     * @param obj ノードオブジェクト
     * @param flavors Transferable の持つ DataFlavor の配列
     * @return ドロップ可能ならその DataFlavor、不可能なら null
     */
    DataFlavor getAcceptFlavor(BaseHolder holder, BaseObject obj, DataFlavor[] flavors);

    /**
     * ターゲットにドロップします。
     * 
     * @param holder 変更対象のコンテキスト
     * @param obj ターゲットのノードオブジェクト
     * @param flavor 有効な DataFlavor
     * @param transferData ドロップされたデータ
     * @return 有効な UndoableEdit か、無効なら null
     */
    UndoableEdit drop(BaseHolder holder, BaseObject obj, DataFlavor flavor, Object transferData);

    /**
     * 未定義ファイルをドロップした場合に使用する新規ファイル名のプロトタイプを返します。
     */

    String getCreateByFileExtension();

    /**
     * In DefaultDnDHandler this simply reports whether directories are accepted.
     */
    boolean isCreateByDirectory();

    /**
     * Connection type to create on drop, or null when none.
     */
    String getCreateByConnection();

    /**
     * Sort key from configuration, or null when not set.
     */
    String getSortKey();

}
