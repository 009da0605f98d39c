/*
 * Holds an SQLBuilder model as an editable property, accepting only SQLBuilder values or null. It
 * reads and writes the model as a child element in the owning element's namespace through
 * SQLBuilderParser and SQLBuilderSerializer. Cloning gives the copy its own cloned model, and
 * equality compares the SELECT SQL generated from each model instead of the model objects.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilderParser;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilderSerializer;
import com.pelvonia.asteria.sqlbuilder.model.SQLContext;
import com.pelvonia.asteria.sqlbuilder.model.SelectStatement;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.AbstractProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class SQLBuilderProperty extends AbstractProperty {
    public static final String PROPERTY_TYPE="SQLBuilder";
    public String getType(){
        return PROPERTY_TYPE;
    }
	
	public SQLBuilderProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}
	

	public SQLBuilderProperty(String name) {
		super(name);
	}
	
	public UndoableEdit setValue(Object o, boolean canUndo) throws PropertyException {
		// Null is accepted and clears the value; any other non-SQLBuilder object is rejected, with
		// its toString as the message.
		if(o!=null && !(o instanceof SQLBuilder)) {
			throw new PropertyException(o.toString());
		} else {
			return doSetValue(o, canUndo);
		}
	}
	
	/**
	 * Text input sets nothing and yields no undo edit.
	 */
	public UndoableEdit setValueAsString(String o, boolean canUndo) throws PropertyException {
		return null;
	}
	
	public void assign(Element el){
		String nsuri=el.getNamespaceURI();
		Element elBuilder=DOMUtil.getChildNS(el, nsuri, "SQLBuilder");
		try {
			// A missing SQLBuilder child clears the value without undo; a PropertyException from
			// either branch is only printed, not rethrown.
			if(elBuilder==null){
				setValue(null, false);
			} else {
				SQLBuilderParser parser=new SQLBuilderParser(nsuri);
				setValue(parser.parse(elBuilder));			
			}
		} catch (PropertyException e) {
			e.printStackTrace();
		}
	}
	
	public void assignTo(Element el) {
		el.setAttribute("name",getName());
		// The name and designer attributes are written even for a null value; only the SQLBuilder
		// child is skipped then.
		el.setAttribute("designer",Boolean.TRUE.toString());
		SQLBuilder builder=(SQLBuilder)getValue();
		if(builder==null){
			return;
		}
		String nsuri=el.getNamespaceURI();
		final String prefix = el.getPrefix();
		// The child uses the element's own prefix and namespace, which is the namespace assign
		// passes to getChildNS when reading it back.
		SQLBuilderSerializer ser=new SQLBuilderSerializer(el.getOwnerDocument(), prefix, nsuri);
		Element elBuilder=ser.serialize(builder);
		el.appendChild(elBuilder);
	}
	
	protected void doClone(AbstractProperty prop) {
		SQLBuilder value=(SQLBuilder)getValue();
		if(value!=null){
			try {
				// Sets a clone without undo so the copy does not share this property's model
				// object.
				prop.setValue(value.clone(),false);
			} catch (PropertyException e) {
				throw new IllegalStateException();
			}
		}
	}
	
	public boolean valueEquals(final Property prop){
		Object v1,v2;
		v1=this.getValue();
		v2=prop.getValue();
		if(v1==null){
			return v2==null;
		}
		if(v2==null){
			return false;
		}
		if(!v1.getClass().equals(v2.getClass())){
			return false;
		}
		SQLBuilder sb1=(SQLBuilder)v1;
		SQLBuilder sb2=(SQLBuilder)v2;
		// いまのとこ、SelectのSQLを比較すればだいたい問題ないはず
		SelectStatement ss=new SelectStatement();
		String sql1=ss.getSQL(new SQLContext(sb1));
		String sql2=ss.getSQL(new SQLContext(sb2));
		if(sql1==null){
			return sql2==null;
		}
		return sql1.equals(sql2);
	}	
	
	
	protected Difference doGetDifference(Property prop){
		return new Difference(this,getDisplayName(),3);
	}	
	
}
