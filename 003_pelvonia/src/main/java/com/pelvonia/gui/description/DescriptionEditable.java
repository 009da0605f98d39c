/*
 * Exposes one Description as named properties (Text, Foreground, Background, FontName, Bold,
 * Italic, FontSize) for a property inspector. The constructor seeds each property from the
 * Description's current value. It then attaches a listener that writes each edit straight back to
 * that same Description. Every font property rebuilds the whole font through setupFont and reads
 * the other font attributes from the Description when the event fires, so each listener changes
 * only its own attribute. All properties live in a single category, and this object serves as its
 * holder.
 */
package com.pelvonia.gui.description;

import com.pelvonia.gui.property.BooleanProperty;
import com.pelvonia.gui.property.ChoiceProperty;
import com.pelvonia.gui.property.ColorProperty;
import com.pelvonia.gui.property.IntegerProperty;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.resource.Resource;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

/**
 * Description オブジェクトのためのプロパティエディタ
 * 
 */
public class DescriptionEditable extends AbstractPropertyEditable {
	/**
	 * The edited object: every listener mutates it in place, so changes take effect with no
	 * separate apply step.
	 */
	final private Description _desc;
	
	/**
	 * Description オブジェクトを指定してエディタを初期化する
	 *
	 * @param desc Description オブジェクト
	 */
	public DescriptionEditable(Description desc) {
		_desc = desc;

		// プロパティを登録
		try {
			// テキスト部分の設定
			final StringProperty textProp = new StringProperty("Text");
			textProp.setDisplayName(Resource.getString("DescriptionEditor.TEXT"));
			textProp.setValue(_desc.getText(), false);
			textProp.setEditor(EditorCache.getInstance().getEditor("multiline"));
			textProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					_desc.setText((String)e.getNewValue());
				}
			});
			addProperty(textProp);
			
			// 前景色の設定
			final ColorProperty foregroundProp = new ColorProperty("Foreground");
			foregroundProp.setDisplayName(Resource.getString("DescriptionEditor.COLOR_FOREGROUND"));
			foregroundProp.setValue(_desc.getForeground(), false);
			foregroundProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					_desc.setForeground((Color)e.getNewValue());
				}
			});
			addProperty(foregroundProp);

			// 背景色の設定
			final ColorProperty backgroundProp = new ColorProperty("Background");
			backgroundProp.setDisplayName(Resource.getString("DescriptionEditor.COLOR_BACKGROUND"));
			backgroundProp.setValue(_desc.getBackground(), false);
			backgroundProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					// Only the RGB part comes from the edit and the current alpha is kept, so a
					// background with alpha 128 still has alpha 128 after a new color is picked.
					int alpha = _desc.getBackground().getAlpha();
					Color c = (Color)e.getNewValue();
					_desc.setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
				}
			});
			addProperty(backgroundProp);

			// フォント名の設定
			final ChoiceProperty fontNameProp = new ChoiceProperty("FontName");
			fontNameProp.setDisplayName(Resource.getString("DescriptionEditor.FONT_NAME"));
			fontNameProp.setChoiceOnly(false);
			// The choice items are the font family names installed in the local graphics
			// environment.
			fontNameProp.setChoiceItems(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
			fontNameProp.setValue(_desc.getFont().getFamily());
			fontNameProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					Font f = _desc.getFont();
					setupFont((String)e.getNewValue(), f.getStyle(), Integer.toString(f.getSize()));
				}
			});
			addProperty(fontNameProp);
			
			// Localized labels shared by the Bold and Italic properties for their true and false
			// states.
			String TRUE = Resource.getString("Boolean.TRUE");
			String FALSE = Resource.getString("Boolean.FALSE");
			// ボールド指定の設定
			final BooleanProperty boldProp = new BooleanProperty("Bold");
			boldProp.setDisplayName(Resource.getString("DescriptionEditor.FONT_BOLD"));
			boldProp.setTrueValue(TRUE);
			boldProp.setFalseValue(FALSE);
			boldProp.setValue(Boolean.valueOf(_desc.getFont().isBold()), false);
			boldProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					Font f = _desc.getFont();
					// The style is rebuilt from the untouched italic flag plus the new bold value:
					// on an italic font, turning bold on gives ITALIC|BOLD, and turning it off
					// gives ITALIC alone.
					int style = (f.isItalic()) ? Font.ITALIC : 0;
					if (((Boolean)e.getNewValue()).booleanValue())
						style |= Font.BOLD;
					setupFont(f.getFamily(), style, Integer.toString(f.getSize()));
				}
			});
			addProperty(boldProp);
			
			// イタリック指定の設定
			final BooleanProperty italicProp = new BooleanProperty("Italic");
			italicProp.setDisplayName(Resource.getString("DescriptionEditor.FONT_ITALIC"));
			italicProp.setTrueValue(TRUE);
			italicProp.setFalseValue(FALSE);
			italicProp.setValue(Boolean.valueOf(_desc.getFont().isItalic()), false);
			italicProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					Font f = _desc.getFont();
					// Mirror of the bold case: the bold flag is kept and only the italic bit
					// follows the new value.
					int style = (f.isBold()) ? Font.BOLD : 0;
					if (((Boolean)e.getNewValue()).booleanValue())
						style |= Font.ITALIC;
					setupFont(f.getFamily(), style, Integer.toString(f.getSize()));
				}
			});
			addProperty(italicProp);
			
			// フォントサイズの設定
			final IntegerProperty sizeProp = new IntegerProperty("FontSize");
			sizeProp.setDisplayName(Resource.getString("DescriptionEditor.FONT_SIZE"));
			// The size is held as a Long, and the listener passes it on to setupFont as text via
			// toString.
			sizeProp.setValue(new Long(_desc.getFont().getSize()), false);
			sizeProp.addPropertyChangeListener(new PropertyChangeAdapter() {
				public void propertyChanged(PropertyChangeEvent e) {
					// A null value leaves the font as it is.
					if (e.getNewValue() == null) return;	// 念のため。
					Font f = _desc.getFont();
					setupFont(f.getFamily(), f.getStyle(), e.getNewValue().toString());
				}
			});
			addProperty(sizeProp);
		} catch (PropertyException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		// TODO リソース化
		return "Description";
	}

	/**
	 * There is one category, and getPropertyHolder returns this object whatever name is passed.
	 */
	public String[] getCategoryNames() {
		String[] ret = {"Properties"};
		return ret;
	}

	public PropertyHolder getPropertyHolder(String catName) {
		return this;
	}

	public String getDisplayCategoryName(String catName) {
		return "";
	}

	/**
	 * Builds a "family-STYLE-size" string for Font.decode, for example "Dialog-BOLDITALIC-12".
	 * When the style is plain the middle segment is empty, giving "Dialog--12".
	 */
	private void setupFont(String name, int style, String strSize) {
		StringBuffer buf = new StringBuffer(128);
		buf.append(name).append('-');

		if (((style & Font.BOLD) != 0) && ((style & Font.ITALIC) != 0)) {
			buf.append("BOLDITALIC");
		} else if ((style & Font.BOLD) != 0) {
			buf.append("BOLD");
		} else if ((style & Font.ITALIC) != 0) {
			buf.append("ITALIC");
		}
		
		buf.append('-');
		buf.append(strSize);
		
		Font f = Font.decode(buf.toString());
		// Only a non-null decoded font replaces the current one.
		if (f != null) {
			_desc.setFont(f);
		}
	}
}
