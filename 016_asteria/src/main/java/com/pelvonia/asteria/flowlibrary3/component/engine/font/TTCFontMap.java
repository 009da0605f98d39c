/*
 * Maps font names used in reports to PDF BaseFont objects. add registers a PostScript name
 * together with a display name in two maps. setFontExist later attaches a loaded BaseFont through
 * the PostScript name, and getBaseFont looks entries up by display name. A fixed set of constant
 * names bypasses the maps: getBaseFont builds those fonts directly, and getAWTFontName turns some
 * of them into AWT family names.
 */
package com.pelvonia.asteria.flowlibrary3.component.engine.font;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.HashMap;

/**
 * <p> ttcファイルのフォント情報を保存する</p>
 * <p> PDF帳票において、オーサーが定義するフォント名をJavaサーバー上
 *  に存在するフォント名に変換する<br>
 *  オーサーが定義したフォント名を保存し、サーバー上フォント名及び
 * BaseFontの格納先になる<br>
 */
public class TTCFontMap {

    public TTCFontMap() {
        super();
    }
    /**
     * getBaseFont resolves these constant names without the maps, so a map entry stored under one
     * of these names is never reached.
     */
    public static final String iMINCHO              = "iMINCHO";
    public static final String iGOTHIC              = "iGOTHIC";
    public static final String iCOURIER             = "iCOURIER";
    public static final String iCOURIER_BOLD        = "iCOURIER_BOLD";
    public static final String iCOURIER_OBLIQUE     = "iCOURIER_OBLIQUE";
    public static final String iCOURIER_BOLDOBLIQUE = "iCOURIER_BOLDOBLIQUE";
    public static final String iHELVETICA             = "iHELVETICA";
    public static final String iHELVETICA_BOLD        = "iHELVETICA_BOLD";
    public static final String iHELVETICA_OBLIQUE     = "iHELVETICA_OBLIQUE";
    public static final String iHELVETICA_BOLDOBLIQUE = "iHELVETICA_BOLDOBLIQUE";
    public static final String iSYMBOL                = "iSYMBOL";
    public static final String iTIMES_ROMAN           = "iTIMES_ROMAN";
    public static final String iTIMES_BOLD            = "iTIMES_BOLD";
    public static final String iTIMES_ITALIC          = "iTIMES_ITALIC";
    public static final String iTIMES_BOLDITALIC      = "iTIMES_BOLDITALIC";
    public static final String iZAPFDINGBATS          = "iZAPFDINGBATS";


   /**
     * 初期化済みのフォント名を挿入
     * @param psfname PostScriptフォント名
     * @param bf BaseFont
     */
    public void setFontExist(String psfname, BaseFont bf) {

        //フォント名内容一致の判断
        String name = (String) psmap.get(psfname);
        // A PostScript name never passed to add is ignored and its BaseFont is not kept; a
        // PostScript name added twice points at its latest display name.
        if (name == null) {
            return;
        } else {
            //内容の存在
            HashMap hm = (HashMap) hmfont.get(name);
            if (hm != null) {
                // Setting the same PostScript name again replaces the stored BaseFont, so the last
                // face loaded under that name wins.
                hm.put(BASE_FONT_OBJECT, bf);
            }
            hmfont.put(name, hm);
        }
    }

    /**
     * AWTフォント名を変換
     * @param name 変換対象のフォント名
     * @return フォント名
     */
    public static String getAWTFontName (String name) {
        // name must not be null, since equals is called on it; six constants map to AWT family
        // names, and every other value, including the bold and italic constants, comes back
        // unchanged.
        if (name.equals (iMINCHO)){
            return "ＭＳ 明朝";
        } else if (name.equals  (iGOTHIC)){
            return "ＭＳ ゴシック";
        } else if (name.equals (iCOURIER)){
            return "Courier New";
        } else if (name.equals (iHELVETICA)){
            return "Arial";
        } else if (name.equals (iSYMBOL)){
            return "Symbol";
        } else if (name.equals (iTIMES_ROMAN)){
            return "Times New Roman";
        } else {
            return name;
        }
    }

    /**
     * フォント格納先の取得（変換しない）
     * @param name 対象フォント名
     * @return 対となるBaseFont
     */
    public BaseFont getBaseFont(String name) throws DocumentException, IOException {

        BaseFont bf = null;
        // 明朝・ゴシック（特殊フォント）
        if (name.equals (iMINCHO)) {
            // The two CJK constants use the library's built-in font names with a Japanese Unicode
            // CMap and embedding turned off.
            bf = BaseFont.createFont("HeiseiMin-W3",
                                     "UniJIS-UCS2-H",
                                     false);
        } else if (name.equals (iGOTHIC)) {
            bf = BaseFont.createFont("HeiseiKakuGo-W5",
                                     "UniJIS-UCS2-H",
                                     false);
        // 欧文特殊フォント
        } else if (name.equals (iCOURIER)) {
            // The standard Latin fonts all use the Cp1250 encoding without embedding.
            bf = BaseFont.createFont(
                    BaseFont.COURIER ,
                    "Cp1250",
                    false);
        }else if (name.equals (iCOURIER_BOLD)) {
            bf = BaseFont.createFont(
                    BaseFont.COURIER_BOLD ,
                    "Cp1250",
                    false);
        }else if (name.equals (iCOURIER_OBLIQUE)) {
            bf = BaseFont.createFont(
                    BaseFont.COURIER_OBLIQUE ,
                    "Cp1250",
                    false);
        }else if (name.equals (iCOURIER_BOLDOBLIQUE)) {
            bf = BaseFont.createFont(
                    BaseFont.COURIER_BOLDOBLIQUE ,
                    "Cp1250",
                    false);
        }else if (name.equals (iHELVETICA)) {
            bf = BaseFont.createFont(
                    BaseFont.HELVETICA ,
                    "Cp1250",
                    false);
        }else if (name.equals (iHELVETICA_BOLD)) {
            bf = BaseFont.createFont(
                    BaseFont.HELVETICA_BOLD,
                    "Cp1250",
                    false);
        }else if (name.equals (iHELVETICA_OBLIQUE)) {
            bf = BaseFont.createFont(
                    BaseFont.HELVETICA_OBLIQUE,
                    "Cp1250",
                    false);
        }else if (name.equals (iHELVETICA_BOLDOBLIQUE)) {
            bf = BaseFont.createFont(
                    BaseFont.HELVETICA_BOLDOBLIQUE,
                    "Cp1250",
                    false);
        }else if (name.equals (iSYMBOL)) {
            bf = BaseFont.createFont(
                    BaseFont.SYMBOL ,
                    "Cp1250",
                    false);
        }else if (name.equals (iTIMES_ROMAN)) {
            bf = BaseFont.createFont(
                    BaseFont.TIMES_ROMAN ,
                    "Cp1250",
                    false);
        }else if (name.equals (iTIMES_BOLD)) {
            bf = BaseFont.createFont(
                    BaseFont.TIMES_BOLD ,
                    "Cp1250",
                    false);
        }else if (name.equals (iTIMES_ITALIC)) {
            bf = BaseFont.createFont(
                    BaseFont.TIMES_ITALIC,
                    "Cp1250",
                    false);
        }else if (name.equals (iTIMES_BOLDITALIC)) {
            bf = BaseFont.createFont(
                    BaseFont.TIMES_BOLDITALIC ,
                    "Cp1250",
                    false);
        }else if (name.equals (iZAPFDINGBATS)) {
            bf = BaseFont.createFont(
                    BaseFont.ZAPFDINGBATS,
                    "Cp1250",
                    false);
        // 一般フォント
        } else {
            // Any other name is looked up by display name, not by PostScript name: after add("P",
            // "N") and setFontExist("P", bf), getBaseFont("N") returns bf, while getBaseFont("P")
            // returns null unless P is also a display name; null also comes back before any
            // BaseFont has been set.
            HashMap hm = (HashMap) hmfont.get(name);
            if (hm != null){
                bf = (BaseFont)hm.get(BASE_FONT_OBJECT);
            }
        }
        return bf;
    }

    /**
     * PostScriptフォント名とフォント名の対応を登録する。
     * @param psfname PostScriptフォント名
     * @param name フォント名
     */
    public void add(String psfname, String name) {
        // Each call creates a fresh entry with no BaseFont, so adding an existing display name
        // again discards the BaseFont it held.
        HashMap hm = new HashMap();
        hm.put(POST_SCRIPT_FONT_NAME, psfname);
        hm.put(BASE_FONT_OBJECT, null);
        hmfont.put(name, hm);
        psmap.put(psfname, name);
    }

    /**
     * psmap maps each PostScript name to its display name, and hmfont maps each display name to an
     * inner map keyed by the two strings below.
     */
    private HashMap psmap = new HashMap();
    private HashMap hmfont = new HashMap();
    private String POST_SCRIPT_FONT_NAME = "PSFName";
    private String BASE_FONT_OBJECT = "BaseFont";

}
