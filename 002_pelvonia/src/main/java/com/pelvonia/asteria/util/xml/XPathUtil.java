package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.xpath.NamespaceProvider;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath processing.<br>
 * XPathの処理
 * 
 */
public abstract class XPathUtil {
    
    /**
     * Select nodes. (Returns NodeList)<br>
     * XPath式に従って複数のノードを取り出す (NodeList形式で返す)
     * 
     * @param base - Base node.<br>基準ノード
     * @param xpath - XPath expression.<br>XPath式
     * @return The retrieved NodeList.<br>取り出したNodeList
     * @throws ProcessorException
     */
    public abstract NodeList selectNodes(Node base, String xpath)
                                throws ProcessorException;
    
    /**
     * Select a node.<br>
     * XPath式に従って単数のノードを取り出す
     * 
     * @param base - Base node.<br>基準ノード
     * @param xpath - XPath expression.<br>XPath式
     * @return The retrieved node.<br>取り出したノード
     * @throws ProcessorException
     */
    public abstract Node selectSingleNode(Node base, String xpath)
                            throws ProcessorException;
    
    /**
     * Whether or not to have a corresponding component.<br>
     * 該当するものがあるかどうか
     * 
     * @param base - Base node.<br>基準ノード
     * @param xpath - XPath expression.<br>XPath式
     * @return <code>true</code> if to have the node.<br>ノードがあれば<code>true</code>
     * @throws ProcessorException
     */
    public abstract boolean nodeTest(Node base, String xpath)
                    throws ProcessorException;
    
    /**
     * Whether or not the XPath is valid.<br>
     * XPathか正しいかどうか
     * <p>It can't check if the NS prefix is defined.<br>
     * NSがdefineされているかどうかは調べられない.
     * </p>
     * 
     * @param xpath - XPath expression.<br>XPath式
     * @return <code>true</code> if valid, and <code>false</code> if invalid.<br>
     *          正しい場合は<code>true</code>、正しくない場合は<code>false</code>
     * @throws ProcessorException
     */
    public abstract boolean isValidXPath(String xpath)
                    throws ProcessorException;
    
    /**
     * Returns the result of XPath function.<br>
     * 標準関数のXPath式の結果を表す文字列を返す
     * 
     * @param base - Base node.<br>基準ノード
     * @param xpath - XPath expression.<br>XPath式
     * @return String
     * @throws ProcessorException 
     */
    public abstract String evalString(Node base, String xpath)
                      throws ProcessorException;
    
    /**
     * Returns the result of XPath function.<br>
     * 標準関数のXPath式の結果を数値で返す
     * 
     * @param base - Base node.<br>基準ノード
     * @param xpath - XPath expression.<br>XPath式
     * @return double
     * @throws ProcessorException
     */
    public abstract double evalNumber(Node base, String xpath)
                        throws ProcessorException;
    
    /**
     * The flags of the XPath library.<br>
     * XPath処理に使用されるライブラリを表すフラグ
     * <li>Xalan</li>
     */
    public static final int USE_XALAN = 1;
    
    /**
     * The flags of the XPath library.<br>
     * XPath処理に使用されるライブラリを表すフラグ
     * <li>IPEX</li>
     */
    public static final int USE_IPEX  = 2;
    
    /**
     * The default library.<br>
     * デフォルトのライブラリ
     */
    private static int _library = USE_XALAN;
    
    /**
     * Sets the flag of the default library.<br>
     * デフォルトのライブラリのフラグを設定する
     * 
     * @param library - The flag of the library.<br>ライブラリを表すフラグ
     * @throws IllegalArgumentException - if the argument is invalid.<br>引数が不正な場合
     */
    public static void setLibrary(final int library) {
        // Only the two library constants are accepted, so _library always holds a valid flag and
        // newInstance() never returns null.
        switch (library) {
            case USE_XALAN:
            case USE_IPEX:
                // This affects later newInstance() calls process-wide; instances already created
                // keep their implementation.
                _library = library;
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(library));
        }
    }
    
    /**
     * Returns the instance of the default library.<br>
     * デフォルトのライブラリのインスタンスを返す
     * 
     * @return The instance of the XPathUtil.<br>XPathUtil のインスタンス
     */
    public static XPathUtil newInstance() {
        return newInstance(_library);
    }
    
    /**
     * Returns the instance for the designated library.<br>
     * 指定したライブラリのインスタンスを返す
     * 
     * @param library - The flag of the library.<br>ライブラリを表すフラグ
     * @return The instance of the XPathUtil, or <code>null</code> if the argument is invalid.<br>
     *         XPathUtil のインスタンス、引数が不正な場合は<code>null</code>
     */
    public static XPathUtil newInstance(final int library) {
        // Unlike setLibrary(), an unknown flag here yields null rather than an exception, so
        // callers passing a raw int must check the result.
        switch (library) {
            case USE_XALAN:
                // A new object is created on every call, so providers set on one instance do not
                // carry over to another.
                return new XPathUtilXalan();
            case USE_IPEX:
                return new XPathUtilIPEX();
            default:
                return null;
        }
    }
    
    //------------------------------------------------------------
    // コンテキスト変数に対応
    //------------------------------------------------------------
    
    private VariableProvider _variables = null;
    
    /**
     * Both providers start as null, the setters accept null, and each instance keeps its own.
     */
    private NamespaceProvider _namespaces = null;
    
    /**
     * Sets the VariableProvider.<br>
     * VariableProvider を設定する
     * 
     * @param vbp - The VariableProvider.<br>VariableProvider
     */
    public void setVariableProvider(final VariableProvider vbp) {
        _variables = vbp;
    }
    
    /**
     * Returns the VariableProvider.<br>
     * VariableProvider を返す
     * 
     * @return The VariableProvider.<br>VariableProvider
     */
    public VariableProvider getVariableProvider() {
        return _variables;
    }
    
    /**
     * Sets the NamespaceProvider.<br>
     * NamespaceProvider を設定する
     * 
     * @param nsc - The NamespaceProvider.<br>NamespaceProvider
     */
    public void setNamespaceProvider(final NamespaceProvider nsc) {
        _namespaces = nsc;
    }
    
    /**
     * Returns the NamespaceProvider.<br>
     * NamespaceProvider を返す
     * 
     * @return The NamespaceProvider.<br>NamespaceProvider
     */
    public NamespaceProvider getNamespaceProvider() {
        return _namespaces;
    }
    
}
