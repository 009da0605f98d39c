package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Model for view of PDF print dialog.
 */
public class PDFPrintModel {
    /**
     * Fallback when no paper size is given; it starts with "ISO", so the constructor also sets the
     * type to ISO.
     */
    private static final String DEFAULT_MEDIA_SIZE = "ISO-A4";

    /** Printer names */
    private String[] _printerNames;
    /** Selected printer name */
    private String _selectedPrinterName;
    /** Selected paper size type */
    private MediaSizeType _selectedMediaSizeType;
    /** Selected paper size */
    private String _selectedMediaSize;
    /** Selected copies */
    private String _selectedCopies;
    /** Selected printing range */
    private String _selectedRange;
    /** Specified page to print */
    private String _selectedPage;
    /** Selected page scaling */
    private String _selectedScaling;
    /** Selected orientation */
    private String _selectedOrientation;
    /** Selected printing color */
    private String _selectedColor;

    /**
     * Paper size type
     */
    public enum MediaSizeType {
        /** ISO */
        ISO,
        /** JIS */
        JIS,
        /** Other */
        OTHER;

        /**
         * Filled lazily on the first call; the same array is then returned on every later call for
         * this type.
         */
        private String[] _mediaSizeNames = null;

        /**
         * Get media size names for this type.
         * @return media size names
         */
        public String[] getMediaSizeNames() {
            if (_mediaSizeNames != null) {
                return _mediaSizeNames;
            }

            EnumSyntax[] values = getAllMediaSizeNameEnumValues();
            List<String> ret = new ArrayList<>();

            // A paper size falls in exactly one type: ISO or JIS by prefix, and OTHER for all that
            // match neither.
            switch(this) {
            case ISO:
            case JIS:
                // Library names such as "iso-a4" are uppercased before the prefix test, so the
                // result holds "ISO-A4" and the match ignores case.
                Arrays.stream(values)
                    .map(v -> v.toString().toUpperCase())
                    .filter(v -> v.startsWith(this.name()))
                    .forEach(v -> ret.add(v));

                _mediaSizeNames = ret.toArray(new String[0]);

                break;
            // Only OTHER is sorted alphabetically; ISO and JIS keep the library's table order.
            default:
                Arrays.stream(values)
                    .map(v -> v.toString().toUpperCase())
                    .filter(v -> !v.startsWith(ISO.name()) && !v.startsWith(JIS.name()))
                    .forEach(v -> ret.add(v));

                _mediaSizeNames = ret.toArray(new String[0]);

                Arrays.sort(_mediaSizeNames);

                break;
            }

            return _mediaSizeNames;
        }

        private EnumSyntax[] getAllMediaSizeNameEnumValues() {
            // The table is reached through a subclass instance because it is protected; any valid
            // size value will do here.
            return new MediaSizeNameEx(MediaSizeName.A.getValue()).getAllEnumValues();
        }

        /**
         * Get {@code MediaSizeType} from the specified string.
         * @param mediaSize
         * @return MediaSizeType
         */
        public static MediaSizeType of(String mediaSize) {
            // Null maps to OTHER rather than failing.
            if (mediaSize == null) {
                return OTHER;
            }
            // Case-sensitive, so only uppercase names such as those from getMediaSizeNames map to
            // ISO or JIS; "iso-a4" gives OTHER.
            if (mediaSize.startsWith(ISO.name())) {
                return ISO;
            }
            if (mediaSize.startsWith(JIS.name())) {
                return JIS;
            }
            return OTHER;
        };
    }

    /**
     * Starts false and changes only through setModified; none of the setters touch it.
     */
    private boolean _isModified = false;

    /**
     * Constructor.
     * @param printerNames printer names
     * @param printerName selected printer name
     * @param mediaSize selected paper size
     * @param copies selected copies count
     * @param range selected printing range
     * @param page specified pages to print
     * @param scaling page scaling
     * @param orientation orientation
     * @param color printing color
     */
    public PDFPrintModel(String[] printerNames,
            String printerName, String mediaSize,
            String copies, String range, String page, String scaling,
            String orientation, String color) {
        _printerNames = printerNames;

        setSelectedPrinterName(printerName);

        // Type and size come from the same string so they stay consistent; a null or empty value
        // becomes "ISO-A4" with type ISO.
        String size = (StringUtil.isEmpty(mediaSize) ? DEFAULT_MEDIA_SIZE : mediaSize);
        setSelectedMediaSizeType(size);
        setSelectedMediaSize(size);
        setSelectedCopies(copies);
        setSelectedRange(range);
        setSelectedPage(page);
        setSelectedScaling(scaling);
        setSelectedOrientation(orientation);
        setSelectedColor(color);
    }

    /**
     * Get printer names.
     * @return printer names
     */
    public String[] getPrinterNames() {
        return _printerNames;
    }

    /**
     * Set the name of printer selected in the dialog.
     * @param name printer name
     */
    public void setSelectedPrinterName(String name) {
        _selectedPrinterName = name;
    }

    /**
     * Get the name of printer selected in the dialog.
     * @return printer name
     */
    public String getSelectedPrinterName() {
        return _selectedPrinterName;
    }

    /**
     * Set the paper size type selected in the dialog from the specified string.
     * @param type
     */
    public void setSelectedMediaSizeType(String type) {
        setSelectedMediaSizeType(MediaSizeType.of(type));
    }

    /**
     * Set the paper size type selected in the dialog.
     * @param type
     */
    public void setSelectedMediaSizeType(MediaSizeType type) {
        _selectedMediaSizeType = type;
    }

    /**
     * Get the paper size type selected in the dialog.
     * @return
     */
    public MediaSizeType getSelectedMediaSizeType() {
        return _selectedMediaSizeType;
    }

    /**
     * Set the paper size selected in the dialog.
     * @param size paper size
     */
    public void setSelectedMediaSize(String size) {
        _selectedMediaSize = size;
    }

    /**
     * Get the paper size selected in the dialog.
     * @return paper size
     */
    public String getSelectedMediaSize() {
        return _selectedMediaSize;
    }

    /**
     * Set the copies selected in the dialog.
     * @param copies copies
     */
    public void setSelectedCopies(String copies) {
        _selectedCopies = copies;
    }

    /**
     * Get the copies selected in the dialog.
     * @return copies
     */
    public String getSelectedCopies() {
        return _selectedCopies;
    }

    /**
     * Set the printing range selected in the dialog.
     * @param range
     */
    public void setSelectedRange(String range) {
        _selectedRange = range;
    }

    /**
     * Get the printing range selected in the dialog.
     * @return range
     */
    public String getSelectedRange() {
        return _selectedRange;
    }

    /**
     * Set the page(s) input in the page textbox.
     * @param pageNo page number
     */
    public void setSelectedPage(String pageNo) {
        _selectedPage = pageNo;
    }

    /**
     * Get the page(s) input in the page textbox.
     * @return page number
     */
    public String getSelectedPage() {
        return _selectedPage;
    }

    /**
     * Set the page scaling selected in the dialog.
     * @param scaling page scaling
     */
    public void setSelectedScaling(String scaling) {
        _selectedScaling = scaling;
    }

    /**
     * Get the page scaling selected in the dialog.
     * @return page scaling
     */
    public String getSelectedScaling() {
        return _selectedScaling;
    }

    /**
     * Set the orientation selected in the dialog.
     * @param orientation orientation
     */
    public void setSelectedOrientation(String orientation) {
        _selectedOrientation = orientation;
    }

    /**
     * Get the orientation selected in the dialog.
     * @return orientation
     */
    public String getSelectedOrientation() {
        return _selectedOrientation;
    }

    /**
     * Set the printing color selected in the dialog.
     * @param color printing color
     */
    public void setSelectedColor(String color) {
        _selectedColor = color;
    }

    /**
     * Get the printing color selected in the dialog.
     * @return printing color
     */
    public String getSelectedColor() {
        return _selectedColor;
    }

    /**
     * Set if the model has been modified.
     * @param b {@code true} has been modified
     */
    public void setModified(boolean b) {
        _isModified = b;
    }

    /**
     * Test if the model has been modified.
     * @return {@code true} has been modified
     */
    public boolean isModified() {
        return _isModified;
    }

    /**
     * {@code MediaSizeName} extended class to extract all enum items.
     */
    public static class MediaSizeNameEx extends MediaSizeName {
        /**
         * Public so callers can reach the protected constructor and value table of the library
         * class.
         */
        public MediaSizeNameEx(int value) {
            super(value);
        }

        /**
         * Get all enum items of {@code MediaSizeName}.
         * @return MediaSizeName items
         */
        public EnumSyntax[] getAllEnumValues() {
            return getEnumValueTable();
        }

        /**
         * Get {@code MediaSizeName} for the specified name.
         * @param name
         * @return MediaSizeName
         */
        public static MediaSizeName get(String name) {
            // This instance only gives access to the value table, so the size it holds does not
            // matter.
            MediaSizeNameEx tmp = new MediaSizeNameEx(MediaSizeName.ISO_A0.getValue());
            for (EnumSyntax es : tmp.getEnumValueTable()) {
                // Case-insensitive, so "ISO-A4" and "iso-a4" find the same entry; returns null
                // when nothing matches.
                if (es.toString().equalsIgnoreCase(name)) {
                    return (MediaSizeName) es;
                }
            }
            return null;
        }

    }
}
