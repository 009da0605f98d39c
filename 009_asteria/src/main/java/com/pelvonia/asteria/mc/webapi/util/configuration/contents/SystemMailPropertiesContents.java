package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Properties;

/**
 * システムメールプロパティファイルの項目値を扱うクラスです。<br>
 * <br>
 *
 */
public class SystemMailPropertiesContents implements ConfigurationConst {
    /**
     * Propertiesオブジェクト
     */
    private Properties _props = null;

    /**
     * プロパティより当コンテンツを生成します。
     * @param prop プロパティ
     */
    public SystemMailPropertiesContents(Properties prop) {
        // The Properties object is held by reference, not copied. All setters and removers
        // therefore change the caller's object directly.
        _props = prop;
    }

    /**
     * asmon.xconfのmail要素に格納されている値を設定します。
     * @param contentsAsmonXconf asmon.xconfコンテンツ
     * @throws DataParseException 引数の値が数値の場合に
     *                                 int型への変換に失敗したとき
     */
    public void setValuesFromAsmonXconf(AsmonXconfContents contentsAsmonXconf)
                                                throws DataParseException {
        // サーバー
        setServerName(contentsAsmonXconf.getMailAttribute("server"));

        // 送信ポート
        setPort(CommonUtils.getIntegerByString(
                contentsAsmonXconf.getMailAttribute("port"), "port"));

        // 送信元
        setFromMailAddress(contentsAsmonXconf.getMailAttribute("from"));

        // 送信先
        setToMailAddress(contentsAsmonXconf.getMailAttribute("to"));

        // 件名
        setMailSubject(contentsAsmonXconf.getMailAttribute("subject"));

        // エンコーディング
        setEncoding(contentsAsmonXconf.getMailAttribute("encoding"));
    }

    /**
     * 整数型の項目値をStringより取得します。
     * @param key プロパティのキー
     * @param defaultValue 既定値
     * @return int型の項目値
     * @throws DataParseException 項目値が数値の場合に
     *                                 int型への変換に失敗したとき
     */
    private int getPropertyValueByInt(String key, int defaultValue)
                                            throws DataParseException {
        // Unlike the getProperty defaults used elsewhere, an empty value also falls back to
        // defaultValue. For example, "port=" yields 25.
        String str = _props.getProperty(key);
        return StringUtil.isEmpty(str) ? defaultValue
        : CommonUtils.getIntegerByString(str, key);
    }

    //=and= ========================================================
    //          各項目値のgetter/setter
    //=end= ========================================================
    /**
     * 有効フラグをStringより取得します。
     * @return boolean型の有効フラグ
     */
    public boolean isEnabled() {
        String str = _props.getProperty(
                "mailNotificationEnabled", "true");
        // A missing key means enabled. Any value other than "true", compared ignoring case, means
        // disabled.
        return Boolean.parseBoolean(str);
    }

    /**
     * 有効フラグをboolean型で設定します。
     * @param enabled 有効フラグ(boolean型)
     */
    public void setEnabled(boolean enabled) {
        _props.setProperty("mailNotificationEnabled",
                String.valueOf(enabled));
    }

    /**
     * 接続方法を取得します。
     * @return 接続方法
     */
    public String getConnection() {
        return _props.getProperty("connection", "");
    }

    /**
     * 接続方法を設定します。
     * @param connection 接続方法
     */
    public void setConnection(String connection) {
        _props.setProperty("connection", connection);
    }

    /**
     * 接続方法を削除します。
     */
    public void removeConnection() {
        _props.remove("connection");
    }

    /**
     * サーバー名を取得します。
     * @return サーバー名
     */
    public String getServerName() {
        return _props.getProperty("host", "");
    }

    /**
     * サーバー名を設定します。
     * @param serverName サーバー名
     */
    public void setServerName(String serverName) {
        // Properties rejects null values. A null argument to this setter, or to the other String
        // setters, throws NullPointerException.
        _props.setProperty("host", serverName);
    }

    /**
     * SMTP over SSLを使用しているかを取得します。
     * @return true:SMTP over SSLを使用している/false:SMTP over SSLを使用していない
     */
    public boolean isUseSmtpOverSsl() {
        String sslType = _props.getProperty("sslType", "");
        // "starttls" also counts as SSL, so both isUseSmtpOverSsl and isUseStartTls return true
        // for it. This matches how setSslType writes the value.
        return "default".equals(sslType)
                || "starttls".equals(sslType);
    }

    /**
     * StartTLSを使用しているかを取得します。
     * @return true:StartTLSを使用している/false:StartTLSを使用していない
     */
    public boolean isUseStartTls() {
        String sslType = _props.getProperty("sslType", "");
        return "starttls".equals(sslType);
    }

    /**
     * SMTP over SSLを使用しているかを設定します。
     * @param useSmtpOverSsl true:SMTP over SSLを使用している/false:SMTP over SSLを使用していない
     * @param useStartTls    true:StartTLSを使用している/false:StartTLSを使用していない
     */
    public void setSslType(boolean useSmtpOverSsl, boolean useStartTls) {
        // Mapping: (true,true) gives smtps/starttls, and (true,false) gives smtps/default. When
        // useSmtpOverSsl is false, the result is smtp with sslType removed, and useStartTls is
        // ignored.
        if (useSmtpOverSsl && useStartTls) {
            _props.setProperty("protocol", "smtps");
            _props.setProperty("sslType",
                    "starttls");
        } else if (useSmtpOverSsl) {
            _props.setProperty("protocol", "smtps");
            _props.setProperty("sslType", "default");
        } else {
            _props.setProperty("protocol", "smtp");
            // The key is removed rather than set to empty. Both SSL getters then read "" and
            // return false.
            _props.remove("sslType");
        }
    }

    /**
     * 送信ポートを取得します。
     * @return 送信ポート
     * @throws DataParseException 項目値が数値の場合にint型への変換に失敗したとき
     */
    public int getPort() throws DataParseException {
        return getPropertyValueByInt("port", 25);
    }

    /**
     * 送信ポートを設定します。
     * @param port 送信ポート
     */
    public void setPort(int port) {
        _props.setProperty("port", String.valueOf(port));
    }

    /**
     * From欄のメールアドレスを取得します。
     * @return From欄のメールアドレス
     */
    public String getFromMailAddress() {
        return _props.getProperty("from", "");
    }

    /**
     * From欄のメールアドレスを設定します。
     * @param fromMailAddress From欄のメールアドレス
     */
    public void setFromMailAddress(String fromMailAddress) {
        _props.setProperty("from", fromMailAddress);
    }

    /**
     * To欄のメールアドレスを取得します。
     * @return To欄のメールアドレス
     */
    public String getToMailAddress() {
        return _props.getProperty("to", "");
    }

    /**
     * To欄のメールアドレスを設定します。
     * @param toMailAddress To欄のメールアドレス
     */
    public void setToMailAddress(String toMailAddress) {
        _props.setProperty("to", toMailAddress);
    }

    /**
     * メールの件名を取得します。
     * @return メールの件名
     */
    public String getMailSubject() {
        // This default applies only when the key is absent. An explicitly empty subject is
        // returned as "".
        return _props.getProperty("subject",
                                "!!!Flow Service Notification !!!");
    }

    /**
     * メールの件名を設定します。
     * @param mailSubject メールの件名
     */
    public void setMailSubject(String mailSubject) {
        _props.setProperty("subject", mailSubject);
    }

    /**
     * メールのエンコーディングを取得します。
     * @return メールのエンコーディング
     */
    public String getEncoding() {
        return _props.getProperty("encoding", "utf-8");
    }

    /**
     * メールのエンコーディングを設定します。
     * @param encoding メールのエンコーディング
     */
    public void setEncoding(String encoding) {
        _props.setProperty("encoding", encoding);
    }

    /**
     * タイムアウト時間[秒]を取得します。
     * @return タイムアウト時間[秒]
     * @throws DataParseException 項目値が数値の場合にint型への変換に失敗したとき
     */
    public int getTimeOut() throws DataParseException {
        return getPropertyValueByInt("timeout", 60);
    }

    /**
     * タイムアウト時間[秒]を設定します。
     * @param timeOut タイムアウト時間[秒]
     */
    public void setTimeOut(int timeOut) {
        _props.setProperty("timeout", String.valueOf(timeOut));
    }

    /**
     * 認証種別を取得します。
     * @return 認証種別
     */
    public String getAuthenticationType() {
        return _props.getProperty("auth",
                "NONE");
    }

    /**
     * 認証種別を設定します。
     * @param authenticationType 認証種別
     */
    public void setAuthenticationType(String authenticationType) {
        _props.setProperty("auth",
                authenticationType);
    }

    //--------------POP before SMTP プロパティ------------------------------//
    /**
     * POP3サーバー名を取得します。
     * @return POP3サーバー名
     */
    public String getPop3ServerName() {
        return _props.getProperty("pophost", "");
    }

    /**
     * POP3サーバー名を設定します。
     * @param pop3ServerName POP3サーバー名
     */
    public void setPop3ServerName(String pop3ServerName) {
        _props.setProperty("pophost", pop3ServerName);
    }

    /**
     * POP over SSLを使用しているかを取得します。
     * @return true:POP over SSLを使用している/false:POP over SSLを使用していない
     */
    public boolean isUsePopOverSsl() {
        String sslType = _props.getProperty("popSslType", "");
        return "default".equals(sslType)
                || "starttls".equals(sslType);
    }

    /**
     * StartTLSを使用しているかを取得します。
     * @return true:StartTLSを使用している/false:StartTLSを使用していない
     */
    public boolean isUseStartTlsForPop() {
        String sslType = _props.getProperty("popSslType", "");
        return "starttls".equals(sslType);
    }

    /**
     * POP over SSLを使用しているかを設定します。
     * @param usePopOverSsl      true:POP over SSLを使用している/false:POP over SSLを使用していない
     * @param useStartTlsForPop  true:StartTLSを使用している/false:StartTLSを使用していない
     */
    public void setPopSslType(boolean usePopOverSsl, boolean useStartTlsForPop) {
        // This uses the same mapping as setSslType, with pops/pop3 as the protocols. No getter in
        // this class reads popprotocol; it is only written.
        if (usePopOverSsl && useStartTlsForPop) {
            _props.setProperty("popSslType",
                    "starttls");
            _props.setProperty("popprotocol", "pops");
        } else if (usePopOverSsl) {
            _props.setProperty("popSslType",
                    "default");
            _props.setProperty("popprotocol", "pops");
        } else {
            // The key is removed rather than emptied, so isUsePopOverSsl and isUseStartTlsForPop
            // both return false afterwards.
            _props.remove("popSslType");
            _props.setProperty("popprotocol", "pop3");
        }
    }

    /**
     * POP3サーバーポートを取得します。
     * @return POP3サーバーポート
     * @throws DataParseException 項目値が数値の場合にint型への変換に失敗したとき
     */
    public int getPop3Port() throws DataParseException {
        return getPropertyValueByInt("popport", 110);
    }

    /**
     * POP3サーバーポートを設定します。
     * @param pop3Port POP3サーバーポート
     */
    public void setPop3Port(int pop3Port) {
        _props.setProperty("popport", String.valueOf(pop3Port));
    }

    /**
     * APOPを使用しているかを取得します。
     * @return true:APOPを使用している/false:APOPを使用していない
     */
    public boolean isUseApop() {
        return CommonUtils.getBooleanByString(
                _props.getProperty("apop", ""));
    }

    /**
     * APOPを使用しているかを設定します。
     * @param useApop true:APOPを使用している/false:APOPを使用していない
     */
    public void setUseApop(boolean useApop) {
        _props.setProperty("apop", String.valueOf(useApop));
    }

    /**
     * POP Before SMTP間隔を取得します。
     * @return POP Before SMTP間隔
     * @throws DataParseException 項目値が数値の場合にint型への変換に失敗したとき
     */
    public int getPop3Interval() throws DataParseException {
        // Through getPropertyValueByInt, a missing or empty interval yields 5.
        return getPropertyValueByInt("interval", 5);
    }

    /**
     * POP Before SMTP間隔を設定します。
     * @param pop3Interval POP Before SMTP間隔
     */
    public void setPop3Interval(int pop3Interval) {
        _props.setProperty("interval", String.valueOf(pop3Interval));
    }

    /**
     * POP3サーバー/SMTPサーバー共通ユーザ名を取得します。
     * @return POP3サーバー/SMTPサーバー共通ユーザ名
     */
    public String getUserName() {
        return _props.getProperty("user", "");
    }

    /**
     * POP3サーバー/SMTPサーバー共通ユーザ名を設定します。
     * @param userName POP3サーバー/SMTPサーバー共通ユーザ名
     */
    public void setUserName(String userName) {
        _props.setProperty("user", userName);
    }

    /**
     * ユーザのパスワードを取得します。
     * @return ユーザのパスワード
     */
    public String getPassword() {
        return _props.getProperty("password", "");
    }

    /**
     * ユーザのパスワードを設定します。
     * @param password  ユーザのパスワード
     */
    public void setPassword(String password) {
        _props.setProperty("password", password);
    }

    /**
     * SMTPの認証種別を取得します。
     * @return SMTPの認証種別
     */
    public String getSmtpAuthenticationType() {
        return _props.getProperty("smtpauthtype", "plain");
    }

    /**
     * SMTPの認証種別を設定します。
     * @param smtpAuthenticationType SMTPの認証種別
     */
    public void setSmtpAuthenticationType(String smtpAuthenticationType) {
        _props.setProperty("smtpauthtype", smtpAuthenticationType);
    }

    /**
     * SMTPに関するプロパティを除去します。
     */
    public void removeSmtpProperties() {
        // Only smtpauthtype is removed. user and password, which are shared with POP, remain.
        _props.remove("smtpauthtype");
    }

    /**
     * POP before SMTPに関するプロパティを除去します。
     */
    public void removePop3Properties() {
        _props.remove("pophost");
        _props.remove("popSslType");
        _props.remove("popport");
        _props.remove("apop");
        // popprotocol, user and password are not removed here.
        _props.remove("interval");
    }

    /**
     * 認証関連のプロパティを除去します。
     */
    public void removeAuthenticationProperties() {
        // auth, user and password remain after this call. Only the keys listed in the two removers
        // are dropped.
        removePop3Properties();
        removeSmtpProperties();
    }
}
