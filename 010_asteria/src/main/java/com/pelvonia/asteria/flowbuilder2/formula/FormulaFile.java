/*
 * Reads and writes the XML template file for one object type and object name. The root holds
 * Holder elements (template groups), which hold template elements; both are found by their name
 * attribute, and the root's default attribute stores the default holder and template names joined
 * by a newline. setup must be called after construction to load the file or prepare an empty
 * document; lookups, adds and removals then edit the DOM in memory, and only save writes it.
 * Reading prefers the user profile copy and falls back to the install resource directory, while
 * writing always targets the user profile.
 */
package com.pelvonia.asteria.flowbuilder2.formula;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectParser;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentParser;
import com.pelvonia.asteria.flowbuilder2.function.FunctionParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * テンプレート(フォーミュラ)ファイル
 */
public class FormulaFile extends SerializerBase {

    /**
     * COMPONENT for Component objects, FUNCTION for every other object.
     */
    public enum Type { COMPONENT, FUNCTION }
    
    private static final String E_FORMULA = "Formula";
    private static final String E_HOLDER = "Holder";
    
    private static final String A_NAME = "name";
    private static final String A_DEFAULT = "default";
    
    private Type _type;
    private String _name;
    /**
     * Set when an existing file fails to parse; save then refuses to write so the unreadable file
     * is not overwritten by an empty document.
     */
    private boolean _loadFailed;
    
    
    /**
     * The user path uses the lowercased type, the install path the type as is: COMPONENT with name
     * X gives formula/component/X.xml under the user profile, then formula/COMPONENT/X.xml under
     * the install resources. With bCreate true the user path is returned even if absent, so writes
     * always go there; null comes back only when bCreate is false and neither file exists.
     */
    private static File getFile(Type type, String name, boolean bCreate) {
        // ユーザフォルダにファイルが存在する場合、それを利用する
        File f = new File(AppUtil.getUserProfileDir(), "formula/" + type.toString().toLowerCase() + "/" + name + ".xml");
        if (f.exists() || bCreate) return f;
        
        // ない場合、インストールフォルダからファイルを読み込む
        ApplicationLocaleController ctl = ApplicationLocaleController.getController();
        f = new File(ClientPathManager.getInstallResDir(ctl.getLocale()), "formula/" + type + "/" + name + ".xml");
        if (f.exists()) return f;
        
        // どこにもない場合は、nullを返す。
        return null;
    }
    

    public static Type getType(BaseObject obj) {
        return obj instanceof Component ? Type.COMPONENT : Type.FUNCTION;
    }
    
    public static boolean isFileExists(BaseObject obj) {
        FormulaFile.Type type = FormulaFile.getType(obj);
        String name = obj.getObjectName();
        
        // True when either the user copy or the install copy exists.
        return getFile(type, name, false) != null;
    }
    
    public static File getFile(BaseObject obj) {
        FormulaFile.Type type = FormulaFile.getType(obj);
        String name = obj.getObjectName();
        
        // Always the user profile path, whether or not the file exists yet.
        return getFile(type, name, true);
    }
    
    
    public FormulaFile(BaseObject obj) {
        super("fb", "http://www.pelvonia.com/asteria/flowbuilder", E_FORMULA, false);
        _type = FormulaFile.getType(obj);
        _name = obj.getObjectName();
    }

    /**
     * @return テンプレートの種類
     */
    public Type getType() {
        return _type;
    }

    /**
     * ドキュメントを作成します。<br>
     * 
     * コンストラクタ呼び出し後、このメソッドを呼び出すことで、
     * ファイルを新規作成、または既存ファイルのロードができます。<br>
     * 
     * なお、ファイルが新規の場合は、ドキュメントの準備のみを行い、
     * ファイルの作成は、<code>save</code> メソッドを呼び出すまで
     * は実際には行われません。
     *
     */
    public void setup() {
        // A file that fails to load is treated as new. Saving is then refused so the existing file
        // is not overwritten.
        File f = getFile(_type, _name, false);
        // A successfully loaded file returns early, so the namespace declarations below are only
        // added to new documents and to documents whose load failed.
        if (f != null) {
            try {
                load(f);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                _loadFailed = true;
            } catch (ProcessorException e) {
                e.printStackTrace();
                _loadFailed = true;
            }
            
        }
        
        // The empty document from the superclass gets fe and mp namespace declarations so
        // serialized elements can use those prefixes.
        Element root = getDocument().getDocumentElement();
        root.setAttribute("xmlns:fe", "http://www.pelvonia.com/asteria/flowengine");
        root.setAttribute("xmlns:mp", "http://www.pelvonia.com/asteria/mapper");
    }
    
    /**
     * ドキュメントを取得します。
     */
    public Document getDocument() {
        return super.getDocument();
    }
    
    
    /*-----------------------------------------------*/
    // 保存メソッド
    /**
     * ファイルに保存します。
     */
    public void save() throws IOException {
        if (_loadFailed) {
            throw new IOException("The existing template file could not be loaded: " + _name);
        }
        normalizeDocument();
        // The user profile file is written even when the document was read from the install
        // folder; mkdirs creates the formula/<type> folders first.
        File f = getFile(_type, _name, true);
        f.getParentFile().mkdirs();
        saveToFile(getDocument(), f);
    }

    /**
     * ファイルからロードします。
     */
    public void load(File f) throws ProcessorException, IOException {
        // Replaces the whole document with the parsed file.
        setDocument(DOMUtil.newInstance().parse(f));
    }
    

    /*-----------------------------------------------*/
    // Element取得等メソッド
    /**
     * 該当する属性値(テンプレート名・テンプレートグループ名)の
     * テンプレートにあたるオブジェクトをDOMで取得します。
     * @param holder グループ名
     * @param name テンプレート名
     * @return 該当する属性値をもつテンプレートにあたるElement・nullの場合もあり
     */
    public Element getTarget(String holder, String name) {
        Element root = getDocument().getDocumentElement();
        // Two-level lookup, first the holder under the root, then the template under that holder;
        // null when either is missing.
        Element elHolder = getTarget(root, holder);
        if (elHolder == null) return null;
        return getTarget(elHolder, name);
    }
    
    /**
     * Returns the first element child whose name attribute matches, skipping text and other nodes;
     * with duplicate names the earlier one wins. name must not be null.
     */
    private Element getTarget(Element el, String name) {
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            Element elChild = (Element)node;
            if (name.equals(elChild.getAttribute(A_NAME))) {
                return elChild;
            }
        }
        
        return null;
    }
    
    /**
     * 該当する属性値(テンプレート名・テンプレートグループ名)の
     * テンプレートにあたるオブジェクトを取得します。
     * @param holder グループ名
     * @param name テンプレート名
     * @return 該当する属性値をもつテンプレートにあたるオブジェクトを返す・nullの場合もあり
     * @throws ParseException
     */
    public BaseObject getTargetObject(String holder, String name) throws ParseException {
        Element el = getTarget(holder, name);
        // Null when no such template exists, otherwise the element parsed by this file's type.
        return (el == null) ? null : parse(el);

    }
    
    /**
     * テンプレートとして指定された（既定のフォーミュラ）にあたるオブジェクトを取得します。
     * @return デフォルトフォーミュラにあたるオブジェクトを返す・nullの場合もあり
     * @throws ParseException
     */
    public BaseObject getDefaultTargetObject() throws ParseException {
        Element el = getDefaultTarget();
        return (el == null) ? null : parse(el);
    }
    
    /**
     * DOMエレメントをBaseObject型へ変換します。
     * @param el 変換するDOMエレメント
     * @return 変換後のBaseObject
     * @throws ParseException
     */
    public BaseObject parse(Element el) throws ParseException {
        BaseObjectParser parser = null;
        // The parser is chosen by the file's type, not by the element's content.
        if (getType() == Type.COMPONENT) {
            parser = new ComponentParser();
        } else {
            parser =  new FunctionParser(null);
        }
        return parser.parse(el);
    }
    
    /**
     * テンプレートとして指定された（既定のフォーミュラ）にあたるEementを返します。
     * @return 既定値があるDOMエレメントを返す・nullの場合もあり
     */
    public Element getDefaultTarget() {
        // DOM getAttribute returns an empty string for a missing attribute, so the length check
        // covers a file with no default.
        String def = getDocument().getDocumentElement().getAttribute(A_DEFAULT);
        if (def == null || def.length() == 0) return null;
        
        // Splits at the first newline, e.g. "Group\nTpl" gives holder "Group" and template "Tpl";
        // a value with no newline yields null.
        int idx = def.indexOf('\n');
        if (idx == -1) return null;
        return getTarget(def.substring(0, idx), def.substring(idx+1));
    }
    
    /**
     * テンプレートとして指定された（既定のフォーミュラ）
     * にあたる属性値を取得します。
     * @return 既定値の属性値を返す
     */
    private String getDefaultName() {
        return getDocument().getDocumentElement().getAttribute(A_DEFAULT);
    }

    /**
     * 指定された属性値が既定かを判断します。
     * @param holder テンプレートグループ名
     * @param name テンプレート名
     * @return 既定ならtrueを返す
     */
    public boolean isDefault(String holder, String name) {
        // Uses the same holder-newline-name format written by setDefault and addTarget, compared
        // as an exact string.
        String str = holder + '\n' + name;
        return str.equals(getDefaultName());
    }
    
    /**
     * 指定されたテンプレートを既定値として設定します。
     * (その他の既定値は解除されます)
     * @param holder テンプレートグループ名
     * @param name テンプレート名
     */
    public void setDefault(String holder, String name) {
        Element root = getDocument().getDocumentElement();
        // A null holder or name clears the default; otherwise the single attribute replaces any
        // earlier default.
        if (holder == null || name == null) {
            root.removeAttribute(A_DEFAULT);
        } else {
            String str = holder + '\n' + name;
            root.setAttribute(A_DEFAULT, str);
        }
    }

    /**
     * テンプレートグループ名をすべて取得します。
     * @return テンプレートグループ名の配列
     */
    public String[] getHolderNames() {
        return getNames(getDocument().getDocumentElement());
    }
    
    /**
     * テンプレートオブジェクト名をすべて取得します。
     * @param holder テンプレートグループ名
     * @return テンプレート名
     */
    public String[] getObjectNames(String holder) {
        Element el = getTarget(getDocument().getDocumentElement(), holder);
        if (el == null) return new String[0];
        return getNames(el);
    }
    
    /**
     * Collects the non-empty name attributes of element children in document order; unnamed
     * children are skipped.
     */
    private String[] getNames(Element el) {
        List list = new ArrayList();
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            Element elChild = (Element)node;
            String name = elChild.getAttribute(A_NAME);
            if (name == null || name.length() <= 0) continue;
            list.add(name);
        }

        String[] ret = new String[list.size()];
        return (String[])list.toArray(ret);
    }
    
    
    /*-----------------------------------------------*/
    // 登録メソッド群
    /**
     * テンプレートを追加します。
     * @param holder テンプレートグループ名
     * @param el テンプレートとして登録されるDOMエレメント
     * @param bDefault 既定値かをtrue/falseで設定
     */
    public void addTarget(String holder, Element el, boolean bDefault) {
        // The template's key is the name attribute already on the serialized element.
        String name = el.getAttribute(A_NAME);
        
        Element root = getDocument().getDocumentElement();
        
        // 既定値の設定
        if (bDefault) {
            String def = holder + '\n' + name;
            root.setAttribute(A_DEFAULT, def);
        }
        
        // ホルダーの設定
        Element elHolder = getTarget(root, holder);
        // A missing holder is created and appended at the end of the root.
        if (elHolder == null) {
            elHolder = createElement(E_HOLDER);
            elHolder.setAttribute(A_NAME, holder);
            root.appendChild(elHolder);
        }
        
        // リプレース
        Element elReplace = getTarget(elHolder, name);
        // A template with the same name is replaced in place, keeping its position; otherwise the
        // new one is appended.
        if (elReplace != null) {
            elHolder.replaceChild(el, elReplace);
        } else {
            elHolder.appendChild(el);
        }
    }
    
    /**
     * 指定された名前のテンプレートを登録から削除します。
     * @param holder テンプレートグループ名
     * @param name テンプレート名
     */
    public void removeTarget(String holder, String name) {
        Element el = getTarget(holder, name);
        // Removing an unknown template does nothing.
        if (el == null) return;
        
        Element parent = (Element)el.getParentNode();
        parent.removeChild(el);
        
        // 要素が空になったらホルダーも消す        
        if (getNames(parent).length == 0) {
            Element root = (Element)parent.getParentNode();
            root.removeChild(parent);
        }
    }
    
    /**
     * テンプレートファイルを削除します。
     */
    public void delete() {
        // With bCreate false this resolves to the install copy when no user copy exists.
        File f = getFile(_type, _name, false);
        if (f != null) {
            f.delete();
        }
    }
    
    /**
     * 保存前にドキュメントの要素を修整します。
     * (不要なスペース要素の削除)
     */
    private void normalizeDocument() {
        Element root = getDocument().getDocumentElement();
        // Depth 1 removes whitespace-only text from the root and from each holder; template
        // elements are not descended into, so their content stays untouched.
        normalizeElement(root, 1);
    }
    
    private void normalizeElement(Element el, int depth) {
        for (Node node = el.getFirstChild(); node != null; ) {
            // The next sibling is captured before a possible removal so iteration continues after
            // the current node is detached.
            Node next = node.getNextSibling();
            if (node.getNodeType() == Node.ELEMENT_NODE && depth > 0) {
                normalizeElement((Element)node, depth-1);
            } else if (node.getNodeType() == Node.TEXT_NODE && DOMUtil.isWhitespace(node.getNodeValue())) {
                el.removeChild(node);
            }
            
            node = next;
        }
    }
    


}
