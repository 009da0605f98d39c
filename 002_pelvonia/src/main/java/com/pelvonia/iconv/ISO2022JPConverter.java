/*
 * Converts between Java chars and ISO-2022-JP one character per call, keeping the shift mode in
 * _mode between calls. Encoding passes chars below 0x80 through and maps others through a JIS X
 * 0208 table derived from EUC-JP, emitting ESC ( B or ESC $ B only when the mode must change.
 * Decoding takes one byte per call, holding a partial escape sequence in _szEsc and the first byte
 * of a two-byte character in _cLead. Both directions return 1 for a byte consumed with nothing
 * output yet, 2 for zero-terminated output, 3 for an unmappable char and 4 for a bad byte. A 0
 * input flushes the state, and reset() restores the constructor state.
 */
package com.pelvonia.iconv;

class ISO2022JPConverter implements Converter {

    // 内部文字コード
    private static final short MODE_ASCII    = 1;
    private static final short MODE_X201ROMAN= 2;
    private static final short MODE_X208     = 3;

    /**
     * Starts in ASCII mode with no pending escape; _szEsc[0] == 0 is what marks "no escape in
     * progress" for toWideChar.
     */
    public ISO2022JPConverter(String strEncoding) {
        _strEncoding = strEncoding;
        _mode = MODE_ASCII;
        _cLead = 0;
        // Only indexes 0 and 1 are ever read, and 2 is only cleared.
        _szEsc = new int[4];
        _szEsc[0] = 0;
    }

    // エスケープシーケンス
    /**
     * JIS X 0208 tables (row and cell bytes 0x21..0x7E, as code 0x2121..0x7E7E), taken from the
     * platform EUC-JP charset, whose two-byte codes are the JIS codes with the high bits set.
     */
    private static final GetCode uni2jis0208 = new GetCode() {
        private final GetCode _euc = new CharsetCode("EUC-JP", false);
        int getCode(int c) {
            int n = _euc.getCode(c);
            // Keeps only EUC-JP codes whose two bytes are both at least 0xA1, and clears their
            // high bits, e.g. 0xA4A2 becomes 0x2422. One-byte codes and codes with a low byte
            // below 0xA1 yield 0 and count as unmappable.
            return (n >= 0xA1A1 && (n & 0xFF) >= 0xA1) ? (n & 0x7F7F) : 0;
        }
    };
    private static final GetCode jis02082uni = new GetCode() {
        private final GetCode _euc = new CharsetCode("EUC-JP", true);
        int getCode(int n) {
            // Accepts only row and cell bytes 0x21..0x7E, then sets both high bits to form the
            // EUC-JP code, e.g. 0x2422 | 0x8080 = 0xA4A2.
            if (n < 0x2121 || n > 0x7E7E || (n & 0xFF) < 0x21 || (n & 0xFF) > 0x7E)
                return 0;
            return _euc.getCode(n | 0x8080);
        }
    };

    /**
     * The trailing 0 stops copyByte and is copied too, so it becomes the terminator if nothing
     * follows the three escape bytes.
     */
    private static byte[] ESC_ASCII  = { 0x1B, 0x28, 0x42, 0 };
    private static byte[] ESC_X208   = { 0x1B, 0x24, 0x42, 0 };

    /** エンコード名称*/
    private String _strEncoding;

    /** 次に出力するモード */
    private short _mode;

    /** デコード固有のデータ領域 */
    private int _cLead;
    private int[] _szEsc;

    /** バイト配列の書き込み */
    private static void copyByte(byte[] dst, int offset, byte[] src) {
        // Copies up to and including the first zero byte, so a 4-byte escape array writes 4 bytes
        // into dst.
        for ( int i = 0; i < src.length; i++ ) {
            dst[offset + i] = src[i];
            if ( src[i] == 0 )  break;
        }
    }

    /**
     * コード変換（Java文字->他規格の文字）
     * @param c : 変換する文字
     * @param strDst : 変換した文字
     * @return : ステータス
     */
    @Override
    public short toMultiByte(char c, byte[] strDst) {
        int cmb;
        int i = 0;

        if (c != 0) {
            // A char below 0x80 is its own code, so cmb < 0x80 later means ASCII and anything else
            // is a two-byte JIS code of at least 0x2121.
            cmb = (c < 0x80 ?	// don't use ASCII table, use itself
                    c :
                    uni2jis0208.getCode(c));
            if (cmb == 0) {
                // 変換できない文字: ASCIIモードへ戻してエラー
                if (_mode != MODE_ASCII) {
                    // The ESC ( B written here stays in strDst ahead of the terminator even though
                    // 3 is returned.
                    copyByte(strDst, i, ESC_ASCII);
                    i += 3;
                    _mode = MODE_ASCII;
                } else {
                    strDst[i] = 0;
                }
                return 3;
            }

            if (cmb < 0x80) {
                // ASCII
                if (_mode != MODE_ASCII) {
                    copyByte(strDst, i, ESC_ASCII);
                    i += 3;
                    _mode = MODE_ASCII;
                }
                strDst[i++] = (byte) cmb;
            } else {
                // X208
                if (_mode != MODE_X208) {
                    // For example, 'あ' (EUC-JP 0xA4A2, JIS 0x2422) from ASCII mode writes 1B 24 42
                    // 24 22 then 0, so strDst needs at least 6 bytes in this case.
                    copyByte(strDst, i, ESC_X208);
                    i += 3;
                    _mode = MODE_X208;
                }
                strDst[i++] = (byte) (cmb >> 8);
                strDst[i++] = (byte) (cmb & 0xFF);
            }
        } else {
            // A 0 char ends the text: the output switches back to ASCII with ESC ( B, and if
            // already in ASCII only the terminator is written.
            if (_mode != MODE_ASCII) {
                copyByte(strDst, i, ESC_ASCII);
                i += 3;
                _mode = MODE_ASCII;
            }
        }
        strDst[i] = 0;
        return 2;
    }

    /**
     * コード変換（他規格の文字->Java文字）
     * @param c : 変換する文字
     * @param strDst : 変換した文字
     * @return : ステータス
     */
    @Override
    public short toWideChar(int c, char[] strDst) {
        int n = 0;
        int w;
        int i = 0;

        // 8bit目がいったらエラー
        if ((c & 0x80) != 0)
            return 4;

        if (c != 0) {
            if (_szEsc[0] == 0x1b) {
                // ESC has been seen; _szEsc[1] holds the second escape byte, or 0 if the byte now
                // in c is the second one.
                if (_szEsc[1] == 0x24) {
                    // ESC $?
                    if (c == 0x42) {
                        // ESC $ B
                        _mode = MODE_X208;
                        _szEsc[0] = 0;
                        _cLead = 0;
                        return 1;
                    }
                    else
                        return 4;
                } else if (_szEsc[1] == 0x28) {
                    // ESC ( ?
                    if (c == 0x42) {
                        // ESC ( B
                        _mode = MODE_ASCII;
                        _szEsc[0] = 0;
                        _cLead = 0;
                        return 1;
                    }
                    else if (c == 0x4A) {
                        // ESC ( J
                        _mode = MODE_X201ROMAN;
                        _szEsc[0] = 0;
                        _cLead = 0;
                        return 1;
                    } else
                        return 4;
                } else if (c == 0x24 || c == 0x28) {
                    // Remembers "$" or "(" so the next byte is checked as the final byte.
                    _szEsc[1] = c;
                    _szEsc[2] = 0;
                    return 1;
                }
                return 4;
            } else if (c == 0x1b) {
                // Clearing _szEsc[1] makes the next byte be taken as the second escape byte.
                _szEsc[0] = c;
                _szEsc[1] = 0;
                return 1;
            }

            if (_mode == MODE_ASCII || _mode == MODE_X201ROMAN) {
                // Because bytes with bit 8 set were rejected above, this test always passes here.
                if (c < 0x80)
                    w = c;
                else
                    return 4;
            } else if (_mode == MODE_X208) {
                // The first byte of a pair is stored, and 1 is returned. With the second byte,
                // e.g. 0x24 then 0x22, the code 0x2422 is looked up and gives U+3042.
                if (_cLead == 0) {
                    _cLead = c;
                    return 1;
                }
                n = (_cLead << 8) + c;
                w = jis02082uni.getCode(n);
                _cLead = 0;
            } else {
                return 4;
            }
            strDst[i++] = (char) w;
            strDst[i] = 0;
            return 2;
        } else {
            // A 0 byte drops any pending lead byte or escape but keeps _mode.
            _cLead = 0;
            _szEsc[0] = 0;
        }
        strDst[i] = 0;
        return 2;
    }

    /**
    * Converterオブジェクトの初期化
    */
    @Override
    public void reset() {
        // Returns to the constructor state, so the next encode starts without a pending ESC ( B.
        _cLead = 0;
        _mode = MODE_ASCII;
        _szEsc[0] = 0;
    }

    /**
    * エンコード名取得
    */
    @Override
    public String getName() {
        return _strEncoding;
    }
}
