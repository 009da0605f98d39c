/*
 * Transfers a selection from a Mappings holder under MAPPER_FLAVOR. Its hook gives the clipboard
 * serializer a FunctionSerializer for the selected objects and a MapperLinkSerializer for links,
 * both bound to the serializer's own document.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.function.FunctionSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperLinkSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;

import org.w3c.dom.Document;

public class MapperSelectionTransferable extends SelectionTransferable {
	public MapperSelectionTransferable(Mappings map, Selection sel) {
		super(SelectionTransferable.MAPPER_FLAVOR, map, sel);
	}

	protected void setupSerializer(ClipboardSerializer ser) {
		Document doc = ser.getDocument();
		ser.setObjectSerializer(new FunctionSerializer(doc));
		ser.setLinkSerializer(new MapperLinkSerializer(doc));
	}
}
