/*
 * Rebuilds a component's Image category from the images element of an EMF document.
 * getImagesElement finds the root's component/images element. assignTo builds a cloned property
 * with one item per image child, which takes its Default value from the old item with the same
 * Name. It then carries over macro and mapping from same-named old items and sets the new list on
 * the original property, returning that edit for undo.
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

public class ImageEMFUtil {
    public static final String E_COMPONENT = "component";
    
    public static final String E_IMAGES = "images";
    
    public static final String E_IMAGE = "image";
    
    private static final String P_NAME = "Name";
    private static final String P_DEFAULT = "Default";

    /**
     * Returns null when the root has no component child; otherwise it returns whatever
     * DOMUtil.getChild finds for images, which may also be null.
     */
    public static Element getImagesElement(Document doc) {
        Element elComponent, elImages, root;
        root = doc.getDocumentElement();
        elComponent = DOMUtil.getChild(root, E_COMPONENT);
        if (elComponent == null) {
            return null;
        }
        elImages = DOMUtil.getChild(elComponent, E_IMAGES);
        return elImages;
    }
    
    /**
     * For each new item, the first old item whose getName() equals it supplies its macro, if
     * non-null, and its mapping, if isMapping() is true. An item named "logo" thus keeps the old
     * "logo" macro, while a new name starts without one.
     */
    public static UndoableEdit assignTo(Node imagesNode, CategoryProperty prop) throws ParseException {
        CategoryProperty newProp = cloneAndBuildImageCategoryProperty(prop, imagesNode);
        
        List oldList = prop.getItemList();
        List newList = newProp.getItemList();
        // 同じ名前の旧アイテムからマクロとマッピングを引き継ぐ
        for (int i=0; i<newList.size(); i++) {
            CategoryItem item = (CategoryItem)newList.get(i);
            String itemName = item.getName();
            for (int j=0; j<oldList.size(); j++) {
                CategoryItem oldItem = (CategoryItem)oldList.get(j);
                if (itemName != null && itemName.equals(oldItem.getName())) {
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
            // Each item is replaced by a clone made against prop, so the list handed to
            // setItemList is built for the original property rather than the temporary copy.
            newList.set(i, item.clone(prop));
        }
        return prop.setItemList(newList);
    }
    
    private static CategoryProperty cloneAndBuildImageCategoryProperty(CategoryProperty sourceProp, Node imagesNode) throws ParseException {
        // The work is done on a clone, so the original property is left unchanged until assignTo
        // calls setItemList.
        CategoryProperty prop = (CategoryProperty)sourceProp.clone();
        
        Map<Object,Object> oldMap = new HashMap<Object,Object>();
        List<CategoryItem> itemList = prop.getItemList();
        // The map is keyed by each item's Name value and holds its Default value. If two items
        // share a Name, the later one's Default is kept.
        for (CategoryItem item : itemList) {
            // Nameはキーとなる
            Object name = item.getValue(P_NAME);
            Object value = item.getValue(P_DEFAULT);
            oldMap.put(name, value);
        }
        // clear all item
        prop.clearItems();
        
        // Only image children become items, and other nodes are skipped. An image without a Name
        // attribute still becomes an item, but with neither Name nor Default set.
        for (Node node = imagesNode.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (DOMUtil.isQName(node, null, E_IMAGE)) {
                Element imageElement = (Element)node;
                CategoryItem item = prop.createNewItem();
                NamedNodeMap attrMap = imageElement.getAttributes();
                String name = getAttribute(attrMap, P_NAME);
                if (name != null) {
                    // NameはカテゴリーアイテムのValue
                    item.setValue(P_NAME, name);
                    // 同じName属性を持つキーがあれば,Default値を流用する
                    Object defaultValue = oldMap.get(name);
                    item.setValue(P_DEFAULT, defaultValue);
                }
                
                // add item
                prop.addItem(item);
            }
        }
        return prop;
    }

    /**
     * Matches only attributes without a namespace, comparing local names case-insensitively, so
     * "name" and "NAME" both match "Name". It returns the first match, or null if there is none.
     */
    private static String getAttribute(NamedNodeMap attrMap, String name) {
        for (int i=0; i<attrMap.getLength(); i++) {
            Node node = attrMap.item(i);
            if (node.getNamespaceURI() == null && name.equalsIgnoreCase(node.getLocalName())) {
                return node.getNodeValue();
            }
        }
        return null;
    }
}
