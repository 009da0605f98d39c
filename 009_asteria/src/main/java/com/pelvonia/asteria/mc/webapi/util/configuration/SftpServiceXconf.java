package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.SftpServiceXconfContents;

import org.w3c.dom.Element;

/**
 * SftpService.xconf の読み込み・書き込みを扱います。<br>
 * SftpService.xconf 自体はXMLファイルです。<br>
 *
 */
public class SftpServiceXconf extends XmlConfiguration {

    /** SftpService.xconf の最上位要素 */
    private Element _root = null;

    /** SftpService.xconf の各項目の値を読み取るためのクラスです。 */
    private SftpServiceXconfContents _contents = null;
    
    /**
     * SftpServiceXconf オブジェクトを構築します。<br>
     * 指定したファイル名の設定ファイルを読み込みます。<br>
     * 指定したファイルは SftpServiceXconf オブジェクトが生成されるまで読み込み可能な状態に（存在し、かつアクセス制限されていない状態）
     * なっていなければなりません。<br>
     * @param fileName 設定ファイル名
     * @throws ConfigurationException 設定ファイルが存在しなかったり、パースエラーが発生した場合
     */
    public SftpServiceXconf(String fileName) throws ConfigurationException {
        super(fileName);
        // parse() calls read() and sets _contents. Until it runs, getSftpServiceXconfContents()
        // returns null.
        parse();
    }

    /**
     * 設定ファイルを解析します。
     * @throws ConfigurationException 設定ファイルが存在しなかったり、パースエラーが発生した場合
     */
    private void parse() throws ConfigurationException {
        read();
        // The contents object wraps this live root element. Its setters therefore change the same
        // document that getDocument() returns, with no separate copy to sync.
        _root = getDocument().getDocumentElement();
        // getContents しなくても、あらゆるデータの値を setter で設定することができるべきなので
        // ここで Contents をインスタンス化しておく
        _contents = new SftpServiceXconfContents(_root);
    }

    /**
     * SftpServiceXconfContents の値を返します。
     */
    public SftpServiceXconfContents getSftpServiceXconfContents() {
        // Every call returns the same instance, built once in parse().
        return _contents;
    }

    /**
     * @see com.pelvonia.asteria.mc.webapi.util.configuration.XmlConfiguration#write()
     */
    @Override
    public void write() throws ConfigurationException {
        super.write();
    }
}
