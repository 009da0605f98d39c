/*
 * Parses one "xpath:[...]" term at the given offset, balancing nested square brackets so that
 * predicates stay inside the expression. It adds a SimpleXPathCondition holding the term text and
 * the bracketed XPath to the worker, and returns the index just past the closing bracket for the
 * caller to continue from.
 */
package com.pelvonia.asteria.util.condition.xml;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.IllegalQLException;
import com.pelvonia.asteria.util.condition.shared.ParseWorker;
import com.pelvonia.asteria.util.condition.shared.Parser;

class XMLQLParser extends Parser {

    static final String xpathStart = "xpath:";

    static final char xpathOpen = '[';

    static final char xpathClose = ']';

    // 式を１つ読み取り、条件式として worker に追加します。<BR>
    // 読み取った式の直後の位置を返します。<BR>
    // @param ql 解析対象とする式
    // @throws ConditionFilterException 式の書式が違う時送出されます。<BR>
    @Override
    public int parseCond(String ql, int readCount, ParseWorker worker)
            throws ConditionFilterException {
        int startIndex = readCount;
        int openPosition = -1;
        int closePosition = -1;
        // xpath の開始インデックスを取得
        if (ql.indexOf(xpathStart, readCount) != readCount) {
            throw new IllegalQLException(ql);
        }
        readCount += xpathStart.length();
        if (ql.charAt(readCount) == xpathOpen) {
            readCount++;
            openPosition = readCount;
        } else {
            throw new IllegalQLException(ql);
        }
        int nest = 0;
        // For "xpath:[/a[b]]" read from 0, the opening bracket sits at index 6, so openPosition is
        // 7; the '[' at 9 raises nest to 1 and the ']' at 11 lowers it again. The ']' at 12 closes
        // the term, giving xpath "/a[b]" and a return value of 13.
        while ((closePosition < 0) && (readCount < ql.length())) {
            // xpath の終了インデックスを取得
            if (ql.charAt(readCount) == xpathOpen) {
                nest++;
            } else if (ql.charAt(readCount) == xpathClose) {
                if (nest == 0) {
                    closePosition = readCount;
                } else {
                    nest--;
                }
            }
            readCount++;
        }
        if (closePosition >= 0) {
            String xpath = ql.substring(openPosition, closePosition);
            // 各条件式の区切り
            worker.addCondition(new SimpleXPathCondition(ql.substring(
                    startIndex, readCount), xpath));
        } else {
            // A term with no closing bracket before the end of the query is rejected.
            throw new IllegalQLException(ql);
        }
        return readCount;
    }
}
