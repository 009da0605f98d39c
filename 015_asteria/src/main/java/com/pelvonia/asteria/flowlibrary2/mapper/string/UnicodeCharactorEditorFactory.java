/*
 * Maps a Mode property value to a UnicodeCharacterEditor: "String" selects the Surrogate type,
 * while "CharactersWithIVS" and any other value select IVS.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.util.text.UnicodeCharacterEditor;

/**
 * ユニコード文字を編集する関数群で共通に使われるクラス
 * 文字列切り落とし関数(TRUNCATE)などで使われる.
 */
public class UnicodeCharactorEditorFactory {

    /** IVSあり */
    public static final String MODE_IVS = "CharactersWithIVS";

    /** サロゲートペア */
    public static final String MODE_SURROGATE = "String";

    /**
     * 指定されたモードから{@link UnicodeCharacterEditor}のインスタンスを作成する
     * @param mode ユニコード文字編集モード
     * @return UnicodeCharacterEditorのインスタンス
     * @see {@link UnicodeCharacterEditor}
     */
    public static UnicodeCharacterEditor createUnicodeCharactorEditor(String mode) {

        return UnicodeCharacterEditor.newInstance(
                // モード名から列挙型を取得して、それをもとにUnicodeCharacterEditorを作成する
                convertModeValueToType(mode));

    }

    /**
     * モード名を{@link UnicodeCharacterEditor.Type}に変換する
     * @param mode モード
     * @return モードに対応した列挙型 UnicodeCharacterEditor.Type
     */
    private static UnicodeCharacterEditor.Type convertModeValueToType(String mode) {
        // サロゲートペアのモード以外はすべてIVSとして扱う
        UnicodeCharacterEditor.Type editor;
        // A switch on a null String throws NullPointerException, so mode must not be null.
        switch (mode) {
        case MODE_SURROGATE:
            editor = UnicodeCharacterEditor.Type.Surrogate;
            break;
        case MODE_IVS:
        default:
            editor = UnicodeCharacterEditor.Type.IVS;
        }
        return editor;

    }
}
