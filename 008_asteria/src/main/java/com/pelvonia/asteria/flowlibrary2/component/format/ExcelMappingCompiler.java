/*
 * Compiles the settings of an Excel-mapping component in two passes around the engine's usual
 * compile. preCompile finds the Property element named EMF and walks its viewtemplate and
 * component elements. Header text elements become cell mappings, and records/table elements become
 * record mappings with their field mappings. The result is stored in the component's ExcelMapping
 * property. postCompile then binds each record to a connector, types each field from that
 * connector's field definition and types each cell from the Cell property. _bInput decides whether
 * records bind to exit (output) connectors or to entrance (input) connectors.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.ComponentHelper;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelMappingCompiler extends ComponentCompiler {
	/**
	 * Message codes passed to onComponentError, together with the offending text wherever the
	 * caller has one.
	 */
	public static final int    M_INVALID_EMF_CONTENTS    = 1;
	public static final int    M_INVALID_CELL_ADDRESS    = 2;
	public static final int    M_INVALID_CELL_COLUMN     = 3;
	public static final int    M_UNKNOWN_CELL            = 4;
	public static final int    M_UNKNOWN_FIELD           = 5;
	public static final int    M_INVALID_RECORD_ROWS     = 6;
	public static final int    M_INVALID_CELL_ROW        = 7;
	public static final int    M_INVALID_CELL_ATTRS      = 8;

	public static final String P_EMF = "EMF";
	public static final String P_CELL= "Cell";
	
	/*
	 * Cellのプロパティ名のサフィックスとして存在する文字列群.
	 **/
	public static final String CELLATTR_SUFFIX_BACKGROUND     = "_Background";
	public static final String CELLATTR_SUFFIX_FOREGROUND     = "_FontColor";
	public static final String CELLATTR_SUFFIX_FONT_NAME      = "_FontName";
	public static final String CELLATTR_SUFFIX_FONT_SIZE      = "_FontSize";
	public static final String CELLATTR_SUFFIX_FONT_STYLE     = "_FontStyle";
	public static final String CELLATTR_SUFFIX_STRUCK_OUT     = "_StruckOut";
	public static final String CELLATTR_SUFFIX_UNDERLINE_STYLE= "_UnderlineStyle";
	public static final String CELLATTR_SUFFIX_FORMAT_PATTERN = "_Format";
	public static final String CELLATTR_SUFFIX_FORMULA        = "_Formula";
	public static final String CELLATTR_SUFFIX_COMMENT        = "_Comment";
	public static final String CELLATTR_SUFFIX_HYPERLINK      = "_Hyperlink";
	
	/**
	 * Element and attribute names of the EMF content; elements are matched against each node's
	 * local name.
	 */
	private static final String _E_VIEWTEMP        = "viewtemplate";
	private static final String _E_COMPONENT       = "component";
	private static final String _E_HEADER          = "header";
	private static final String _E_TEXT            = "text";
	private static final String _E_RECORDS         = "records";
	private static final String _E_TABLE           = "table";
	private static final String _E_RECORD          = "record";
	private static final String _E_FIELD           = "field";
	private static final String _A_NAME            = "name";
	private static final String _A_AREA            = "area";
	private static final String _A_LINEKEY         = "linekey";
	private static final String _A_LINECOLOR       = "linecolor";
	private static final String _A_LINETYPE        = "linetype";
	private static final String _A_RECORD_ROWS     = "recRows";
	private static final String _A_ROW             = "row";
	private static final String _A_KEY             = "key";
	private static final String _KEY_YES           = "Yes";
	private static final String _A_END_COND        = "endCondition";
	private static final String _A_USE_FORMAT      = "useFormat";
	
	/**
	 * {@link ExcelMappingCompiler#_A_USE_FORMAT}属性で
	 * セルの属性を利用する場合に指定.<br>
	 **/
	private static final String _USE_FORMAT_YES = "Yes";
	/**
	 * {@link ExcelMappingCompiler#_A_USE_FORMAT}属性で
	 * セルの属性を利用しない場合に指定.<br>
	 **/
	private static final String _USE_FORMAT_NO = "No";

	private static final boolean _useRecNameAsConnectorName = false;

	private boolean _bInput;
	
	/**
	 * Category property that also records, for each compiled element, whether its Key attribute is
	 * true. Boolean.valueOf yields true only for "true" in any letter case, so any other value or
	 * a missing attribute maps to false. postCompile reads these flags from the property named
	 * Field(Input).
	 */
	static class KeyedCategoryProperty extends SimpleCategoryProperty {
		private HashMap _mapKeyed;
		
		public KeyedCategoryProperty(String name) {
			super(name);
			_mapKeyed = new HashMap();
		}
		
		public void compile(Element el) throws CompileException {
			super.compile(el);
			String name = el.getAttribute("Name");
			String strKeyed = el.getAttribute("Key");
			Boolean keyed = Boolean.valueOf(strKeyed);
			_mapKeyed.put(name, keyed);
		}
		
		/**
		 * Returns null when no element of that name was compiled; postCompile then leaves that
		 * field's own key flag unchanged.
		 */
		public Boolean getKeyed(String name) {
			return (Boolean)_mapKeyed.get(name);
		}

		/**
		 * The map is copied so the clone can gain entries without changing this object's map; its
		 * values are immutable Booleans.
		 */
		public Object clone() {
			KeyedCategoryProperty ret = (KeyedCategoryProperty)super.clone();
			ret._mapKeyed = (HashMap)_mapKeyed.clone();
			return ret;
		}

		/**
		 * Only the name is checked before the cast, and then a copy of the other map replaces this
		 * one.
		 */
		public void assign(Property prop) {
			if(!prop.getName().equals(getName())) {
				throw new IllegalStateException();
			}
			KeyedCategoryProperty cp = (KeyedCategoryProperty)prop;
			_mapKeyed = (HashMap)cp._mapKeyed.clone();
		}

	}
	
	public ExcelMappingCompiler(Component c, boolean bInput) {
		super(c);
		_bInput = bInput;
	}
	
	/**
	 * Only direct child elements that are flow Property nodes named EMF are handled, and only when
	 * the component defines a property of that name; the base preCompile runs after the EMF
	 * content has been parsed.
	 */
	public void preCompile(Element el) {
		Node nodeProp = el.getFirstChild();
		for(; nodeProp != null; nodeProp = nodeProp.getNextSibling()) {
			if(nodeProp.getNodeType() == Node.ELEMENT_NODE
			&& isFlowNode(nodeProp, "Property")) {
				String name = ((Element)nodeProp).getAttribute("name");
				if(P_EMF.equals(name)) {
					Property prop = _component.getProperty(name);
					if(prop != null) {
						processEMFProperty(prop, (Element)nodeProp);
					}
				}
			}
		}
		super.preCompile(el);
	}
	
	protected boolean processOtherProperty(Property prop, Element elemEMF) {
		if(prop.getType() != ExcelMappingProperty.PROPERTY_EXCEL_MAPPING) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false without doing anything when the property is not an ExcelMapping property.
	 * Otherwise it returns true even when errors were reported, because each error goes to
	 * onComponentError and parsing continues. The stored mapping holds whatever was parsed
	 * successfully.
	 */
	private boolean processEMFProperty(Property prop, Element elemEMF) {
		if(prop.getType() != ExcelMappingProperty.PROPERTY_EXCEL_MAPPING) {
			return false;
		}

		// Only the first viewtemplate child, and inside it only the first component child, is
		// used.
		Element elemViewTemp = null;
		Node child = elemEMF.getFirstChild();
		for(; child != null; child = child.getNextSibling()) {
			if(child.getNodeType() == Node.ELEMENT_NODE
			&& child.getLocalName().equals(_E_VIEWTEMP)) {
				elemViewTemp = (Element)child;
				break;
			}
		}
		
		Element elemComponent = null;
		if(elemViewTemp != null) {
			for(child = elemViewTemp.getFirstChild(); child != null; child = child.getNextSibling()) {
				if(child.getNodeType() == Node.ELEMENT_NODE
				&& child.getLocalName().equals(_E_COMPONENT)) {
					elemComponent = (Element)child;
					break;
				}
			}
		}
	
		// A missing viewtemplate or component element is reported without extra text, and the
		// property's mapping is left unset.
		if(elemComponent == null) {
			onComponentError(M_INVALID_EMF_CONTENTS);
			return true;
		}
		
		ExcelMapping mapping = new ExcelMapping();

		// "useFormat"属性で指定するセル属性利用機能のデフォルト値
		int defaultAttrMask = 0;
		// The component-level useFormat is a decimal bit mask that sets the defaults copied by any
		// header cell or field with useFormat "Yes". When it is absent or not a number, the
		// defaults stay mask 0, count 0 and a null suffix array.
		int defaultAttrCount = 0;
		String[] defaultAttrSuffix = null;

		// useFormatの値はとにかく最初に評価してしまうこと(デフォルト値のため)
		String strUseFormat = elemComponent.getAttribute(_A_USE_FORMAT);
		if(strUseFormat.length() != 0) {
			try {
				defaultAttrMask = Integer.parseInt(strUseFormat);
				defaultAttrCount = AttrUtil.getCellAttrCount(defaultAttrMask);
				// The array handed in has exactly as many slots as getCellAttrCount reported for
				// the mask.
				defaultAttrSuffix= AttrUtil.getCellAttrSuffix(defaultAttrMask, new String[defaultAttrCount]);
			} catch(NumberFormatException e) {
				onComponentError(M_INVALID_CELL_ATTRS, strUseFormat);
			}
		}

		child = elemComponent.getFirstChild();
		for(; child != null; child = child.getNextSibling()) {
			if(child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if(child.getLocalName().equals(_E_HEADER)) {
				Node gchild = child.getFirstChild();
				for(; gchild != null; gchild = gchild.getNextSibling()) {
					if(gchild.getNodeType() == Node.ELEMENT_NODE
					&& gchild.getLocalName().equals(_E_TEXT)) {
						String cellName = ((Element)gchild).getAttribute(_A_NAME);
						String cellArea = ((Element)gchild).getAttribute(_A_AREA);
						try {
							ExcelCellMapping cm = new ExcelCellMapping(cellName, cellArea);
							mapping.addCellMapping(cm);
							
							// Per-cell useFormat: empty or "No" leaves the cell without attribute
							// info, "Yes" copies the component defaults, and any other text is
							// parsed as its own mask. For example, "3" gives mask 3 with
							// getCellAttrCount(3) suffix slots.
							strUseFormat = ((Element)gchild).getAttribute(_A_USE_FORMAT);
							if(strUseFormat.length() != 0) {
								if(_USE_FORMAT_YES.equals(strUseFormat)) {
									cm.setAttrInfo(defaultAttrMask, defaultAttrCount, defaultAttrSuffix);
								} else {
									if(_USE_FORMAT_NO.equals(strUseFormat)) { 
										// no, nothing to do
									} else {
										try {
											int attrMask = Integer.parseInt(strUseFormat);
											int attrCount= AttrUtil.getCellAttrCount(attrMask);
											cm.setAttrInfo(attrMask, attrCount, AttrUtil.getCellAttrSuffix(attrMask, new String[attrCount]));
										} catch(NumberFormatException e) {
											onComponentError(M_INVALID_CELL_ATTRS, strUseFormat);
										}
										
									}
								}
							}
						} catch(Exception e) {
							// An exception while building this cell mapping is reported with the
							// area text, and the loop goes on to the next text element.
							onComponentError(M_INVALID_CELL_ADDRESS, cellArea);
						}
					}
				}
			} else if(child.getLocalName().equals(_E_RECORDS)) {
				Node gchild = child.getFirstChild();
				for(; gchild != null; gchild = gchild.getNextSibling()) {
					if(gchild.getNodeType() == Node.ELEMENT_NODE
					&& gchild.getLocalName().equals(_E_TABLE)) {
						String recName = ((Element)gchild).getAttribute(_A_NAME);
						String recArea = ((Element)gchild).getAttribute(_A_AREA);
						String lineType= ((Element)gchild).getAttribute(_A_LINETYPE);
						String lineColor=((Element)gchild).getAttribute(_A_LINECOLOR);
						String lineKey = ((Element)gchild).getAttribute(_A_LINEKEY);
						
						String strRecRows = ((Element)gchild).getAttribute(_A_RECORD_ROWS);	
						// recRows is 1 when the attribute is absent. A present value that is not a
						// positive integer is reported and replaced by 1: "0", "-2" and "abc" all
						// end as 1, while "3" stays 3. Starting from -1 makes a parse failure fail
						// the same check.
						int recRows = 1;
						if(strRecRows.length() != 0) {
							recRows = -1;
							try {
								recRows = Integer.parseInt(strRecRows);
							} catch(NumberFormatException e) {
								// 整数値に変換できない場合は下で不正値として扱う
							}
							if(recRows <= 0) {
								onComponentError(M_INVALID_RECORD_ROWS, strRecRows);
								recRows = 1;
							}
						}
						ExcelRecordMapping erm;
						try {
							erm = new ExcelRecordMapping(recName, recArea, recRows);
							// Border settings are applied only when linekey is non-empty.
							if(! StringUtil.isEmpty( lineKey ))
								erm.setBorderSettings(lineKey,lineType,lineColor);
						} catch(Exception e) {
							// When the record mapping can't be built, the whole table, fields
							// included, is skipped and gets no connector number.
							onComponentError(M_INVALID_CELL_ADDRESS, recArea);
							continue;
						}
						mapping.addRecordMapping(erm);
						// The connector name is the 1-based position among record mappings that
						// were built: the first accepted table gets "1", the second "2", and
						// skipped tables use up no number.
						erm.setConnectorName(String.valueOf(mapping.getRecordCount()));
						Node ggchild = gchild.getFirstChild();
						for(; ggchild != null; ggchild = ggchild.getNextSibling()) {
							if(ggchild.getNodeType() == Node.ELEMENT_NODE
							&& ggchild.getLocalName().equals(_E_RECORD)) {
								Node gggchild = ggchild.getFirstChild();
								for(; gggchild != null; gggchild = gggchild.getNextSibling()) {
									if(gggchild.getNodeType() == Node.ELEMENT_NODE
									&& gggchild.getLocalName().equals(_E_FIELD)) {
										String fieldName = ((Element)gggchild).getAttribute(_A_NAME);
										// Fields without a name are skipped without any error.
										if(fieldName.length() == 0)
											continue;	// null field

										String fieldCol = ((Element)gggchild).getAttribute(_A_AREA);
										// The row is 0 when the row attribute is absent; a
										// non-numeric row is reported and 0 is kept.
										int fieldRow = 0;
										String strRow = ((Element)gggchild).getAttribute(_A_ROW);
										if(strRow.length() != 0) {
											try {
												fieldRow = Integer.parseInt(strRow);
											} catch(NumberFormatException e) {
												onComponentError(M_INVALID_CELL_ROW, strRow);
											}
										}
										String strKey = ((Element)gggchild).getAttribute(_A_KEY);
										// Only the exact text "Yes" marks a key field.
										boolean bKey = _KEY_YES.equals(strKey);

										// Reading the attribute node tells an absent endCondition
										// (null) from an empty one (""); getAttribute returns ""
										// for both.
										Attr endCondAttr = ((Element)gggchild).getAttributeNode(_A_END_COND);
										String endCondition = endCondAttr == null ? null : endCondAttr.getValue();
										
										try {
											ExcelFieldMapping fm = new ExcelFieldMapping(fieldName, fieldCol, fieldRow, bKey, endCondition);
											erm.addFieldMapping(fm);

											// The field's useFormat follows the same three cases
											// as a header cell: empty or "No", "Yes", or a numeric
											// mask.
											strUseFormat = ((Element)gggchild).getAttribute(_A_USE_FORMAT);
											if(strUseFormat.length() != 0) {
												if(_USE_FORMAT_YES.equals(strUseFormat)) {
													fm.setAttrInfo(defaultAttrMask, defaultAttrCount, defaultAttrSuffix);
												} else {
													if(_USE_FORMAT_NO.equals(strUseFormat)) {
														// no, nothing to do
													} else {
														try {
															int attrMask = Integer.parseInt(strUseFormat);
															int attrCount= AttrUtil.getCellAttrCount(attrMask);
															fm.setAttrInfo(attrMask, attrCount, AttrUtil.getCellAttrSuffix(attrMask, new String[attrCount]));
														} catch(NumberFormatException e) {
															onComponentError(M_INVALID_CELL_ATTRS, strUseFormat);
														}
													}
												}
											}
										} catch(Exception e) {
											// An exception while building or configuring this
											// field mapping is reported with the field's area
											// text.
											onComponentError(M_INVALID_CELL_COLUMN, fieldCol);
										}
									}
								}
								break;	// 最初のrecord要素のみ変換対象とする
							}
						}
					}
				}
			}
		}
		((ExcelMappingProperty)prop).setMapping(mapping);
		
		return true;
	}
	
	/**
	 * Returns null unless exactly one link enters the connector. With one link, it prefers the
	 * stream factory of the upstream exit connector; when that has none, it asks ComponentHelper
	 * to search from the upstream component.
	 */
	public static StreamFactory getPreviousStreamFactory(InputConnector con) {
		if(con.getLinkCount() != 1) {
			return null;
		}
		ComponentLink link = con.getLink(0);
		StreamFactory ret = link.getEntryConnector().getStreamFactory();
		if(ret != null) {
			return ret;
		}
		return ComponentHelper.getPreviousStreamFactory(link.getEntryConnector().getOwnerComponent());
	}
	
	/**
	 * ExcelMappingPropertyにおける、Record要素とコネクタ間のマッピングを確立させる.<br>
	 * また物理定義との整合性チェックも行う.
	 **/
	protected void postCompile() {
		// Every property of ExcelMapping type is processed here, reading the mapping that
		// preCompile stored.
		for(int ip = 0; ip < _component.getPropertyCount(); ip++) {
			Property prop = _component.getProperty(ip);
			if(prop.getType() == ExcelMappingProperty.PROPERTY_EXCEL_MAPPING) {
				ExcelMapping mapping = ((ExcelMappingProperty)prop).getMapping();
				
				int r;
				for(r = 0; r < mapping.getRecordCount(); r++) {
					ExcelRecordMapping erm = mapping.getRecordMapping(r);
					
					String connectorName = erm.getConnectorName();
					
					StreamFactory sf = null;
					OutputConnector con= null;
					// Record 0 always uses the default connector, and later records use the sub
					// connector named by their number. An input component binds to the exit named
					// default, and an output component binds to its entrance.
					if(_bInput) {
						ComponentExit cs = _component.getComponentExit("default");
						con = (r == 0)
								 ? cs.getDefaultConnector()
								 : cs.getSubConnector(connectorName);
						if(con == null) {
							// A missing connector is reported as error 2021 with the component and
							// connector names, and that record is skipped.
							onError(2021,
									_component.getName(), connectorName);
							continue;
						}
						sf = con.getStreamFactory();		
					} else {
						ComponentEntrance cs = _component.getComponentEntrance();
						InputConnector icon = (r == 0)
										    ? cs.getDefaultConnector()
										    : cs.getSubConnector(connectorName);
						if(icon == null) {
							onError(2021,
									_component.getName(), connectorName);
							continue;
						}
						// On the output side the field definition comes from upstream, through the
						// connector's single link.
						sf = getPreviousStreamFactory(icon);
					}
					
					if(sf == null) {
						onError(2021,
								_component.getName(), connectorName);
					}
					else {
						FieldDefinition fd = sf.getFieldDefinition();
						if(fd == null) {
							// 物理定義がない場合はErrorとする
							onError(2021,
									_component.getName(), connectorName);
						}
						else {
							if(r < mapping.getRecordCount()) {
								// Each field mapping takes its value type from the field of the
								// same name in the definition. Names not found are reported as
								// M_UNKNOWN_FIELD and stay untyped.
								for(int i = 0; i < erm.getFieldCount(); i++) {
									ExcelFieldMapping efm = erm.getFieldMapping(i);
									Field field = fd.getField(efm.getName());
									if(field == null) {
										onComponentError(M_UNKNOWN_FIELD, efm.getName());
									} else {
										efm.setType(FieldType.toValueType(field.getType()));
									}
								}
								
								// Decision keyed flag has different to Input and Output component
								KeyedCategoryProperty inputProp;
								// Output side only: when a Field(Input) property exists, its
								// per-name Key flags override the key flag read from the EMF, and
								// fields it doesn't list keep their EMF setting.
								if(!_bInput
								&& (inputProp = (KeyedCategoryProperty)_component.getProperty("Field(Input)")) != null) {
									for(int i = 0; i < erm.getFieldCount(); i++) {
										ExcelFieldMapping efm = erm.getFieldMapping(i);
										Boolean keyed = inputProp.getKeyed(efm.getName());
										if(keyed != null) {
											efm.setKeyed(keyed);
										}
									}
								}
							} else {
								break;
							}
						}
					}
				}
				
				SimpleCategoryProperty cellProp;
				// Each cell mapping is typed from the value of the same name in the Cell property;
				// if that property is absent, every cell is reported as M_UNKNOWN_CELL.
				cellProp = (SimpleCategoryProperty)_component.getProperty(P_CELL);
				for(int i = 0; i < mapping.getCellCount(); i++) {
					ExcelCellMapping ecm = mapping.getCellMapping(i);
					Value value = cellProp == null ? null
												   : cellProp.getValue(ecm.getName());
					if(value == null) {
						onComponentError(M_UNKNOWN_CELL, ecm.getName());
					} else {
						ecm.setType(value.getType());
					}
				}
			}
		}
	}
}
