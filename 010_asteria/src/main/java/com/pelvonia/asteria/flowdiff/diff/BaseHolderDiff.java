/*
 * Compares two versions of a holder of flow objects, where either version may be null when the
 * whole holder was added or removed. It pairs the holder's child objects by name into
 * BaseObjectDiff entries and paints borders and links with add, delete or change colours for the
 * diff viewer. Link colours are painted once, in the constructor, and only when both versions
 * exist. The child list is built lazily on first use, and each ignore flag is pushed down to every
 * child and triggers a border repaint. calcModified, isVisualChanged and buildDifference all read
 * that child list and the same ignore flags.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.DiffConstants;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <code>BaseHolderDiff</code>는 두개의 버전이 다른 <code>BaseHolder</code>를 비교하기 위한 클래스
 * </p>
 * @see BaseHolder
 */
public abstract class BaseHolderDiff extends PropertyEditableDiff {
    /**
     * Null until the first call to getChildList or getBaseObjectDiff builds it; after that it
     * holds one entry per child object in either version and is never rebuilt.
     */
    private List<BaseObjectDiff> _childList;

    /**
     * Link colouring needs both holders because resetLinkColor reads links from both sides without
     * null checks, so a one-sided diff leaves link colours untouched.
     */
    public BaseHolderDiff(BaseHolder holder1, BaseHolder holder2) {
        super(holder1, holder2);
        if (holder1 != null && holder2 != null) {
            resetLinkColor();
        }
    }

    public BaseHolder getBaseHolder1() {
        return (BaseHolder)getPropertyEditable1();
    }

    public BaseHolder getBaseHolder2() {
        return (BaseHolder)getPropertyEditable2();
    }

    @Override
    public String getName1() {
        return (getBaseHolder1() == null)? null : getBaseHolder1().getName();
    }

    @Override
    public String getName2() {
        return (getBaseHolder2() == null)? null : getBaseHolder2().getName();
    }

    public String getHtmlId1() {
        return getHtmlId(getBaseHolder1());
    }

    public String getHtmlId2() {
        return getHtmlId(getBaseHolder2());
    }

    /**
     * Gives "F" plus the holder's 1-based position within its owner binder, so the holder at index
     * 0 gets "F1"; a missing holder gives null.
     */
    private String getHtmlId(BaseHolder h) {
        if (h == null) return null;
        int idx = h.getOwnerBinder().indexOfChild(h);
        return "F" + Integer.toString(idx + 1);
    }

    public String getChildHtmlId1(String name) {
        return getChildHtmlId(getBaseHolder1(), name);
    }

    public String getChildHtmlId2(String name) {
        return getChildHtmlId(getBaseHolder2(), name);
    }

    /**
     * Gives "C" plus the 1-based position of the named child within the holder, or null when the
     * holder is missing or has no child with that name.
     */
    protected String getChildHtmlId(BaseHolder h, String name) {
        if (h == null) return null;
        BaseObject child = h.getObject(name);
        if (child == null) return null;
        return "C" + Integer.toString(h.indexOfObject(child) + 1);
    }

    public String getChildAreaCoords1(String name) {
        return getChildAreaCoords(getBaseHolder1(), name);
    }

    public String getChildAreaCoords2(String name) {
        return getChildAreaCoords(getBaseHolder2(), name);
    }

    /**
     * Subclasses compute the coordinate string for the named child's area in the given holder
     * version.
     */
    protected abstract String getChildAreaCoords(BaseHolder h, String name);

    /**
     * <p>
     * Description 을 비교대상에서 제외하기 위해 사용<br>
     * true 로 입력하는 경우 Diff viewer 에서 description 은 차이가 없다는 가정으로 모든 작업을 수행한다<br>
     * BaseHolder, BaseObject 의 description 을 찾아서 modified 판단기준에 사용하지 않는다
     * </p>
     *
     * @param ignore 변수 값이 true 이면 비교하지 않고, false 이면 비교한다.
     */
    @Override
    public void setIgnoreDescription(boolean ignore) {
        // Only a real change of the flag does any work, so repeated calls with the same value do
        // not repaint. Each child gets the flag before its border is repainted, because the
        // child's modified state can depend on it.
        if (isIgnoreDescription() != ignore) {
            super.setIgnoreDescription(ignore);
            if (_childList != null) {
                for (int i = 0; i < _childList.size(); i++) {
                    BaseObjectDiff child = _childList.get(i);
                    child.setIgnoreDescription(ignore);
                    resetObjectBorder(child);
                }
            }
        }
    }

    /**
     * <p>
     * Location 을 비교대상에서 제외하기 위해 사용<br>
     * true 로 입력하는 경우 Diff viewer 에서 location 은 차이가 없다는 가정으로 모든 작업을 수행한다<br>
     * BaseObject 의 location 을 찾아서 modified 판단기준에 사용하지 않는다
     * </p>
     *
     * @param ignore 변수 값이 true 이면 비교하지 않고, false 이면 비교한다.
     */
    @Override
    public void setIgnoreLocation(boolean ignore) {
        // Same pattern as setIgnoreDescription: children take the new flag first, then their
        // borders are recomputed from the updated modified state.
        if (isIgnoreLocation() != ignore) {
            super.setIgnoreLocation(ignore);
            if (_childList != null) {
                for (int i = 0; i < _childList.size(); i++) {
                    BaseObjectDiff child = _childList.get(i);
                    child.setIgnoreLocation(ignore);
                    resetObjectBorder(child);
                }
            }
        }
    }

    /**
     * <p>
     * Link connection 을 비교대상에서 제외하기 위해 사용<br>
     * true 로 입력하는 경우 Diff viewer 에서 link connection 은 차이가 없다는 가정으로 모든 작업을 수행한다<br>
     * Link 의 connection 연결 객체를 찾아서 modified 판단기준에 사용하지 않는다
     * </p>
     *
     * @param ignore 변수 값이 true 이면 비교하지 않고, false 이면 비교한다.
     */
    @Override
    public void setIgnoreLink(boolean ignore) {
        // Same pattern again for link comparison, so every child border reflects the current link
        // setting.
        if (isIgnoreLink() != ignore) {
            super.setIgnoreLink(ignore);
            if (_childList != null) {
                for (int i = 0; i < _childList.size(); i++) {
                    BaseObjectDiff child = _childList.get(i);
                    child.setIgnoreLink(ignore);
                    resetObjectBorder(child);
                }
            }
        }
    }

    /**
     * Added and deleted children keep the colour given when they were created. Only matched
     * children reach the other branches, so both objects exist there: modified ones get the change
     * colour on both sides, and the rest have their border colour cleared with null.
     */
    private void resetObjectBorder(BaseObjectDiff child) {
        if (child.isAdded() || child.isDeleted()) {
            // do nothing
        } else if (child.isModified()) {
            child.getBaseObject1().setBorderColor(DiffConstants.COLOR_CHANGE);
            child.getBaseObject2().setBorderColor(DiffConstants.COLOR_CHANGE);
        } else {
            child.getBaseObject1().setBorderColor(null);
            child.getBaseObject2().setBorderColor(null);
        }
    }

    /**
     * Prefers the second version's name and falls back to the first when the holder exists only in
     * the first version.
     */
    public String getNewerName() {
        return (getBaseHolder2() != null)? getBaseHolder2().getName() : getBaseHolder1().getName();
    }

    /**
     * @return 비교 작업을 수행한 이후부터 BaseHolder 에 소속된 모든 포함된 객체 list
     * @see BaseHolder
     */
    public List<BaseObjectDiff> getChildList() {
        // The first call builds the list, so later calls return the same list instance.
        if (_childList == null) {
            buildList();
        }
        return _childList;
    }

    /**
     * @return 비교 작업을 수행한 이후부터 BaseHolder 에 소속된 객체중 변경된 객체의 갯수를 리턴
     * @see BaseHolder
     */
    public int getModifiedChildCount(boolean bAdd, boolean bDel, boolean bMod) {
        // Each flag is tested on its own, so one child can be counted once for each enabled flag
        // it matches. With all three flags false the result is always 0.
        int ret = 0;

        List<BaseObjectDiff> list = getChildList();
        for (int i = 0; i < list.size(); i++) {
            BaseObjectDiff diff = list.get(i);
            if (bAdd && diff.isAdded()) { ret++; }
            if (bDel && diff.isDeleted()) { ret++; }
            if (bMod && diff.isModified()) { ret++; }
        }
        return ret;
    }

    /**
     * The holder's ignore flags are copied to the new child before the colour choice, so
     * isModified is judged under the same settings as the holder. No border colour is set when a
     * whole holder version is missing.
     */
    private BaseObjectDiff doCreateBaseObjectDiff(BaseObject h1, BaseObject h2) {
        BaseObjectDiff diff = createBaseObjectDiff(h1, h2);
        diff.setIgnoreDescription(isIgnoreDescription());
        diff.setIgnoreLocation(isIgnoreLocation());
        diff.setIgnoreLink(isIgnoreLink());
        if (getBaseHolder1() == null || getBaseHolder2() == null) {
            // Do nothing
        } else if (diff.isAdded()) {
            h2.setBorderColor(DiffConstants.COLOR_ADD);
        } else if (diff.isDeleted()) {
            h1.setBorderColor(DiffConstants.COLOR_DELETE);
        } else if (diff.isModified()) {
            h1.setBorderColor(DiffConstants.COLOR_CHANGE);
            h2.setBorderColor(DiffConstants.COLOR_CHANGE);
        }
        return diff;
    }

    /**
     * BaseHolder 에 소속된 특정 BaseObject 객체가 변경된 diff 객체를 리턴
     * @see BaseObjectDiff
     * @see BaseHolder
     * @see BaseObject
     */
    public BaseObjectDiff getBaseObjectDiff(BaseObject obj) {
        // Same lazy build as getChildList, so a lookup works before the list has been requested.
        if (_childList == null) {
            buildList();
        }
        for (int i = 0; i < _childList.size(); i++) {
            BaseObjectDiff diff = _childList.get(i);
            // Matches by object identity on either side and returns the first entry holding the
            // object, or null when the object belongs to neither version.
            if ((diff.getBaseObject1() == obj) || (diff.getBaseObject2() == obj)) {
                return diff;
            }
        }
        return null;
    }

    protected abstract BaseObjectDiff createBaseObjectDiff(BaseObject obj1, BaseObject obj2);

    /**
     * Entries follow the first version's order, then the unmatched objects of the second version
     * in their own order. For example, first {A, B} and second {B, C} give (A, null), (B, B),
     * (null, C).
     */
    private void buildList() {
        _childList = new ArrayList<BaseObjectDiff>();

        BaseHolder b1 = getBaseHolder1();
        BaseHolder b2 = getBaseHolder2();
        // When one version is missing, every child of the other version becomes a one-sided entry.
        if (b1 == null) {
            Iterator it = b2.objects();
            while (it.hasNext()) {
                BaseObject obj = (BaseObject)it.next();
                _childList.add(doCreateBaseObjectDiff(null, obj));
            }
        } else if (b2 == null) {
            Iterator it = b1.objects();
            while (it.hasNext()) {
                BaseObject obj = (BaseObject)it.next();
                _childList.add(doCreateBaseObjectDiff(obj, null));
            }
        } else {
            // A working copy of the second version's objects; each one matched by name is removed,
            // so whatever remains afterwards exists only in the second version.
            List<BaseObject> b2List = new LinkedList<BaseObject>();
            Iterator it = b2.objects();
            while (it.hasNext()) {
                b2List.add((BaseObject)it.next());
            }

            it = b1.objects();
            while (it.hasNext()) {
                BaseObject obj1 = (BaseObject)it.next();
                // Matching is by name only, so a renamed object appears as one deleted entry and
                // one added entry.
                BaseObject obj2 = b2.getObject(obj1.getName());
                if (obj2 != null) {
                    b2List.remove(obj2);
                }
                _childList.add(doCreateBaseObjectDiff(obj1, obj2));
            }

            it = b2List.iterator();
            while (it.hasNext()) {
                BaseObject obj2 = (BaseObject)it.next();
                _childList.add(doCreateBaseObjectDiff(null, obj2));
            }
        }
    }

    /**
     * Looks only at visible drawing features. Cheap count checks come first and return early, then
     * each child pair, then the holder's own descriptions. A one-sided holder reports no visual
     * change.
     */
    public boolean isVisualChanged() {
        BaseHolder b1 = getBaseHolder1();
        BaseHolder b2 = getBaseHolder2();
        if ((b1 == null) || (b2 == null)) {
            return false;
        }

        if (b1.getObjectCount() != b2.getObjectCount()) {
            return true;
        }

        if (b1.getLinkCount() != b2.getLinkCount()) {
            return true;
        }

        if (b1.getDescriptionCount() != b2.getDescriptionCount()) {
            return true;
        }

        List<BaseObjectDiff> list = getChildList();
        for (int i = 0; i < list.size(); i++) {
            BaseObjectDiff diff = list.get(i);
            // Returning here means the lines below only see matched pairs, so both objects are
            // present.
            if (diff.isAdded() || diff.isDeleted()) {
                return true;
            }

            BaseObject obj1 = diff.getBaseObject1();
            BaseObject obj2 = diff.getBaseObject2();
            Rectangle r1 = obj1.getBounds();
            Rectangle r2 = obj2.getBounds();
            // Position counts only when location is not ignored, but a change in width or height
            // always counts.
            if (!isIgnoreLocation() && ((r1.x != r2.x) || (r1.y != r2.y))) {
                return true;
            }
            if ((r1.height != r2.height) || (r1.width != r2.width)) {
                return true;
            }

            if (!isIgnoreDescription() && !compare(obj1.getDescription(), obj2.getDescription())) {
                return true;
            }

            if (!compare(obj1.getLayer(), obj2.getLayer())) {
                return true;
            }

            Iterator it1 = obj1.getConnectors();
            Iterator it2 = obj2.getConnectors();
            // Connectors are paired in iteration order. If one object has more connectors than the
            // other, the leftover check below reports a change.
            while (it1.hasNext() && it2.hasNext()) {
                Connector con1 = (Connector)it1.next();
                Connector con2 = (Connector)it2.next();
                if (!compareConnector(con1, con2)) {
                    return true;
                }
            }
            if (it1.hasNext() || it2.hasNext()) {
                return true;
            }
        }

        // Holder descriptions are paired in order when descriptions are compared, and a longer
        // list on either side counts as a change.
        if (!isIgnoreDescription()) {
            Iterator<Description> it1 = b1.descriptions();
            Iterator<Description> it2 = b2.descriptions();
            while (it1.hasNext() && it2.hasNext()) {
                Description desc1 = it1.next();
                Description desc2 = it2.next();
                if (!compare(desc1, desc2)) {
                    return true;
                }
            }
            if (it1.hasNext() || it2.hasNext()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A pair of connectors matches only if direction, link count, location, name and the owner's
     * state all agree, and every link at the same index leads to a far connector that DiffUtil
     * accepts under the current link setting.
     */
    protected boolean compareConnector(Connector con1, Connector con2) {
        if (con1.isInputConnector() != con2.isInputConnector()) {
            return false;
        }
        if (con1.getLinkCount() != con2.getLinkCount()) {
            return false;
        }
        if (con1.getLocation() != con2.getLocation()) {
            return false;
        }

        if (!compare(con1.getName(), con2.getName())) {
            return false;
        }

        String state1 = (con1.getOwner() != null)? con1.getOwner().getState() : null;
        String state2 = (con2.getOwner() != null)? con2.getOwner().getState() : null;
        if (!compare(state1, state2)) {
            return false;
        }

        Connector con3, con4;
        for (int i = 0; i < con1.getLinkCount(); i++) {
            Link link1 = con1.getLink(i);
            Link link2 = con2.getLink(i);
            // The far end is whichever end of the link is not this connector, so links in either
            // direction are handled.
            con3 = (link1.getStartConnector() == con1)? link1.getEndConnector() : link1.getStartConnector();
            con4 = (link2.getStartConnector() == con2)? link2.getEndConnector() : link2.getStartConnector();
            if (!DiffUtil.compareConnectorName(con3, con4, isIgnoreLink())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean calcModified() {
        BaseHolder b1 = getBaseHolder1();
        BaseHolder b2 = getBaseHolder2();
        if ((b1 == null) || (b2 == null)) {
            return false;
        }

        boolean ret = super.calcModified();
        if (ret) {
            return true;
        }

        if (b1.getObjectCount() != b2.getObjectCount()) {
            return true;
        }

        if (b1.getLinkCount() != b2.getLinkCount()) {
            return true;
        }

        List<BaseObjectDiff> list = getChildList();
        for (int i = 0; i < list.size(); i++) {
            BaseObjectDiff diff = list.get(i);
            if (diff.isAdded() || diff.isDeleted() || diff.isModified()) {
                return true;
            }
        }

        if (!isIgnoreDescription()) {
            // The holder's own description is compared first, then the list of extra descriptions
            // by count and by pairs in order, all respecting the location flag.
            Difference diff = DiffUtil.compareDescription(b1.getDescription(), b2.getDescription(), isIgnoreLocation());
            if (diff != null) {
                return true;
            }
            if (b1.getDescriptionCount() != b2.getDescriptionCount()) {
                return true;
            }
            Iterator<Description> it1 = b1.descriptions();
            Iterator<Description> it2 = b2.descriptions();
            while (it1.hasNext() && it2.hasNext()) {
                Description d1 = it1.next();
                Description d2 = it2.next();
                Difference d = DiffUtil.compareDescription(d1, d2, isIgnoreLocation());
                if (d != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void buildDifference(Difference diff) {
        BaseHolder b1 = getBaseHolder1();
        BaseHolder b2 = getBaseHolder2();
        if ((b1 == null) || (b2 == null)) {
            return;
        }

        super.buildDifference(diff);

        if (!isIgnoreDescription()) {
            Difference descDiff = new Difference(this, UI.LABEL_DESCRIPTION, 3);
            Difference child = DiffUtil.compareDescription(b1.getDescription(), b2.getDescription(), isIgnoreLocation());
            if (child != null) {
                descDiff.add(child);
            }

            Iterator<Description> it1 = b1.descriptions();
            Iterator<Description> it2 = b2.descriptions();
            // Unlike calcModified, this loop runs to the end of the longer list and passes null
            // for the side that has run out, so surplus descriptions still produce entries.
            while (it1.hasNext() || it2.hasNext()) {
                Description d1 = null;
                Description d2 = null;
                if (it1.hasNext()) {
                    d1 = it1.next();
                }
                if (it2.hasNext()) {
                    d2 = it2.next();
                }
                child = DiffUtil.compareDescription(d1, d2, isIgnoreLocation());
                if (child != null) {
                    descDiff.add(child);
                }
            }

            if (descDiff.hasChildren()) {
                diff.add(descDiff);
            }
        }
    }

    /**
     * Indexes each version's links by the presentation name of the link's end connector; several
     * links into one connector share one key. Connectors found only in the first version have all
     * their links painted with the delete colour, and those found only in the second with the add
     * colour. Matched pairs are removed from the second map, so only second-only connectors remain
     * for the final loop.
     */
    private void resetLinkColor() {
        BaseHolder b1 = getBaseHolder1();
        BaseHolder b2 = getBaseHolder2();
        Map m1 = new HashMap();
        Map m2 = new HashMap();

        Connector con;
        Iterator it = b1.links();
        while (it.hasNext()) {
            Link link = (Link)it.next();
            con = link.getEndConnector();
            String key = con.getPresentationName();
            m1.put(key, con);
        }

        it = b2.links();
        while (it.hasNext()) {
            Link link = (Link)it.next();
            con = link.getEndConnector();
            String key = con.getPresentationName();
            m2.put(key, con);
        }

        // 먼저 두개의 링크를 비교하여 상태를 표시함
        it = m1.values().iterator();
        while (it.hasNext()) {
            Connector con1 = (Connector)it.next();
            Connector con2 = (Connector)m2.remove(con1.getPresentationName());
            if (con2 == null) {
                for (int i = 0; i < con1.getLinkCount(); i++) {
                    con1.getLink(i).setColor(DiffConstants.COLOR_DELETE);
                }
                continue;
            }
            resetLinkColor(con1, con2);
        }

        it = m2.values().iterator();
        while (it.hasNext()) {
            Connector con2 = (Connector)it.next();
            for (int i = 0; i < con2.getLinkCount(); i++) {
                con2.getLink(i).setColor(DiffConstants.COLOR_ADD);
            }
        }
    }

    /**
     * Links are compared by index up to the shorter count, using the names of their start
     * connectors; pairs that differ get the change colour on both sides. Surplus links on the
     * longer side get the delete colour when the first connector is longer and the add colour when
     * the second is. For example, 3 links against 1: index 0 is compared, then links 1 and 2 of
     * the first connector get the delete colour.
     */
    protected void resetLinkColor(Connector con1, Connector con2) {
        int len = Math.min(con1.getLinkCount(), con2.getLinkCount());
        for (int i = 0; i < len; i++) {
            Link l1 = con1.getLink(i);
            Link l2 = con2.getLink(i);
            if (!DiffUtil.compareConnectorName(l1.getStartConnector(), l2.getStartConnector(), isIgnoreLink())) {
                l1.setColor(DiffConstants.COLOR_CHANGE);
                l2.setColor(DiffConstants.COLOR_CHANGE);
            }
        }

        if (con1.getLinkCount() == con2.getLinkCount()) {
            return;
        }

        Color c = DiffConstants.COLOR_DELETE;
        Connector con = con1;
        int len2 = con1.getLinkCount();

        if (con2.getLinkCount() > con1.getLinkCount()) {
            c = DiffConstants.COLOR_ADD;
            con = con2;
            len2 = con2.getLinkCount();
        }

        for (int i = len; i < len2; i++) {
            con.getLink(i).setColor(c);
        }
    }
}
