/*
 * Keeps the fields of an XML layout as one flat list in document order, where each FieldXML
 * carries a depth and a node's descendants are exactly the entries that follow it with a greater
 * depth. The move and branch operations rearrange or re-depth whole subtrees (a field plus its
 * descendants) inside that list, report the change through fireEvent and hand back the resulting
 * UndoableEdit. A separate namespace list maps prefixes to URIs and is used by prefix lookups and
 * validation. assign rebuilds both lists from nested Field and Namespace elements, and assignTo
 * writes them back in that shape. validate gathers every problem into one message and throws it
 * once.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldBranchMoveCommand;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldMoveCommand;
import com.pelvonia.asteria.flowbuilder2.stream.command.NamespaceChangeCommand;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * XMLプロファイルに対応したレイアウト定義からのフィールド情報を管理します.<br>
 * _listはレイアウト定義のノード構造で保持されます. つまり,階層を示す深さと 繰り返し属性を持つフィールドで構成されます.
 *
 */
public class XMLFieldDefinition extends FieldDefinition {

    /**
     * XML namespace URI
     */
    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    /**
     * XMLNS namespace URI
     */
    public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";


    /**
     * レイアウト設定における名前空間要素の名前です.
     */
    private static final String E_NAMESPACE = "Namespace"; // 名前空間

    /**
     * Attribute names read by assign/processNode and written by assignTo on the Field and
     * Namespace elements.
     */
    private static final String A_NAME = "name"; // フィールドの名前
    private static final String A_TYPE = "type"; // フィールドの型
    private static final String A_PREFIX = "prefix"; // 名前空間のプレフィックス
    private static final String A_URI = "uri"; // 名前空間のURI
    private static final String A_NODETYPE = "nodeType"; // ノードのタイプ
    private static final String A_REPEAT = "repeat"; // 繰り返し
    private static final String A_LABEL = "label"; // ノードのラベル
    private static final String A_EXPANDED = "expanded"; // ノード展開状態

    /**
     * Accepted by validNamespacePrefix even though '#' is not a legal NCName character; the
     * default namespace is stored as an ordinary list entry under this prefix.
     */
    public static final String DEFAULT_NAMESPACE_PREFIX = "#default"; // デフォルト名前空間のプレフィックス

    public static final String COLNAME_REPEAT = "Repeat";
    public static final String COLNAME_NODE_TYPE = "NodeType";
    public static final String COLNAME_LABEL = "Label";

    /**
     * 定義された名前空間を格納します
     */
    private List _nsList;

    //==========================================================================
    // constructor
    //==========================================================================

    /**
     * この型で指定可能なフィールド型のデフォルトを返します.<br>
     */
    private static FieldType[] getDefaultAcceptTypes() {
        // Uses the metadata's accepted types when an instance is available, otherwise falls back
        // to the fixed list of six basic types below.
        StreamMetaData meta = StreamMetaData.getInstance(256);
        if (meta != null)
            return meta.getAcceptFieldTypes();
        else
            return new FieldType[] { FieldType.STRING, FieldType.BOOLEAN,
                    FieldType.INTEGER, FieldType.DOUBLE, FieldType.DECIMAL,
                    FieldType.DATETIME };
    }

    /**
     * デフォルトコンストラクタです
     */
    public XMLFieldDefinition() {
        super(getDefaultAcceptTypes());
    }

    /**
     * XMLレイアウト上で指定可能なフィールド型をしていします.
     *
     * @param acceptTypes
     *            指定可能なフィールド型
     */
    public XMLFieldDefinition(FieldType[] acceptTypes) {
        super(acceptTypes);
    }

    public String getType() {
        return "XML";
    }

    /**
     * A new table model bound to this definition is built on every call.
     */
    public FieldTableModel getModel() {
        return new XMLFieldTableModel(this);
    }

    /**
     * The field at a list position, cast to FieldXML; an index outside the list fails in List.get.
     */
    public FieldXML getFieldXML(int idx) {
        return (FieldXML) _list.get(idx);
    }

    //==========================================================================
    // move up/down
    //==========================================================================

    /**
     * 指定されたフィールドが自身の要素内で1つ上に移動可能かチェックします.
     *
     * @param f
     *            フィールド
     * @return 先頭移動可能な場合true
     */
    public boolean canMoveUp(Field f) {
        // The superclass check comes first, so the depth test below only runs for fields it
        // already allows to move.
        if (!super.canMoveUp(f)) {
            return false;
        }

        FieldXML current = (FieldXML) f;
        FieldXML prev = (FieldXML) getField(indexOf(current) - 1);

        // If the entry directly above is shallower it is this field's parent, so the field is a
        // first child and has no earlier sibling to swap with; e.g. parent at depth 1 followed by
        // this field at depth 2 gives 1 < 2 and false.
        return current.getDepth() <= prev.getDepth();
    }

    /**
     * 指定されたフィールドが自身の要素内で1つ上に移動します
     *
     * @see #canMoveUp(Field)
     */
    public UndoableEdit moveUp(Field f) {
        if (!canMoveUp(f))
            return null;

        FieldXML fx = (FieldXML) f;
        int idx = _list.indexOf(f);
        List block = new ArrayList(_list.size());

        // The block is the field plus its descendants, i.e. every following entry deeper than the
        // field, up to the first one that is not.
        block.add(fx);
        for (int i = idx + 1; i < _list.size(); i++) {
            FieldXML next = (FieldXML) _list.get(i);
            if (next.getDepth() <= fx.getDepth()) {
                break;
            } else {
                block.add(next);
            }
        }

        List prevBlock = new ArrayList(_list.size());

        // Walks backwards collecting entries in reverse order until the first one at the same
        // depth, taken as the previous sibling; afterwards idx points at that sibling's position,
        // where the swapped range starts.
        while (idx > 0) {
            FieldXML prev = (FieldXML) _list.get(--idx);
            if (prev.getDepth() == fx.getDepth()) {
                prevBlock.add(prev);
                break;
            } else {
                prevBlock.add(prev);
            }
        }

        // swap
        for (int i = 0; i < block.size(); i++) {
            // Writes the moved block first, then the previous sibling's block reversed back into
            // its original order; both blocks exactly cover the old range, so the list size is
            // unchanged. E.g. A(1), A1(2), B(1), B1(2) with B moved gives B, B1, A, A1.
            _list.set(idx++, block.get(i));
        }
        for (int i = prevBlock.size() - 1; i >= 0; i--) {
            _list.set(idx++, prevBlock.get(i));
        }

        UndoableEdit undo;

        undo = undo = new FieldMoveCommand(this, f, true);
        // The edit returned by fireEvent, with the field's new index, is what the caller receives
        // instead of the bare command.
        undo = fireEvent(5, f, _list
                .indexOf(f), undo, null);

        return undo;
    }

    /**
     * 指定されたフィールドが自身の要素内で1つ下に移動可能かチェックします.
     *
     * @param f
     *            フィールド
     * @return 末尾移動可能な場合true
     */
    public boolean canMoveDown(Field f) {
        if (!super.canMoveDown(f)) {
            return false;
        }

        FieldXML current = (FieldXML) f;
        int idx = indexOf(current) + 1;
        FieldXML next = (FieldXML) getField(idx);

        // Skips the field's own deeper descendants; a same-depth entry is a next sibling (true), a
        // shallower one means the field is its parent's last child (false), and reaching the end
        // also gives false.
        while (next != null) {
            if (next.getDepth() < current.getDepth()) {
                return false;
            }
            if (next.getDepth() == current.getDepth()) {
                return true;
            }
            idx++;
            next = (FieldXML) getField(idx);
        }

        return false;
    }

    /**
     * 指定されたフィールドが自身の要素内で1つ下に移動します
     *
     * @see #canMoveDown(Field)
     */
    public UndoableEdit moveDown(Field f) {
        if (!canMoveDown(f))
            return null;

        FieldXML fx = (FieldXML) f;
        int idx = _list.indexOf(f);
        int idx2 = idx + 1;
        List block = new ArrayList(_list.size());
        List nextBlock = new ArrayList(_list.size());

        // The first loop fills the field's block and puts the first entry that is not deeper, the
        // next sibling, into nextBlock; the second loop then adds that sibling's descendants.
        block.add(fx);
        while (idx2 < _list.size()) {
            FieldXML next = (FieldXML) _list.get(idx2++);
            if (next.getDepth() <= fx.getDepth()) {
                nextBlock.add(next);
                break;
            } else {
                block.add(next);
            }
        }
        while (idx2 < _list.size()) {
            FieldXML next = (FieldXML) _list.get(idx2++);
            if (next.getDepth() <= fx.getDepth()) {
                break;
            } else {
                nextBlock.add(next);
            }
        }

        // swap
        for (int i = 0; i < nextBlock.size(); i++) {
            // Writes the next sibling's block first, then the field's block, starting at the
            // field's old index. E.g. A(1), A1(2), B(1), B1(2), C(1) with A moved gives B, B1, A,
            // A1, C.
            _list.set(idx++, nextBlock.get(i));
        }
        for (int i = 0; i < block.size(); i++) {
            _list.set(idx++, block.get(i));
        }

        UndoableEdit undo;

        undo = new FieldMoveCommand(this, f, false);
        undo = fireEvent(6, f, _list
                .indexOf(f), undo, null);

        return undo;
    }

    /**
     * 指定されたフィールドが1つ階層を上げることができるかチェックします.
     *
     * @param f
     *            フィールド
     * @return 1つ階層を上げることができる場合true
     */
    public boolean canBranchUp(Field f) {
        // A field not in the list (-1) or at the root position cannot be promoted.
        int idx = _list.indexOf(f);
        if (idx <= 0) {
            return false;
        }

        FieldXML fx = (FieldXML) f;

        // Depth must stay at least 1 after promotion, so only the root occupies depth 0.
        return fx.getDepth() > 1;
    }

    /**
     * 指定されたフィールドの階層を一つ上げます
     *
     * @see #canBranchUp(Field)
     */
    public UndoableEdit branchUp(Field f) {
        if (!canBranchUp(f))
            return null;

        CompoundEdit ce = null;

        // The field is first moved down until it is its parent's last child; otherwise the
        // siblings that followed it would sit after it at a greater depth and become its children
        // once its depth drops. Each step is collected in one CompoundEdit.
        if (canMoveDown(f)) {
            ce = new CompoundEdit();
            do {
                ce.addEdit(moveDown(f));
            } while (canMoveDown(f));
        }

        FieldXML fx = (FieldXML) f;
        int idx = indexOf(f);
        // Decrements every descendant along with the field so the subtree keeps its shape one
        // level higher.
        for (int i = idx + 1; i < _list.size(); i++) {
            FieldXML next = (FieldXML) getField(i);
            if (next.getDepth() <= fx.getDepth()) {
                break;
            }
            next.setDepth(next.getDepth() - 1);
        }
        fx.setDepth(fx.getDepth() - 1);

        UndoableEdit undo = new FieldBranchMoveCommand(this, fx, true);
        // When moves were needed, the moves and the depth change are ended as one compound edit so
        // a single undo reverses them together.
        if (ce != null) {
            ce.addEdit(undo);
            ce.end();
            undo = ce;
        }

        undo = fireEvent(7, f, _list
                .indexOf(f), undo, null);

        return undo;
    }

    /**
     * 指定されたフィールドが1つ階層を下げることができるかチェックします.
     *
     * @param f
     *            フィールド
     * @return 1つ階層を下げることができる場合true
     */
    public boolean canBranchDown(Field f) {
        int idx = _list.indexOf(f);
        if (idx <= 0)
            return false;

        FieldXML fx = (FieldXML) f;
        // The entry above decides where the field would land after its depth grows by one.
        FieldXML prev = (FieldXML) _list.get(--idx);

        if (prev == null) {
            return false;
        } else if (prev.getDepth() == fx.getDepth()) {
            // 要素以外の前には入れない
            return prev.getNodeType() == Node.ELEMENT_NODE;
        } else if (prev.getDepth() > fx.getDepth()) {
            // A deeper entry above belongs to the subtree of an earlier sibling, so the field
            // simply becomes that sibling's last child.
            return true;
        } else {
            // A shallower entry above is the parent; a first child has no sibling to nest under.
            return false;
        }
    }

    /**
     * 指定されたフィールドの階層を一つ下げます
     *
     * @see #canBranchDown(Field)
     */
    public UndoableEdit branchDown(Field f) {
        if (!canBranchDown(f))
            return null;

        FieldXML fx = (FieldXML) f;
        int idx = indexOf(f);

        // Every descendant is pushed down with the field, keeping the subtree intact under its new
        // parent, the previous sibling. E.g. A(1), B(1), B1(2) with B demoted gives A(1), B(2),
        // B1(3).
        for (int i = idx + 1; i < _list.size(); i++) {
            FieldXML next = (FieldXML) getField(i);
            if (next.getDepth() <= fx.getDepth()) {
                break;
            }
            next.setDepth(next.getDepth() + 1);
        }
        fx.setDepth(fx.getDepth() + 1);

        UndoableEdit undo = new FieldBranchMoveCommand(this, fx, false);
        undo = fireEvent(8, f, _list
                .indexOf(f), undo, null);

        return undo;
    }

    //==========================================================================
    // others
    //==========================================================================

    /**
     * 指定された名前、型を持つレイアウト定義のフィールドを生成します
     *
     * @param name
     *            フィールド名
     * @param type
     *            フィールドの型
     * @return 生成されたフィールド
     */
    public Field createField(String name, FieldType type) {
        // New fields are non-repeating element nodes at depth 0; the caller must position them and
        // set their depth.
        return new FieldXML(name, type, false, Node.ELEMENT_NODE, 0);
    }

    // namespace prefix設定領域

    /**
     * 指定されたプレフィックスの名前空間をサポートしているかチェックします.
     *
     * @param prefix
     *            名前空間のプレフィックス
     * @return 指定されたプレフィックスの名前空間をサポートしているか
     * @see #validNamespacePrefix(String)
     */
    public boolean containsPrefix(String prefix) {
        // "xml" and "xmlns" are always treated as declared, though they are never stored in the
        // namespace list.
        if ("xml".equals(prefix) || "xmlns".equals(prefix)) {
            return true;
        }

        if (_nsList == null) {
            return false;
        }

        for (int i = 0; i < _nsList.size(); i++) {
            Namespace ns = (Namespace) _nsList.get(i);
            if (ns.getPrefix().equals(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 定義された名前空間(Namespaceオブジェクトのリスト)を返します.
     * <p>
     * <b>注意：</b>下記の名前空間(プレフィックス)は定義される名前空間のリストに含まれません.<br>
     * "xml", "xmlns"
     * </p>
     *
     * @return 定義された名前空間のリスト
     * @see Namespace
     */
    public List getNamespaceList() {
        // Returns the stored list itself, possibly null, not a copy.
        return _nsList;
    }

    /**
     * 定義された名前空間をリストに設定します.
     * <p>
     * 既に存在する名前空間のリストは置き換えられます.
     * </p>
     *
     * @param list
     *            設定する名前空間のリスト
     */
    public UndoableEdit setNamespaceList(List list) {
        // Unchanged input (both null, or equal lists compared element by element in order)
        // produces no edit and no event, and null is returned.
        if ((list == null && _nsList == null)
                || (list != null && list.equals(_nsList))) {
            return null;
        }

        List old = _nsList;
        // The given list is stored as the same object; the old one is passed both to the command
        // and to the event.
        _nsList = list;

        UndoableEdit undo = new NamespaceChangeCommand(this, old, list);
        undo = fireEvent(24, null, -1, undo,
                old);

        return undo;
    }

    /**
     * フィールド名がQNameとして正当かチェックします.
     *
     * @param name
     *            判定するフィールド名
     * @return 正当なQNameの場合true
     */
    public boolean validName(String name) {
        // Null or empty names are rejected before the QName check; a prefixed name such as
        // "p:item" can pass.
        if (name != null && name.length() != 0) {
            return NameCharacter.validQName(name);
        }
        return false;
    }

    /**
     * 名前空間に対するプレフィックスが取り扱い可能な文字列かチェックします.
     * <p>
     * このクラスのgetNamespaceURIメソッドなどで使えるプレフィックスは文字列の正当性によります.
     * </p>
     *
     * @param prefix
     *            判定するプレフィックス
     * @return 指定されたプレフィックスが取り扱い可能な文字列か
     */
    public static boolean validNamespacePrefix(String prefix) {
        // Other prefixes must be NCNames, so a colon is not allowed; a null prefix throws
        // NullPointerException.
        return prefix.equals(DEFAULT_NAMESPACE_PREFIX)
                || NameCharacter.validNCName(prefix);
    }

    // nsの追加

    /**
     * 指定されたプレフィックス、URIの名前空間情報を追加します
     *
     * @param prefix
     *            対象の名前空間を示すプレフィックス
     * @param uri
     *            対象の名前空間のURI
     */
    public void addNamespace(String prefix, String uri) {
        addNamespace(new Namespace(prefix, uri));
    }

    /**
     * 名前空間情報を追加します.
     *
     * @param ns
     *            名前空間情報{@link com.pelvonia.asteria.flowbuilder2.stream.field Namespace}
     */
    public void addNamespace(Namespace ns) {
        // The list is created lazily on first add; duplicates are not rejected here but are
        // reported by validate.
        if (_nsList == null)
            _nsList = new ArrayList();

        _nsList.add(ns);
    }

    /**
     * プレフィックスからURIを取得します.<br>
     * 指定されたプレフィックスが未定義の場合nullを返します.
     * <p>
     * プレフィックスという用語はデフォルトの名前空間を指す"#default"とかぶります.
     * </p>
     *
     * @param prefix
     *            プレフィックス
     * @return プレフィックスに対応するURI
     */
    public String getNamespaceURI(String prefix) {
        // The two reserved prefixes resolve to the fixed W3C URIs without consulting the list; a
        // null prefix throws NullPointerException.
        if (prefix.equals("xml")) {
            return XML_NAMESPACE;
        } else if (prefix.equals("xmlns")) {
            return XMLNS_NAMESPACE;
        }

        if (_nsList == null) {
            return null;
        }

        // The first entry in list order wins, so with duplicate prefixes later URIs are never
        // returned.
        for (int i = 0; i < _nsList.size(); i++) {
            Namespace ns = (Namespace) _nsList.get(i);
            if (ns.getPrefix().equals(prefix)) {
                return ns.getURI();
            }
        }

        return null;
    }

    /**
     * デフォルトの名前空間URIを返します
     */
    public String getDefaultNamespaceURI() {
        return getNamespaceURI(DEFAULT_NAMESPACE_PREFIX);
    }

    //==========================================================================
    // other...
    //==========================================================================

    public IOType[] supportImportTypes() {
        // Import supports XML, JSON and FFT, while export below supports only FFT and XML; each
        // call returns a new array.
        IOType[] ret = { IOType.XML, IOType.JSON, IOType.FFT };

        return ret;
    }

    public IOType[] supportExportTypes() {
        IOType[] ret = { IOType.FFT, IOType.XML };

        return ret;
    }

    // validate

    public void validate() throws Exception {
        // Every problem is appended to one buffer, newline-separated, created only on the first
        // problem, so a single thrown Exception reports all of them.
        BuilderInfo MF = BuilderInfo.getInstance();
        StringBuffer buf = null;

        if (_nsList != null) {
            for (int i = 0; i < _nsList.size(); i++) {
                Namespace ns = (Namespace) _nsList.get(i);
                if (!validNamespacePrefix(ns.getPrefix())) {
                    if (buf == null) {
                        buf = new StringBuffer();
                    } else {
                        buf.append('\n');
                    }
                    buf.append(MF.getFormatString(
                            2204, ns
                                    .getPrefix()));
                }

                // 重複チェック

                for (int j = 0; j < i; j++) {
                    Namespace ns2 = (Namespace) _nsList.get(j);
                    if (ns.getPrefix().equals(ns2.getPrefix())) {
                        if (buf == null) {
                            buf = new StringBuffer();
                        } else {
                            buf.append('\n');
                        }
                        buf.append(MF.getFormatString(
                                2205,
                                ns.getPrefix()));
                    }
                }
            }
        }

        // With no fields only the namespace problems can fail validation.
        if (size() == 0) {
            if (buf != null) {
                throw new Exception(buf.toString());
            } else {
                return;
            }
        }

        FieldXML root = (FieldXML) _list.get(0);
        // The first entry must be a single root element: depth 0, not repeated and not an
        // attribute.
        if (root.getDepth() != 0 || root.isRepeat() || root.isAttribute()) {
            if (buf == null) {
                buf = new StringBuffer();
            } else {
                buf.append('\n');
            }
            buf.append(MF.getFormatString(
                    2207, root.getName()));
        }

        FieldXML pre = null;

        for (int i = 0; i < size(); i++) {
            FieldXML f = (FieldXML) _list.get(i);

            if (!validName(f.getName())) {
                if (buf == null) {
                    buf = new StringBuffer();
                } else {
                    buf.append('\n');
                }
                buf.append(MF.getFormatString(
                        2000,
                        UI.LABEL_FIELD, f.getName()));
            }

            if (!isAcceptType(f.getType())) {
                if (buf == null) {
                    buf = new StringBuffer();
                } else {
                    buf.append('\n');
                }
                buf.append(MF.getFormatString(
                        2206, f.getName(), f
                                .getType()));
            }

            // prefixのチェック

            if (f.getName().indexOf(':') != -1) {
                // Only the part before the first colon is checked, and it must be declared or be
                // "xml"/"xmlns".
                int idx = f.getName().indexOf(':');
                String prefix = f.getName().substring(0, idx);
                if (!containsPrefix(prefix)) {
                    if (buf == null) {
                        buf = new StringBuffer();
                    } else {
                        buf.append('\n');
                    }
                    buf.append(MF.getFormatString(
                            2208, f
                                    .getName()));
                }
            }

            // 小要素入れ子チェック

            if (pre != null
                    && (f.getDepth() == 0 || pre.getDepth() < f.getDepth() - 1)) {
                if (buf == null) {
                    buf = new StringBuffer();
                } else {
                    buf.append('\n');
                }
                buf.append(MF.getFormatString(
                        2209, f.getName()));
            }

            // 要素属性繰り返しチェック

            if (f.isAttribute() && f.isRepeat()) {
                if (buf == null) {
                    buf = new StringBuffer();
                } else {
                    buf.append('\n');
                }
                buf.append(MF.getFormatString(
                        2015, f
                                .getName()));
            }

            // 判定

            if (f.isElement()) {
                // Only elements become the reference point for the next entry's nesting check.
                pre = f;
            }

        }

        if (buf != null) {
            throw new Exception(buf.toString());
        }
    }

    /**
     * 指定されたフィールドに子ノードがいるかチェックします.
     *
     * @return 子ノードが存在する場合true
     */
    public boolean hasChild(FieldXML f) {
        int n = _list.indexOf(f);

        // A field not in the list or at its end has no children.
        if (n == -1 || n == _list.size() - 1) {
            return false;
        }

        FieldXML next = (FieldXML) _list.get(n + 1);

        // Descendants follow a node directly, so only the next entry's depth needs checking.
        return next.getDepth() > f.getDepth();
    }

    /**
     * 指定されたフィールドの親ノードを返します
     *
     * @param f
     *            親ノードを知りたいフィールド
     * @return 親ノード
     */
    public FieldXML getParent(FieldXML f) {
        int n = _list.indexOf(f);
        if (n <= 0) {
            return null;
        }

        // The nearest earlier entry exactly one level shallower is the parent; a depth-0 field
        // finds none and gets null.
        for (int i = n - 1; i >= 0; i--) {
            FieldXML prev = (FieldXML) _list.get(i);
            if (prev.getDepth() == f.getDepth() - 1) {
                return prev;
            }
        }

        return null;
    }

    /**
     * フィールド定義のクローンを返します.
     *
     * @return クローン
     */
    public Object clone() {
        // The namespace list is replaced by a new list of new Namespace objects built from each
        // prefix and URI, so adding or changing namespaces on the clone does not touch the
        // original.
        XMLFieldDefinition ret = (XMLFieldDefinition) super.clone();

        if (_nsList != null) {
            ret._nsList = new ArrayList(_nsList.size());
            for (int i = 0; i < _nsList.size(); i++) {
                Namespace ns = (Namespace) _nsList.get(i);
                ret.addNamespace(ns.getPrefix(), ns.getURI());
            }
        }

        return ret;
    }

    public boolean equals(Object o) {
        // Beyond the superclass comparison, namespace lists must match; a null list equals only
        // another null list.
        if (!super.equals(o)) {
            return false;
        }

        if (o instanceof XMLFieldDefinition) {
            XMLFieldDefinition fd = (XMLFieldDefinition) o;

            if (_nsList == null) {
                return fd.getNamespaceList() == null;
            } else {
                return _nsList.equals(fd.getNamespaceList());
            }
        } else {
            return false;
        }
    }

    /**
     * Namespace elements are written first, then Field elements nested by depth, all using the
     * target element's namespace URI and prefix.
     */
    public void assignTo(Element el) {
        Document doc = el.getOwnerDocument();
        String nsuri = el.getNamespaceURI();
        Node nodeTarget;
        Node nodePrev;

        String nameField; // Field
        nameField = "Field";
        if (el.getPrefix() != null) {
            nameField = el.getPrefix() + ":" + nameField;
        }

        // namespaceの下拵え

        if (_nsList != null) {
            for (int i = 0; i < _nsList.size(); i++) {
                String nameNS = "Namespace"; // Namespace
                if (el.getPrefix() != null) {
                    nameNS = el.getPrefix() + ":" + nameNS;
                }
                Namespace ns = (Namespace) _nsList.get(i);
                Element elNamespace = doc.createElementNS(nsuri, nameNS);
                elNamespace.setAttribute(A_PREFIX, ns.getPrefix());
                elNamespace.setAttribute(A_URI, ns.getURI());
                el.appendChild(elNamespace);
            }
        }

        // nodeTarget is the parent for the next Field element and nodePrev the last one written.
        nodeTarget = el;
        nodePrev = null;

        int prevDepth = 0;

        for (int i = 0; i < _list.size(); i++) {
            FieldXML f = (FieldXML) _list.get(i);

            // A deeper field goes under the previous Field element, adding one level however large
            // the jump; a shallower one climbs one parent per level. E.g. depths 0, 1, 2, 1: the
            // last field climbs from the depth-1 element to the root element and is appended
            // there.
            if (prevDepth < f.getDepth()) { // 小要素へ
                nodeTarget = nodePrev;
            } else if (prevDepth > f.getDepth()) {
                for (int n = prevDepth; n > f.getDepth(); n--) {
                    nodeTarget = nodeTarget.getParentNode();
                }
            } // 兄弟要素, なにもしない

            Element elField = doc.createElementNS(nsuri, nameField);

            elField.setAttribute(A_NAME, f.getName());
            elField.setAttribute(A_TYPE, f.getType().toString());
            elField.setAttribute(A_REPEAT, Boolean.toString(f.isRepeat()));
            elField.setAttribute(A_NODETYPE, FieldXML.nodeType2Str(f
                    .getNodeType()));

            if (isSerializeFieldId()) {
                elField.setAttribute("id", f.getId());
            }

            if (f.getLabel() != null) {
                elField.setAttribute(A_LABEL, f.getLabel());
            }
            // The expanded state is only written for fields that have children.
            if (hasChild(f))
                elField.setAttribute(A_EXPANDED, Boolean.toString(f
                        .isExpand()));

            nodeTarget.appendChild(elField);
            nodePrev = elField;
            prevDepth = f.getDepth();
        }
    }

    public void assign(Element el) {
        // Both lists are cleared directly, with no undo edit or event.
        _list.clear();
        _nsList = null;

        String nsuri = el.getNamespaceURI();
        Node node = el.getFirstChild();

        // Namespace elements are collected until the first Field element, which is read as the
        // root; the method returns right after, so later siblings are not read.
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && DOMUtil.isQName(node, nsuri, E_NAMESPACE)) {

                Element ns = (Element) node;
                String prefix = ns.getAttribute(A_PREFIX);
                String uri = ns.getAttribute(A_URI);

                addNamespace(prefix, uri);

            } else if (node.getNodeType() == Node.ELEMENT_NODE
                    && DOMUtil.isQName(node, el.getNamespaceURI(),
                            "Field")) {
                processNode((Element) node, 0);
                return;
            }
            node = node.getNextSibling();
        }
    }

    private void processNode(Element el, int depth) {
        // Field, Namespaceを除いてField要素のみ
        String name = el.getAttribute(A_NAME);
        // A missing or unknown type falls back to STRING.
        FieldType ft = FieldType.strToType(el.getAttribute(A_TYPE));
        if (ft == null)
            ft = FieldType.STRING;

        // A missing attribute reads as an empty string in DOM, so repeat and expanded default to
        // false.
        boolean bRepeat = Boolean.valueOf(el.getAttribute(A_REPEAT))
                .booleanValue();
        int nodeType = FieldXML.str2NodeType(el.getAttribute(A_NODETYPE));
        boolean bExpand = Boolean.valueOf(el.getAttribute(A_EXPANDED))
                .booleanValue();
        // A Field element with no child nodes at all (including text) is always marked expanded.
        if (!el.hasChildNodes()) {
            bExpand = true;
        }
        FieldXML f = new FieldXML(name, ft, bRepeat, nodeType, depth);

        // The stored id is kept only when the attribute is present.
        if (el.hasAttribute("id"))
            f._id = el.getAttribute("id");

        // Checks the attribute node so that an empty label is kept as an empty string, while an
        // absent one leaves the label unset.
        if (el.getAttributeNode(A_LABEL) != null) {
            f.setLabel(el.getAttribute(A_LABEL));
        }

        f.setExpand(bExpand);
        f.setOwner(this);
        // The field is added before its children are read, giving the pre-order, depth-tagged
        // order the list relies on.
        _list.add(f);

        Node node = el.getFirstChild();

        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && DOMUtil.isQName(node, el.getNamespaceURI(),
                            "Field")) {
                processNode((Element) node, depth + 1);
            }

            node = node.getNextSibling();
        }
    }

    public int getFieldIndex(FieldXML f) {

        // Attributes and repeating fields always get 0.
        if (f.isAttribute() || f.isRepeat())
            return 0;

        int idx = indexOf(f);
        int depth = f.getDepth();
        int cnt = 0;

        // Scans back over earlier siblings, skipping deeper descendants and stopping at the
        // parent, counting non-attribute, non-repeating siblings with the same name.
        for (int i = idx - 1; i >= 0; i--) {
            FieldXML prev = getFieldXML(i);
            if (prev.getDepth() <= depth) {
                if (prev.getDepth() != depth) {
                    break;
                }
                if (!prev.isAttribute() && !prev.isRepeat()) {
                    if (prev.getName().equals(f.getName())) {
                        cnt++;
                    }
                }
            }
        }

        // Returns a 1-based position among same-named siblings; for siblings a, b, a, a the three
        // a fields get 1, 2 and 3.
        if (cnt > 0) {
            return cnt + 1;
        }

        // The first of its name gets 1 only if a same-named sibling follows; a name used once gets
        // 0, as b does in the example above.
        for (int i = idx + 1; i < _list.size(); i++) {
            FieldXML next = getFieldXML(i);
            if (next.getDepth() <= depth) {
                if (next.getDepth() != depth) {
                    break;
                }
                if (!next.isAttribute() && !next.isRepeat()) {
                    if (next.getName().equals(f.getName())) {
                        return 1;
                    }
                }
            }
        }

        return 0;
    }

    public UndoableEdit importFieldDefinition(FieldDefinition fd,
            boolean keepFieldId, String oldName) {
        // Only another XML definition can be imported; anything else throws IllegalStateException.
        if (!(fd instanceof XMLFieldDefinition)) {
            throw new IllegalStateException();
        }

        List nsList = ((XMLFieldDefinition) fd).getNamespaceList();

        if (nsList != null) {
            // Each Namespace is cloned into a new list, so the two definitions do not share the
            // list or its entries.
            List list = new ArrayList(nsList.size());
            for (int i = 0; i < nsList.size(); i++) {
                list.add(((Namespace) nsList.get(i)).clone());
            }
            nsList = list;
        }

        UndoableEdit undo1;
        UndoableEdit undo2;

        undo1 = setNamespaceList(nsList);
        undo2 = super.importFieldDefinition(fd, keepFieldId, oldName);

        // When the namespaces were unchanged only the field edit is returned; otherwise both are
        // ended in one CompoundEdit, namespace change first, so one undo reverses the whole
        // import.
        if (undo1 == null) {
            return undo2;
        } else {
            CompoundEdit ce = new CompoundEdit();
            ce.addEdit(undo1);
            ce.addEdit(undo2);
            ce.end();
            return ce;
        }
    }

}
