/*
 * Reads mapper XML into an existing Mappings rather than building a new holder. The base parser
 * walks the elements and delegates Function elements to FunctionParser and links to
 * MapperLinkParser. Both delegates get copies of this parser's listeners. Unknown, Layer and
 * Option elements are handled here. Unknown items are collected in _unknownList while parsing and
 * pruned in postProcess once links have been read, so postProcess must run after every element is
 * processed.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolderParser;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectParser;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.base.LinkParser;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionInputConnector;
import com.pelvonia.asteria.flowbuilder2.function.FunctionParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.Description;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 매핑의 XML파일 로드를 위한 파서
 * 
 * 
 */
public class MappingParser extends BaseHolderParser implements MapperConstants {

	/**
	 * This is the target holder. createBaseHolder returns it for any id and name, so the id and
	 * name in the XML never create or rename a holder.
	 */
	private Mappings _mappings;

	/**
	 * Lists the unknown items actually attached during parsing. It is created lazily, stays null
	 * when nothing was attached, and is reset to null at the end of postProcess.
	 */
	private List<MappingWrapper> _unknownList = null;

	public MappingParser(Mappings map, Object ownerObject) {
		super("http://www.pelvonia.com/asteria/mapper", ownerObject);
		_mappings = map;
	}

	protected LinkParser getLinkParser(BaseHolder holder) {
		LinkParser ret = new MapperLinkParser((Mappings) holder);
		// Without this copy, events raised while parsing links would not reach the listeners
		// registered on this parser.
		copyParserListeners(ret);
		return ret;
	}

	protected BaseObjectParser getBaseObjectParser(BaseHolder holder) {
		FunctionParser ret = new FunctionParser((Mappings) holder);
		copyParserListeners(ret);
		return ret;
	}

	protected BaseHolder createBaseHolder(String id, String name) throws ParseException {
		return _mappings;
	}

	protected String getObjectElementName() {
		return "Function";
	}

	/**
	 * The Option branch casts the holder to FlowMappings, so it requires a FlowMappings holder.
	 * Unrecognized elements fall through to the base handling.
	 */
	protected void processOtherElement(Element el, BaseHolder holder) throws ParseException {
		if (isTarget(el, "Unknown")) processUnknown(el, (Mappings) holder);
		else if (isTarget(el, "Layer")) processLayer(el, (Mappings) holder);
		else if (isTarget(el, "Option")) processOption(el, (FlowMappings) holder);
		else super.processOtherElement(el, holder);
	}

	/** Unknown 오브젝트를 처리한다 */
	private void processUnknown(Element el, Mappings map) {
		// Any value other than exactly "input", including a missing attribute, selects the output
		// model.
		boolean bInput = el.getAttribute("model").equals("input");
		MapperTableModel model = bInput ? map.getInputModel() : map.getOutputModel();

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "Item")) {
				Element elItem = (Element) node;
				MappingWrapper item = processItem(elItem);
				item.setUnknown(true);
				boolean bAdd = false;
				// The item goes under a parent when a parent attribute exists or when a top-level
				// item of the same name is already present; otherwise it becomes a new top-level
				// item.
				if (elItem.getAttributeNode("parent") != null || model.getTopLevelItemEx(item.getName()) != null) {
					MappingWrapper target = MapperUtil.searchItem(model, elItem.getAttribute("parent"));
					// It is attached only if the parent is found and has no child of that name, so
					// a duplicate is dropped rather than replacing the existing child.
					if (target != null && target.getChildEx(item.getName()) == null) {
						target.addChild(item);
						bAdd = true;
					}
				} else {
					model.add(item);
					bAdd = true;
				}
				// Only attached items are tracked, so dropped duplicates are never considered for
				// pruning.
				if (bAdd) {
					if (_unknownList == null) _unknownList = new ArrayList<MappingWrapper>();
					_unknownList.add(item);
				}
			}
		}
	}

	/** 레이어의 숨김 필드 옵션(inputHideFields/outputHideFields)을 처리한다 */
	private void processOption(Element el, FlowMappings map) {
		// Any option name other than INPUT_HIDE_FIELDS is treated as the output hide list.
		boolean bInput = el.getAttribute("name").equals(FlowMappings.INPUT_HIDE_FIELDS);
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!isTarget(node, "Field")) continue;
			// The text of each Field child is one field name, recorded against the option's layer
			// attribute.
			String name = DOMUtil.getChildText((Element) node);
			if (bInput) map.addInputHideField(el.getAttribute("layer"), name);
			else map.addOutputHideField(el.getAttribute("layer"), name);
		}
	}

	/** 아이템 하나를 생성한다 */
	private MappingWrapper processItem(Element el) {
		String name = el.getAttribute("name");
		String clazz = el.getAttribute("class");
		String sname = el.getAttribute("id");
		MappingWrapper item = null;
		// Only class "item" produces a MappingItemWrapper, which alone can carry a temporary
		// display name. Any other class yields a plain MappingWrapper.
		if (clazz.equals("item")) {
			item = new MappingItemWrapper(name);
			String dname = el.getAttribute("displayName");
			if (dname.length() > 0) ((MappingItemWrapper) item).setTempDisplayName(dname);
		} else {
			item = new MappingWrapper(name);
		}
		// An absent or empty id leaves the serialize id untouched.
		if (sname.length() > 0) item.setSerializeId(sname);
		// The flag is set only when the attribute exists. Boolean.valueOf yields true only for
		// "true", ignoring case.
		if (el.getAttributeNode("ignoreSerialize") != null)
			item.setIgnoreSerialize(Boolean.valueOf(el.getAttribute("ignoreSerialize")));

		// Nested Item elements are parsed recursively in document order, so the whole subtree is
		// built before the item is attached to a model.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!isTarget(node, "Item")) continue;
			item.addChild(processItem((Element) node));
		}

		return item;
	}

	protected void postProcess(BaseHolder holder) {
		Iterator it = holder.objects();
		while (it.hasNext()) {
			Function f = (Function) it.next();
			// Functions without an input connector set have no helpers to finish.
			if (f.getInputConnectorSet() == null) continue;
			Connector[] cons = f.getInputConnectorSet().getConnectors();
			for (int i = 0; i < cons.length; i++) {
				FunctionInputConnector con = (FunctionInputConnector) cons[i];
				InputConnectorHelper helper = con.getHelper();
				if (helper != null) helper.endParsing();
			}
		}
		it = holder.descriptions();
		while (it.hasNext()) {
			Description desc = (Description) it.next();
			// Descriptions tagged with the layer name "Default" are moved to
			// Mappings.DEFAULT_LAYER.
			if ("Default".equals(desc.getLayer())) desc
					.setLayer(Mappings.DEFAULT_LAYER);
		}
		if (_unknownList != null) {
			Mappings map = (Mappings) holder;
			// Processing runs from the last attached item to the first. A removable unknown is
			// removed from both models; for a MappingItemWrapper this is refused while its
			// connector has links. A non-removable item only has its removable descendants
			// cleaned.
			for (int i = _unknownList.size() - 1; i >= 0; i--) {
				MappingWrapper item = _unknownList.get(i);
				if (item.isRemovableUnknown()) {
					map.getInputModel().removeUnknown(item);
					map.getOutputModel().removeUnknown(item);
				} else {
					MapperUtil.cleanRemovableUnknown(item);
				}
			}
			// Resetting the list keeps a later parse from pruning items of an earlier one.
			_unknownList = null;
		}
		super.postProcess(holder);
	}

	/** 레이어 오브젝트를 처리한다. */
	protected void processLayer(Element el, Mappings map) {
		String name = el.getAttribute("name");
		String cond = null;
		String desc = null;
		// When the eachRow attribute is absent, the layer defaults to per-row processing.
		boolean bEachRow = true;
		if (el.hasAttribute("condition")) cond = el.getAttribute("condition");
		// The description is read from a Description child in the same namespace as the Layer
		// element.
		Element elDesc = DOMUtil.getChildNS(el, el.getNamespaceURI(), "Description");
		if (elDesc != null) {
			desc = DOMUtil.getChildText(elDesc);
		}

		if (el.getAttributeNode("eachRow") != null) {
			bEachRow = Boolean.valueOf(el.getAttribute("eachRow"));
		}
		Layer l = new Layer(name);
		l.setCondition(cond);
		l.setDescription(desc);
		l.setEachRow(bEachRow);
		map.addLayer(l);
	}
}
