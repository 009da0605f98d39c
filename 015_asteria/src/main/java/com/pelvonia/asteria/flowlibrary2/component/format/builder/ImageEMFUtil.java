/*
 * Rebuilds the Image category property from the images element of an EMF document.
 * getImagesElement locates that element under root/component. assignTo builds a fresh item list
 * with one item per image element, carrying over each name's Default value and its macro and
 * mapping from the current items. It then replaces the property's items in one undoable step.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 帳票ビルダー用のImageプロパティを扱うユーティリティークラス。
 *
 */
public class ImageEMFUtil {

	// ==== E_Name
	public static final String E_COMPONENT = "component";

	public static final String E_IMAGES = "images";

	public static final String E_IMAGE = "image";

	// ==== P Name
	private static final String P_NAME = "Name";

	private static final String P_DEFAULT = "Default";

	// ==== static process ====
	public static Element getImagesElement(Document doc) {
		// Returns null when the root has no component child, so callers must check before use.
		Element root = doc.getDocumentElement();
		Element component = DOMUtil.getChild(root, E_COMPONENT);
		if (component == null) return null;
		return DOMUtil.getChild(component, E_IMAGES);
	}

	public static UndoableEdit assignTo(Node imagesNode, CategoryProperty prop) throws ParseException {
		// cloneしたプロパティとNodeから生成されたプロパティを比較し
		// undoをかける
		CategoryProperty newProp = cloneAndBuildImageCategoryProperty(prop, imagesNode);

		List<CategoryItem> oldList = prop.getItemList();
		List<CategoryItem> newList = newProp.getItemList();
		for (int i = 0; i < newList.size(); i++) {
			CategoryItem item = newList.get(i);
			String itemName = item.getName();
			// Only the first old item with the same name is used. Items with a null name never
			// match and keep no macro or mapping.
			for (int oldIndex = 0; oldIndex < oldList.size(); oldIndex++) {
				CategoryItem oldItem = oldList.get(oldIndex);
				if (itemName != null && itemName.equals(oldItem.getName())){
					String macro = oldItem.getMacro();
					if (macro != null) {
						item.setMacro(macro);
					}
					if (oldItem.isMapping()) {
						item.setMapping(oldItem.getMapping());
					}
					break;
				}
			}
			// Each item is recloned against the original property so the new list belongs to prop,
			// not to the working clone.
			newList.set(i, (CategoryItem)item.clone(prop));
		}
		// The undo edit returned by setItemList covers the whole list replacement.
		return prop.setItemList(newList);

	}


	/**
	 * プロパティ値を全てクリアし名前と初期値を持つプロパティとして複製する。
	 * <pre>
	 *  NODE:
	 *  &lt;images&gt;
	 *     &lt;image Name="TEST_IMG"/&gt;
	 *   &lt;/images&gt;
	 * Property(XML):
	 * &lt;property columnCount="2" default="-1" name="Image" type="category"&gt;
	 *   &lt;titles&gt;
	 *     &lt;title name="Name" visible="true" width="100"/&gt;
	 *     &lt;title name="Default" visible="true" width="200" editable="true"/&gt;
	 *   &lt;/titles&gt;
	 * &lt;/property&gt;
	 * </pre>
	 * @param sourceProp ImageEMFプロパティのProperty
	 * @param imagesNode ImageEMFのNode
	 * @return CategoryPropertyインスタンスの複製品
	 */
	private static CategoryProperty cloneAndBuildImageCategoryProperty(CategoryProperty sourceProp, Node imagesNode) throws ParseException {
		CategoryProperty prop = (CategoryProperty)sourceProp.clone();
		// 現在のプロパティから全データを退避
		Map<Object, Object> oldMap = new HashMap<>();
		List<CategoryItem> itemList = prop.getItemList();
		for(CategoryItem item : itemList) {
			Object name = item.getValue(P_NAME);
			Object value = item.getValue(P_DEFAULT);
			oldMap.put(name, value);
		}

		prop.clearItems();
		// Only image children become items. An image with no Name attribute still adds an item,
		// but that item has no Name or Default set, and an unknown name gets a null Default.
		for (Node node = imagesNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (DOMUtil.isQName(node, null, E_IMAGE)){
				Element imageElement = (Element)node;
				CategoryItem item = prop.createNewItem();
				NamedNodeMap attrMap = imageElement.getAttributes();
				String name = getAttribute(attrMap, P_NAME);
				if(name != null) {
					item.setValue(P_NAME, name);
					Object defaultValue = oldMap.get(name);
					item.setValue(P_DEFAULT, defaultValue);
				}
				prop.addItem(item);
			}
		}
		return prop;
	}

	/**
	 * Matches only attributes without a namespace and compares the local name ignoring case, so
	 * "name" and "NAME" both find the Name value. Returns null when no attribute matches.
	 */
	private static String getAttribute(NamedNodeMap attrMap, String name) {
		for (int i = 0; i < attrMap.getLength(); i++){
			Node node = attrMap.item(i);
			if (node.getNamespaceURI() == null) {
				if (name.equalsIgnoreCase(node.getLocalName())){
					return node.getNodeValue();
				}
			}
		}
		return null;
	}
}
