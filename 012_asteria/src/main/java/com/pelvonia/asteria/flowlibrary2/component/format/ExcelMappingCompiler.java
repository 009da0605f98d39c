/*
 * Turns the XML definition of an Excel mapping component into an ExcelMapping, then gives each
 * mapped name a value type. preCompile looks through the component element's Property children.
 * For the one named "EMF" whose property has the Excel-mapping type, it walks
 * viewtemplate/component, builds cell, image and record mappings, and stores them on that property
 * before the base preCompile runs. postCompile then walks every Excel-mapping property of the
 * component. For each record mapping it finds the StreamFactory of that record's connector and
 * copies field types from the factory's FieldDefinition; cell types come from the "Cell" category
 * property. Parse and lookup failures are passed to onComponentError or onError with a message
 * code and the text that failed.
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
	 * Message codes passed to onComponentError; the P_ strings below are names of component
	 * properties.
	 */
	public static final int		M_INVALID_EMF_CONTENTS	= 1;
	public static final int		M_INVALID_CELL_ADDRESS	= 2;
	public static final int		M_INVALID_CELL_COLUMN	= 3;
	public static final int		M_UNKNOWN_CELL			= 4;
	public static final int		M_UNKNOWN_FIELD			= 5;
	public static final int		M_INVALID_RECORD_ROWS	= 6;
	public static final int		M_INVALID_CELL_ROW		= 7;
	public static final int		M_INVALID_CELL_ATTRS	= 8;
	public static final int		M_INVALID_IMAGE_INFO	= 9;
	public static final String	P_EMF					= "EMF";
	public static final String	P_CELL					= "Cell";
	public static final String	P_IMAGE					= "Image";

	public static final String	CELLATTR_SUFFIX_BACKGROUND		= "_Background";
	public static final String	CELLATTR_SUFFIX_FOREGROUND		= "_FontColor";
	public static final String	CELLATTR_SUFFIX_FONT_NAME		= "_FontName";
	public static final String	CELLATTR_SUFFIX_FONT_SIZE		= "_FontSize";
	public static final String	CELLATTR_SUFFIX_FONT_STYLE		= "_FontStyle";
	public static final String	CELLATTR_SUFFIX_STRUCK_OUT		= "_StruckOut";
	public static final String	CELLATTR_SUFFIX_UNDERLINE_STYLE	= "_UnderlineStyle";
	public static final String	CELLATTR_SUFFIX_FORMAT_PATTERN	= "_Format";
	public static final String	CELLATTR_SUFFIX_FORMULA			= "_Formula";
	public static final String	CELLATTR_SUFFIX_COMMENT			= "_Comment";
	public static final String	CELLATTR_SUFFIX_HYPERLINK		= "_Hyperlink";

	/**
	 * Element (_E_) and attribute (_A_) names from the EMF view template; elements are matched by
	 * getLocalName, so a namespace prefix does not affect the match.
	 */
	private static final String _E_VIEWTEMP      = "viewtemplate";
	private static final String _E_COMPONENT     = "component";
	private static final String _E_HEADER        = "header";
	private static final String _E_TEXT          = "text";
	private static final String _E_IMAGES        = "images";
	private static final String _E_IMAGE         = "image";
	private static final String _E_RECORDS       = "records";
	private static final String _E_TABLE         = "table";
	private static final String _E_RECORD        = "record";
	private static final String _E_FIELD         = "field";
	private static final String _A_NAME          = "name";
	private static final String _A_AREA          = "area";
	private static final String _A_LINEKEY       = "linekey";
	private static final String _A_LINECOLOR     = "linecolor";
	private static final String _A_LINETYPE      = "linetype";
	private static final String _A_RECORD_ROWS   = "recRows";
	private static final String _A_ROW           = "row";
	private static final String _A_KEY           = "key";
	private static final String _A_HIDE          = "hide";
	/**
	 * Compared case-sensitively for the key and hide attributes, so "yes" counts as not set.
	 */
	private static final String _KEY_YES         = "Yes";
	private static final String _A_END_COND      = "endCondition";
	private static final String _A_USE_FORMAT    = "useFormat";
	private static final String _A_SIZE_FORMAT   = "sizeFormat";
	/**
	 * A useFormat value of "Yes" takes the component-level default mask, "No" sets nothing, and
	 * any other text is parsed as an integer attribute mask.
	 */
	private static final String _USE_FORMAT_YES  = "Yes";
	private static final String _USE_FORMAT_NO   = "No";

	/**
	 * Because this is false, record connectors are named by the record's 1-based position in the
	 * mapping ("1", "2", ...) and not by the table name.
	 */
	private static final boolean _useRecNameAsConnectorName = false;

	/**
	 * Category property that also records, for each compiled entry, whether its Key attribute is
	 * true; postCompile reads it through the "Field(Input)" property to set keyed flags on field
	 * mappings.
	 */
	static class KeyedCategoryProperty extends SimpleCategoryProperty {

		private HashMap			_mapKeyed;

		public KeyedCategoryProperty(String name) {
			super(name);
			_mapKeyed = new HashMap();
		}

		/**
		 * Boolean.valueOf gives true only for "true" in any letter case, so a missing or different
		 * Key gives false. Compiling the same Name again overwrites the earlier flag.
		 */
		public void compile(Element el) throws CompileException {
			super.compile(el);

			String name = el.getAttribute("Name");
			String strKeyed = el.getAttribute("Key");
			Boolean keyed = Boolean.valueOf(strKeyed);
			_mapKeyed.put(name, keyed);
		}

		/**
		 * Returns null for a name that was never compiled; postCompile then leaves that field's
		 * keyed flag unchanged.
		 */
		public Boolean getKeyed(String name) {
			return (Boolean)_mapKeyed.get(name);
		}

		/**
		 * The map is cloned so that later compile calls on the copy do not change the original's
		 * flags; the Boolean values themselves are immutable.
		 */
		public Object clone() {
			KeyedCategoryProperty ret = (KeyedCategoryProperty)super.clone();
			ret._mapKeyed = (HashMap)_mapKeyed.clone();
			return ret;
		}

		/**
		 * The names must match or IllegalStateException is thrown; a prop that is not a
		 * KeyedCategoryProperty fails the cast with ClassCastException. Only the keyed map is
		 * copied here.
		 */
		public void assign(Property prop) {
			if ( !prop.getName().equals(getName()) ) throw new IllegalStateException();

			KeyedCategoryProperty cp = (KeyedCategoryProperty)prop;
			_mapKeyed = (HashMap)cp._mapKeyed.clone();
		}
	}

	/**
	 * When true, record field definitions are taken from the component's own exit connectors; when
	 * false, from the stream that feeds each entrance connector.
	 */
	private boolean			_bInput;

	public ExcelMappingCompiler(Component c, boolean bInput) {
		super(c);
		_bInput = bInput;
	}

	/**
	 * The EMF mapping is built in this loop before super.preCompile runs. Non-EMF properties and
	 * EMF properties the component does not have are passed over.
	 */
	public void preCompile(Element el) {
		Node nodeProp = el.getFirstChild();
		while ( nodeProp != null ) {
			if ( nodeProp.getNodeType() == Node.ELEMENT_NODE && isFlowNode(nodeProp, "Property") ) {
				String name = ((Element)nodeProp).getAttribute(_A_NAME);
				if ( P_EMF.equals(name) ) {
					Property prop = _component.getProperty(name);
					if ( prop != null ) {
						processEMFProperty(prop, (Element)nodeProp);
					}
				}
			}
			nodeProp = nodeProp.getNextSibling();
		}
		super.preCompile(el);
	}

	/**
	 * Accepts only Excel-mapping properties and does nothing with the element.
	 */
	protected boolean processOtherProperty(Property prop, Element elemEMF) {
		if ( prop.getType() != ExcelMappingProperty.PROPERTY_EXCEL_MAPPING ) return false;
		return true;
	}

	/**
	 * Returns false only when the property has the wrong type; invalid contents are reported and
	 * still return true. Only the first viewtemplate child and, within it, the first component
	 * child are used.
	 */
	private boolean processEMFProperty(Property prop, Element elemEMF) {
		if ( prop.getType() != ExcelMappingProperty.PROPERTY_EXCEL_MAPPING ) return false;

		Element elemViewTemp = null;
		Node child = elemEMF.getFirstChild();
		while ( child != null ) {
			if ( child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals(_E_VIEWTEMP) ) {
				elemViewTemp = (Element)child;
				break;
			}
			child = child.getNextSibling();
		}

		Element elemComponent = null;
		if ( elemViewTemp != null ) {
			child = elemViewTemp.getFirstChild();
			while ( child != null ) {
				if ( child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals(_E_COMPONENT) ) {
					elemComponent = (Element)child;
					break;
				}
				child = child.getNextSibling();
			}
		}
		// The property's mapping is left unset in this case.
		if ( elemComponent == null ) {
			onComponentError(M_INVALID_EMF_CONTENTS);
			return true;
		}

		// 속성값을 읽어들인다.
		String strUseFormat;
		// Defaults stay 0, 0 and null when useFormat is missing or not a number; a cell or field
		// marked "Yes" then receives these empty defaults.
		int defaultAttrMask = 0;
		int defaultAttrCount = 0;
		String[] defaultAttrSuffix = null;
		strUseFormat = elemComponent.getAttribute(_A_USE_FORMAT);
		if ( strUseFormat.length() != 0 ) {
			try {
				defaultAttrMask = Integer.parseInt(strUseFormat);
				// The suffix array is sized to the number of attributes selected by the mask.
				defaultAttrCount = AttrUtil.getCellAttrCount(defaultAttrMask);
				defaultAttrSuffix = AttrUtil.getCellAttrSuffix(defaultAttrMask, new String[defaultAttrCount]);
			} catch ( NumberFormatException e ) {
				onComponentError(M_INVALID_CELL_ATTRS, strUseFormat);
			}
		}

		ExcelMapping mapping = new ExcelMapping();
		child = elemComponent.getFirstChild();
		while ( child != null ) {
			if ( child.getNodeType() == Node.ELEMENT_NODE ) {
				// Each text element under header becomes one cell mapping. The cell is added
				// before its useFormat is read, so a bad format value leaves the cell in place
				// with no attribute info.
				if ( child.getLocalName().equals(_E_HEADER) ) {							// Cell
					Node gchild = child.getFirstChild();
					while ( gchild != null ) {
						if ( gchild.getNodeType() == Node.ELEMENT_NODE && gchild.getLocalName().equals(_E_TEXT) ) {
							String cellName = ((Element)gchild).getAttribute(_A_NAME);
							String cellArea = ((Element)gchild).getAttribute(_A_AREA);
							try {
								ExcelCellMapping cm = new ExcelCellMapping(cellName, cellArea);
								mapping.addCellMapping(cm);
								strUseFormat = ((Element)gchild).getAttribute(_A_USE_FORMAT);
								if ( strUseFormat.length() != 0 ) {
									if ( ExcelMappingCompiler._USE_FORMAT_YES.equals(strUseFormat) ) {
										cm.setAttrInfo(defaultAttrMask, defaultAttrCount, defaultAttrSuffix);
									} else if ( !ExcelMappingCompiler._USE_FORMAT_NO.equals(strUseFormat) ) {
										try {
											int attrMask = Integer.parseInt(strUseFormat);
											int attrCount = AttrUtil.getCellAttrCount(attrMask);
											cm.setAttrInfo(attrMask, attrCount, AttrUtil.getCellAttrSuffix(attrMask, new String[attrCount]));
										} catch ( NumberFormatException e ) {
											onComponentError(M_INVALID_CELL_ATTRS, strUseFormat);
										}
									}
								}
							} catch ( Exception e ) {
								onComponentError(M_INVALID_CELL_ADDRESS, cellArea);
							}
						}
						gchild = gchild.getNextSibling();
					}
				} else if ( child.getLocalName().equals(_E_IMAGES) ) {
					Node gchild = child.getFirstChild();
					while ( gchild != null ) {
						if ( gchild.getNodeType() == Node.ELEMENT_NODE && gchild.getLocalName().equals(_E_IMAGE) ) {
							String cellName = ((Element)gchild).getAttribute(_A_NAME);
							String cellArea = ((Element)gchild).getAttribute(_A_AREA);
							String sizeFormat = ((Element)gchild).getAttribute(_A_SIZE_FORMAT);
							try {
								// An empty or non-numeric sizeFormat throws NumberFormatException;
								// the image is then reported by its name and not added.
								ExcelImageMapping im = new ExcelImageMapping(cellName, cellArea, Integer.parseInt(sizeFormat));
								mapping.addImageMapping(im);
							} catch ( Exception e ) {
								onComponentError(M_INVALID_IMAGE_INFO, cellName);
							}
						}
						gchild = gchild.getNextSibling();
					}
				} else if ( child.getLocalName().equals(_E_RECORDS) ) {					// Records
					Node gchild = child.getFirstChild();
					while ( gchild != null ) {											// gchild is Table Node
						if ( gchild.getNodeType() == Node.ELEMENT_NODE && gchild.getLocalName().equals(_E_TABLE) ) {
							String recName              = ((Element)gchild).getAttribute(_A_NAME);
							String recArea              = ((Element)gchild).getAttribute(_A_AREA);
							String lineType              = ((Element)gchild).getAttribute(_A_LINETYPE);
							String lineColor              = ((Element)gchild).getAttribute(_A_LINECOLOR);
							String lineKey              = ((Element)gchild).getAttribute(_A_LINEKEY);
							String repeatArea              = ((Element)gchild).getAttribute("repeatArea");
							String expand              = ((Element)gchild).getAttribute("expand");
							
							// recRows defaults to 1 when absent. A present value that does not
							// parse keeps -1; that value, or "0", or any negative number, is
							// reported and replaced by 1. For example, "abc" gives -1, then an
							// error, then 1.
							String strRecRows = ((Element)gchild).getAttribute(_A_RECORD_ROWS);
							int recRows = 1;
							if ( strRecRows.length() != 0 ) {
								recRows = -1;
								try {
									recRows = Integer.parseInt(strRecRows);
								} catch ( NumberFormatException e ) {
								}
								if ( recRows <= 0 ) {
									onComponentError(M_INVALID_RECORD_ROWS, strRecRows);
									recRows = 1;
								}
							}
							ExcelRecordMapping erm;
							try {
								erm = new ExcelRecordMapping(recName, recArea, recRows);
								// Border settings are recorded only when a line key is given; type
								// and colour are stored as they are, even if empty.
								if ( !StringUtil.isEmpty(lineKey) ) erm.setBorderSettings(lineKey, lineType, lineColor);
							} catch ( Exception e ) {
								// The whole table, fields included, is skipped. gchild must be
								// advanced here because continue bypasses the advance at the end
								// of the loop.
								onComponentError(M_INVALID_CELL_ADDRESS, recArea);
								gchild = gchild.getNextSibling();
								continue;
							}
							mapping.addRecordMapping(erm);
							// Set after addRecordMapping, so the first accepted table gets "1" and
							// the second "2". A table rejected for its area takes no number.
							erm.setConnectorName(_useRecNameAsConnectorName ? recName : String.valueOf(mapping.getRecordCount()));

							// Only the first record element of a table is read; the break after
							// its field loop ends the search.
							Node ggchild = gchild.getFirstChild();
							while ( ggchild != null ) {
								if ( ggchild.getNodeType() == Node.ELEMENT_NODE && ggchild.getLocalName().equals(_E_RECORD) ) {
									Node gggchild = ggchild.getFirstChild();
									while ( gggchild != null ) {
										if ( gggchild.getNodeType() == Node.ELEMENT_NODE && gggchild.getLocalName().equals(_E_FIELD) ) {
											String fieldCol = ((Element)gggchild).getAttribute(_A_AREA);
											String fieldName = ((Element)gggchild).getAttribute(_A_NAME);
											// A field with no name only reserves its column as an
											// empty field.
											if(fieldName.length() == 0) { //empty field
												erm.addEmptyField(fieldCol);
											} else {
												// Row defaults to 0; an unparsable row is reported
												// and stays 0.
												int fieldRow = 0;
												String strRow = ((Element)gggchild).getAttribute(_A_ROW);
												if ( strRow.length() != 0 ) {
													try {
														fieldRow = Integer.parseInt(strRow);
													} catch ( NumberFormatException e ) {
														onComponentError(M_INVALID_CELL_ROW, strRow);
													}
												}
												boolean bKey = _KEY_YES.equals(((Element)gggchild).getAttribute(_A_KEY));
												boolean hideSameValue = false;
												if ( ((Element)gggchild).hasAttribute(_A_HIDE) ) {
													hideSameValue = _KEY_YES.equals(((Element)gggchild).getAttribute(_A_HIDE));
												}
												// getAttributeNode tells a missing endCondition
												// (null) apart from an empty one ("").
												Attr endCondAttr = ((Element)gggchild).getAttributeNode(_A_END_COND);
												String endCondition = endCondAttr == null ? null : endCondAttr.getValue();
												try {
													ExcelFieldMapping fm = new ExcelFieldMapping(fieldName, fieldCol, fieldRow, bKey, hideSameValue, endCondition);
													erm.addFieldMapping(fm);
													strUseFormat = ((Element)gggchild).getAttribute(_A_USE_FORMAT);
													if ( strUseFormat.length() != 0 ) {
														if ( ExcelMappingCompiler._USE_FORMAT_YES.equals(strUseFormat) ) {
															fm.setAttrInfo(defaultAttrMask, defaultAttrCount, defaultAttrSuffix);
														} else if ( !ExcelMappingCompiler._USE_FORMAT_NO.equals(strUseFormat) ) {
															try {
																int attrMask = Integer.parseInt(strUseFormat);
																int attrCount = AttrUtil.getCellAttrCount(attrMask);
																fm.setAttrInfo(attrMask, attrCount, AttrUtil.getCellAttrSuffix(attrMask, new String[attrCount]));
															} catch ( NumberFormatException e ) {
																onComponentError(M_INVALID_CELL_ATTRS, strUseFormat);
															}
														}
													}
												} catch ( Exception e ) {
													onComponentError(M_INVALID_CELL_COLUMN, fieldCol);
												}
											}
										}
										gggchild = gggchild.getNextSibling();
									}
									break;
								}
								ggchild = ggchild.getNextSibling();
							}
							// Applied once per table, after its fields have been collected.
							erm.setExpandInformation(expand,repeatArea);
						}
						gchild = gchild.getNextSibling();
					}
				}
			}
			child = child.getNextSibling();
		}

		((ExcelMappingProperty)prop).setMapping(mapping);
		return true;
	}

	/**
	 * Returns null unless the connector has exactly one link. The linked source connector's own
	 * factory is used first; if it has none, ComponentHelper is asked for the factory that
	 * precedes the source's owner component.
	 */
	public static StreamFactory getPreviousStreamFactory(InputConnector con) {
		if ( con.getLinkCount() != 1 ) return null;
		ComponentLink link = con.getLink(0);
		StreamFactory ret = link.getEntryConnector().getStreamFactory();
		if ( ret != null ) return ret;

		return ComponentHelper.getPreviousStreamFactory(link.getEntryConnector().getOwnerComponent());
	}

	/**
	 * Record 0 binds to the default connector. A later record binds to the sub connector named by
	 * its connector name, so the record at index 1 uses sub connector "2". Any record whose
	 * connector, factory or field definition is missing is reported with code 2021 and skipped.
	 */
	protected void postCompile() {
		for ( int ip = 0; ip < _component.getPropertyCount(); ip++ ) {
			Property prop = _component.getProperty(ip);
			if ( prop.getType() != ExcelMappingProperty.PROPERTY_EXCEL_MAPPING ) continue;

			ExcelMapping mapping = ((ExcelMappingProperty)prop).getMapping();
			for ( int r = 0; r < mapping.getRecordCount(); r++ ) {
				ExcelRecordMapping erm = mapping.getRecordMapping(r);
				String connectorName = erm.getConnectorName();
				StreamFactory sf = null;
				if ( _bInput ) {
					ComponentExit cs = _component.getComponentExit("default");
					OutputConnector con = (r == 0) ? cs.getDefaultConnector() : cs.getSubConnector(connectorName);
					if ( con == null ) {
						onError(2021, _component.getName(), connectorName);
						continue;
					}
					sf = con.getStreamFactory();
				} else {
					ComponentEntrance cs = _component.getComponentEntrance();
					InputConnector con = (r == 0) ? cs.getDefaultConnector() : cs.getSubConnector(connectorName);
					if ( con == null ) {
						onError(2021, _component.getName(), connectorName);
						continue;
					}
					sf = getPreviousStreamFactory(con);
				}
				if ( sf == null ) {
					onError(2021, _component.getName(), connectorName);
					continue;
				}

				FieldDefinition fd = sf.getFieldDefinition();
				if ( fd == null ) {
					onError(2021, _component.getName(), connectorName);
					continue;
				}
				if ( r >= mapping.getRecordCount() ) break;

				for ( int i = 0; i < erm.getFieldCount(); i++ ) {
					ExcelFieldMapping efm = erm.getFieldMapping(i);
					// Fields are matched by mapping name. An unknown name is reported and its type
					// is left unset.
					Field field = fd.getField(efm.getName());
					if ( field == null ) {
						onComponentError(M_UNKNOWN_FIELD, efm.getName());
					} else {
						efm.setType(FieldType.toValueType(field.getType()));
					}
				}

				// Keyed overrides apply only when the component receives records, and they come
				// from the "Field(Input)" property, which must be a KeyedCategoryProperty or the
				// cast fails.
				if ( !_bInput ) {
					KeyedCategoryProperty inputProp;
					if ((inputProp = (KeyedCategoryProperty)_component.getProperty("Field(Input)")) != null) {
						for ( int i = 0; i < erm.getFieldCount(); i++ ) {
							ExcelFieldMapping efm = erm.getFieldMapping(i);
							Boolean keyed = inputProp.getKeyed(efm.getName());
							if ( keyed != null ) efm.setKeyed(keyed.booleanValue());
						}
					}
				}
			}

			// Each cell takes the type of the Cell property's value of the same name. If the
			// component has no Cell property, every cell is reported as unknown.
			SimpleCategoryProperty cellProp = (SimpleCategoryProperty)_component.getProperty(P_CELL);
			for ( int i = 0; i < mapping.getCellCount(); i++ ) {
				ExcelCellMapping ecm = mapping.getCellMapping(i);
				Value value = (cellProp == null) ? null : cellProp.getValue(ecm.getName());
				if ( value == null ) {
					onComponentError(M_UNKNOWN_CELL, ecm.getName());
				} else {
					ecm.setType(value.getType());
				}
			}
		}
	}
}
