/*
 * Table-style category property that puts a copy button above its editor table, set up from Button
 * entries in its metadata. createEditorComponent wraps the table's scroll pane in a panel, with a
 * button panel on top when button info exists; the button's ClickEventHandler refills this
 * property's rows. releaseEditorComponent and setEditable take apart that wrapper panel to find
 * the scroll pane for the superclass and the buttons to enable or disable. clone copies the button
 * info so the copy gets its own list.
 */
package com.pelvonia.asteria.flowbuilder2.property.fixedlengthcategory;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

//!
/*!
 *	特殊用途カテゴリプロパティ
 *      固定長定義のコピーボタンを持っているテーブル形式の
 *      カテゴリプロパティ
 */
public class FixedLengthCategoryProperty extends CategoryProperty
{
	/**
	 * Holds ButtonInfo entries in the order setup adds them; createEditorComponent uses only the
	 * first one.
	 */
	protected List _button_info_list = null; 
	//-------------------------
	//! コンストラクタ
	/*!
	 *	@param	name	プロパティ名
	 */
	//-------------------------
	public FixedLengthCategoryProperty(String name)
	{
		super(name);
		_button_info_list = new ArrayList();
	}

	//-------------------------
	//! エディタコンポーネントの生成
	/*!
	 *	@return	Component	エディタコンポーネント
	 */
	//-------------------------
	public Component createEditorComponent()
	{
		// The wrapping happens only when the superclass returns a JScrollPane; any other component
		// is passed on unchanged.
		Component component =  super.createEditorComponent();
		if(component instanceof JScrollPane)
		{
			JScrollPane scroll = (JScrollPane)component;
			JPanel panel = new JPanel( new BorderLayout() );
			boolean enable = true;
			if(_button_info_list == null || _button_info_list.size() == 0)
			{
			}
			else
			{
				JPanel btnpanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				// ボタンの追加
				if(_button_info_list == null || _button_info_list.size() == 0)
				{
				}
				else
				{
					// Only one button is created, from entry 0, whatever the number of entries. It
					// uses the copy type so that ClickEventHandler acts on it.
					ButtonInfo info = (ButtonInfo)_button_info_list.get(0);
					FixedLengthButton fbtn = new FixedLengthButton( info.getText(),null,FixedLengthButton.TYPE_COPY_OUTPUT );
					fbtn.addActionListener(new ClickEventHandler(super.getOwner(),this));
					fbtn.setToolTipText(info.getToolTip());
					// With no incoming link there is nothing to copy from, so the button and its
					// panels start disabled. This state is set only here, when the editor is
					// built.
					if(getOwner().getDefaultInputConnector().getLinkCount() == 0)
					{
						enable = false;
					}
					fbtn.setEnabled(enable);
					btnpanel.add(fbtn);
					panel.setEnabled(enable);
					panel.add(btnpanel,BorderLayout.NORTH);
				}
				btnpanel.setEnabled(enable);
			}
			// The table fills the centre, below the button panel; with no button info the panel
			// holds only the scroll pane.
			panel.add(scroll,BorderLayout.CENTER);
			panel.setEnabled(enable);
			return panel;
		}
		else
		{
			return component;
		}
	}

	//-------------------------
	//! エディタコンポーネントの解放
	/*!
	 *	@param	c			開放するエディタコンポーネント
	 */
	//-------------------------
	public void releaseEditorCompoent(Component c)
	{
		JScrollPane scroll = null;
		JPanel 		btnpanel = null;
		if(c instanceof JPanel)
		{
			JPanel panel = (JPanel)c;
			// The wrapper panel is searched for its scroll pane, and only that is released through
			// the superclass. If no scroll pane is found, nothing is released.
			for(int idx = 0;idx < panel.getComponentCount();idx++)
			{
				if(panel.getComponent(idx) instanceof JScrollPane)
				{
					scroll = (JScrollPane)panel.getComponent(idx);
				}
				if(panel.getComponent(idx) instanceof JPanel)
				{
					btnpanel = (JPanel)panel.getComponent(idx);
				}
			}
		}
		if(scroll != null)
		{
			super.releaseEditorComponent(scroll);
		}
	}

	//-------------------------
	//! エディタコンポーネントの解放
	/*!
	 *	@param	c			開放するエディタコンポーネント
	 */
	//-------------------------
	public void releaseEditorComponent(Component c)
	{
		// A JPanel is taken to be the wrapper made by createEditorComponent and is unwrapped
		// first; any other component goes straight to the superclass.
		if(c instanceof JPanel)
		{
			releaseEditorCompoent(c);
		}
		else
		{
			super.releaseEditorComponent(c);
		}
	}

	//----------------------------------------
	//! コンポーネントの読み込み専用制御
	/*!
	 *	@param	c	コンポーネント
	 *	@param	b	読み込み専用制御フラグ
	 */
	//----------------------------------------
	public void setEditable(java.awt.Component c,boolean b)
	{
		JScrollPane scroll = null;
		JPanel 		btnpanel = null;
		if(c instanceof JPanel)
		{
			JPanel panel = (JPanel)c;
			// If there are several, the last JScrollPane and the last JPanel child found are the
			// ones used; the scroll pane's editability is handled by the superclass.
			for(int idx = 0;idx < panel.getComponentCount();idx++)
			{
				if(panel.getComponent(idx) instanceof JScrollPane)
				{
					scroll = (JScrollPane)panel.getComponent(idx);
				}
				if(panel.getComponent(idx) instanceof JPanel)
				{
					btnpanel = (JPanel)panel.getComponent(idx);
				}
			}
		}
		if(scroll != null)
		{
			super.setEditable(scroll,b);
		}
		// Each direct JButton child of the button panel follows the editable flag, so a read-only
		// property also disables the copy button.
		if(btnpanel != null)
		{
			btnpanel.setEnabled(b);
			for(int idx = 0;idx < btnpanel.getComponentCount();idx++)
			{
				if(btnpanel.getComponent(idx) instanceof JButton )
				{
					JButton btn = (JButton)btnpanel.getComponent(idx);
					btn.setEnabled(b);
				}
			}
		}
	}	
	
	//-------------------------
	//! プロパティの設定
	/*!
	 *	@param	meta			メタデータ
	 *	@param	parentParser	親パーサ
	 *	@param	el				プロパティデータ
	 */
	//-------------------------
	public void setup(BaseObjectMetaData meta,BaseObjectMetaDataParser parentParser,Element el)
	{
		// The superclass reads the general category settings; a second parser then reads the
		// Button entries from the same element and adds them to the button list.
		super.setup(meta,parentParser,el);
		FixedLengthCategoryMetaDataParser parser = new FixedLengthCategoryMetaDataParser(meta,parentParser,this);
		parser.setup(el);
	}

	//--------------------------------
	//! プロパティのクローン
	/*!
	 *	@return	Object	プロパティのクローン
	 */
	//--------------------------------
	public Object clone()
	{
		//---------------------------------------------
		//! プロパティのバックアップ用
		//---------------------------------------------
		FixedLengthCategoryProperty prop = null;
		
		prop = (FixedLengthCategoryProperty)super.clone();
		// When the list is null or empty it is left as super.clone returned it; otherwise the
		// clone gets a new list of new ButtonInfo objects with the same text and tooltip.
		if(_button_info_list== null || _button_info_list.size() ==0)
		{
		}
		else
		{
			//----------------------------------------------------------
			// プロパティと変化のないボタン情報のコピー
			//----------------------------------------------------------
			prop._button_info_list = new ArrayList();
			for(int jj = 0;jj < _button_info_list.size();jj++)
			{
				ButtonInfo info = (ButtonInfo)_button_info_list.get(jj);
				prop._button_info_list.add(new ButtonInfo(info.getText(),info.getToolTip()));
			}
		}
		return prop;
	}
	
	//-----------------------------------------------------------------------------------------------
	//! ボタンの情報の追加
	/*!
	 *	@param	text		ボタンのテキスト
	 *	@param	tooltip		ボタンのツールチップ
	 */
	//-----------------------------------------------------------------------------------------------
	protected void addButtonInfo(String text,String tooltip)
	{
		// Missing or empty text becomes "Button" and a missing or empty tooltip becomes "No
		// message", so a button built from an entry always has both.
		if( text == null || text.length() == 0 )
		{
			text	= "Button";
		}
		if( tooltip == null || tooltip.length() == 0 )
		{
			tooltip	= "No message";
		}
		_button_info_list.add(new ButtonInfo(text,tooltip));
	}
	//------------------------------
	//! ボタン情報インナークラス
	//------------------------------
	public class ButtonInfo
	{
		//------------------------------
		//! ボタン文字列
		//------------------------------
		private String _text	= null;
		//------------------------------
		//! ボタンのツールチップ
		//------------------------------
		private String _toolTip	= null;
		
		
		//-----------------------------------------------------------------------------------------------
		//! コンストラクタ
		/*!
		 *	@param	text		ボタンのテキスト
		 *	@param	tooltip		ボタンのツールチップ
		 */
		//-----------------------------------------------------------------------------------------------
		public ButtonInfo( String text,String tooltip )
		{
			// The text becomes the button label and the tooltip the button's tooltip in
			// createEditorComponent.
			_text	= text;
			_toolTip = tooltip;
		}
		
		//-----------------------------------------------------------------------------------------------
		//! ボタンのテキスト取得
		/*!
		 *	@return	ボタンのテキスト
		 */
		//-----------------------------------------------------------------------------------------------
		public String getText() { return _text; }
		//-----------------------------------------------------------------------------------------------
		//! ボタンのツールチップ取得
		/*!
		 *	@return	ボタンのツールチップ
		 */
		//-----------------------------------------------------------------------------------------------
		public String getToolTip() { return _toolTip; }
		
	}
}
