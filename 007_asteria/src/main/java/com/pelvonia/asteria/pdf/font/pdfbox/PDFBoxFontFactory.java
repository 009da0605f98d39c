package com.pelvonia.asteria.pdf.font.pdfbox;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * TTF(True Type Font) 파일을 등록하고 관리하는 클래스입니다.<br/>
 * <br/>
 * 용법:
 * <ol>
 * <li>PDFBoxFontFactory.setEudcFontFilename()을 사용하여 EUDC 글꼴의 파일 이름을 지정하십시오.
 * <li>시작 시 단일 스레드에서 PDFBoxFontFactory.initRegisteredFonts()를 호출하십시오.
 * <li>실행 중에는 PDFBoxFontFactory.getFont()로 글꼴을 가져옵니다.
 * </ol>
 * <p>
 * <b>등록된 글꼴:</b><br/>
 * PDFBox 기본 Type1 글꼴은 항상 등록됩니다.<br/>
 * initRegisteredFonts에는 다음 경로 형식을 지정할 수 있습니다.<br/>
 * A. 폴더 경로(예: C:\\Windows\\fonts). 폴더 안의 모든 .ttf, .ttc 및 .tte 파일이 등록됩니다.<br/>
 * B. 글꼴 파일 한 개의 경로(예: C:\\Windows\\fonts\\batang.ttc)<br/>
 */
public class PDFBoxFontFactory {

    /**
     * EUDC 글꼴 래퍼에 설정되는 이름입니다.
     */
    protected static String EUDC_FONT_NAME = "eudc";

    /**
     * 기본 로거
     */
    private static Logger logger;

    /**
     * 서로 다른 스레드에서 글꼴을 추가/삭제할 때 정합성을 보장하기 위해 사용되는 읽기/쓰기 잠금입니다.
     */
    private static final ReentrantReadWriteLock RWLOCK = new ReentrantReadWriteLock();

    /**
     * 이름 테이블에서 별칭으로 등록할 이름 레코드의 ID(4: 전체 글꼴 이름, 6: PostScript 이름)
     */
    private static final int TTF_NAMING_TAG_FULL_FONT_NAME = 4;
    private static final int TTF_NAMING_TAG_POSTSCRIPT_NAME = 6;

    /**
     * 글꼴의 변형(굵게, 기울임)을 나타내는 비트 마스크 값
     */
    private static int FONT_TAG_BOLD = 1;
    /**
     * Tags combine by OR: 0 regular, 1 bold, 2 italic, 3 bold italic. addSimpleFonts uses the
     * literals 0 and 3, so they must stay in step with these values.
     */
    private static int FONT_TAG_ITALIC = 2;

    /**
     * 이름 테이블의 서브패밀리 이름과 변형 비트 마스크의 매핑입니다.
     */
    private static final Map<String, Integer> SUBFAMILY_NAME_VARIANT_MAPPING;

    /**
     * Compared case-insensitively, and only while registering; a change takes effect only when
     * initRegisteredFonts runs again.
     */
    private static String EUDC_FONT_FILE_NAME = "eudc.tte";

    /**
     * Shared by every wrapper getFontForAlias builds. initRegisteredFonts does not reset it, so a
     * font loaded earlier stays when a later registration finds no matching file.
     */
    private static TrueTypeFont TTE_FONT = null;

    /**
     * 가족 이름별로 변형 태그와 글꼴 정보를 저장합니다.
     */
    private static Map<String, Map<Integer, FontInfo>> FONT_FAMILIES = new HashMap<>();

    /**
     * 별칭(글꼴 이름)별로 가족 이름과 변형 태그를 저장합니다.
     */
    private static Map<String, FontVariantInfo> FONT_FACE_NAMES = new HashMap<>();

    /**
     * One parser instance is reused for every TTF and TTE read, both during registration and in
     * getFontForAlias.
     */
    private static TTFParser TTFPARSER = new TTFParser(false, true);

    /**
     * 글꼴의 종류를 기술하는 열거형입니다.
     */
    enum FontType {
        SIMPLE,
        TTC,
        TTF,
        TTE
    }

    static {
        // This block reads FONT_TAG_BOLD and FONT_TAG_ITALIC, which are not compile-time
        // constants, so it has to stay after their declarations.
        configureLogger();

        // Keys are lower-case subfamily names. Any other subfamily, such as "regular", gets tag 0
        // in addFont.
        Map<String, Integer> variantMap = new HashMap<>();
        variantMap.put("bold", FONT_TAG_BOLD);
        variantMap.put("italic", FONT_TAG_ITALIC);
        variantMap.put("bold italic", FONT_TAG_BOLD | FONT_TAG_ITALIC);
        SUBFAMILY_NAME_VARIANT_MAPPING = Collections.unmodifiableMap(variantMap);
    }

    /**
     * 등록 시 EUDC 글꼴로 읽을 .tte 파일의 이름을 지정합니다. 기본값은 eudc.tte입니다.
     *
     * @param eudcFontFilename eudc 파일의 이름(대소문자 구분 없음). {@code null}이면 TTE 글꼴을 로드하지 않습니다.
     */
    public static void setEudcFontFilename(String eudcFontFilename) {
        EUDC_FONT_FILE_NAME = eudcFontFilename;
    }

    /**
     * 파일 또는 폴더의 글꼴을 등록합니다. 오류가 발생하면 예외를 던지지 않고 로그에 정보를 씁니다.
     *
     * @param filename 등록할 파일 또는 폴더의 이름. ".ttf" 파일, ".ttc"로 끝나는 TTC(True Type Collection) 파일,
     *                 또는 이들 파일이 들어 있는 폴더를 사용할 수 있습니다. ".tte" 파일은 EUDC 글꼴 파일 이름과
     *                 일치하는 경우에만 EUDC 글꼴로 읽습니다.
     */
    private static void register(String filename) {
        String[] files;
        String path = null;
        File inFile = new File(filename);
        // A path that does not exist is ignored without logging.
        if (inFile.exists()) {
            // 파일이 디렉토리인 경우 모든 TTF, TTC 및 TTE 파일을 나열합니다. 그렇지 않으면 해당 파일만 사용합니다.
            if (inFile.isDirectory()) {
                path = filename;
                // list returns null on an I/O error; the null check below then skips the folder.
                files = inFile.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        String lcName = name.toLowerCase();
                        return (lcName.endsWith(".ttf") || lcName.endsWith(".ttc") || lcName.endsWith(".tte"));
                    }
                });
            } else {
                // For a single file, path stays null and the given name is used as is, whatever
                // its extension.
                files = new String[]{filename};
            }

            // TTC 파일의 모든 글꼴의 이름을 목록에 추가하는 콜백 객체입니다.
            final List<String> ttcFontNames = new ArrayList<String>();
            TrueTypeCollection.TrueTypeFontProcessor fontProcessor = new TrueTypeCollection.TrueTypeFontProcessor() {
                public void process(TrueTypeFont font) throws IOException {
                    ttcFontNames.add(font.getName());
                }
            };

            // 어떤 파일의 오류도 다른 파일의 등록을 막지 않도록 파일마다 예외를 처리합니다.
            if (files != null) {
                for (String file : files) {
                    try {
                        File fontFile = new File(path, file);
                        if (getFileType(file) == FontType.TTC) {
                            // The list is shared across files, so names from the previous
                            // collection must be dropped first.
                            ttcFontNames.clear();
                            try (TrueTypeCollection ttc = new TrueTypeCollection(fontFile)) {
                                ttc.processAllFonts(fontProcessor);
                                for (String fontName : ttcFontNames) {
                                    // Each face is stored with the collection path and its own
                                    // name, so that lookup can reopen it.
                                    addFont(ttc.getFontByName(fontName),
                                            new FontInfo(fontFile.getAbsolutePath(), fontName));
                                }
                            }
                        } else if (getFileType(file) == FontType.TTE) {
                            // 파일 이름은 대소문자를 구분하지 않고 비교합니다.
                            if (EUDC_FONT_FILE_NAME != null && fontFile.getName().equalsIgnoreCase(EUDC_FONT_FILE_NAME)) {
                                // Not added to any family; a later matching file replaces the
                                // earlier one.
                                TTE_FONT = TTFPARSER.parse(fontFile);
                            }
                        } else {
                            // Every file whose extension is neither ttc nor tte is parsed as TTF.
                            try (TrueTypeFont ttfont = TTFPARSER.parse(fontFile)) {
                                // Only the path is kept; the parsed font is closed here and parsed
                                // again on each lookup.
                                addFont(ttfont, new FontInfo(fontFile.getAbsolutePath()));
                            }
                            logger.info("Registered " + file);
                        }
                    } catch (IOException e) {
                        // Only IOException is caught; any other exception stops registration of
                        // the remaining files and roots.
                        logger.info("Caught exception while registering " + file);
                    }
                }
            }
        }

    }

    /**
     * 글꼴 이름으로 글꼴을 가져옵니다.
     *
     * @param faceName 글꼴 이름(엑셀 글꼴 이름 또는 등록된 별칭)
     * @param bold     굵게 설정하려면 true를 입력하세요
     * @param italic   기울임꼴로 설정하려면 true를 입력하세요
     * @return PDF 페이지에 글꼴을 삽입하기 위한 PDFBoxFontWrapper. 찾지 못하면 {@code null}
     */
    public static PDFBoxFontWrapper getFont(String faceName, boolean bold, boolean italic) {
        PDFBoxFontWrapper ret = null;

        // 엑셀 글꼴을 등록된 ttf로 매핑합니다. 매핑된 이름을 순서대로 시도하고 처음 찾은 글꼴을 사용합니다.
        String[] ttFaces = getTrueTypeFaceNames(faceName);
        // Stops at the first mapped name that resolves.
        for (int i = 0; ret == null && i < ttFaces.length; i++) {
            ret = getFontForAlias(ttFaces[i], bold, italic);
        }

        // 폴백 옵션으로 원래 이름을 사용합니다.
        if (ret == null) {
            ret = getFontForAlias(faceName, bold, italic);
        }
        return ret;
    }

    /**
     * 글꼴 맵을 초기화하고 기본 글꼴과 지정된 경로의 글꼴을 등록합니다. 기동 시에 1회만 실행해 주세요.
     *
     * @param roots 글꼴을 찾을 파일 또는 폴더 경로 목록
     */
    public static void initRegisteredFonts(Set<String> roots) {
        // getFontForAlias waits on the read lock until the maps are rebuilt, so it never sees them
        // half filled.
        RWLOCK.writeLock().lock();
        try {
            FONT_FAMILIES.clear();
            FONT_FACE_NAMES.clear();
            // Type1 fonts go in before any file. A file whose family name and variant match a
            // Type1 entry is therefore ignored by addFont.
            addSimpleFonts();

            if (roots != null) {
                for (String root : roots) {
                    // Within one call, the first font registered for a family variant wins, so the
                    // order of roots and of files in a folder decides which duplicate is kept.
                    register(root);
                }
            }
        } finally {
            RWLOCK.writeLock().unlock();
        }
    }

    /**
     * 로거를 초기화합니다. 기본적으로 로그는 꺼져 있고, 시스템 속성 com.pelvonia.pdf.font.debug가 설정되면 INFO 수준으로 콘솔에 출력합니다.
     */
    private static void configureLogger() {
        Level level;
        if (System.getProperty("com.pelvonia.pdf.font.debug") != null) {
            level = Level.INFO;
        } else {
            level = Level.OFF;
        }

        logger = Logger.getLogger("com.pelvonia.pdf.font");
        logger.setLevel(level);
        // Without this, records would also reach the root logger's handlers.
        logger.setUseParentHandlers(false);

        ConsoleHandler myHandler = new ConsoleHandler();
        // The handler passes everything, so the logger level alone decides what is printed.
        myHandler.setLevel(Level.ALL);
        myHandler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return record.getLevel().toString() + ": " + record.getMessage() + "\r\n";
            }
        });

        logger.addHandler(myHandler);
    }

    /**
     * 글꼴 파일 없이 기본 PDFBOX Type1Font를 추가합니다.
     */
    private static void addSimpleFonts() {
        int fontTagRegular = 0;
        int fontTagBoldItalic = 3;

        Map<String, Map<Integer, FontInfo>> simpleFonts = new HashMap<String, Map<Integer, FontInfo>>();
        Map<String, FontVariantInfo> simpleFontFaceNames = new HashMap<>();
        String familyName;

        // Each Type1 family is keyed by its regular font name, and every variant's own name is
        // registered as an alias.
        familyName = PDType1Font.HELVETICA.getName();
        Map<Integer, FontInfo> helveticaFamily = new HashMap<Integer, FontInfo>();
        helveticaFamily.put(fontTagRegular, new FontInfo(PDType1Font.HELVETICA));
        simpleFontFaceNames.put(PDType1Font.HELVETICA.getName(), new FontVariantInfo(familyName, fontTagRegular));
        helveticaFamily.put(FONT_TAG_BOLD, new FontInfo(PDType1Font.HELVETICA_BOLD));
        simpleFontFaceNames.put(PDType1Font.HELVETICA_BOLD.getName(), new FontVariantInfo(familyName, FONT_TAG_BOLD));
        helveticaFamily.put(FONT_TAG_ITALIC, new FontInfo(PDType1Font.HELVETICA_OBLIQUE));
        simpleFontFaceNames.put(PDType1Font.HELVETICA_OBLIQUE.getName(), new FontVariantInfo(familyName, FONT_TAG_ITALIC));
        helveticaFamily.put(fontTagBoldItalic, new FontInfo(PDType1Font.HELVETICA_BOLD_OBLIQUE));
        simpleFontFaceNames.put(PDType1Font.HELVETICA_BOLD_OBLIQUE.getName(), new FontVariantInfo(familyName, fontTagBoldItalic));
        simpleFonts.put(familyName, helveticaFamily);

        familyName = PDType1Font.COURIER.getName();
        Map<Integer, FontInfo> courierFamily = new HashMap<>();
        courierFamily.put(fontTagRegular, new FontInfo(PDType1Font.COURIER));
        simpleFontFaceNames.put(PDType1Font.COURIER.getName(), new FontVariantInfo(familyName, fontTagRegular));
        courierFamily.put(FONT_TAG_BOLD, new FontInfo(PDType1Font.COURIER_BOLD));
        simpleFontFaceNames.put(PDType1Font.COURIER_BOLD.getName(), new FontVariantInfo(familyName, FONT_TAG_BOLD));
        courierFamily.put(FONT_TAG_ITALIC, new FontInfo(PDType1Font.COURIER_OBLIQUE));
        simpleFontFaceNames.put(PDType1Font.COURIER_OBLIQUE.getName(), new FontVariantInfo(familyName, FONT_TAG_ITALIC));
        courierFamily.put(fontTagBoldItalic, new FontInfo(PDType1Font.COURIER_BOLD_OBLIQUE));
        simpleFontFaceNames.put(PDType1Font.COURIER_BOLD_OBLIQUE.getName(), new FontVariantInfo(familyName, fontTagBoldItalic));
        simpleFonts.put(familyName, courierFamily);

        familyName = PDType1Font.TIMES_ROMAN.getName();
        Map<Integer, FontInfo> timesFamily = new HashMap<>();
        timesFamily.put(fontTagRegular, new FontInfo(PDType1Font.TIMES_ROMAN));
        simpleFontFaceNames.put(PDType1Font.TIMES_ROMAN.getName(), new FontVariantInfo(familyName, fontTagRegular));
        timesFamily.put(FONT_TAG_BOLD, new FontInfo(PDType1Font.TIMES_BOLD));
        simpleFontFaceNames.put(PDType1Font.TIMES_BOLD.getName(), new FontVariantInfo(familyName, FONT_TAG_BOLD));
        timesFamily.put(FONT_TAG_ITALIC, new FontInfo(PDType1Font.TIMES_ITALIC));
        simpleFontFaceNames.put(PDType1Font.TIMES_ITALIC.getName(), new FontVariantInfo(familyName, FONT_TAG_ITALIC));
        timesFamily.put(fontTagBoldItalic, new FontInfo(PDType1Font.TIMES_BOLD_ITALIC));
        simpleFontFaceNames.put(PDType1Font.TIMES_BOLD_ITALIC.getName(), new FontVariantInfo(familyName, fontTagBoldItalic));
        simpleFonts.put(familyName, timesFamily);

        familyName = PDType1Font.SYMBOL.getName();
        Map<Integer, FontInfo> symbolFamily = new HashMap<>();
        symbolFamily.put(fontTagRegular, new FontInfo(PDType1Font.SYMBOL));
        simpleFontFaceNames.put(PDType1Font.SYMBOL.getName(), new FontVariantInfo(familyName, fontTagRegular));
        // Symbol and ZapfDingbats have only tag 0, so bold or italic requests fall back to it with
        // artificial styling.
        simpleFonts.put(familyName, symbolFamily);

        familyName = PDType1Font.ZAPF_DINGBATS.getName();
        Map<Integer, FontInfo> zapfDingbatsFamily = new HashMap<>();
        zapfDingbatsFamily.put(fontTagRegular, new FontInfo(PDType1Font.ZAPF_DINGBATS));
        simpleFontFaceNames.put(PDType1Font.ZAPF_DINGBATS.getName(), new FontVariantInfo(familyName, fontTagRegular));
        simpleFonts.put(familyName, zapfDingbatsFamily);

        // The maps are built locally first and then copied in.
        FONT_FAMILIES.putAll(simpleFonts);
        FONT_FACE_NAMES.putAll(simpleFontFaceNames);
    }

    /**
     * 주어진 별칭으로 등록된 글꼴을 찾아 원하는 변형의 글꼴 래퍼를 만듭니다. 원하는 변형이 등록되어 있지 않으면 기울임, 굵게 순으로
     * 변형을 제거하며 찾고, 제거한 변형은 인공 굵게/기울임으로 표시합니다.
     *
     * @param alias  등록된 글꼴의 별칭
     * @param bold   굵게 설정하려면 true를 입력하세요
     * @param italic 기울임꼴로 설정하려면 true를 입력하세요
     * @return 글꼴 래퍼. 별칭이 등록되지 않았거나 글꼴을 읽지 못한 경우 {@code null}
     */
    private static PDFBoxFontWrapper getFontForAlias(String alias, boolean bold, boolean italic) {
        ReentrantReadWriteLock.ReadLock readLock = RWLOCK.readLock();
        try {
            readLock.lock();
            PDFBoxFontWrapper ret = null;
            // 별칭에 해당하는 가족 이름과 변형을 가져옵니다.
            FontVariantInfo fontInfo = FONT_FACE_NAMES.get(alias);
            if (fontInfo != null) {
                // 별칭 자체의 변형에 요청된 변형을 더합니다.
                int tags = fontInfo._tags;
                if (bold) {
                    tags |= FONT_TAG_BOLD;
                }
                if (italic) {
                    tags |= FONT_TAG_ITALIC;
                }

                // 가족이 등록되어 있으면 원하는 변형을 가져옵니다.
                if (FONT_FAMILIES.containsKey(fontInfo._familyName)) {
                    boolean artificialBold = false;
                    boolean artificialItalic = false;

                    FontInfo fontFileInfo = FONT_FAMILIES.get(fontInfo._familyName).get(tags);
                    try {
                        // 원하는 변형이 없으면 기울임, 굵게 순으로 변형을 제거하며 찾고, 제거한 변형은 인공적으로 적용합니다.
                        while (fontFileInfo == null && tags != 0) {
                            // Example: a missing 3 becomes 3 & 1 = 1 with artificial italic; if 1
                            // is also missing it becomes 1 & 2 = 0 with artificial bold. The loop
                            // ends at tag 0, so a family with no regular entry can still yield
                            // null.
                            if ((tags & FONT_TAG_ITALIC) == FONT_TAG_ITALIC) {
                                tags &= FONT_TAG_BOLD;
                                fontFileInfo = FONT_FAMILIES.get(fontInfo._familyName).get(tags);
                                artificialItalic = true;
                            } else {
                                tags &= FONT_TAG_ITALIC;
                                fontFileInfo = FONT_FAMILIES.get(fontInfo._familyName).get(tags);
                                artificialBold = true;
                            }
                        }
                        if (fontFileInfo != null) {
                            if (fontFileInfo._fontType == FontType.SIMPLE) {
                                ret = new SimpleFontWrapper(fontFileInfo._simpleFont, artificialBold, artificialItalic);
                            } else if (fontFileInfo._fontType == FontType.TTC) {
                                // Each lookup opens the collection again and hands it to the
                                // wrapper together with the selected face.
                                TrueTypeCollection ttc = new TrueTypeCollection(new File(fontFileInfo._fontPath));
                                ret = new TrueTypeFontWrapper(ttc.getFontByName(fontFileInfo._ttcFontName), ttc, artificialBold, artificialItalic);
                            } else {
                                ret = new TrueTypeFontWrapper(TTFPARSER.parse(fontFileInfo._fontPath), artificialBold, artificialItalic);
                            }

                            // EUDC 글꼴이 등록되어 있으면 함께 설정합니다.
                            if (TTE_FONT != null) {
                                // The EUDC wrapper gets the requested bold and italic flags, not
                                // the artificial ones.
                                TrueTypeFontWrapper tteFont = new TrueTypeFontWrapper(TTE_FONT, bold, italic);
                                tteFont.setName(EUDC_FONT_NAME);
                                ret.setTTEFont(tteFont);
                            }
                        }
                    } catch (IOException e) {
                        // A read failure is logged and the method returns null.
                        logger.info("Caught exception while reading font " + fontFileInfo._fontPath);
                    }
                }
            }
            return ret;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 글꼴을 가족 이름과 서브패밀리 변형으로 등록합니다. 같은 가족의 같은 변형이 이미 등록되어 있으면 무시합니다.
     * 새로 등록한 경우 글꼴의 별칭도 등록합니다.
     *
     * @param font     등록할 글꼴
     * @param fontInfo 이 글꼴의 파일 위치와 종류 정보
     * @throws java.io.IOException 읽을 때 오류가 있으면
     */
    private static void addFont(TrueTypeFont font, FontInfo fontInfo) throws IOException
    {
        NamingTable namingTable = font.getNaming();
        String familyName = namingTable.getFontFamily();
        // Example: subfamily "Bold Italic" becomes "bold italic", which maps to 3.
        Integer tags = SUBFAMILY_NAME_VARIANT_MAPPING.get(namingTable.getFontSubFamily().toLowerCase());
        if (tags == null) {
            tags = 0; // 일반 글꼴을 의미합니다.
        }

        Map<Integer, FontInfo> fontsInFamily = FONT_FAMILIES.computeIfAbsent(familyName, v -> new HashMap<Integer, FontInfo>());
        // 해당 변형이 아직 등록되지 않은 경우만 등록합니다(글꼴 가족의 변형 태그 당 글꼴 하나)
        if (!fontsInFamily.containsKey(tags)) {
            fontsInFamily.put(tags, fontInfo);
            // A skipped duplicate registers no aliases.
            addAllAliasNames(font, new FontVariantInfo(familyName, tags));
        }
    }

    /**
     * 경로 이름의 확장자로 글꼴 유형을 가져옵니다. ttc, tte가 아니면 TTF를 반환합니다.
     *
     * @param path 확장자가 포함된 경로 이름
     * @return 글꼴의 유형을 설명하는 enum 값
     */
    private static FontType getFileType(String path) {
        // The check ignores case; a name with no extension counts as TTF.
        if (FilenameUtils.isExtension(path.toLowerCase(), "ttc")) {
            return FontType.TTC;
        } else if (FilenameUtils.isExtension(path.toLowerCase(), "tte")) {
            return FontType.TTE;
        } else {
            return FontType.TTF;
        }
    }

    /**
     * 글꼴의 전체 이름(ID 4)과 PostScript 이름(ID 6)을 별칭으로 등록합니다.
     *
     * @param ttfont   별칭을 읽을 글꼴 인스턴스
     * @param fontInfo 별칭에 연결할 가족 이름과 변형 정보
     * @throws java.io.IOException 읽는 중 오류가 있으면
     */
    private static void addAllAliasNames(TrueTypeFont ttfont, FontVariantInfo fontInfo) throws IOException {
        NamingTable table = ttfont.getNaming();
        String aliasName;
        for (NameRecord record : table.getNameRecords()) {
            if (record.getNameId() == TTF_NAMING_TAG_FULL_FONT_NAME || record.getNameId() == TTF_NAMING_TAG_POSTSCRIPT_NAME) {
                aliasName = record.getString();
                // A later font with the same full or PostScript name takes over the alias.
                FONT_FACE_NAMES.put(aliasName, fontInfo);
            }
        }
    }

    /**
     * 엑셀 글꼴 이름에 매핑된 TTF 글꼴 이름 목록을 반환합니다.
     *
     * @param excelName 엑셀 글꼴 이름
     * @return 매핑된 TTF 글꼴 이름의 배열
     */
    private static String[] getTrueTypeFaceNames(String excelName) {
        return PDFBoxFontMapper.getTrueTypeFontFaces(excelName);
    }

    /**
     * 오류 메시지를 로거에 기록합니다.
     *
     * @param errorMsg 로깅할 오류 메시지
     */
    protected static void logError(String errorMsg) {
        // Logged at INFO, so it shows only when the debug property is set.
        logger.info(errorMsg);
    }

    /**
     * 글꼴 가족 이름과 변형 태그를 담는 클래스입니다.
     */
    static class FontVariantInfo {
        String _familyName;
        int _tags;

        FontVariantInfo(String familyName, int tags) {
            _familyName = familyName;
            _tags = tags;
        }
    }

    /**
     * 글꼴의 종류와 위치를 저장하는 클래스입니다.
     */
    static class FontInfo
    {
    	/**
    	 * Each constructor sets only the fields its type uses; the others stay null.
    	 */
    	FontType _fontType;
        String _fontPath;
        String _ttcFontName;
        PDType1Font _simpleFont;

        FontInfo(String pathToTTF)
        {
        	_fontPath = pathToTTF;
            _fontType = FontType.TTF;
        }

        FontInfo(String pathToTTC, String ttcFontName)
        {
        	_fontPath = pathToTTC;
        	_ttcFontName = ttcFontName;
            _fontType = FontType.TTC;
        }

        FontInfo(PDType1Font simpleFont)
        {
        	_simpleFont = simpleFont;
            _fontType = FontType.SIMPLE;
        }
    }
}
