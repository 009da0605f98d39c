/*
 * Reads the Button child elements of a fixed-length category's property element and hands each
 * one's name and toolTip attributes to the target property, which fills in defaults and stores
 * them as button info. The general category settings come from the parent parser, which the
 * property runs first in its own setup.
 */
package com.pelvonia.asteria.flowbuilder2.property.fixedlengthcategory;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryMetaDataParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//====================================================
//! 固定長カテゴリのプリファレンスパーサクラス
//====================================================
public class FixedLengthCategoryMetaDataParser extends CategoryMetaDataParser 
{
	//--------------------
	//! タグ定義
	//--------------------
	protected static final String E_BUTTON	= "Button";
	protected FixedLengthCategoryProperty _prop	= null;

	//-------------------------------------------------------------------------------
	//! コンストラクタ
	/*!
	 * @param	meta
	 * @param	parentParser
	 * @param	target
	 */
	//-------------------------------------------------------------------------------
	public FixedLengthCategoryMetaDataParser(BaseObjectMetaData meta,BaseObjectMetaDataParser parentParser,FixedLengthCategoryProperty target)
	{
		super(meta,parentParser,target);
		// Kept with its own type so that addButtonInfo can reach the property's button list.
		_prop = target;
	}
	
	//-------------------------------------------------------------------------------
	//! セットアップ
	/*!
	 * @param	el
	 */
	//-------------------------------------------------------------------------------
	public void setup(Element el)
	{
		// Only the direct children of the element are scanned, and each Button match adds one
		// entry, so repeated Button elements add several entries in document order.
		for( Node node = el.getFirstChild() ; node != null ; node = node.getNextSibling() )
		{
			if( isTarget(node,E_BUTTON) )
			{
				addButtonInfo(node);
			}
		}
	}
	
	//------------------------------
	//! ボタン情報の追加
	/*!
	 * @param	node
	 */
	//------------------------------
	protected void addButtonInfo(Node node)
	{
		String	text	= null;
		String	tooltip	= null;
		// A missing attribute leaves its value null; the property then supplies "Button" or "No
		// message".
		if( node.getAttributes() != null )
		{
			if( node.getAttributes().getNamedItem("toolTip")!= null )
			{
				tooltip	= node.getAttributes().getNamedItem("toolTip").getNodeValue();
			}
			if( node.getAttributes().getNamedItem("name") != null )
			{
				text	= node.getAttributes().getNamedItem("name").getNodeValue();
			}
		}
		
		_prop.addButtonInfo(text,tooltip);
	}
}
