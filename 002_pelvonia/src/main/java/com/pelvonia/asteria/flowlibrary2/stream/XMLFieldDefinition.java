/*
 * Field definition for XML data: it keeps a prefix-to-namespace-URI map and a root FieldXML tree,
 * and setRootField wraps that root in a RecordXML that answers the count, lookup and key queries.
 * compare orders fields by the index of their name in that record. getSubset copies the tree into
 * a new definition, dropping repeating branches the list does not reach. The namespace map feeds
 * element declarations, prefix lookup and a NamespaceProvider for qualified-name expansion. The
 * map, root and record are transient, so they are not serialized with the object.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.util.EmptyIterator;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * XML拡張子フィールド定義サポートクラス
 */
public class XMLFieldDefinition implements FieldDefinition, Comparator<FieldXML>, Serializable {
    /**
     * XSDのanyタグに指定する名前域URIによるフィルタの文字列表現
     */
    public static final String VOID_NSURI =
        "http://www.pelvonia.com/asteria/mapper/void";

    /**
     * デフォルト名前空域のプレフィックスを表わす記号
     */
    public static final String DEFAULT_NAMESPACE_SYMBOL = "#default";

    /**
     * xml名前空域URI
     */
    public static final String XML_NAMESPACE =
        "http://www.w3.org/XML/1998/namespace";

    /**
     * xmlns名前空域URI
     */
    public static final String XMLNS_NAMESPACE =
        "http://www.w3.org/2000/xmlns/";
    
    /** 名前空域のMAP */
    private transient Map<String, String>         _nsMap = null;

    /** ルート要素 */ 
    private transient FieldXML          _root = null;
    
    /** レコード */
    private transient RecordXML _record = null;
    
    static final long serialVersionUID = 5452542924550331245L;
    
    /**
     * コンストラクタ
     */
    public XMLFieldDefinition() {
        // NoOp
    }

    /**
     * フィールド数を返す。
     * @return フィールド数。
     */
    public int getFieldCount() {
        // Until setRootField is given a non-null root there is no record, so the definition
        // reports zero fields, null lookups, index -1 and an empty key iterator.
        return (null == _record) ? 0 : _record.getFieldCount();
    }

    /**
     * フィールドを返す。
     * @param idx 位置
     * @return フィールド
     */
    public Field getField(int idx) {
        return (null == _record) ? null : _record.getField(idx);
    }

    /**
     * 名前からインターフェースFieldのオブジェクトを取得する。
     * @param name 名前
     * @return インターフェースFieldのオブジェクト。
     */
    public Field getField(String name) {
        return (null == _record) ? null : _record.getField(name);
    }

    /**
     * 名前に対するインデックスを取得する。
     * @param name 名前
     * @return 位置。
     */
    public int indexOfName(String name) {
        if (null == _record) {
            return -1;
        }
        String fieldName;
        // A linear scan that returns the first field whose name equals the argument, so when names
        // are duplicated the earliest index wins.
        for (int i=0; i<_record.getFieldCount(); i++) {
            fieldName = _record.getField(i).getName();
            if (fieldName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * フィールドの名前のイテレータを返す。
     * @return フィールド名前のイテレータ
     */
    public Iterator<String> keys() {
        return (null == _record)
                ? EmptyIterator.getEmptyStringIterator()
                : _record.keys();
    }

    /**
     * プレフィックス名→名前空域URIのMAPを取得する。<br>
     * なお、デフォルト名前空域はキーDEFAULT_NAMESPACE_SYMBOL指定で取得できる。<br>
     * @return プレフィックス名→名前空域URIのマップ。nullの場合は「不明な」状態とする。
     */
    public Map<String, String> getNamespaceMap() {
        return _nsMap;
    }

    /**
     * 文書中の名前空域の使用定義を追加する。
     * @param prefix プレフィクス Nullは未サポート
     * @param nsuri 名前空域URI Nullは未サポート
     * @throws CompileException 同一のプレフィックスの定義があった
     */
    protected void addNamespace(String prefix, String nsuri)
    throws CompileException {
        // The map is created on first use, so getNamespaceMap returns null, meaning unknown, until
        // some prefix is added.
        if (_nsMap == null) {
            _nsMap = new HashMap<String, String>();
        }

        // 同じプレフィックスが２度登場するのは、xmlnsを二度定義しているのと同義
        if (_nsMap.containsKey(prefix)) {
            throw new CompileException(2101, prefix);
        }
        _nsMap.put(prefix, nsuri);
    }

    /**
     * プレフィックス名から名前空域の実体（namespace URI）取得する。
     * プレフィックス名がxmlは名前空域XML_NAMESPACE、
     * xmlnsは名前空域XMLNS_NAMESPACEの定義であり、任意の定義文書で有効
     * 
     * @param prefix プレフィックス
     * @return 名前空域URI。見つからない場合、nullが返る。
     */
    protected String getNamespaceURI(String prefix) {
        // The xml and xmlns prefixes resolve to their fixed URIs before the map is consulted. So
        // they work even when no namespaces were added, and no map entry can override them.
        if (prefix.equals("xml")) {
            return XML_NAMESPACE;
        } else if (prefix.equals("xmlns")) {
            return  XMLNS_NAMESPACE;
        }

        if (_nsMap == null) {
            return null;
        }
        
        return _nsMap.get(prefix);
    }

    /**
     * エレメントの属性xmlns.*又は、xmlnsを設定する。<br>
     * 本クラスで保持している名前空域のマップをエレメントに適用する。<br>
     * 既存の同一キーの属性は上書きされる。<br>
     * <code>DEFAULT_NAMESPACE_SYMBOL</code>は、xmlns属性として設定する。<br>
     * <code>VOID_NSURI</code>の名前空域は設定しない。
     * @param el 操作対象エレメント
     */
    public void setNamespaceDeclaration(Element el) {
        if (_nsMap == null) {
            // 未定義
            return;
        }
        Iterator<Map.Entry<String, String>> it = _nsMap.entrySet().iterator();
        String prefix;
        String nsuri;
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            prefix = entry.getKey();
            nsuri = entry.getValue();

            // 空域保護のダミーを除外
            if (nsuri.equals(VOID_NSURI)) {
                continue;
            }

            // With a map of "#default" to U1 and "p" to U2, the element gets xmlns="U1" and
            // xmlns:p="U2". setAttribute replaces any attribute already present with the same
            // name.
            if (prefix.equals(DEFAULT_NAMESPACE_SYMBOL)) {
                el.setAttribute("xmlns", nsuri);
            } else {
                el.setAttribute("xmlns:" + prefix, nsuri);
            }
        }
    }

    /**
     * NamespaceProvider を返す。
     * @return NamespaceProvider
     */
    public NamespaceProvider getNamespaceProvider() {
        if (_nsMap == null) {
            return null;
        }
        // The provider wraps the live map rather than a copy, so it sees prefixes added later; a
        // null map gives no provider at all.
        return new MapNamespaceProvider(_nsMap);
    }

    /**
     * ルートのフィールドXMLを返す。
     * @return FieldXML
     */
    public FieldXML getRootField() {
        return _root;
    }

    /**
     * ルートのフィールドXMLをセットする。
     * @param root フィールドXML
     */
    public void setRootField(FieldXML root) {
        _root = root;
        // The record is rebuilt on every call, and a null root clears it, which returns the field
        // queries to their empty answers.
        _record = (_root == null) ? null : new RecordXML(_root);
    }
    
    /**
     * ２つのフィールドの位置を比較する。
     * 値を持たないフィールドは、値を持つ最初の子孫フィールドで比較する。
     * @param f1 FieldXML
     * @param f2 FieldXML
     * @return 等しければ0
     *         f1 > f2 (f1が後ろ) なら1
     *         f1 < f2 (f1が前) なら-1
     */
    public int compare(FieldXML f1, FieldXML f2) {
        if (f1 == f2) {
            return 0;
        }
        // A field without a value is replaced by the first entry of its valued-field list, so a
        // group is ordered by its first valued descendant.
        if (!f1.hasValue()) {
            List<FieldXML> list = f1.getValuedFieldList();
            f1 = list.get(0);
        }
        if (!f2.hasValue()) {
            List<FieldXML> list = f2.getValuedFieldList();
            f2 = list.get(0);
        }
        int index1 = indexOfName(f1.getName());
        int index2 = indexOfName(f2.getName());
        // Positions come from name lookups. Two distinct fields with the same name compare as 0,
        // and a name not in the record gets -1, so it sorts before every name that is found.
        return (index1 == index2) ? 0 : ((index1 < index2) ? -1 : 1);
    }
    
    /**
     * フィールド群の複数削除による部分集合を取得する。<br>
     * 部分集合のフィールド定義のみを返す。
     * 
     * @param list 参照がこの定義に対して不正なFieldの場合、例外<br>
     * Nullは未サポート
     * @exception ClassCastException 対象フィールドの定義がこの定義と不整合である。
     * @return 部分集合
     */
    public XMLFieldDefinition getSubset(List<? extends Field> list) {
        XMLFieldDefinition ret = new XMLFieldDefinition();
        // The subset shares this definition's namespace map object, so a prefix added to either
        // one through addNamespace shows up in both.
        ret._nsMap = _nsMap;
        // The new root is copied from this definition's root and filled by buildSubset before
        // setRootField builds the subset's record from it.
        FieldXML root = new FieldXML(ret, _root);
        buildSubset(ret, root, _root, list);
        ret.setRootField(root);

        return ret;
    }

    /**
     * 部分集合のフィールド定義を生成する。
     * ソース側の指定された定義を新しい定義のフィールドに複製する。<br>
     * 定義のレベルは問わない。
     * 定義自身は破壊されない。
     * 
     * @param fd 対象インスタンス
     * @param target 新しい部分集合
     * @param parent ソース側のフィールド
     * @param list 複製リスト
     */
    private void buildSubset(XMLFieldDefinition fd, FieldXML target,
    FieldXML parent, List<? extends Field> list) {
        FieldXML child; 
        FieldXML newChild;
        boolean bAdd;
        for (int i=0, len=parent.getFieldCount(); i<len; i++) {
            child = (FieldXML)parent.getField(i);
            bAdd = true;
            // Non-repeating children are always copied and descended into. A repeating child, with
            // the whole branch under it, is kept only when isSubsetTarget accepts it.
            if (child.isRepeat()) {
                bAdd = isSubsetTarget(child, list);
            }
            if (bAdd) {
                newChild = new FieldXML(fd, child);
                target.appendChildEx(newChild);
                buildSubset(fd, newChild, child, list);
            }
        }
    }
    
    /**
     * テスト対象のフィールドかどうかを判断する。
     * 
     * @param f テスト対象子供フィールド
     * @param list 定義リスト
     * @return 対象となる場合はTrue
     */
    private boolean isSubsetTarget(FieldXML f, List<? extends Field> list) {
        FieldXML f2;
        for (int i=0; i<list.size(); i++) {
            f2 = (FieldXML)list.get(i);
            // Walks from each listed field up through its parents, so f matches when it is a
            // listed field or any ancestor of one. If the list holds only a field c whose parent
            // is b, a repeating b is kept, while a repeating sibling of b is dropped.
            while (f2 != null) {
                if (f == f2) {
                    return true;
                }
                f2 = f2.getParent();
            }
        }
        return false;
    }
    
    /**
     * MAPを使用するNamespaceProvider。<br>
     * デフォルト名前空域を表わす記号は、<code>DEFAULT_NAMESPACE_SYMBOL</code>
     */
    private static class MapNamespaceProvider implements NamespaceProvider {
        private Map<String, String> _map = null;
    
        public MapNamespaceProvider(Map<String, String> map) {
            _map = map;
        }
    
        /**
         * Splits at the first colon. "p:item" sets first to the URI for p and second to "item",
         * and succeeds only if p is mapped. "item" sets second to "item", takes the default URI
         * only when bUseDefaultNamespace is true, and always succeeds.
         */
        public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace) {
            // first is cleared up front, so an unprefixed name without default lookup leaves it
            // null instead of keeping a value from an earlier call.
            name.first = null;
    
            int nIndex = strQName.indexOf(':');
            if (nIndex == -1) {
                name.second = strQName;
    
                if (bUseDefaultNamespace) {
                    name.first = _map.get(DEFAULT_NAMESPACE_SYMBOL);
                }
                // プレフィックスなしの名前は名前空域が無くても展開できたとみなす
                return true;
            } else {
                name.first = _map.get(strQName.substring(0, nIndex));
                name.second = strQName.substring(nIndex + 1);
            }
    
            return (name.first != null);
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        // The text is the class name, then one prefix=URI line per namespace followed by a blank
        // line when a map exists, then the root tree rendered from depth 0.
        buf.append(getClass().getName()).append('\n');
        if (_nsMap != null) {
            Iterator<Map.Entry<String, String>> it = _nsMap.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (it.hasNext()) {
                entry = it.next();
                buf.append(entry.getKey()).append('=').append(entry.getValue());
                buf.append('\n');
            }
            buf.append('\n');
        }

        if (_root != null) {
            buf.append(_root.toString(0));
        }

        return buf.toString();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof XMLFieldDefinition)) {
            return false;
        }

        XMLFieldDefinition xfd = (XMLFieldDefinition)o;
        
        // Namespace maps match when both are null, or when both hold the same prefixes with equal
        // URIs. The derived record is not compared, only the roots through FieldXML.equals.
        if (_nsMap == null) {
            if (xfd._nsMap != null) {
                return false;
            }
        } else {
            Map<String, String> m1 = _nsMap;
            Map<String, String> m2 = xfd._nsMap;
            if (m2 == null || m1.size() != m2.size()) {
                return false;
            }
            Iterator<Map.Entry<String, String>> it = m1.entrySet().iterator();
            Map.Entry<String, String> entry;
            String key;
            String v1;
            String v2;
            while (it.hasNext()) {
                entry = it.next();
                key = entry.getKey();
                v1 = entry.getValue();
                v2 = m2.get(key);
                if (v2 == null || !v2.equals(v1)) {
                    return false;
                }
            }
        }
        
        if (_root == null) {
            return xfd._root == null;
        } else if (xfd._root == null) {
            return false;
        }

        return _root.equals(xfd._root);
    }
}
