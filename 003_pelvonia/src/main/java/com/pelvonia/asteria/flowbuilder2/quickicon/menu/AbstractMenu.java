/*
 * Base for the quick-icon menu shapes. It holds the panel the menu is laid out in, the
 * corner-choosing BasePointCandidate and a MenuConfiguration, and subclasses read the
 * configuration's values for their geometry through plain delegating getters. Menus are created
 * through the nested Builder, which records only the values a caller set and turns them into a
 * fresh MenuConfiguration; subclass builders pass that, with the panel and candidate, into this
 * constructor. The candidate is shared mutable state: subclasses change its direction during
 * init(), and getCurrentCandidate() then reflects the corner chosen.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Color;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * AbstractMenu はメニューの抽象クラス。<br>
 */
public abstract class AbstractMenu implements Menu {

	// ----------------------------------------------------------------------
	// Field

	private final JPanel _panel;
	/**
	 * Kept by reference, so a direction set on it by a subclass's init() changes every later
	 * getCurrentCandidate() result, and also what any other holder of the same candidate sees.
	 */
	private BasePointCandidate _basePointCandidate;
	private MenuConfiguration _configuration;

	// ----------------------------------------------------------------------
	// Section construction

    /**
     * インスタンスを構築します。
     * 
     * @param panel
     * @param candidate
     * @param config configuration
     */
    AbstractMenu(JPanel panel, BasePointCandidate candidate, MenuConfiguration config) {

    	// Nulls are rejected here rather than in the Builder, so a builder made with a null panel
    	// or candidate fails only when build() reaches this constructor.
    	if (panel == null) {
    		throw new IllegalArgumentException("panel is null.");
    	}
    	
    	if (candidate == null) {
    		throw new IllegalArgumentException("candidate is null.");
    	}
    	
        if (config == null) {
            throw new IllegalArgumentException("configuration is null.");
        }

        this._panel = panel;
        this._basePointCandidate = candidate;
        this._configuration = config;
    }

	// ----------------------------------------------------------------------
	// Section accessing property

    /**
     * パネルを取得します。<br>
     * 
     * @return panel
     */
    public JPanel getPanel() {
    	return _panel;
    }
	
    /**
     * 表示位置の選択肢を取得します。
     * 
     * @return 表示位置の選択肢
     */
    public BasePointCandidate getBasePointCandidate() {
        return _basePointCandidate;
    }

    /**
     * 現在のクワドランド位置(中心点)を取得します。
     *
     * @return 中心点位置
     */
    public Point getCurrentCandidate() {
        // Resolves the corner for the candidate's currently selected direction on every call, so
        // the result moves after init() picks a new direction.
        return _basePointCandidate.getCurrentCandidate();
    }

    /**
     * メニューの塗りつぶし色を取得します。
     * 
     * @return 塗りつぶし色
     */
    public Color getColor() {
        return _configuration.getColor();
    }

    /**
     * メニューの塗りつぶし色を設定します。
     * 
     * @param color
     *            塗りつぶし色
     */
    public void setColor(Color color) {
        // Writes through to the configuration object; with the builders shown, each built menu
        // gets its own new MenuConfiguration, so the change does not reach other menus.
        this._configuration.setColor(color);
    }

    /**
     * アイコンのサイズ(必ず正方形であることを前提)を取得します。
     *
     * @return アイコンサイズ px
     */
    public int getIconSize() {
        return _configuration.getIconSize();
    }

    /**
     * メニュー上に表示されるメニューアイテム個数
     *
     * @return item count
     */
    public int getIconCount() {
        // Sets the length of the array getItemPoints() returns in both subclasses and how long an
        // arc or rectangle they draw.
        return _configuration.getIconCount();
    }

    /**
     * メニュー上に表示されるメニューアイテム個数
     * 
     * @param count
     *            item count
     */
    public void setIconCount(int count) {
        // Changing this after construction changes how many points and how long a shape the next
        // getItemPoints() or draw() call produces.
        _configuration.setIconCount(count);
    }

    /**
     * メニューの上側マージンを取得します。<br>
     * 
     * @return 上側マージン
     */
    public int getMenuTopMargin() {
        return _configuration.getMenuTopMargin();
    }

    /**
     * メニューの下側マージンを取得します。<br>
     * 
     * @return 下側マージン
     */
    public int getMenuBottomMargin() {
        return _configuration.getMenuBottomMargin();
    }

    /**
     * メニューの左側マージンを取得します。<br>
     * 
     * @return 左側マージン
     */
    public int getMenuLeftMargin() {
        return _configuration.getMenuLeftMargin();
    }

    /**
     * メニューの右側マージンを取得します。<br>
     * 
     * @return 右側マージン
     */
    public int getMenuRightMargin() {
        return _configuration.getMenuRightMargin();
    }

    /**
     * メニューアイテム間の値(メニューの種類による)。<br>
     * 
     * @return メニューアイテム間の値(px or 角度)
     */
    public int getValueBetweenIcons() {
        // Degrees between neighbouring icons for CircleMenu, pixels for RectangleMenu; the same
        // number is read both ways by the subclasses.
        return _configuration.getValueBetweenIcons();
    }

	// ----------------------------------------------------------------------
	// Section menu size
	
    /**
     * メニューの高さ(px)を取得します。<br>
     * 
     * @return メニューの高さ
     */
    public int getMenuHeight() {
    	// Vertical extent of one icon row with its padding, e.g. with the configuration defaults 2
    	// + 16 + 2 = 20 px.
    	return _configuration.getMenuBottomMargin() +
    		_configuration.getIconSize() + _configuration.getMenuTopMargin();
    }

	// ----------------------------------------------------------------------
	// Class Builder

	/**
	 * Builder.
	 */
	public static class Builder {

	    // ----------------------------------------
	    // Field
	    
	    private JPanel _panel;
	    private BasePointCandidate _basePointCandidate;
	    /**
	     * -1 marks every int field here as unset, so -1 can never be passed through to the
	     * configuration; getConfiguration() then keeps the MenuConfiguration default.
	     */
	    private int _iconSize = -1;
	    private int _iconCount = -1;
	    private int _menuTopMargin = -1;
	    private int _menuBottomMargin = -1;
	    private int _menuLeftMargin = -1;
	    private int _menuRightMargin = -1;
	    /**
	     * null plays the same unset role for the colour.
	     */
	    private Color _menuColor = null;
	    private int _valueBetweenIcons = -1;

	    // ----------------------------------------
	    // Section construction
	    
	    /**
	     * Constructor
	     * 
	     * @param panel パネル
	     * @param candidate 基準点
	     */
	    public Builder(JPanel panel, BasePointCandidate candidate) {
	    	
	    	// Stored without checks; the AbstractMenu constructor validates both when a subclass
	    	// builder builds.
	    	this._panel = panel;
	    	this._basePointCandidate = candidate;
	    }

	    // ----------------------------------------
	    // Section accessing property
	    
	    /**
	     * パネルを取得します。<br>
	     * 
	     * @return パネル
	     */
	    public JPanel getPanel() {
	    	return _panel;
	    }

	    /**
	     * 基準点を取得します。<br>
	     * 
	     * @return 基準点
	     */
	    public BasePointCandidate getBasePointCandidate() {
	    	return _basePointCandidate;
	    }

	    /**
	     * アイコンのサイズ (px)を設定します。<br>
	     * 
	     * @param size アイコンサイズ(px)
	     * @return this
	     */
	    public Builder setIconSize(int size) {
	    	
	    	this._iconSize = size;
	    	
	    	return this;
	    }
	    
	    /**
	     * メニューの上側マージン(px)を設定します。<br>
	     * 
	     * @param margin
	     *            上側マージン(px)
	     * @return this
	     */
	    public Builder setMenuTopMargin(int margin) {

	        this._menuTopMargin = margin;

	        return this;
	    }

	    /**
	     * メニューの下側マージン(px)を設定します。<br>
	     * 
	     * @param margin 下側マージン(px)
	     * @return this
	     */
	    public Builder setMenuBottomMargin(int margin) {

	        this._menuBottomMargin = margin;

	        return this;
	    }

	    /**
	     * メニューの左側マージン(px)を設定します。<br>
	     * 
	     * @param margin 左側マージン(px)
	     * @return this
	     */
	    public Builder setMenuLeftMargin(int margin) {
	        
	        this._menuLeftMargin = margin;
	        
	        return this;
	    }

	    /**
	     * メニューの右側マージン(px)を設定します。<br>
	     * 
	     * @param margin 右側マージン(px)
	     * @return this
	     */
	    public Builder setMenuRightMargin(int margin) {
	        
	    	this._menuRightMargin = margin;
	        
	        return this;
	    }

	    /**
	     * アイコン数を設定します。<br>
	     * 
	     * @param count アイコン数
	     * @return this
	     */
	    public Builder setIconCount(int count) {
	        
	    	this._iconCount = count;
	        
	        return this;
	    }

	    /**
	     * 塗りつぶし Colorを設定します。<br>
	     * 
	     * @param color 塗りつぶし color
	     * @return this
	     */
	    public Builder setColor(Color color) {
	    	
	    	this._menuColor = color;
	    	
	    	return this;
	    }

	    /**
	     * メニューアイテム間の値(メニューの種類による)。<br>
	     * 
	     * @param value メニューアイテム間の値 (px or 角度)
	     * @return this
	     */
	    public Builder setValueBetweenIcons(int value) {
	    	
	    	this._valueBetweenIcons = value;
	    	
	    	return this;
	    }
	    
	    // ----------------------------------------
	    // Section building
	    
	    /**
	     * 設定された値だけを反映した構成情報を生成します。
	     * 
	     * @return MenuConfiguration
	     */
	    public MenuConfiguration getConfiguration() {

	        // Starts from MenuConfiguration's defaults (for example icon size 16, margins 2, icon
	        // count 0) and overwrites only the fields that were set.
	        MenuConfiguration config = new MenuConfiguration();
	        
	        if (_menuColor != null) {
	            config.setColor(_menuColor);
	        }
	        // Example: a builder that only called setIconSize(24) yields icon size 24 with every
	        // other field left at its default.
	        if (_iconSize != -1) {
	            config.setIconSize(_iconSize);
	        }
	        if (_menuTopMargin != -1) {
	            config.setMenuTopMargin(_menuTopMargin);
	        }
	        if (_menuBottomMargin != -1) {
	            config.setMenuBottomMargin(_menuBottomMargin);
	        }
	        if (_menuLeftMargin != -1) {
	            config.setMenuLeftMargin(_menuLeftMargin);
	        }
	        if (_menuRightMargin != -1) {
	            config.setMenuRightMargin(_menuRightMargin);
	        }
	        if (_iconCount != -1) {
	            config.setIconCount(_iconCount);
	        }
	        if (_valueBetweenIcons != -1) {
	            config.setValueBetweenIcons(_valueBetweenIcons);
	        }
	        
	        return config;
	    }
	   
	}
	
}
