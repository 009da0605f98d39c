package com.pelvonia.asteria.flowlibrary2.property;

/**
 * 文字エンコーディングのプロパティ。
 */
public class EncodingProperty extends StringProperty {

    /**
     * 自動認識を表す文字列の定数。
     */
    public static final String STR_AUTODETECT = "(AutoDetect)";
    /**
     * システム指定を表す文字列の定数。
     */
    public static final String STR_PLATFORM = "(Platform)";

    /**
     * コンストラクタ。
     * <p>任意項目、可変項目、未設定。
     * @param name プロパティ名
     */
    public EncodingProperty(String name) {
        this(name, false, true, null);
    }
    /**
     * コンストラクタ。
     * <p>可変項目、未設定。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     */
    public EncodingProperty(String name, boolean required) {
        this(name, required, true, null);
    }
    /**
     * コンストラクタ。
     * <p>未設定。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     * @param mapable メタ値も入る場合<code>true</code>
     */
    public EncodingProperty(String name, boolean required, boolean mapable) {
        this(name, required, mapable, null);
    }
    /**
     * コンストラクタ。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     * @param mapable メタ値も入る場合<code>true</code>
     * @param value デフォルト値
     */
    public EncodingProperty(String name,
            boolean required, boolean mapable, String value) {

        super(name, required, mapable, value);
    }
    /**
     * 自動認識かどうかを返す。
     * @return 自動認識のとき<code>true</code>
     */
    public boolean isAutoDetect() {
        return isAutoDetect(strValue());
    }
    /**
     * 文字列が自動認識かどうかを返す。
     * @param str 文字列
     * @return 自動認識のとき<code>true</code>
     */
    private boolean isAutoDetect(String str) {
        // The match is exact and case-sensitive, and str must not be null.
        return str.equals(STR_AUTODETECT);
    }
    /**
     * システム指定かどうかを返す。
     * @return システム指定のとき<code>true</code>
     */
    public boolean isPlatform() {
        return isPlatform(strValue());
    }
    /**
     * 文字列がシステム指定かどうかを返す。
     * @param str 文字列
     * @return システム指定のとき<code>true</code>
     */
    private boolean isPlatform(String str) {
        return str.equals(STR_PLATFORM);
    }
    /**
     * エンコーディング文字列を取得する。 自動認識の場合は<code>JISAutoDetect</code>、
     * システム指定の場合は<code>null</code>を返す。
     * @return エンコーディング文字列またはnull
     */
    public String getEncoding() {
        // Mapping: "(AutoDetect)" gives "JISAutoDetect", "(Platform)" gives null (platform
        // default), "" gives "us-ascii", and "EBCDIC" in any case gives "CP500". Any other string
        // is returned unchanged. The two markers must match case exactly.
        String str = strValue();
        if (isAutoDetect(str)) {
            return "JISAutoDetect";
        }
        if (isPlatform(str)) {
            return null;
        }
        if (str.length() == 0) {
            return "us-ascii";
        }
        if (str.equalsIgnoreCase("EBCDIC")) {
            return "CP500";
        }
        return str;
    }
}
