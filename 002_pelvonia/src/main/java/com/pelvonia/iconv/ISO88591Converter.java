package com.pelvonia.iconv;

/**
 * The converter between UNICODE and ISO-8859-1 
 * @see ISO88591ConverterFactory
 */
class ISO88591Converter extends SingleByteConverter {
    /**
     * Creates a converter object
     * @param strEncoding - an encoding of the converter
     */
    public ISO88591Converter(String strEncoding) {
        // The first table decodes bytes to Unicode and the second encodes Unicode back to bytes.
        super(strEncoding, new iso885912uni(), new uni2iso88591());
    }
}
