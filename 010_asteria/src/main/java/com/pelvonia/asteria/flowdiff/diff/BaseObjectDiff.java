/*
 * Compares two flow objects, either of which may be null, and reports both whether they differ and
 * which parts differ. calcModified gives a yes/no answer by checking, in turn, the inherited
 * properties, the named additional properties in both directions and the description, and it stops
 * at the first difference. buildDifference walks the same parts but adds a child Difference for
 * each one it finds. Protected helpers let subclasses compare connector links and build per-link
 * entries. The ignore flags for location, links and description come from the superclass.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseObjectDiff extends PropertyEditableDiff {

	public BaseObjectDiff(BaseObject obj1, BaseObject obj2) {
		super(obj1, obj2);
	}

	public BaseObject getBaseObject1() {
		return (BaseObject)getPropertyEditable1();
	}

	public BaseObject getBaseObject2() {
		return (BaseObject)getPropertyEditable2();
	}

	public String getName1() {
		return getBaseObject1() == null ? null : getBaseObject1().getName();
	}

	public String getName2() {
		return getBaseObject2() == null ? null : getBaseObject2().getName();
	}

	/**
	 * Prefers the second object and falls back to the first, so an entry that exists only on the
	 * first side still yields an object; getNewerName needs at least one side to be non-null.
	 */
	public BaseObject getNewerObject() {
		return getBaseObject2() != null ? getBaseObject2() : getBaseObject1();
	}

	public String getNewerName() {
		return getNewerObject().getName();
	}

	public String getIconFileName1() {
		return getIconFileName(getBaseObject1());
	}

	public String getIconFileName2() {
		return getIconFileName(getBaseObject2());
	}

	/**
	 * The object must be non-null; an object without metadata gets an empty icon name rather than
	 * null.
	 */
	private String getIconFileName(BaseObject obj) {
		BaseObjectMetaData meta = obj.getMetaData();
		return (meta != null) ? meta.getDefaultIcon() : "";
	}

	public String getObjectName1() {
		return getObjectName(getBaseObject1());
	}

	public String getObjectName2() {
		return getObjectName(getBaseObject2());
	}

	/**
	 * Without metadata the object's own getObjectName is used, so a display name is still
	 * returned.
	 */
	private String getObjectName(BaseObject obj) {
		BaseObjectMetaData meta = obj.getMetaData();
		return (meta != null) ? meta.getDisplayName() : obj.getObjectName();
	}

	@Override
	protected boolean isIgnoreProperty(Property prop1, Property prop2) {
		String propName = prop1.getName();
		// Position changes follow the ignore-location setting instead of the general property
		// rule.
		if (propName.equals("Location")) { //$NON-NLS-1$
			return isIgnoreLocation();
		} else {
			return super.isIgnoreProperty(prop1, prop2);
		}
	}

	@Override
	protected boolean calcModified() {
		BaseObject b1 = getBaseObject1();
		BaseObject b2 = getBaseObject2();
		// A one-sided pair is not counted as modified here, so added and deleted entries are told
		// apart from changed ones.
		if (b1 == null || b2 == null) return false;
		
		// プロパティの差分を再帰的にみていく
        boolean ret = super.calcModified();
		if (ret) return true;

		// 追加プロパティの差分をみていく
		for(Iterator it = b1.getAdditionalProperties(); it.hasNext(); ) {
			AdditionalPropertyInterface api1 = (AdditionalPropertyInterface)it.next();
			AdditionalPropertyInterface api2 = b2.getAdditionalProperty(api1.getName());
			if (api2 == null) return true;

			Difference diff = api1.getDifference(api2);
			if (diff != null) return true;
		}

		// 2と1の方では追加プロパティを集めます
		for(Iterator it = b2.getAdditionalProperties(); it.hasNext(); ) {
			AdditionalPropertyInterface api2 = (AdditionalPropertyInterface)it.next();
			AdditionalPropertyInterface api1 = b1.getAdditionalProperty(api2.getName());
			if (api1 == null) return true;
		}

		// 説明をみます
		if (!isIgnoreDescription()) {
			// The ignore-location flag is passed on, so description comparison can leave out
			// position data in the same way.
			Difference diff = DiffUtil.compareDescription(b1.getDescription(), b2.getDescription(), isIgnoreLocation());
			if (diff != null) return true;
		}

		return false;
	}

	@Override
	protected void buildDifference(Difference diff) {
		BaseObject b1 = getBaseObject1();
		BaseObject b2 = getBaseObject2();

		// プロパティの差分を再帰的にみていく
        super.buildDifference(diff);

		// 追加プロパティの差分をみていく
		for(Iterator it = b1.getAdditionalProperties(); it.hasNext(); ) {
			AdditionalPropertyInterface api1 = (AdditionalPropertyInterface)it.next();
			AdditionalPropertyInterface api2 = b2.getAdditionalProperty(api1.getName());
			if (api2 == null) {
				// Code 2 marks an entry present only on the first side, which matches the "to
				// delete" case in ComponentDiff.
				Difference child = new Difference(api1, api1.getDisplayName(), 2);
				diff.add(child);
			}

			Difference child = api1.getDifference(api2);
			if (child != null) diff.add(child);
		}

		// 2と1の方では追加プロパティを集めます
		for(Iterator it = b2.getAdditionalProperties(); it.hasNext(); ) {
			AdditionalPropertyInterface api2 = (AdditionalPropertyInterface)it.next();
			AdditionalPropertyInterface api1 = b1.getAdditionalProperty(api2.getName());
			if (api1 == null) {
				// Code 1 marks an entry present only on the second side, which is the "to add"
				// case.
				Difference child = new Difference(api2, api2.getDisplayName(), 1);
				diff.add(child);
			}
		}

		// 説明をみます
		if (!isIgnoreDescription()) {
			Difference child = DiffUtil.compareDescription(b1.getDescription(), b2.getDescription(), isIgnoreLocation());
			if (child != null) {
				// Description differences are grouped under one labelled node with code 3, the
				// code used for changed entries.
				Difference descDiff = new Difference(this, UI.LABEL_DESCRIPTION, 3);
				descDiff.add(child);
				diff.add(descDiff);
			}
		}
	}

    /**
     * Returns true when the connectors match, pairing them by iteration order. For example, links
     * to peers A and B against links to B and A fail this positional check unless isIgnoreLink
     * skips that pair.
     */
    protected boolean checkConnectors(Iterator it1, Iterator it2) {
		while (it1.hasNext() && it2.hasNext()) {
			Connector con1 = (Connector)it1.next();
			Connector con2 = (Connector)it2.next();

			if (isIgnoreLink(con1, con2)) continue;
			
			if (con1.getLinkCount() != con2.getLinkCount()) return false;
			for(int i = 0; i < con1.getLinkCount(); i++) {
				Link link1 = con1.getLink(i);
				Link link2 = con2.getLink(i);
				// The peer is whichever end of the link is not this connector, so the check works
				// for links in both directions.
				Connector con3 = (link1.getStartConnector() == con1) ? link1.getEndConnector() : link1.getStartConnector();
				Connector con4 = (link2.getStartConnector() == con2) ? link2.getEndConnector() : link2.getStartConnector();
				if (!compare(con3.getPresentationName(), con4.getPresentationName())) return false;
			}
		}
		// An extra connector on either side counts as a mismatch.
		if (it1.hasNext() || it2.hasNext()) return false;

        return true;
    }

    /**
     * Returns true only when the ignore-link flag is set, the link counts are equal and every peer
     * name of con2 appears among con1's peer names. For example, [A,B] against [B,A] gives the set
     * {A,B}, both names are found, and the pair is skipped.
     */
    private boolean isIgnoreLink(Connector con1, Connector con2) {
		if (!isIgnoreLink()) return false;
    	if (con1.getLinkCount() != con2.getLinkCount()) return false;
		// 順番が異なる場合も許可する
		Set set = new HashSet();
		for(int i = 0; i < con1.getLinkCount(); i++) {
			Link link = con1.getLink(i);
			Connector con3 = (link.getStartConnector() == con1) ? link.getEndConnector() : link.getStartConnector();
			set.add(con3.getPresentationName());
		}
    	for(int i = 0; i < con2.getLinkCount(); i++) {
			Link link = con2.getLink(i);
			Connector con4 = (link.getStartConnector() == con2) ? link.getEndConnector() : link.getStartConnector();
  			if (!set.contains(con4.getPresentationName())) return false;
    	}
    	return true;
    }

    /**
     * The first element of cs1's connector array is paired with cs2's default connector, and the
     * remaining connectors are matched by name. Connectors that are not found get code 2, and the
     * label prefers the alias over the presentation name.
     */
    protected void buildDifference(Difference diff, ConnectorSet cs1, ConnectorSet cs2, boolean bInput)
    {
		// DefaultのConnectorの差分
		Connector[] icons = cs1.getConnectors();
		buildDifference(diff, icons[0], cs2.getDefaultConnector(), bInput);

		// Configurationの差分
		for(int i = 1; i < icons.length; i++) {
    		Connector con1 = icons[i];
    		Connector con2 = cs2.getConnector(con1.getName());
    		if (con2 == null) {
    			Difference child = new Difference(con1
    					, (con1.getAlias() != null) ? con1.getAlias() : con1.getPresentationName()
    					, 2);
    			diff.add(child);
    		} else {
	    		buildDifference(diff, con1, con2, bInput);
    		}
		}
		// The second pass only reports connectors that cs1 lacks, since matched ones were already
		// compared above.
		icons = cs2.getConnectors();
		for(int i = 1; i < icons.length; i++) {
    		Connector con2 = icons[i];
    		Connector con1 = cs1.getConnector(con2.getName());
    		if (con1 == null) {
    			Difference child = new Difference(con2
    					, (con2.getAlias() != null) ? con2.getAlias() : con2.getPresentationName()
    					, 1);
    			diff.add(child);
    		}
    	}
    }

    /**
     * Compares links by index. bInput picks the start connector of each link, and otherwise the
     * end connector. For example, with 3 links against 5, indices 0 to 2 are compared, and indices
     * 3 and 4 are reported as added with the labels 4 and 5.
     */
    private void buildDifference(Difference diff, Connector con1, Connector con2, boolean bInput)
    {
		if (isIgnoreLink(con1, con2)) return;

		// linkの比較を行います
		// 1と2の共通部分
		final int len = Math.min(con1.getLinkCount(), con2.getLinkCount());
		for(int i = 0; i < len; i++) {
			Link link1 = con1.getLink(i);
			Link link2 = con2.getLink(i);
			Connector con3 = bInput ? link1.getStartConnector() : link1.getEndConnector();
			Connector con4 = bInput ? link2.getStartConnector() : link2.getEndConnector();
			// Labels are one-based: the mapping label plus i+1.
			if (!compare(con3.getPresentationName(), con4.getPresentationName())) {
				Difference child = new Difference(link1
						, (bInput ? UI.MAPPING_INPUT : UI.MAPPING_OUTPUT) + Integer.toString(i+1)
						, 3);
				child.setOldValue(con3.getPresentationName());
				child.setNewValue(con4.getPresentationName());
				diff.add(child);
			}
		}
		
		// 1と2で要素数が異なる場合は以下を実行します
		if (con1.getLinkCount() == con2.getLinkCount()) return;

		final int len2 = Math.max(con1.getLinkCount(), con2.getLinkCount());
		// bAdd decides which side owns the surplus links and whether each entry gets code 1 with a
		// new value or code 2 with an old value.
		final boolean bAdd = con2.getLinkCount() > con1.getLinkCount();
		for(int i = len; i < len2; i++) {
			Link link = bAdd ? con2.getLink(i) : con1.getLink(i);
			Connector con3 = bInput ? link.getStartConnector() : link.getEndConnector();
			Difference child = new Difference(link
					, (bInput ? UI.MAPPING_INPUT : UI.MAPPING_OUTPUT) + Integer.toString(i+1)
					, bAdd ? 1 : 2);
			if (bAdd)
				child.setNewValue(con3.getPresentationName());
			else
				child.setOldValue(con3.getPresentationName());
			diff.add(child);
		}
    }

}
