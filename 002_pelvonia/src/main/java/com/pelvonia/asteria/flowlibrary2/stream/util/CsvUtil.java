/*
 * Converts between delimited text and string arrays under the quote, escape, separator and
 * line-feed settings of a StreamPropertiesCSV. getQuotedString strips the enclosing quotes from
 * one field. writeHeader and writeRecord pick the quoting rules, and both hand over to write,
 * which emits one line by passing each value to appendQuotedStr. applyTrim trims the numeric
 * columns of parsed rows in place, and it first checks that the field definition has at least one
 * numeric field.
 */
package com.pelvonia.asteria.flowlibrary2.stream.util;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CsvUtil
{
    // 引数のCSVデータをダブルクォーテーションを除いた状態で返す
    public static String getQuotedString(String str, StreamPropertiesCSV csvProperties)
    {
        // bQuote turns on only when a quote is the first character kept. A later unescaped quote
        // then ends the scan, and anything after it is dropped. With escape mode 1, the text
        // "a""b",x gives a"b. A quote met while bQuote is off and the buffer already holds text is
        // kept as a literal, so for text beginning with a space, every quote stays in the result.
        boolean bQuote = false;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == csvProperties.getQuote())
            {
                if (bQuote)
                {
                    // In escape mode 1, a doubled quote inside a quoted value stands for one
                    // quote, and the index skips the second quote so that it does not close the
                    // value.
                    if (csvProperties.getEscapeMode() == 1 && (i + 1) < str.length() && str.charAt(i + 1) == csvProperties.getQuote())
                    {
                        ++i;
                        buf.append(csvProperties.getQuote()); // 2 つ連続するクォートを 1 つのクォート文字に置き換える
                    }
                    else
                    {
                        break;// クォーテーションを除いた状態の CSV データを返す
                    }
                }
                else
                {
                    if (buf.length() == 0)
                    {
                        bQuote = true;
                    }
                    else
                    {
                        buf.append(c);
                    }
                }
            }
            else if (c == '\\')
            {
                // Escape mode 2 makes a backslash take the next character literally, but only
                // inside quotes. So "a\"b" gives a"b. A backslash that is the last character, or
                // that sits outside quotes, is kept as it is.
                if (csvProperties.getEscapeMode() == 2 && bQuote && (i + 1) < str.length())
                {
                    c = str.charAt(++i);
                    buf.append(c);
                }
                else
                {
                    buf.append(c);
                }
            }
            else
            {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * CSV データにヘッダ（タイトル行）を出力する。<br>
     * 以下の条件を全て満たす場合だけ、ヘッダを出力する。<br>
     * １．フィールド名を出力しない設定ではない<br>
     * ２．フィールド設定が有る
     *
     * @param buf
     * @param properties
     */
    public static void writeHeader(StringBuilder buf, StreamPropertiesCSV properties) {
        FieldDefinition fd = properties.getFieldDef();
        // A setting of 1 means no header is written, and a missing field definition also means no
        // header.
        if( properties.getOutputFieldName() == 1 ) {
            return;
        }
        if( fd == null ) {
            return;
        }

        int outputFieldName = properties.getOutputFieldName();
        boolean quote = false;
        // Header names are quoted only when a quote character is set and the setting is 3 or 4.
        if( properties.getQuote() != '\0' && (outputFieldName == 3 || outputFieldName == 4 ) ) {
            quote = true;
        }
        int quoteTarget = properties.getQuoteTarget();
        boolean onlyStringQuote = false;
        // With setting 4, every name is quoted even when quoteTarget 2 would limit quoting to
        // string fields. With setting 3 and quoteTarget 2, the names of non-string fields are left
        // bare.
        if( outputFieldName != 4 && quoteTarget == 2 ) {
            onlyStringQuote = true;
        }

        // The names are taken in the order that fd.keys() yields them, but the column count comes
        // from getFieldCount. write pads any missing names with null if the two differ.
        int len = fd.getFieldCount();
        ArrayList<String> fdList = new ArrayList<>();
        for(Iterator<String> it = fd.keys();it.hasNext(); ) {
           fdList.add (it.next());
        }
        String[] fdRecord = fdList.stream().toArray(String[]::new);
        write(fdRecord, len, quote, onlyStringQuote, fd, buf, properties);
    }

    /**
     * 文字列配列をCSVデータにそのまま変換する。
     * フィールド設定があれば、その設定に応じてクォーテーションが加えられる。
     *
     * @param record
     * @param buf
     * @param properties
     */
    public static void writeRecord(String[] record, StringBuilder buf, StreamPropertiesCSV properties) {
        FieldDefinition fd = properties.getFieldDef();
        // A quote character of '\0' turns off quoting for every field.
        boolean quote = properties.getQuote() != '\0';
        boolean onlyStringQuote = properties.getQuoteTarget() == 2;

        // When a field definition exists, the output width is its field count. Shorter records are
        // padded with null fields and longer ones are cut to that width.
        int len = (fd == null)? record.length : fd.getFieldCount();
        write(record, len, quote, onlyStringQuote, fd, buf, properties);
    }



    /**
     * Emits len fields separated by the separator, then the line feed, which is appended even when
     * len is zero. The per-field quote decision is made here and the text encoding is done in
     * appendQuotedStr.
     */
    private static void write(String[] record, int len, boolean quote, boolean onlyStringQuote, FieldDefinition fd, StringBuilder buf, StreamPropertiesCSV properties) {
        for(int i = 0; i < len; i++) {
            String value = (i < record.length)? record[i] : null;
            boolean fieldQuote = quote;
            // Limiting quotes to strings needs the field types, so without a definition every
            // field follows the plain quote flag.
            if( fieldQuote && onlyStringQuote && fd != null ) {
                if( fd.getField(i).getType() != FieldType.STRING ) {
                    fieldQuote = false;
                }
            }
            appendQuotedStr(value, buf, fieldQuote, properties);
            // A '\0' separator writes the fields back to back with nothing between them.
            if(i < len - 1 && properties.getSeparator() != '\0') {
                buf.append(properties.getSeparator());
            }
        }
        buf.append(properties.getLineFeed());
    }


    private static void appendQuotedStr(String str, StringBuilder buf, boolean bquote, StreamPropertiesCSV csvProperties)
    {
        // A null value writes nothing, unless it is quoted and null quoting is 2. In that case it
        // writes an empty quoted pair.
        if (str == null)
        {
            if (bquote && csvProperties.getNullQuoting() == 2)
            {
                buf
                    .append(csvProperties.getQuote())
                    .append(csvProperties.getQuote())
                    ;//null参照の場合
            }
        }
        else
        {
            int len = str.length();
            // With null quoting 3, an empty string writes nothing at all, not even quotes, so on
            // output it cannot be told apart from null.
            if (len == 0 && csvProperties.getNullQuoting() == 3)
            {
                ;//空文字の場合
            }
            else
            {
                if (bquote)
                {
                    buf.append(csvProperties.getQuote());
                }
                LineFeed lf = csvProperties.getLineFeed();
                for (int i = 0; i < len; i++)
                {
                    char c = str.charAt(i);
                    if (bquote)
                    {
                        // Inside quotes, CR LF, a lone CR and a lone LF each become a single
                        // configured line feed. So "a\r\nb" is written as a, the line feed, then
                        // b.
                        if (c == '\r')
                        {
                            if (i + 1 < len && str.charAt(i + 1) == '\n')
                            {
                                i++;
                            }
                            buf.append(lf);
                            continue;
                        }
                        if (c == '\n')
                        {
                            buf.append(lf);
                            continue;
                        }
                        // A quote is escaped by the character added here and then by the quote
                        // itself, which buf.append(c) adds below. With escape mode 1, a"b becomes
                        // "a""b", and with mode 2 it becomes "a\"b". Mode 2 also doubles every
                        // backslash.
                        if (c == csvProperties.getQuote()) {
                            buf.append((csvProperties.getEscapeMode() == 2)? '\\' : csvProperties.getQuote());
                        } else if (c == '\\' && csvProperties.getEscapeMode() == 2) {
                            buf.append('\\');
                        }
                    }
                    else if (c == '\r' || c == '\n')
                    {
                        break; // クォートしない場合は改行以降を出力しない
                    }
                    buf.append(c);
                }
                if (bquote)
                {
                    buf.append(csvProperties.getQuote());
                }
            }
        }
    }

    /**
     * 引数のデータに対し、数値型の項目の trim を行う。
     *
     * @param data
     * @param fd
     ***/
    public static void applyTrim(List<String[]> data, FieldDefinition fd) {
        if( isTrimFieldExists(fd) ) {                                   // 数値項目が無ければ何もしない
            // Rows are changed in place through the arrays already in the list, so the list itself
            // is not replaced.
            for(int i = 0; i < data.size(); i++) {
                String[] line = data.get(i);
                applyTrim(line, fd);
            }
        }
    }

    private static void applyTrim(String[] line, FieldDefinition fd) {
        // The shorter of the field count and the row length bounds the loop. Columns past the
        // definition are left untouched, and a short row is never indexed past its end.
        int len = Math.min(fd.getFieldCount(), line.length);
        for(int j = 0; j < len; j++) {
            FieldType ft = fd.getField(j).getType();
            String value = line[j];
            if( value != null && (ft == FieldType.INTEGER || ft == FieldType.DOUBLE || ft == FieldType.DECIMAL) ) {
                line[j] = value.trim();
            }
        }
    }


    /**
     * Returns true as soon as any INTEGER, DOUBLE or DECIMAL field is found, so a definition with
     * no numeric fields lets applyTrim skip all rows.
     */
    private static boolean isTrimFieldExists(FieldDefinition fd) {
        if( fd == null ) {
            return false;
        }
        for (int i = 0; i < fd.getFieldCount(); i++) {
            FieldType ft = fd.getField(i).getType();
            if( ft == FieldType.INTEGER || ft == FieldType.DOUBLE || ft == FieldType.DECIMAL ) {
                return true;
            }
        }
        return false;
    }

}
