package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.property.DefaultPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.SubFunctionProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * ファンクションのPropertyFactoryです。
 *
 */
public class FunctionPropertyFactory extends DefaultPropertyFactory {
	/**
	 * 新しく PropertyFactoryを構築します。
	 */
	public FunctionPropertyFactory() {
		//#UC START# *41E81D860198*
		super(null);
		//#UC END# *41E81D860198*
	}


	/**
	 * 新しく PropertyFactoryを構築します。
	 * @param map 外部から与えられた任意のMap
	 */
	public FunctionPropertyFactory(Map map) {
		//#UC START# *41E81D9C0290*
		super(map);
		//#UC END# *41E81D9C0290*
	}

	//<editor-fold desc="init">		
	/**
	 * プロパティファクトリを初期化します。
	 */
	protected void init() {
		//#UC START# *41E793CF0337*
		super.init();
		// Registered after super.init, so the default property types are in place first.
		addPropertyType( "subFunction", SubFunctionProperty.class );
		//#UC END# *41E793CF0337*
	}
	//</editor-fold>
	
	/**
	 * @see com.pelvonia.asteria.flowbuilder2.property.DefaultPropertyFactory#createWrapper(Property)
	 */
	protected FlowProperty createWrapper(Property prop) {
		// Every wrapped property is a FlowProperty, so it can carry a replace link index.
		return new FlowProperty(prop);
	}
	
	/**
	 * プロパティを取得します。
	 * @param el XML要素
	 * @return Property
	 */
	public Property getProperty(Element el) throws PropertyException  {
		Property prop = super.getProperty(el);
		// Results that are not FlowProperty are returned unchanged, and their replace attribute is
		// ignored.
		if (! (prop instanceof FlowProperty)) {
			return prop;
		}
		FlowProperty ret = (FlowProperty)super.getProperty(el);
		String replaceValue = el.getAttribute("replace");
		// replace="2" sets index 1. An empty or non-numeric value leaves the index untouched.
		if (replaceValue.length() > 0) {
			try {
				// 属性値は1始まり、インデックスは0始まり
				ret.setReplaceLinkIndex(Integer.parseInt(replaceValue)-1);
			} catch (NumberFormatException ex) {
			}
		}
		return ret;
	}
}
