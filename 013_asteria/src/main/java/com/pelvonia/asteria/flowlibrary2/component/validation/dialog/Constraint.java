/*
 * Fixed set of two constraint choices, ANY and ALL, each wrapping a Condition.Constraint value and
 * a resource key for its display name. toString, which combo boxes use for display, gives the
 * localized name after setResources and the bare key before it. get maps a Condition.Constraint
 * back to its wrapper by identity and returns null when nothing matches.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.usutils.Resources;
import com.pelvonia.asteria.validator.conditions.Condition;

import java.util.ArrayList;
import java.util.Iterator;

class Constraint {
	public static final Constraint ANY = new Constraint(Condition.Constraint.ANY, "ANY");
	public static final Constraint ALL = new Constraint(Condition.Constraint.ALL, "ALL");
	
	private static Resources resources;
	
	private Condition.Constraint constraint;
	private String nameResourceTag;
	
	private static ArrayList instances;
	
	private Constraint(Condition.Constraint constraint, String nameResourceTag) {
		this.constraint = constraint;
		this.nameResourceTag = nameResourceTag;
		
		// The field has no initializer, because one would run after ANY and ALL were built and
		// discard them, so the list is created here on first use.
		if (instances == null)
			instances = new ArrayList();
		instances.add(this);
	}
	
	public static void setResources(Resources resources) {
		Constraint.resources = resources;
	}
	
	public String toString() {
		return resources != null ? resources.getString(nameResourceTag) :
			nameResourceTag;
	}
	
	public Condition.Constraint getConstraint() {
		return constraint;
	}
	
	public static Constraint get(Condition.Constraint constraint) {
		Iterator iter = instances.iterator();
		while (iter.hasNext()) {
			Constraint thisConstraint = (Constraint)iter.next();
			if (thisConstraint.constraint == constraint)
				return thisConstraint;
		}
		return null;
	}
}
