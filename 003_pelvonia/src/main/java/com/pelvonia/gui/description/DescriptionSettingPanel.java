/*
 * Lets the user pick a font, a text colour, a background colour and one of four transparency
 * levels, and previews each choice on a sample label at the bottom. Item listeners on the combo
 * boxes push every selection straight onto that label, so the label is the shared state.
 * getForeColor and getBackColor read their values back from it, and the background it holds
 * already carries the alpha chosen in the transparency box. setDefaultSetting, or setDescription,
 * loads existing values into both the boxes and the label, and maps the background's alpha onto
 * the nearest transparency entry.
 */
package com.pelvonia.gui.description;

import com.pelvonia.gui.resource.Resource;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.combobox.FontComboBox;
import com.jidesoft.combobox.ListComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * 説明文のフォント・文字色・背景色・透明度を設定するためのパネル。
 */
public class DescriptionSettingPanel extends JPanel {

	/**
	 * Keys passed to Resource.getString for the label and list texts.
	 */
	public static final String FONT_NAME     = "DescriptionEditor.FONT_NAME";
	public static final String FONT_SIZE     = "DescriptionEditor.FONT_SIZE";
	public static final String FONT_STYLE    = "DescriptionEditor.FONT_STYLE";
	public static final String FONT_BOLD     = "DescriptionEditor.FONT_BOLD";
	public static final String FONT_ITALIC   = "DescriptionEditor.FONT_ITALIC";
	public static final String CHAR_COLOR    = "DescriptionEditor.CHAR_COLOR";
	public static final String SELECT_COLOR  = "DescriptionEditor.SELECT_COLOR";
	public static final String COLOR_SAMPLE  = "DescriptionEditor.COLOR_SAMPLE";
	public static final String COLOR_FOREGROUND = "DescriptionEditor.COLOR_FOREGROUND";
	public static final String COLOR_BACKGROUND = "DescriptionEditor.COLOR_BACKGROUND";
	public static final String ALPHA = "DescriptionEditor.ALPHA";
	public static final String ALPHA_UNCLEAR = "DescriptionEditor.ALPHA_UNCLEAR";
	public static final String ALPHA_DEEP = "DescriptionEditor.ALPHA_DEEP";
	public static final String ALPHA_LIGHT = "DescriptionEditor.ALPHA_LIGHT";
	public static final String ALPHA_CLEAR = "DescriptionEditor.ALPHA_CLEAR";
	public static final String TEXT          = "DescriptionEditor.TEXT";

	/**
	 * Appends the family, then the style words, then the size, joined by hyphens. A bold italic
	 * 12-point "Dialog" gives "Dialog-BOLDITALIC-12", and a plain one gives "Dialog--12" with an
	 * empty middle part.
	 */
	public static String fontToStr(Font font){
		StringBuffer buf = new StringBuffer();
		buf.append(font.getFamily()).append('-');
		if ( font.isBold() )
			buf.append( "BOLD" );
		if ( font.isItalic() )
			buf.append( "ITALIC" );
		buf.append('-').append( Integer.toString(font.getSize()) );
		return buf.toString();
	}

	/**
	 * {@link ColorComboBox}を生成する。
	 */
	private static ColorComboBox createColorComboBox() {
		ColorComboBox c = new ColorComboBox();
		c.setColorMode( 1 );
		// Offers a choice of extra colours beyond the fixed palette, and the default-colour entry
		// is switched off.
		c.setAllowMoreColors(true);
		c.setAllowDefaultColor(false);
		c.setEditable(false);
		return c;
	}

	/** フォント */
	private FontComboBox  _cmbFont = new FontComboBox();
	/** 文字色 */
	private ColorComboBox _cmbForeground = createColorComboBox();
	/** 背景色 */
	private ColorComboBox _cmbBackground = createColorComboBox();
	/** 透明度 */
	private ListComboBox _cmbAlpha = new ListComboBox(ALPHA_ARRAY);
	/** サンプル文字列 */
	private JLabel     _lblSample = new JLabel( Resource.getString( COLOR_SAMPLE ) );

	/**
	 * Being static, this array is filled when the class loads, before the instance field _cmbAlpha
	 * is built from it, even though it is declared later. Its index order 0 to 3 is the order that
	 * getAlphaColor and setDefaultSetting map onto alpha values.
	 */
	private static final String[] ALPHA_ARRAY = new String[]{
		Resource.getString(ALPHA_UNCLEAR),
		Resource.getString(ALPHA_DEEP), 
		Resource.getString(ALPHA_LIGHT),
		Resource.getString(ALPHA_CLEAR)
	};

	/**
	 * コンストラクタ
	 */
	public DescriptionSettingPanel(){
		super( new BorderLayout() );

		// フォント
		ItemListener fontListener = new ItemListener(){
			public void itemStateChanged( ItemEvent e ){
				// Only the selected font is applied, and repaint refreshes the preview.
				_lblSample.setFont( _cmbFont.getSelectedFont() );
				repaint();
			}
		};
		GuiUtil.adjustPreferredSize(_cmbFont, 1.5);
		_cmbFont.setEditable(false);
		_cmbAlpha.setEditable(false);
		_cmbFont.addItemListener(fontListener);

		// 色
		ItemListener colorListener = new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				// One listener serves both colour boxes, so the event source decides whether the
				// colour goes to the text or to the background.
				ColorComboBox ccb = (ColorComboBox)e.getSource();
				Color c = ccb.getSelectedColor();
				// A null selection leaves the preview unchanged.
				if( c != null ){
					// 前景色/背景色を設定
					if( ccb == _cmbForeground ){
						_lblSample.setForeground( c );
					} else {
						// The background takes the alpha currently chosen in the transparency box,
						// so changing the colour keeps the chosen transparency.
						_lblSample.setBackground( getAlphaColor(c) );
					}
					repaint();
				}
			}
		};
		_cmbForeground.addItemListener(colorListener);
		_cmbBackground.addItemListener(colorListener);
		_cmbAlpha.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Re-applies the new alpha to the label's current background and keeps its RGB.
				// For example, a white background with index 2 selected becomes (255,255,255,64).
				Color c = getAlphaColor(_lblSample.getBackground());
				_lblSample.setBackground(c);
				repaint();
			}
		});

		// Without an opaque label, its background, and with it the background-colour preview,
		// would not be painted.
		_lblSample.setOpaque( true );

		final JLabel lblFont = new JLabel( Resource.getString( FONT_NAME ) );
		JLabel lblForeground = new JLabel( Resource.getString( COLOR_FOREGROUND ) );
		JLabel lblBackground = new JLabel( Resource.getString( COLOR_BACKGROUND ) );
		JLabel lblAlpha      = new JLabel( Resource.getString( ALPHA ) );
		GuiUtil.adjustWidth(new JComponent[]{lblFont, lblForeground});

		SpringLayout layout = new SpringLayout();
		// 属性ラベル・編集ボックス
		JPanel pnlItems = new JPanel(layout);
		{
			pnlItems.add( lblFont    );
			pnlItems.add( _cmbFont   );
			pnlItems.add( lblForeground );
			pnlItems.add( lblBackground );
			pnlItems.add( _cmbForeground );
			pnlItems.add( _cmbBackground );
			pnlItems.add( lblAlpha );
			pnlItems.add( _cmbAlpha );
		
			// スプリングの設定
			SpringLayoutUtil.makeLine( layout, pnlItems, pnlItems, pnlItems, new Component[]{lblFont, _cmbFont}, 10, 10, 10 );
			// The second row is anchored under _cmbFont and holds the foreground pair, the
			// background pair and the transparency pair.
			SpringLayoutUtil.makeLine( layout, pnlItems, pnlItems, _cmbFont, 
				new Component[]{lblForeground,_cmbForeground,lblBackground,_cmbBackground,lblAlpha,_cmbAlpha}, 10, 10, 5);
			// Ties the panel's bottom edge to 10 pixels below the foreground box, which gives
			// SpringLayout a height for the panel.
			layout.putConstraint( SpringLayout.SOUTH, pnlItems, 10, SpringLayout.SOUTH, _cmbForeground );
		}
		
		add( pnlItems );
		// The sample takes the bottom strip and the item panel fills the centre.
		add( _lblSample, BorderLayout.SOUTH );
	}
	
	/**
	 * Maps the transparency index to an alpha value: 0 gives 255, 1 gives 128, 2 gives 64 and 3
	 * gives 0. With no selection (index -1) the initial 255 stays. The RGB of c is kept.
	 */
	private Color getAlphaColor(Color c){
		int alpha = 255;
		switch(_cmbAlpha.getSelectedIndex()){
		case 0:	alpha = 255;	break;
		case 1:	alpha = 128;	break;
		case 2:	alpha = 64;	break;
		case 3:	alpha = 0;	break;
		}
		return new Color(
			c.getRed(),
			c.getGreen(),
			c.getBlue(),
			alpha);
	}
	
	/**
	 * Description の設定値を DescriptionSettingPanel に設定します。
	 * @param desc
	 */
	public void setDescription( Description desc ){
		// A null description leaves the panel as it is.
		if( desc != null ){
			Font font = desc.getFont();
			Color fc = desc.getForeground();
			Color bc = desc.getBackground();
			setDefaultSetting( font, fc, bc );
		}
	}

	/**
	 * DescriptionSettingPanelのデフォルト値を設定します。
	 *
	 * @param font 設定するフォント
	 * @param fc 設定する前景色
	 * @param bc 設定する背景色
	 */
	public void setDefaultSetting( Font font, Color fc, Color bc ){
		_cmbFont.setSelectedFont( font );
		_lblSample.setForeground( fc );
		_lblSample.setBackground( bc );
		_lblSample.setFont( font );
		_cmbForeground.setSelectedColor( fc );
		_cmbBackground.setSelectedColor( bc );
		// Picks the transparency entry from the background alpha, the reverse of getAlphaColor.
		// Above 128 gives index 0, 65 to 128 gives 1, 1 to 64 gives 2, and 0 gives 3. For example,
		// alpha 100 selects index 1, whose value is 128.
		int alpha = bc.getAlpha();
		int n = 0;
		if( alpha > 128 ){
			n = 0;
		}else if( alpha > 64 ){
			n = 1;
		}else if( alpha > 0 ){
			n = 2;
		}else {
			n = 3;
		}
		_cmbAlpha.setSelectedIndex(n);
	}

	/**
	 * @return 選択されたフォント
	 */
	public Font getSelectedFont() {
		return _cmbFont.getSelectedFont();
	}

	/**
	 * @return 選択された文字色
	 */
	public Color getForeColor() {
		// The text colour is read from the preview label, which the colour listener keeps in step
		// with the box.
		return _lblSample.getForeground();
	}

	/**
	 * @return 選択された背景色
	 */
	public Color getBackColor() {
		// Returns the label background, which includes the alpha from the transparency box.
		return _lblSample.getBackground();
	}

}
