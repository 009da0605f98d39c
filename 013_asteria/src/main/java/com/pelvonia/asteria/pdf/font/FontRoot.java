/*
 * Resolves spreadsheet-style font names into iText Font objects backed by TrueType files in one
 * directory. The first getFont call registers each .ttf, .ttc and .tte file under root with
 * FontFactory and then sets registered, so later calls skip the directory scan.
 * getTrueTypeFaceNames turns the requested name into an ordered list of candidate faces. getFont
 * tries those candidates in turn and falls back to the raw name. getFontFromFile instead loads one
 * named file directly, without registration. Both paths request Identity-H encoding with
 * embedding.
 */
package com.pelvonia.asteria.pdf.font;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

class FontRoot {
    // フォントファイルを格納するディレクトリ
    private String root;
    // 登録済み
    private boolean registered;
    
    // ゴシック
    private static final String FACE_GOTHIC = "Gothic";
    // MS ゴシック
    private static final String FACE_MS_GOTHIC = "MS-Gothic";
    // MS 明朝
    private static final String FACE_MS_MINCHO = "MS-Mincho";
    // MS Pゴシック
    private static final String FACE_MS_PGOTHIC = "MS-PGothic";
    // MS P明朝
    private static final String FACE_MS_PMINCHO = "MS-PMincho";
    // DF特太ゴシック体
    private static final String FACE_DF_GOKU_BUTO_GO = "DFGokuButoGo";
    // DFPOP体
    private static final String FACE_DFPOP1W3 = "DFPOP1W3";
    // DFG丸ゴシック体
    private static final String FACE_DFG_MARU_W3 = "DFGMaruW3";
    // HG正楷書体
    private static final String FACE_HGP_GYOSHO = "HGPGyosho";
    // HGP創英角POP体
    private static final String FACE_HGP_SOEI_KAKU_POP = "HGPSoeiKakuPop";

    private static final String FACE_COURIER = "Courier New";
    private static final String FACE_TIMES_ROMAN = "Times New Roman";
    
    // さざなみ明朝
    private static final String FACE_SAZANAMI_REGULAR = "さざなみ明朝Regular";

    // 游ゴシック Regular
    private static final String FACE_YU_GOTHIC = "游ゴシック Regular";
    // 游明朝 Regular
    private static final String FACE_YU_MINCHO = "游明朝 Regular";
    // メイリオ
    private static final String FACE_MEIRYO = "メイリオ";
    
    private static Logger logger;
    static {
    	Level level;
    	// Logging stays off unless the system property com.pelvonia.pdf.font.debug is set, to any
    	// value; then INFO messages are printed.
    	if (System.getProperty("com.pelvonia.pdf.font.debug") != null) {
    		level = Level.INFO;
    	}
    	else {
    		level = Level.OFF;
    	}
    	logger = Logger.getLogger("com.pelvonia.pdf.font");
    	logger.setLevel(level);
    	// Parent handlers are disabled so each message is printed once, by the console handler
    	// added below, and not again by the root logger.
    	logger.setUseParentHandlers(false);
    	
    	ConsoleHandler myHandler = new ConsoleHandler();
    	// The handler accepts every level, so the logger's own level (INFO or OFF) is what filters
    	// messages.
    	myHandler.setLevel(Level.ALL);
    	myHandler.setFormatter(new Formatter() {
    		public String format(LogRecord record) {
    			// Prints only level and message, for example "INFO: Registered sample.ttf", ending
    			// in CRLF.
    			return record.getLevel().toString() + ": " + record.getMessage() + "\r\n";
    		}
    	});
    	logger.addHandler(myHandler);
    }

    public FontRoot(String root) {
        this.root = root;
        registered = false;
    }

    /**
     * Returns the first candidate for faceName that FontFactory can back with a base font, in the
     * requested style, or null when neither the candidates nor faceName itself resolves.
     * Registration happens once, on the first call, so font files added to root afterwards are not
     * seen by this instance.
     */
    public Font getFont(String faceName, float pointSize, boolean bold, boolean italic) {
        if (registered == false) {
        	File dir = new File(root);
            String[] files = dir.list(new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	            	// The extension match ignores case, so "FONT.TTF" and "font.ttc" are both
	            	// accepted.
	            	String lcName = name.toLowerCase();
	            	if (  lcName.endsWith(".ttf") 
	            	   || lcName.endsWith(".ttc")
	            	   || lcName.endsWith(".tte")
	            	   ) {
	            		return true;
	            	}
	            	return false;
	            }
            });
            
            Vector fileList = new Vector();
            // dir.list returns null when root is missing or is not a directory. The list then
            // stays empty, yet registration is still marked done.
            if (files != null) {
            	for (int i = 0; i < files.length; i++) {
            		fileList.add(files[i]);
            	}
            }
            
            for (Iterator iter = fileList.iterator(); iter.hasNext(); ) {
                // ルートに含まれるフォントファイルを列挙しFontFactoryに登録する
            	String fontFile = (String)iter.next();
            	// A file that FontFactory rejects with a runtime exception is logged and skipped,
            	// so the remaining files still get registered.
            	try {
	            	FontFactory.register(new File(root, fontFile).getAbsolutePath());
	                logger.info("Registered " + fontFile);
            	}
            	catch (RuntimeException e) {
	                logger.info("Caught exception while registering " + fontFile );
            	}
            }
            registered = true;
        }
        // エクセルフォント名からTrueTypeフォント候補リストを取得
        String[] ttFaces = getTrueTypeFaceNames(faceName);
        // Style bits are OR-ed, so bold and italic together give Font.BOLD | Font.ITALIC.
        int attr = 0;
        if (bold) {
            attr |= Font.BOLD;
        }
        if (italic) {
            attr |= Font.ITALIC;
        }
        
        Font ret = null;
        // Stops at the first candidate whose Font has a base font. For "ＭＳ 明朝" it tries MS-Mincho,
        // then MS-PMincho, MS-Gothic and MS-PGothic; the break ends the loop once all four have
        // failed.
        for (int i = 0; ret == null || ret.getBaseFont() == null ; i++) {
            // フォント候補リストに含まれるTrueTypeフォントを順に取得してみる
            if (i < ttFaces.length) {
                ret = FontFactory.getFont(ttFaces[i], BaseFont.IDENTITY_H, true, pointSize, attr);
            }
            else {
                break;
            }
        }
        
        // A Font without a base font here means every candidate failed, so the raw name gets one
        // last try. If the candidate list were empty, ret would still be null and null would be
        // returned without this fallback.
        if (ret != null && ret.getBaseFont() == null) {
            // 候補が見つからなければ指定されたフォント名そのもので取得する
            ret = FontFactory.getFont(faceName, BaseFont.IDENTITY_H, true, pointSize, attr);
            if (ret.getBaseFont() == null) {
                // フォントと属性のどちらにも対応するものがなければ返すものは無い。
                return null;
            }
        }
        
        return ret;
    }

    /**
     * Loads a font straight from root/filename without using FontFactory's registry. Any failure,
     * such as a missing or unreadable file, yields null instead of an exception.
     */
    public Font getFontFromFile(String filename, float pointSize, boolean bold, boolean italic) {
        String path = new File(root, filename).getAbsolutePath();
        int style = Font.NORMAL;
        if (bold) {
            style |= Font.BOLD;
        }
        if (italic) {
            style |= Font.ITALIC;
        }
        try {
            return new Font(BaseFont.createFont(path, BaseFont.IDENTITY_H, true), pointSize, style);
        }
        catch (Exception e) {
            return null;
        }
    }

	/**
	 * Maps an Excel font name to an ordered list of face names for getFont to try. Names are
	 * compared after trimming, with their exact full-width or half-width characters. Gothic names
	 * fall back to the mincho faces and mincho names to the gothic faces, so whichever of the four
	 * MS faces is present gets used; other known names map to a single face. An unknown name comes
	 * back untrimmed as the sole candidate, and excelName must not be null.
	 */
	protected String[] getTrueTypeFaceNames(String excelName) {
	    // フォント定義マッピング
	    if (excelName.trim().equals("ゴシック")) {
	        return new String[] {FACE_GOTHIC, FACE_MS_GOTHIC, FACE_MS_PGOTHIC, FACE_MS_MINCHO, FACE_MS_PMINCHO};
	    }
	    else if (excelName.trim().equals("MS UI Gothic") || excelName.trim().equals("ＭＳ ゴシック") || excelName.trim().equals("MS Gothic")) {
	        return new String[] {FACE_MS_GOTHIC, FACE_MS_PGOTHIC, FACE_MS_MINCHO, FACE_MS_PMINCHO};
	    }
	    else if (excelName.trim().equals("ＭＳ 明朝")) {
	        return new String[] {FACE_MS_MINCHO, FACE_MS_PMINCHO, FACE_MS_GOTHIC, FACE_MS_PGOTHIC};
	    }
	    else if (excelName.trim().equals("ＭＳ Ｐゴシック") || excelName.trim().equals("MS PGothic") || excelName.trim().equals("HGPｺﾞｼｯｸE") || excelName.trim().equals("HGSｺﾞｼｯｸE") || excelName.trim().equals("HGｺﾞｼｯｸE")) {
	        return new String[] {FACE_MS_PGOTHIC, FACE_MS_GOTHIC, FACE_MS_MINCHO, FACE_MS_PMINCHO};
	    }
	    else if (excelName.trim().equals("ＭＳ Ｐ明朝")) {
	        return new String[] {FACE_MS_PMINCHO, FACE_MS_MINCHO, FACE_MS_PGOTHIC, FACE_MS_GOTHIC};
	    }
	    else if (excelName.trim().equals("ＤＦＰ特太ゴシック体") || excelName.trim().equals("ＤＦ特太ゴシック体")) {
	        return new String[] {FACE_DF_GOKU_BUTO_GO};
	    }
	    else if (excelName.trim().equals("ＤＦPOP体") || excelName.trim().equals("ＤＦＰPOP体")) {
	        return new String[] {FACE_DFPOP1W3};
	    }
	    else if (excelName.trim().equals("HG丸ｺﾞｼｯｸM-PRO")) {
	        return new String[] {FACE_DFG_MARU_W3};
	    }
	    else if (excelName.trim().equals("HG正楷書体-PRO")) {
	        return new String[] {FACE_HGP_GYOSHO};
	    }
	    else if (excelName.trim().equals("HGP創英角ｺﾞｼｯｸUB") || excelName.trim().equals("HGP創英角ﾎﾟｯﾌﾟ体") || excelName.trim().equals("HGS創英角ｺﾞｼｯｸUB") || excelName.trim().equals("HGS創英角ﾎﾟｯﾌﾟ体") || excelName.trim().equals("HG創英角ｺﾞｼｯｸUB") || excelName.trim().equals("HG創英角ﾎﾟｯﾌﾟ体")) {
	        return new String[] {FACE_HGP_SOEI_KAKU_POP};
	    }
	    else if (excelName.trim().equals("Courier New CE") || excelName.trim().equals("Courier New CYR") || excelName.trim().equals("Courier New Greek") || excelName.trim().equals("Courier New TUR")) {
	        return new String[] {FACE_COURIER};
	    }
	    else if (excelName.trim().equals("Times New Roman CE") || excelName.trim().equals("Times New Roman CYR") || excelName.trim().equals("Times New Roman Greek") || excelName.trim().equals("Times New Roman TUR")) {
	        return new String[] {FACE_TIMES_ROMAN};
	    }
	    else if (excelName.trim().equals("さざなみ明朝")) {
	        return new String[] {FACE_SAZANAMI_REGULAR};
	    }
	    else if (excelName.trim().equals("游ゴシック")) {
	        return new String[] {FACE_YU_GOTHIC};
	    }
	    else if (excelName.trim().equals("游明朝")) {
	        return new String[] {FACE_YU_MINCHO};
	    }
	    else if (excelName.trim().equals("メイリオ")) {
	        return new String[] {FACE_MEIRYO};
	    }
	    else {
	        return new String[] {excelName};
	    }
	}

    public String getRoot() {
        return root;
    }

}
