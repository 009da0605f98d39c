/*
 * Filters XML input by a query whose terms take the form "xpath:[...]". The constructor parses the
 * query once into a condition tree. evaluate buffers the whole stream in memory and hands the
 * condition a vector with the bytes at index 0 and the variables at index 1, the layout that
 * SimpleXPathCondition and SimpleVariableCondition read.
 */
package com.pelvonia.asteria.util.condition.xml;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputFormatException;
import com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// XML ファイルから条件に合致するデータを抜き出すフィルタクラスです。
//
// このクラスは <A>InputStreamQueryBasedConditionFilter</A>
// を拡張しています。このクラスに指定する条件式のクエリ言語は <B>XMLQL</B> というものです。
//
// 条件式は「xpath:[/このような形]」で、「xpath:」に続く角括弧の中に
// 任意の xpath 式を指定できます。一致するノードがあれば条件は真となります。
// @see InputStreamQueryBasedConditionFilter
public class XMLFilter extends InputStreamQueryBasedConditionFilter {
    public XMLFilter(String ql, NamedImmutableValueList txl)
      throws ConditionFilterException {
        super(ql, txl);
        XMLQLParser parser = new XMLQLParser();
        // super must run first; parsing may throw ConditionFilterException, so a malformed query
        // fails at construction.
        setCondition(parser.parse(ql));
    }

    public XMLFilter(String ql) throws ConditionFilterException {
        this(ql, null);
    }

    @Override
    public QueryBasedConditionFilterResult evaluate(InputStream in)
      throws ConditionFilterException {
        try {
            Vector<Object> v = new Vector<Object>();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read = 0;
            // Reads in 1024-byte chunks until read returns -1, writing only the bytes actually
            // read; a 2500-byte stream yields 1024, 1024 and 452. The stream is not closed here.
            while ((read = in.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
            v.add(baos.toByteArray());
            v.add(getVariables());

            return new XMLFilterResult(getCondition().evaluate(v));
        } catch (IOException e) {
            // Read failures are reported as InputFormatException.
            throw new InputFormatException();
        }
    }
}
