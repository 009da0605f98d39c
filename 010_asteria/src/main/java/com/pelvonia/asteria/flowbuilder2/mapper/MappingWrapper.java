/*
 * Models one node of an expandable tree of mapping items shown in a table, adding a public ID, a
 * related object, visibility, colors and an "unknown" flag to the table library's expandable item.
 * Path names are built by walking from the root down to the node and joining public IDs with "/",
 * skipping nodes flagged to be ignored. A node flagged to ignore a single child merges with its
 * only child: the two share one row in row counts and row lookups, the child takes the node's
 * depth, and expansion is passed through to the child. Adding, inserting or removing children and
 * toggling visibility recompute child depths and which visible child is first and last.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.swing.table.ExpandItemImpl;

import java.awt.Color;

/**
 * 展開可能なマッピング項目を表すクラスです。<br/>
 *
 */
public class MappingWrapper extends ExpandItemImpl {
    /** 省略形かどうか */
    private boolean _bUnknown = false;
    /** 関連するオブジェクト */
    private Object _relatedObject = null;
    /** 公開ID */
    private String _sid = null;
    /** 子要素が１つの時に自身を無視するかどうか */
    private boolean _bIgnoreSingle = false;
    /** 公開名の生成で無視するかどうか */
    private boolean _bIgnoreSerialize = false;
    /** 表示する */
    private boolean _bVisible = true;
    /** 前景色 */
    private Color _foreground = null;
    /** 背景色 */
    private Color _background = null;

    /**
     * MappingWrapper
     * @param name 名前
     */
    public MappingWrapper(String name) {
        // Delegates with a null related object, which can be set later through setRelatedObject.
        this(name, null);
    }

    /**
     * MappingWrapper
     * @param name 名前
     * @param related 関連するオブジェクト
     */
    public MappingWrapper(String name, Object related) {
        super(name);
        _relatedObject = related;
    }

    /**
     * isIgnoreSerialize
     * @return 公開名の生成で無視するかどうかを返します。
     */
    public boolean isIgnoreSerialize() {
        return _bIgnoreSerialize;
    }

    /**
     * setIgnoreSerialize
     * @param ignore 公開名の生成で無視するかどうか
     */
    void setIgnoreSerialize(boolean ignore) {
        _bIgnoreSerialize = ignore;
    }

    /**
     * getSerializeId
     * @return 公開IDを返します。
     */
    public String getSerializeId() {
        // Falls back to the item name while no ID is set, so setSerializeId(null) returns to the
        // name-based ID.
        return _sid == null ? getName() : _sid;
    }

    /**
     * setSerializeId
     * @param id 公開ID
     */
    public void setSerializeId(String id) {
        _sid = id;
    }

    /**
     * getRootItem
     * @return ルート項目を返します。
     */
    public MappingWrapper getRootItem() {
        MappingWrapper ret = this;
        // Follows parent links upward; a node without a parent returns itself.
        while (ret.getParentEx() != null) {
            ret = ret.getParentEx();
        }
        return ret;
    }

    /**
     * getSerializeName 公開名
     * @return 公開名を返します。
     */
    public String getSerializeName() {
        return getSerializeName(null);
    }

    /**
     * getSerializeName 公開名
     * @param ancestor 公開名の先祖として計算から除外する項目
     * @return ancestorから見た公開名を返します。
     */
    public String getSerializeName(MappingWrapper ancestor) {
        // When the parent is the ancestor, the name is just this node's ID; with a null ancestor
        // this covers root nodes.
        if (getParent() == ancestor) {
            return getSerializeId();
        }
        // Example: with root "A", child "B" and grandchild "C", C.getSerializeName() gives
        // "A/B/C", and C.getSerializeName(A) gives "B/C".
        StringBuffer buf = new StringBuffer();
        buildSerializeName(buf, "/", ancestor);
        return buf.toString();
    }

    /**
     * buildSerializeName 公開名を生成 親から自身の公開名を生成して、「sep」区切りで名前を連結します。
     *
     * @param buf StringBuffer
     * @param sep 区切り文字
     * @param ancestor 公開名の先祖として計算から除外する項目
     */
    private void buildSerializeName(StringBuffer buf, String sep, MappingWrapper ancestor) {
        // The parent must itself be a MappingWrapper, otherwise the cast throws
        // ClassCastException.
        MappingWrapper parent = (MappingWrapper)getParent();
        // False at a root or at the ancestor's child, which is where the upward recursion stops.
        boolean bParent = parent != null && parent != ancestor;
        if (bParent) {
            // Recursing before appending puts the segments in root-first order.
            parent.buildSerializeName(buf, sep, ancestor);
        }
        if (!isIgnoreSerialize()) {
            // The separator depends only on whether a parent segment was visited, so with an
            // ignored root "R" and a child "A" the result is "/A".
            if (bParent) {
                buf.append(sep);
            }
            buf.append(getSerializeId());
        }
    }

    /**
     * getRelatedObject
     * @return 関連するオブジェクトを返します。
     */
    public Object getRelatedObject() {
        return _relatedObject;
    }

    /**
     * setRelatedObject
     * @param relatedObject relatedObject
     */
    public void setRelatedObject(Object relatedObject) {
        _relatedObject = relatedObject;
    }

    /**
     * isUnknown
     * @return 省略形かどうかを返します。
     * 親が省略形の場合、自身もtrueを返します。
     */
    public boolean isUnknown() {
        // Checks the node's own flag first, then defers to the parent, so one flagged node marks
        // its whole subtree as unknown.
        if (_bUnknown) {
            return true;
        }
        if (getParentEx() != null) {
            return getParentEx().isUnknown();
        }
        return false;
    }

    /**
     * getChildEx
     * @param idx インデックス
     * @return 子要素を返します。
     */
    public MappingWrapper getChildEx(int idx) {
        return (MappingWrapper) getChild(idx);
    }

    /**
     * getParentEx
     * @return 親要素を返します。
     */
    public MappingWrapper getParentEx() {
        return (MappingWrapper) getParent();
    }

    /**
     * 子要素から公開IDに対応する項目を取得します。
     * @param id id
     * @return 存在しない場合はnull
     */
    public MappingWrapper getChildEx(String id) {
        // Linear scan in child order; when several children share an ID the first one wins, and no
        // match gives null.
        for (int i=0; i<getChildCount(); i++) {
            MappingWrapper child = (MappingWrapper)getChild(i);
            if (child.getSerializeId().equals(id)) {
                return child;
            }
        }
        return null;
    }

    /**
     * setUnknown
     * @param unknown 省略形かどうかを設定します。
     */
    public void setUnknown(boolean unknown) {
        _bUnknown = unknown;
    }

    /**
     * isRemovableUnknown
     * @return 省略形で削除可能な項目かどうかを返します。
     */
    public boolean isRemovableUnknown() {
        // True only if this node counts as unknown, including unknown inherited from an ancestor,
        // and every descendant is removable too; an unknown leaf is therefore removable.
        if (!isUnknown()) {
            return false;
        }
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            MappingWrapper child = (MappingWrapper)getChild(i);
            if (!child.isRemovableUnknown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * hasUnknown
     * @return 子要素だけでなく自身も含めて、省略形の項目を持っているかどうかを返します。
     */
    public boolean hasUnknown() {
        // Unlike isUnknown, this looks only at the node's own flag and at its descendants, never
        // at ancestors, and stops at the first flagged node found depth-first.
        if (_bUnknown) {
            return true;
        }
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            MappingWrapper child = (MappingWrapper)getChild(i);
            if (child.hasUnknown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * cloneEx
     * @return ツリーをコピーして返します。
     */
    public MappingWrapper cloneEx() {
        return cloneEx(null, null);
    }

    /**
     * cloneEx
     * @param replace replace
     * @param newItem newItem
     * @return ツリーをコピーして返します。
     */
    public MappingWrapper cloneEx(MappingWrapper replace, MappingWrapper newItem) {
        // Copies this node through the superclass and then rebuilds its children with recursive
        // copies. The child that is the same object as replace is swapped for newItem itself, not
        // a copy, or dropped when newItem is null. The copies are attached through addChild, so
        // depths and first/last flags are recomputed on the copy.
        MappingWrapper ret = (MappingWrapper) super.clone(false);
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            MappingWrapper child = (MappingWrapper)getChild(i);
            if (child == replace) {
                if (newItem != null) {
                    ret.addChild(newItem);
                }
            } else {
                ret.addChild(child.cloneEx(replace, newItem));
            }
        }
        return ret;
    }

    /**
     * cloneForModel モデル用に複製します。
     * @return モデル用に複製して返します。
     */
    public MappingWrapper cloneForModel() {
        // Same recursive copy as cloneEx without replacement, but the related object is cleared on
        // every copied node.
        MappingWrapper ret = (MappingWrapper) super.clone(false);
        ret._relatedObject = null;
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            MappingWrapper child = (MappingWrapper)getChild(i);
            ret.addChild(child.cloneForModel());
        }
        return ret;
    }

    /**
     * isIgnoreSingleChild
     * @return 子要素が１つの時に自身を無視するかどうかを返します。
     * @see #setIgnoreSingleChild
     */
    public boolean isIgnoreSingleChild() {
        return _bIgnoreSingle;
    }

    /**
     * setIgnoreSingleChild
     * @param ignore 子要素が１つの時に自身を無視する場合はtrueを指定します。
     * @see #isIgnoreSingleChild
     */
    public void setIgnoreSingleChild(boolean ignore) {
        _bIgnoreSingle = ignore;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.swing.table.ExpandItemImpl#setExpand(boolean)
     */
    @Override
    public void setExpand(boolean expand) {
        // Because the node shares its row with an only child, the expansion state is passed on to
        // that child, and further down if that child is merged with its own only child.
        super.setExpand(expand);
        if (isIgnoreSingleChild() && getChildCount() == 1) {
            getChild(0).setExpand(expand);
        }
    }

    /**
     * isVisible
     * @return 表示するかどうかを返します。
     * @see #setVisible
     */
    public boolean isVisible() {
        return _bVisible;
    }

    /**
     * setVisible
     * @param visible 表示する場合はtrueを指定します。
     * @see #isVisible
     */
    public void setVisible(boolean visible) {
        // Acts only on a real change; the parent then recomputes which visible sibling is first
        // and last.
        if (_bVisible != visible) {
            _bVisible = visible;
            MappingWrapper parent = getParentEx();
            if (parent != null) {
                parent.calcLeaf();
            }
        }
    }

    /**
     * 展開時の行数を取得します。子項目が１つの場合は自分をカウントしません。
     * 非表示の項目は行数に含みません。
     * @return 展開時の行数を返します。
     */
    public int getRowCountEx() {
        // A hidden node contributes no rows, and neither do its descendants.
        if (!_bVisible) {
            return 0;
        }
        if (isIgnoreSingleChild() && getChildCount() == 1) {
            // Example: if the only child is expanded and has two visible leaf children, it reports
            // 3 rows, and the shared row is not counted a second time.
            int ret = getChildEx(0).getRowCountEx();
            // A hidden only child reports 0, but the shared row still exists, so at least 1 is
            // returned.
            return ret == 0 ? 1 : ret;
        }
        // A collapsed node shows only its own row, whatever its children contain.
        if (!isExpand()) {
            return 1;
        }
        // Example: expanded with visible children reporting 1, 3 and 0 rows gives 1 + 1 + 3 + 0 =
        // 5.
        int ret = 1;
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            ret += getChildEx(i).getRowCountEx();
        }
        return ret;
    }

    /**
     * 指定された行の項目を取得します。
     * @param row 行
     * @return 指定された行の項目を返します。
     */
    public Object getItemOfRowEx(int row) {
        // The row index is relative to this node, and row 0 is always this node's own row.
        if (row == 0) {
            return this;
        }
        if (isIgnoreSingleChild() && getChildCount() == 1) {
            MappingWrapper child = (MappingWrapper)getChild(0);
            // The same index is passed down unchanged because both nodes count the shared row as
            // row 0.
            return child.getItemOfRowEx(row);
        }
        int len = getChildCount();
        // Hidden children take no rows; each visible child takes as many rows as it reports.
        // Example: children reporting 1 and 3 rows and row 3: the first child gives 3 > 1, so row
        // becomes 2; the second gives 2 <= 3, so its row 1 is returned.
        for (int i = 0; i < len; i++) {
            MappingWrapper child = getChildEx(i);
            if (child.isVisible()) {
                int cnt = child.getRowCountEx();
                if (row <= cnt) { //0は自分
                    return child.getItemOfRowEx(row - 1);
                } else {
                    row -= cnt;
                }
            }
        }
        // A row past the last row of the children gives null.
        return null;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.swing.table.ExpandItemImpl#setDepth(int)
     */
    @Override
    public void setDepth(int depth) {
        // Only a real change is applied and passed down, so the recursion stops wherever depths
        // already match.
        if (_depth != depth) {
            _depth = depth;
            if (_list == null) {
                return;
            }
            //単一のリストは階層を合わせるため
            int childDepth = isIgnoreSingleChild() && getChildCount() == 1 ? depth : depth+1;
            // An only child merged with this node gets the same depth, and any other child gets
            // depth + 1.
            for (int i = 0; i < _list.size(); i++) {
                getChild(i).setDepth(childDepth);
            }
        }
    }

    /* (非 Javadoc)
     * @see com.pelvonia.swing.table.ExpandItemImpl#getVisibleAncestor()
     */
    @Override
    public ExpandItemImpl getVisibleAncestor() {
        // After the superclass result, climbs through parents that are merged with their only
        // child, so the node that owns the shared row is returned.
        MappingWrapper ret = (MappingWrapper)super.getVisibleAncestor();
        MappingWrapper parent = (MappingWrapper)ret.getParent();
        while (parent != null && parent.isIgnoreSingleChild() && parent.getChildCount() == 1) {
            ret = parent;
            parent = (MappingWrapper)ret.getParent();
        }
        return ret;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.swing.table.ExpandItemImpl#removeChild(com.pelvonia.swing.table.ExpandItemImpl)
     */
    @Override
    public void removeChild(ExpandItemImpl item) {
        super.removeChild(item);
        // When one child is left and merging applies, that child takes this node's depth again.
        if (isIgnoreSingleChild() && getChildCount() == 1) {
            getChild(0).setDepth(_depth);
        }
        calcLeaf();
    }

    /* (非 Javadoc)
     * @see com.pelvonia.swing.table.ExpandItemImpl#addChild(com.pelvonia.swing.table.ExpandItemImpl)
     */
    @Override
    public void addChild(ExpandItemImpl item) {
        super.addChild(item);
        // The first child of a merging node takes this node's depth. Once a second child arrives,
        // every child, including the one that had shared the row, is reset to depth + 1.
        if (isIgnoreSingleChild() && getChildCount() == 1) {
            getChild(0).setDepth(_depth);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                getChild(i).setDepth(_depth+1);
            }
        }
        calcLeaf();
    }

    /* (非 Javadoc)
     * @see com.pelvonia.swing.table.ExpandItemImpl#insertChild(com.pelvonia.swing.table.ExpandItemImpl, int)
     */
    @Override
    public void insertChild(ExpandItemImpl item, int idx) {
        super.insertChild(item, idx);
        // Same depth rule as addChild, applied after the child is inserted at idx.
        if (isIgnoreSingleChild() && getChildCount() == 1) {
            getChild(0).setDepth(_depth);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                getChild(i).setDepth(_depth+1);
            }
        }
        calcLeaf();
    }

    /**
     * calcLeaf
     * 表示中の子要素の先頭/末尾を再計算します。
     */
    private void calcLeaf() {
        // No children list means no children, so there is nothing to mark.
        if (_list == null) {
            return;
        }
        MappingWrapper first = null;
        MappingWrapper last = null;
        for (int i=0; i<_list.size(); i++) {
            MappingWrapper child = (MappingWrapper)_list.get(i);
            // Every child's flags are cleared first so that hidden children and former first/last
            // children lose them; among the visible children only the first and the last are then
            // marked, and a single visible child gets both flags.
            child.setFirstLeaf(false);
            child.setLastLeaf(false);
            if (child.isVisible()) {
                if (first == null) {
                    first = child;
                }
                last = child;
            }
        }
        // If every child is hidden, no child is marked.
        if (first != null) {
            first.setFirstLeaf(true);
        }
        if (last != null) {
            last.setLastLeaf(true);
        }
    }

    /**
     * getForeground
     * @return 前景色を返します。
     * @see #setForeground
     */
    public Color getForeground() {
        return _foreground;
    }

    /**
     * setForeground 前景色
     * @param color Color
     */
    public void setForeground(Color color) {
        _foreground = color;
    }

    /**
     * getBackground
     * @return 背景色を返します。
     * @see #setBackground
     */
    public Color getBackground() {
        return _background;
    }

    /**
     * setBackground 背景色
     * @param color Color
     */
    public void setBackground(Color color) {
        _background = color;
    }
}
