package com.pelvonia.asteria.util.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * 標準の CSV 解析クラス。
 * 1 レコードは改行コード (setLinefeed) で終わり、クォートされたフィールドは改行を含むことができる。
 * エスケープは ESCAPE_DUAL_QUOTE ("" → ") または ESCAPE_BACK_SLASH (\x → x、setEscapes の対応表で置換) 。
 * 区切り文字 '\u0000' は 1 行を 1 フィールドとし、クォート '\u0000' はクォートなしとする。
 */
public class CSVParserImpl implements CSVParser {

    private final Reader _reader;

    private char _separator = DEFAULT_SEPARATOR;
    private char _quote = DEFAULT_QUOTE;
    private String _commentStart = "";
    private String _escapes = "";
    private String _replacements = "";
    private int _linesToSkip = 0;
    private boolean _trim = false;
    private String _linefeed = DEFALUT_LINEFEED;
    private int _escapeMode = ESCAPE_DUAL_QUOTE;

    private String[] _line = null;
    private boolean _skipped = false;
    // 先読みした 1 文字 (-2 は先読みなし)
    private int _peek = -2;

    public CSVParserImpl(InputStream is, String enc) throws IOException {
        this(new InputStreamReader(is, enc));
    }

    public CSVParserImpl(Reader reader) {
        _reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
    }

    @Override
    public char getFieldSeparator() { return _separator; }

    @Override
    public void setFieldSeparator(char separator) { _separator = separator; }

    @Override
    public char getQuote() { return _quote; }

    @Override
    public void setQuote(char quote) { _quote = quote; }

    @Override
    public String getCommentStart() { return _commentStart; }

    @Override
    public void setCommentStart(String start) { _commentStart = start == null ? "" : start; }

    @Override
    public void setEscapes(String from, String to) {
        int len = Math.min(from.length(), to.length());
        _escapes = from.substring(0, len);
        _replacements = to.substring(0, len);
    }

    @Override
    public int getLinesToSkip() { return _linesToSkip; }

    @Override
    public void setLinesToSkip(int linesToSkip) { _linesToSkip = linesToSkip; }

    @Override
    public boolean isTrim() { return _trim; }

    @Override
    public void setTrim(boolean trim) { _trim = trim; }

    @Override
    public String getLinefeed() { return _linefeed; }

    @Override
    public void setLinefeed(String str) {
        if (LINEFEED_CRLF.equals(str) || LINEFEED_CR.equals(str) || LINEFEED_LF.equals(str)) {
            _linefeed = str;
        } else {
            _linefeed = DEFALUT_LINEFEED;
        }
    }

    @Override
    public int getEscapeMode() { return _escapeMode; }

    @Override
    public void setEscapeMode(int mode) { _escapeMode = mode; }

    private int read() throws IOException {
        if (_peek != -2) {
            int c = _peek;
            _peek = -2;
            return c;
        }
        return _reader.read();
    }

    private int peek() throws IOException {
        if (_peek == -2) {
            _peek = _reader.read();
        }
        return _peek;
    }

    /**
     * c が改行コードの始まりなら改行コードの残りを読み捨てて true を返す。
     */
    private boolean isLineEnd(int c) throws IOException {
        if (LINEFEED_LF.equals(_linefeed)) {
            if (c == '\n') return true;
            if (c == '\r' && peek() == '\n') {
                read();
                return true;
            }
            return false;
        }
        if (LINEFEED_CR.equals(_linefeed)) {
            return c == '\r';
        }
        if (c == '\r' && peek() == '\n') {
            read();
            return true;
        }
        return false;
    }

    @Override
    public String[] readNext() throws IOException {
        if (!_skipped) {
            _skipped = true;
            for (int i = 0; i < _linesToSkip; i++) {
                if (readRecord() == null) {
                    _line = null;
                    return null;
                }
            }
        }
        String[] rec;
        do {
            rec = readRecord();
        } while (rec != null && isComment(rec));
        _line = rec;
        return rec;
    }

    private boolean isComment(String[] rec) {
        return _commentStart.length() > 0 && rec.length > 0 && rec[0] != null && rec[0].startsWith(_commentStart);
    }

    /**
     * 1 レコード読み込む。入力の終わりでは null。
     */
    private String[] readRecord() throws IOException {
        int c = read();
        if (c == -1) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;      // クォートの内側
        boolean wasQuoted = false;   // このフィールドがクォートされていた
        for (;; c = read()) {
            if (c == -1) {
                fields.add(finish(field, wasQuoted));
                break;
            }
            if (quoted) {
                if (_escapeMode == ESCAPE_BACK_SLASH && c == '\\') {
                    int n = read();
                    if (n == -1) {
                        field.append('\\');
                        continue;
                    }
                    int idx = _escapes.indexOf(n);
                    field.append(idx >= 0 ? _replacements.charAt(idx) : (char) n);
                } else if (c == _quote) {
                    if (_escapeMode == ESCAPE_DUAL_QUOTE && peek() == _quote) {
                        read();
                        field.append(_quote);
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append((char) c);
                }
                continue;
            }
            if (_quote != '\u0000' && c == _quote && isBlank(field)) {
                // クォート前の空白は捨てる
                field.setLength(0);
                quoted = true;
                wasQuoted = true;
            } else if (_separator != '\u0000' && c == _separator) {
                fields.add(finish(field, wasQuoted));
                field.setLength(0);
                wasQuoted = false;
            } else if (isLineEnd(c)) {
                fields.add(finish(field, wasQuoted));
                break;
            } else if (_escapeMode == ESCAPE_BACK_SLASH && c == '\\' && !wasQuoted) {
                int n = read();
                if (n == -1) {
                    field.append('\\');
                } else {
                    int idx = _escapes.indexOf(n);
                    field.append(idx >= 0 ? _replacements.charAt(idx) : (char) n);
                }
            } else if (!wasQuoted) {
                field.append((char) c);
            }
            // 閉じクォートの後の文字は区切りまで捨てる
        }
        return fields.toArray(new String[fields.size()]);
    }

    private static boolean isBlank(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) != ' ' && sb.charAt(i) != '\t') return false;
        }
        return true;
    }

    private String finish(StringBuilder field, boolean wasQuoted) {
        String s = field.toString();
        return (_trim && !wasQuoted) ? s.trim() : s;
    }

    /**
     * @deprecated use readNext instead
     */
    @Override
    @Deprecated
    public String[] getLine() {
        return _line;
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }
}
