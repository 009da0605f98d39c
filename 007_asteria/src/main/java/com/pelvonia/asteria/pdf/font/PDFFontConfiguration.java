/*
 * Loads a mapping from spreadsheet font names to ordered lists of TrueType face names into a
 * static map shared by every instance. The mapping comes either from an xconf file in a chosen
 * directory or from a named resource. Call setXconfDirectory before readConfiguration to use the
 * file source. Both sources go through parse, which walks the FontMappings elements.
 * getFontFaceNames then looks names up in the map.
 */
package com.pelvonia.asteria.pdf.font;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFFontConfiguration extends Configuration {
    private final static String CONF_RESOURCE_NAME = "FLOW_SERVICE_CONF_ASPDF_FONT_MAPPINGS_XCONF";
    private final static String FLOW_DESIGNER_XCONF_FILE_NAME = "aspdffontmappings.xconf";

    private final static String ELEMENT_ROOT = "PDFFontConfiguration";

    private final static String ELEMENT_FONT_MAPPINGS = "FontMappings";

    private final static String ELEMENT_FONT_MAPPING = "FontMapping";

    private final static String ELEMENT_EXCEL_FONT_NAMES = "ExcelFontNames";

    private final static String ELEMENT_EXCEL_FONT_NAME = "ExcelFontName";

    private final static String ELEMENT_TRUE_TYPE_FONT_FACES = "TrueTypeFontFaces";

    private final static String ELEMENT_FONT_FACE_NAME = "FontFaceName";

    private String _xconfDirectory = null;

    private boolean _isInitialized = false;

    /**
     * Static, so every instance reads into and looks up from the same map; entries are never
     * removed, and a later read adds only names not already present.
     */
    private static final Map<String, String[]> FONT_MAP = new ConcurrentHashMap<>();

    public void setXconfDirectory(String xconfDirectory) {
        _xconfDirectory = xconfDirectory;
    }

    public void readConfiguration() {
        // The flag is set even when parsing failed, since both parse paths catch their exceptions,
        // so a failed read is not retried on the same instance.
        if (!_isInitialized) {
            if (_xconfDirectory != null) {
                parseFromDirectory();
            } else {
                parseFromResource();
            }
            _isInitialized = true;
        }
    }

    public String[] getFontFaceNames(String excelFontName) {
        String[] ret = FONT_MAP.get(excelFontName);
        // An unmapped name, or one mapped to an empty list, falls back to itself; for example, an
        // unmapped "Arial" yields {"Arial"}, so callers always get at least one name to try.
        if (ret == null || ret.length == 0) {
            ret = new String[]{excelFontName};
        }
        return ret;
    }

    @Override
    protected void build(Document doc) throws ConfigurationBuildException {
        // This configuration is read only, so writing it back to a document is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean parse(Element root) throws ConfigurationParseException {
        if (!root.getLocalName().equals(ELEMENT_ROOT)) {
            throw new ConfigurationParseException(
                    "Root element [" + root.getLocalName() + "] is invalid ");
        }

        Element elmFontMappings = DOMUtil.getChild(root, ELEMENT_FONT_MAPPINGS);
        if (elmFontMappings == null) {
            // A root without FontMappings is accepted and adds nothing to the map.
            return true;
        }

        int fontMappingCount = DOMUtil.getChildCount(elmFontMappings, ELEMENT_FONT_MAPPING);

        String[] fontFaceNameArray;
        int fontFaceNameCount;
        int excelFontNameCount;
        Element elmExcelFontNames;
        Element elmTrueTypeFontFaces;
        String excelFontName;
        for (int fontMappingIndex = 0; fontMappingIndex < fontMappingCount; fontMappingIndex++) {
            Element elmFontMapping = DOMUtil.getChild(elmFontMappings, ELEMENT_FONT_MAPPING, fontMappingIndex);

            // ExcelFontNames, TrueTypeFontFaces가 존재하는 FontMapping만 읽는다.
            elmExcelFontNames = DOMUtil.getChild(elmFontMapping, ELEMENT_EXCEL_FONT_NAMES);
            elmTrueTypeFontFaces = DOMUtil.getChild(elmFontMapping, ELEMENT_TRUE_TYPE_FONT_FACES);
            if (elmExcelFontNames == null || elmTrueTypeFontFaces == null) {
                continue;
            }

            // elmTrueTypeFontFaces 하위 노드의 ELEMENT_FONT_FACE_NAME 태그 목록의 문자열을
            // fontFaceNameArray 배열로 읽는다.
            fontFaceNameCount = DOMUtil.getChildCount(elmTrueTypeFontFaces, ELEMENT_FONT_FACE_NAME);
            // One array is built per FontMapping and stored for each of its spreadsheet names, so
            // those names share the same array instance, and getFontFaceNames hands out that
            // stored array directly.
            fontFaceNameArray = new String[fontFaceNameCount];
            for (int fontFaceNameIndex = 0; fontFaceNameIndex < fontFaceNameCount; fontFaceNameIndex++) {
                fontFaceNameArray[fontFaceNameIndex] = DOMUtil.getChildText(
                        DOMUtil.getChild(elmTrueTypeFontFaces, ELEMENT_FONT_FACE_NAME, fontFaceNameIndex));
            }

            excelFontNameCount = DOMUtil.getChildCount(elmExcelFontNames, ELEMENT_EXCEL_FONT_NAME);
            for (int excelFontNameIndex = 0; excelFontNameIndex < excelFontNameCount; excelFontNameIndex++) {
                excelFontName = DOMUtil.getChildText(
                        DOMUtil.getChild(elmExcelFontNames, ELEMENT_EXCEL_FONT_NAME, excelFontNameIndex));

                // putIfAbsent keeps the first mapping seen for a name; if two FontMapping elements
                // list the same spreadsheet name, the earlier one wins.
                FONT_MAP.putIfAbsent(excelFontName, fontFaceNameArray);
            }
        }
        return true;
    }

    private void parseFromResource() {
        try {
            // Errors from the inherited read are logged rather than thrown, so a missing resource
            // leaves the map as it was.
            read(CONF_RESOURCE_NAME);
        } catch (ConfigurationException e) {
            e.log();
        }
    }

    private void parseFromDirectory() {
        File f;
        try {
            f = new File(_xconfDirectory, FLOW_DESIGNER_XCONF_FILE_NAME);
            // try-with-resources closes the file stream after parsing, whether or not parsing
            // succeeds.
            try (InputStream is = new FileInputStream(f)) {
                DOMUtil domUtil = DOMUtil.newInstance();
                Document document = domUtil.parse(is);
                // The boolean result is ignored; a bad root element surfaces as an exception that
                // the catch below prints to standard output.
                parse(document.getDocumentElement());
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
