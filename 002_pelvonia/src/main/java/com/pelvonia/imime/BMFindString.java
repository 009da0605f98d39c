package com.pelvonia.imime;

/**
 A sequence matching class for ByteBuffer.
 @see        ByteBuffer
 */
public class BMFindString {

    /**
     Preprocesses the pattern for searching with the <b>Boyer-Moore Algorithm</b>.
     @param strPattern the sequence you want to find
     @see ByteBuffer
     */
    public BMFindString( ByteBuffer strPattern ) {
        // The skip and next tables depend only on the pattern and are built once here.
        _strPattern	= new ByteBuffer(strPattern);
        _pNext		= null;
        createSkipTable();
        createNextTable();
    }

    /**
     Retrieves the index of the first occurrence of the pattern.
     @param str a ByteBuffer object that you want to search.
     @return index(start by zero) if found, -1 if not.
     @see ByteBuffer
     */
    public int find( ByteBuffer str ) { return(find(str,0)); }

    /**
     Retrieves the index of the first occurrence of the pattern at or after nBegin.
     @param str a ByteBuffer object that you want to search.
     @param nBegin index where you want to start.
     @return index(start by zero) if found, -1 if not.
     @see ByteBuffer
     */
    public int find( ByteBuffer str,int nBegin ) {
        // n indexes the pattern's last byte relative to p. After a mismatch the window moves by
        // the larger of the bad-byte and good-suffix shifts. After a full match the inner loop
        // leaves n one before the match, hence the +1.
        int nPatternLen	= _strPattern.length();
        int p = nBegin;
        int n = nPatternLen-1;
        int m = 0;
        for (; nBegin+n < str.length(); n+=
                (_pSkip[str.charAt(p+n)&0xff] > _pNext[m] ?
                        _pSkip[str.charAt(p+n)&0xff] : _pNext[m]))
        {
            for (m = nPatternLen-1;m >= 0 && str.charAt(p+n) == _strPattern.charAt(m);n--,m--);
            if (m < 0)
                break;
        }
        return(nBegin+n < str.length() ? nBegin+n+1:-1);
    }

    /**
     * A byte absent from the pattern, ignoring its last byte, shifts by the full length. Otherwise
     * it shifts by the distance from its last occurrence to the end. For "abc": a→2, b→1, c and
     * the rest→3.
     */
    private void createSkipTable() {
        _pSkip = new int[256];
        int nLen = _strPattern.length();
        int n = 0;
        for (n = 0;n < 256;n++)
            _pSkip[n] = nLen;
        for (n = 0;n < nLen-1;n++)
            _pSkip[_strPattern.charAt(n)&0xff] = nLen-n-1;
    }
    /**
     * Builds the good-suffix shift for each mismatch position, using pTemp as the border table of
     * the pattern read from its end.
     */
    private void createNextTable() {
        int nLen	= _strPattern.length();
        _pNext	= new int[nLen];
        int n = 0;
        for (n = 0;n < nLen;n++)
            _pNext[n] = nLen*2-n-1;
        int[] pTemp = new int[nLen];
        for (int m = nLen-1;m >= 0;m--)
        {
            pTemp[m] = n;
            while (n != nLen && _strPattern.charAt(n) != _strPattern.charAt(m))
            {
                _pNext[n] = _pNext[n] < nLen-m-1 ? _pNext[n]:nLen-m-1;
                n = pTemp[n];
            }
            n--;
        }
        int l = n;
        for (n = 0;n < nLen;n++)
        {
            _pNext[n] = _pNext[n] < nLen+l-n ? _pNext[n]:nLen+l-n;
            if (n >= l) l = pTemp[l];
        }
    }

    private int[] _pSkip;
    private int[] _pNext;
    private ByteBuffer _strPattern;

}
