/*
 * Loads TrueType font files from directories into one shared static name map and reports progress
 * to listeners. getTTCFontMap reads the configured font root paths on first use and passes each
 * one to initFontFile. initFontFile creates the shared TTCFontMap once and registers the fixed
 * name pairs. It then stores faces from collection files, and from two named files, as BaseFont
 * objects in the map, while other font files go to the library's FontFactory. Each loaded name is
 * announced through fireFontLoad to every registered FontLoadListener, and the map and the
 * first-path flag are static, so all instances share them.
 */
package com.pelvonia.asteria.flowlibrary3.component.engine.font;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.pdfbuilder2.conf.ConfRW;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * <p>フォントの初期化</p>
 * <p>Title: PDFBuilder</p>
 */
public class FontInit {
    //ロードリスナーの配列
    private EventListenerList listenerList = new EventListenerList();

    /**
     * フォントロード動作リスナーの追加
     * @param listener FontLoadListener
     */
    public void addFontLoadListener(FontLoadListener listener){
        listenerList.add(FontLoadListener.class,listener);
    }
    
    /**
     * リスナーの削除
     * @param listener FontLoadListener
     */
    public void removeFontLoadListener(FontLoadListener listener){
        listenerList.remove(FontLoadListener.class,listener);
    }

    /**
     * イベントを発生する
     */
    public void fireFontLoad(String fontname){
        // EventListenerList keeps a flat array of class and listener pairs, so the loop steps back
        // by two from the last pair and calls listeners in reverse order of adding; each listener
        // gets its own event carrying the message.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==FontLoadListener.class) {
                FontLoadEvent event = new FontLoadEvent(this);
                event.setFontName(fontname);
                ((FontLoadListener)listeners[i+1]).load(event);
            }
        }
    }

    //Windowsフォントの初期化済みかどうかフラグ
    private static boolean bWinFontInitialize = false;
    //Windowsフォントのパス
    private static String WinFontDirPath = "";

    private static final String FILE_NAME = "aspdf.xconf";
    /**
     * TTC/TTF形式のフォントの初期化
     * ttcファイルの情報を読み込み、ttcfontmapクラスに保存する
     * 同じフォント名が複数ある場合、一つずつ読み出せるように初期化を行う
     */
    public void initFontFile(String fontsfilepath) {
        // The message is sent before the path check, so a null path still reaches listeners as the
        // text prefix followed by "null".
        fireFontLoad(FontInitResource.instance.getHelp(FontInitResource.TITLE_FRAME_LOAD_FONT) + fontsfilepath);

        if (fontsfilepath == null || fontsfilepath.equals("")) {
            return;
        }

        //  Windowsフォント初期化
        //   複数設定されたXMLファイルの各行をこのメソッドに渡されるので、Windowsフォントの初期化は
        //   １度だけ行う
        if (!bWinFontInitialize) {
            // Only the first call that gets past the path check sets the flag, so the map is
            // created here at most once and the first such path is kept in WinFontDirPath; later
            // calls reuse the same static map.
            if (ttcfontmap == null) {
                ttcfontmap = new TTCFontMap();
            }
            bWinFontInitialize = true;
            WinFontDirPath = fontsfilepath;
        }

        //フォントディレクトリ上のフォント
        File dir = new File(fontsfilepath);
        // For a missing directory nothing is loaded or registered by this call, though the map may
        // already have been created above.
        if (!dir.exists()) return;
        String[] files = dir.list(
            new FilenameFilter() {
                //拡張子を判断し、ttf/ttc/tteを判断する
                public boolean accept(File dir, String name){
                    // Extensions are matched case-insensitively, so "A.TTC" passes; files ending
                    // in .tte pass the filter and are later handed to FontFactory.
                    String lcName = name.toLowerCase();
                    return lcName.endsWith(".ttf") || lcName.endsWith(".ttc") || lcName.endsWith(".tte");
                }
            }
        );

        //フォントファイルの配列
        Vector fileList = new Vector();

        // File.list returns null when the path is not a readable directory, which leaves the list
        // empty.
        if (files != null) {
             for (int i = 0; i < files.length; i++) {
                fileList.add(files[i]);
            }
        }

        //フォント名の対応表を登録する
        initFontMap();

        // The name pairs must be registered before loading, because setFontExist ignores any
        // PostScript name that was not added first.
        Iterator iter = fileList.iterator();
        while (iter.hasNext()) {
            String fontFile = (String) iter.next();
            String fontFilePath = new File(dir, fontFile).getAbsolutePath();

            if (fontFile.toLowerCase().endsWith(".ttc")) {
                //TTCファイルの場合
                try {
                    // A collection holds several faces, and index i is appended after a comma to
                    // pick one, so "dir/x.ttc,1" selects the second face; any exception stops the
                    // remaining faces of that file, but faces already stored stay in the map.
                    String [] names = BaseFont.enumerateTTCNames(fontFilePath);
                    for (int i = 0; i < names.length; i++) {
                        //[download加く]フォントの判断
                        BaseFont bf = BaseFont.createFont(fontFilePath + "," + String.valueOf(i), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

                        //EmbeddedがFALSEの場合はどうなる。
                        if (bf == null) {
                            fireFontLoad(FontInitResource.instance.getHelp(FontInitResource.TITLE_FRAME_LOAD_FONT) + bf.getPostscriptFontName() + "=NULL");
                        }else{
                            fireFontLoad(FontInitResource.instance.getHelp(FontInitResource.TITLE_FRAME_LOAD_FONT) + bf.getPostscriptFontName());
                        }

                        // Only faces whose PostScript name was registered by initFontMap receive
                        // their BaseFont; all other faces are loaded and announced but not kept.
                        ttcfontmap.setFontExist(bf.getPostscriptFontName(), bf);
                    }
                } catch (Exception ex) {
                    //読み込めない場合、無視
                }
            } else {
                //HGRSMP.TTFとHGRSKP.TTFはFontFactoryに登録せず、BaseFontとして読み込む
                if ((fontFile.equals("HGRSMP.TTF")) || (fontFile.equals("HGRSKP.TTF"))) {
                    // These two file names are compared case-sensitively and get a BaseFont map
                    // entry instead of FontFactory registration; a failure skips just that file.
                    try {
                        //[download加く]フォントの判断
                        BaseFont bf = BaseFont.createFont(fontFilePath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                        fireFontLoad(FontInitResource.instance.getHelp(FontInitResource.TITLE_FRAME_LOAD_FONT) + bf.getPostscriptFontName());
                        ttcfontmap.setFontExist(bf.getPostscriptFontName(), bf);
                    } catch (Exception ex) {
                        //エラーの場合、無視
                        continue;
                    }
                } else { //正常のTTFファイルクラスの処理                  
                    // All other .ttf and .tte files are registered with FontFactory by path and
                    // are not stored in the map.
                    FontFactory.register(fontFilePath);
                }
            }

        }

    }

    /**
     * TTCファイルに含まれるフォントの情報取得
     * @return ttcfontmap ttcのフォント情報
     */
    public static TTCFontMap getTTCFontMap(){

        //外部ファイル設定されたフォントも読み込み、ここに再初期化を行う
        if (ttcfontmap == null) {
            // Loads lazily on first call, reading aspdf.xconf from the data conf path and
            // passing each font root path to initFontFile.
            try {
                // This temporary instance has no listeners, so load messages sent while loading
                // from the configuration go nowhere.
                FontInit fi = new FontInit();
                ConfRW confrw = new ConfRW(PathManager.getDataConfPath() + 
                        File.separator + FILE_NAME); 
                if (confrw.read()) {
                    ArrayList al = confrw.getFontRootPaths();
                    for (int i = 0; i < al.size(); i++) {                         
                        fi.initFontFile((String) al.get(i));
                    }
                }
            } catch (Exception ex) {
                //エラーの場合表示処理を行う
                ex.printStackTrace();
            }
        }
        // Returns the shared map, which is still null when the configuration could not be read or
        // held no non-empty path; in that case the next call reads the configuration again.
        return ttcfontmap;
    }

    //フォントの情報MAPクラスのインスタンス
    private static TTCFontMap ttcfontmap = null;

    /**
     * Windowsフォントの初期化
     */
    private static void initFontMap() {
        // Each pair is a PostScript name followed by a display name, and the display name is the
        // key that getBaseFont looks up.
        ttcfontmap.add("HGPSoeiKakugothicUB", "HGP\u5275\u82f1\u89d2\uff7a\uff9e\uff7c\uff6f\uff78UB");
        ttcfontmap.add("HGPSoeiKakupoptai", "HGP\u5275\u82f1\u89d2\uff8e\uff9f\uff6f\uff8c\uff9f\u4f53");
        ttcfontmap.add("HGPGyoshotai", "HGP\u884c\u66f8\u4f53");
        ttcfontmap.add("HGPGothicE", "HGP\uff7a\uff9e\uff7c\uff6f\uff78E");
        ttcfontmap.add("HGPGothicM", "HGP\uff7a\uff9e\uff7c\uff6f\uff78M");
        ttcfontmap.add("HGSSoeiKakugothicUB", "HGS\u5275\u82f1\u89d2\uff7a\uff9e\uff7c\uff6f\uff78UB");
        ttcfontmap.add("HGSSoeiKakupoptai", "HGS\u5275\u82f1\u89d2\uff8e\uff9f\uff6f\uff8c\uff9f\u4f53");
        ttcfontmap.add("HGSGyoshotai", "HGS\u884c\u66f8\u4f53");
        ttcfontmap.add("HGSGothicE", "HGS\uff7a\uff9e\uff7c\uff6f\uff78E");
        ttcfontmap.add("HGSGothicM", "HGS\uff7a\uff9e\uff7c\uff6f\uff78M");
        ttcfontmap.add("HGSoeiKakugothicUB", "HG\u5275\u82f1\u89d2\uff7a\uff9e\uff7c\uff6f\uff78UB");
        ttcfontmap.add("HGSoeiKakupoptai", "HG\u5275\u82f1\u89d2\uff8e\uff9f\uff6f\uff8c\uff9f\u4f53");
        ttcfontmap.add("HGGyoshotai", "HG\u884c\u66f8\u4f53");
        ttcfontmap.add("HGGothicE", "HG\uff7a\uff9e\uff7c\uff6f\uff78E");
        ttcfontmap.add("HGGothicM", "HG\uff7a\uff9e\uff7c\uff6f\uff78M");
        ttcfontmap.add("HGMaruGothicMPRO", "HG\u4e38\uff7a\uff9e\uff7c\uff6f\uff78M-PRO");
        ttcfontmap.add("HGSeikaishotaiPRO", "HG\u6b63\u6977\u66f8\u4f53-PRO");
        ttcfontmap.add("NSimSun", "\u65b0\u7d30\u660e\u9ad4");
        ttcfontmap.add("SimSun", "\u7d30\u660e\u9ad4");
        ttcfontmap.add("MS-Gothic", "\uff2d\uff33 \u30b4\u30b7\u30c3\u30af");
        ttcfontmap.add("MS-Mincho", "\uff2d\uff33 \u660e\u671d");
        ttcfontmap.add("MS-PGothic", "\uff2d\uff33 \uff30\u30b4\u30b7\u30c3\u30af");
        ttcfontmap.add("MS-PMincho", "\uff2d\uff33 \uff30\u660e\u671d");
    }

}
