/*
 * Pairs the children of two binders and keeps one BaseHolderDiff per pair. The constructor looks
 * each child of the first binder up in the second, first by name and then by id, and removes each
 * match from a working list. A second-side child can therefore be paired at most once, and any
 * left over become entries with a null first side. The ignore flags are pushed down to every child
 * diff whenever they change. Subclasses supply the child diff type, the icon and the child label.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public abstract class BinderDiff extends PropertyEditableDiff {

    /**
     * Holds the first binder's children in their original order, followed by the unmatched
     * children of the second binder.
     */
    private List<BaseHolderDiff> _childList = new ArrayList<BaseHolderDiff>();

    /**
     * Both binders are dereferenced here, so neither may be null at construction.
     */
    public BinderDiff(Binder b1, Binder b2) {
        super(b1, b2);

        // child を基本リストにします
        List<BaseHolder> b2List = new LinkedList<BaseHolder>();
        for(int i = 0; i < b2.getChildCount(); i++) {
            b2List.add(b2.getChild(i));
        }
        // b2に存在するものをリストアップして、これをもとに比較します
        for(int i = 0; i < b1.getChildCount(); i++) {
            BaseHolder child1 = b1.getChild(i);
            BaseHolder child2 = null;
            String name = child1.getName();
            String id = child1.getId();
            child2 = b2.getChild(name);
            // The id lookup is a fallback, so a renamed child with an unchanged id is still
            // paired.
            if (child2 == null) child2 = b2.getChildById(id);

            if (child2 != null) {
                // If an earlier child already claimed this candidate, the removal fails and child1
                // is treated as having no counterpart.
                if (!b2List.remove(child2)) {
                    child2 = null;
                }
            }
            BaseHolderDiff holderDiff = doCreateBaseHolderDiff(child1, child2);
            _childList.add(holderDiff);
        }
        // すこし無駄ですが、残ったものを差分として扱います
        for(Iterator<BaseHolder> it = b2List.iterator(); it.hasNext(); ) {
            BaseHolder child2 = it.next();
            BaseHolderDiff holderDiff = doCreateBaseHolderDiff(null, child2);
            _childList.add(holderDiff);
        }
    }

    @Override
    public void setIgnoreDescription(boolean b) {
        // Acts only on a real change, and then copies the new value to every child diff so the
        // whole tree uses one setting.
        if (isIgnoreDescription() != b) {
            super.setIgnoreDescription(b);

            for(int i = 0; i < _childList.size(); i++) {
                BaseHolderDiff holderDiff = _childList.get(i);
                holderDiff.setIgnoreDescription(b);
            }
        }
    }

    @Override
    public void setIgnoreLocation(boolean b) {
        if (isIgnoreLocation() != b) {
            super.setIgnoreLocation(b);

            for(int i = 0; i < _childList.size(); i++) {
                BaseHolderDiff holderDiff = _childList.get(i);
                holderDiff.setIgnoreLocation(b);
            }
        }
    }

    @Override
    public void setIgnoreLink(boolean b) {
        if (isIgnoreLink() != b) {
            super.setIgnoreLink(b);

            for(int i = 0; i < _childList.size(); i++) {
                BaseHolderDiff holderDiff = _childList.get(i);
                holderDiff.setIgnoreLink(b);
            }
        }
    }

    private BaseHolderDiff doCreateBaseHolderDiff(BaseHolder h1, BaseHolder h2) {
        // A new child starts with this binder's current flags, and later changes reach it through
        // the overridden setters.
        BaseHolderDiff diff = createBaseHolderDiff(h1, h2);
        diff.setIgnoreDescription(isIgnoreDescription());
        diff.setIgnoreLocation(isIgnoreLocation());
        diff.setIgnoreLink(isIgnoreLink());
        return diff;
    }

    public abstract Icon getIcon();
    public Binder getBinder1() {
        return (Binder)getPropertyEditable1();
    }
    public Binder getBinder2() {
        return (Binder)getPropertyEditable2();
    }
    public String getName1() {
        return getBinder1() == null ? null : getBinder1().getName();
    }
    public String getName2() {
        return getBinder2() == null ? null : getBinder2().getName();
    }

    protected abstract BaseHolderDiff createBaseHolderDiff(BaseHolder h1, BaseHolder h2);
    public abstract String getChildLabel();

    public List<BaseHolderDiff> getChildList() {
        // Returns the internal list itself, so changes made by a caller affect this diff.
        return _childList;
    }

    @Override
    protected boolean calcModified() {
        Binder b1 = getBinder1();
        Binder b2 = getBinder2();

        // Binders present on only one side are not reported as modified.
        if (b1 == null || b2 == null) return false;
        boolean ret = super.calcModified();
        if (ret) return true;

        // Differing child counts mark the binder as changed before any child diff is inspected.
        if (b1.getChildCount() != b2.getChildCount()) return true;

        for(int i = 0; i < _childList.size(); i++) {
            BaseHolderDiff diff = _childList.get(i);
            // Any child that was added, deleted or modified makes the binder modified.
            if (diff.isAdded() || diff.isDeleted() || diff.isModified()) {
                return true;
            }
        }

        if (!isIgnoreDescription()) {
            Difference diff = DiffUtil.compareDescription(b1.getDescription(), b2.getDescription()
                    , isIgnoreLocation());
            if (diff != null) return true;
        }

        return false;
    }

    @Override
    protected boolean isIgnoreProperty(Property prop1, Property prop2) {
        String propName = prop1.getName();
        if (propName.equals("UpdateDate")) { //$NON-NLS-1$
            // UpdateDate is always ignored, whatever the other settings are.
            return true;
        } else {
            return super.isIgnoreProperty(prop1, prop2);
        }
    }

    @Override
    protected void buildDifference(Difference diff) {
        Binder b1 = getBinder1();
        Binder b2 = getBinder2();

        // Child holder differences are not added here; they are reached through getChildList.
        super.buildDifference(diff);

        if (!isIgnoreDescription()) {
            Difference child = DiffUtil.compareDescription(b1.getDescription(), b2.getDescription()
                    , isIgnoreLocation());
            if (child != null) {
                Difference descDiff = new Difference(this, UI.LABEL_DESCRIPTION, 3);
                descDiff.add(child);
                diff.add(descDiff);
            }
        }
    }

}
