/*
 * Keeps a component's output stream variables equal to its Cookie fields followed by its Header
 * fields whenever either category gains, loses or changes an item. Each such event merges both
 * categories' synchronized field definitions and imports the result into the default output
 * connector's stream variables. It then records two undo steps on the event: the import's own edit
 * and the item command from HttpStartCategoryPropertyCommand.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

/**
 * カテゴリ追加時に各項目のFieldDefが自動追加されるリスナー
 * 
 */
public class HttpStartCategoryPropertyListener implements CategoryPropertyListener {

	public void itemAdded(CategoryPropertyEvent e) {
		process(e);
	}

	public void itemRemoved(CategoryPropertyEvent e) {
		process(e);
	}

	public void propertyChanged(CategoryPropertyEvent e) {
		process(e);
	}

	private void process(CategoryPropertyEvent e) {
		// 変更(1)・追加(2)・削除(3)のみ処理
		int id = e.getId();
		if (id != 1 && id != 2 && id != 3) {
			return;
		}

		CategoryProperty prop = e.getCategoryProperty();
		Component cmp = (Component)prop.getOwner();
		ComponentOutputConnector con = (ComponentOutputConnector)cmp.getDefaultOutputConnector();

		// FieldDefinitionにマージ処理
		CategoryProperty cookie = (CategoryProperty)cmp.getAdditionalProperty("Cookie");
		CategoryProperty header = (CategoryProperty)cmp.getAdditionalProperty("Header");
		FieldDefinition fd = mergeFieldDefinition(cookie.getSyncFieldDefinition(),
				header.getSyncFieldDefinition());

		// コネクタに転送
		FieldDefinition sv = con.getStreamVariables();
		// The import's edit is added before the item command, so the event holds them in that
		// order.
		e.addUndo(sv.importFieldDefinition(fd));

		// UNDO/REDOの記録
		e.addUndo(HttpStartCategoryPropertyCommand.createUndo(e, con));
	}

	/** cookieの定義を複製し、headersの各フィールドの複製を追加する */
	public FieldDefinition mergeFieldDefinition(FieldDefinition cookie, FieldDefinition headers) {
		// Fields are added to a clone, so cookie itself is not extended. For example, 2 cookie
		// fields and 3 header fields give 5 fields, with the cookie fields first and the header
		// fields in their own order.
		FieldDefinition fd = (FieldDefinition)cookie.clone();
		Field fld = null;
		
		for (int ff = 0; ff < headers.size(); ff++) {
			fld = headers.getField(ff);
			fd.add((Field)fld.clone());
		}
		
		return fd;
	}
}
