/*
 * Static helpers for CSV field text. getQuotedString strips an enclosing quote and resolves
 * escapes when a field is read, appendQuotedStr writes a value with quoting, escaping and
 * line-break handling, and the applyTrim pair trims numeric columns of parsed rows. The quote
 * character, escape mode, null-quoting mode and line feed all come from the StreamPropertiesCSV
 * passed in.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;

import java.util.List;

class CSVStringUtil {

    /**
     * Returns the Quoted(extracted) String.
     * If the text starts with a quote, the contents up to the closing quote are returned
     * with escapes resolved; otherwise the text is returned as is.
     */
    protected static String getQuotedString(final String text, final StreamPropertiesCSV csvProperties){

        boolean bQuote = false;
        final StringBuilder buf = new StringBuilder();

        for(int i=0;i<text.length();i++){
            final char c = text.charAt(i);
            // A quote opens quoted mode only as the very first character; a quote after any other
            // character, even a leading space, is kept as literal text.
            if(c == csvProperties.getQuote()){
                if(bQuote){
                    if(csvProperties.getEscapeMode() == 1){
                        // In escape mode 1 a doubled quote inside quotes stands for one quote,
                        // e.g. "a""b" yields a"b.
                        if(i+1<text.length() && text.charAt(i+1)==csvProperties.getQuote()){
                            i++;
                            buf.append(csvProperties.getQuote());
                            continue;
                        }
                    }
                    // Any other quote in quoted mode closes the field, and the characters after it
                    // are dropped.
                    return buf.toString();
                }else{
                    if(buf.length() == 0){
                        bQuote = true;
                        continue;
                    }
                }
            }else if(c == '\\'){
                if(csvProperties.getEscapeMode() == 2){
                    // In escape mode 2 a backslash inside quotes takes the next character
                    // literally, so "a\"b" yields a"b; a trailing backslash is kept.
                    if(bQuote && i+1<text.length()){
                        i++;
                        final char next = text.charAt(i);
                        buf.append(next);
                        continue;
                    }
                }
            }
            buf.append(c);
        }
        // Unquoted text comes back unchanged; an unclosed quote gives everything after the opening
        // quote.
        return buf.toString();
    }
    /**
     * Append a text.
     */
    protected static void appendQuotedStr(final String text, final StringBuilder buf, final boolean bquote, final StreamPropertiesCSV csvProperties){

        // A null value writes an empty quoted pair only when quoting with null-quoting mode 2;
        // otherwise nothing is written.
        if(text == null){
            if(bquote && csvProperties.getNullQuoting() == 2){
                buf.append(csvProperties.getQuote()).append(csvProperties.getQuote());
            }
            return;
        }
        final int len = text.length();

        // With null-quoting mode 3 an empty string writes nothing, not even quotes.
        if(len == 0 && csvProperties.getNullQuoting() == 3){
            return;
        }
        if(bquote){
            buf.append(csvProperties.getQuote());
        }

        final LineFeed lf = csvProperties.getLineFeed();

        for(int i=0;i<len;i++){
            final char c = text.charAt(i);

            if(bquote){
                // Inside quotes CR, LF and a CRLF pair are each replaced by the configured line
                // feed, so CRLF becomes one line feed, not two.
                if (c == '\r') {
                    if(i+1<len && text.charAt(i+1)=='\n'){
                        i++;
                    }
                    buf.append(lf);
                    continue;
                }else if (c == '\n') {
                    buf.append(lf);
                    continue;
                }else if(c == csvProperties.getQuote()){
                    // The quote gets a preceding backslash in mode 2 or is doubled otherwise, then
                    // is appended itself below, so a"b becomes "a""b" in mode 1.
                    buf.append((csvProperties.getEscapeMode()== 2) ? '\\' :csvProperties.getQuote());
                }else if (c == '\\' && csvProperties.getEscapeMode() == 2) {
                    buf.append('\\');
                }
            }else{
                // Unquoted output cannot hold a line break, so the value is cut at the first CR or
                // LF.
                if (c == '\r' || c == '\n') {
                    break;
                }
            }
            buf.append(c);
        }
        if(bquote){
            buf.append(csvProperties.getQuote());
        }
    }

    protected static void applyTrim(final List<String[]> data, final FieldDefinition fd  ) {
        // Rows are walked only if some field is numeric; this check also returns false for a null
        // definition.
        if(isTrimFieldExists (fd) ){
            for (int i=0; i<data.size(); i++ ) {
                final String[] line = data.get(i);
                applyTrim(line, fd);
            }
        }
    }

    protected static void applyTrim(final String[] line, final FieldDefinition fd ) {
        // Only columns present both in the definition and in the row are looked at; extra row
        // columns stay untouched.
        final int len = Math.min(fd.getFieldCount() ,line.length);
        for(int j=0;j<len;j++){
            final FieldType ft = fd.getField(j).getType();
            final String f = line[j];
            if(f != null){
                // Only INTEGER, DOUBLE and DECIMAL values are trimmed in place; other field types
                // keep their spaces.
                if(ft == FieldType.INTEGER
                        || ft == FieldType.DOUBLE
                        || ft == FieldType.DECIMAL){
                    line[j] = f.trim();
                }
            }
        }
    }

    protected static boolean isTrimFieldExists(final FieldDefinition fd) {
        if(fd == null) return false;
        for(int i=0;i<fd.getFieldCount();i++){
            final FieldType ft = fd.getField(i).getType();
            if(ft == FieldType.INTEGER
                    || ft == FieldType.DOUBLE
                    || ft == FieldType.DECIMAL){
                return true;
            }
        }
        return false;
    }
}
