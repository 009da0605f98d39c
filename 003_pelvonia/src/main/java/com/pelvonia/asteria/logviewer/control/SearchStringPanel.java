/*
 * Titled white panel that collects a search string and four option check boxes (case sensitivity,
 * regular expressions, logical operators, all fields), stacked vertically. assign copies a
 * SearchInfo into the controls, and assignTo copies the controls back into a SearchInfo. A caller
 * can load saved settings with assign, let the user edit them, then read them out with assignTo.
 * addActionListener and removeActionListener attach one listener to all five controls at once, so
 * any of these edits can reach the same handler.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.logviewer.resource.Resource;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * 検索文字列入力用のコントロール
 */
public class SearchStringPanel extends JPanel
{
    /**
     * Twenty sets the preferred column width of the text field, not a limit on input length.
     */
    private JTextField  _txtStr             = new JTextField(20);
    private JCheckBox   _chkCaseSensitive   = new JCheckBox( Resource.getString("SearchStr.caseSensitive"), false );
    private JCheckBox   _chkUseRegexp       = new JCheckBox( Resource.getString("SearchStr.useRegexp"), false );
    private JCheckBox   _chkUseLogicalOp    = new JCheckBox( Resource.getString("SearchStr.useLogicalOp"), false );
    private JCheckBox   _chkAllField        = new JCheckBox( Resource.getString("SearchStr.allField"), false );
    
    public SearchStringPanel()
    {
        super();
        setLayout( new JideBoxLayout(this, JideBoxLayout.Y_AXIS) );
        setBackground( Color.white );
        setBorder( new TitledBorder( Resource.getString("SearchStr.title") ) );
        
        // 背景色
        _chkCaseSensitive.setBackground( Color.white );
        _chkUseRegexp.setBackground( Color.white );
        _chkUseLogicalOp.setBackground( Color.white );
        
        // Each control is added with FIX so it keeps its preferred height in the vertical stack
        // instead of stretching to fill the panel.
        add( _txtStr, JideBoxLayout.FIX );
        add( _chkCaseSensitive, JideBoxLayout.FIX );
        add( _chkUseRegexp, JideBoxLayout.FIX );
        add( _chkUseLogicalOp, JideBoxLayout.FIX );
        add( _chkAllField, JideBoxLayout.FIX );
    }
    
    // 入力
    public String   getString()             { return _txtStr.getText(); }
    /**
     * A null argument clears the field instead of being passed on to the text component.
     */
    public void     setString( String s )   { _txtStr.setText( (s != null) ? s : "" ); }
    
    // 大文字・小文字の区別
    public boolean  isCaseSensitive()           { return _chkCaseSensitive.isSelected(); }
    
    public void     setCaseSensitive( boolean b )   { _chkCaseSensitive.setSelected( b ); }
    
    // 正規表現の使用
    public boolean  isRegexp()                  { return _chkUseRegexp.isSelected(); }
    
    public void     setRegexp( boolean b )          { _chkUseRegexp.setSelected( b ); }

    // 論理演算の使用
    public boolean  isLogicalOp()               { return _chkUseLogicalOp.isSelected(); }

    public void     setLogicalOp( boolean b )       { _chkUseLogicalOp.setSelected( b ); }

    // 全フィールド検索
    public boolean  isAllField()                { return _chkAllField.isSelected(); }

    public void     setAllField( boolean b )        { _chkAllField.setSelected( b ); }

    public void     assign( SearchInfo si )
    {
        // These defaults apply when si is null: empty text and every option unchecked, so
        // assign(null) resets the whole panel.
        String  searchStr = "";
        boolean bCaseSensitive = false;
        boolean bRegexp = false;
        boolean bLogicalOp = false;
        boolean bAllField = false;
        
        if( si != null ){
            // A null search string in si also falls back to empty text, while the four flags are
            // still copied from si.
            if( si.getSearchStr() != null )
                searchStr = si.getSearchStr();
            
            bCaseSensitive  = si.isCaseSensitive();
            bRegexp         = si.isRegexp();
            bLogicalOp      = si.isLogicalOp();
            bAllField       = si.isAllField();
        }
        setString( searchStr );
        setRegexp( bRegexp );
        setCaseSensitive( bCaseSensitive );
        setLogicalOp( bLogicalOp );
        setAllField( bAllField );
    }
    
    public void assignTo( SearchInfo si )
    {
        // A null target is ignored, since there is nothing to copy into.
        if( si == null )
            return;

        String searchStr = getString();
        // An empty field does not overwrite the target's search string: if si already holds
        // "error" and the field is blank, si keeps "error", while its four flags below are still
        // updated.
        if( searchStr != null && searchStr.length() > 0 )
            si.setSearchStr( searchStr );
        
        si.setCaseSensitive( isCaseSensitive() );
        si.setRegexp( isRegexp() );
        si.setLogicalOp( isLogicalOp() );
        si.setAllField( isAllField() );
    }

    /**
     * The same listener goes on the text field, which fires when Enter is pressed, and on every
     * check box, which fires on each toggle, so one handler sees any of these edits.
     */
    public void addActionListener( ActionListener l )
    {
        _txtStr.addActionListener( l );
        _chkCaseSensitive.addActionListener( l );
        _chkUseRegexp.addActionListener( l );
        _chkUseLogicalOp.addActionListener( l );
        _chkAllField.addActionListener( l );
    }
    
    /**
     * Pass the same listener instance given to addActionListener so it is detached from all five
     * controls.
     */
    public void removeActionListener( ActionListener l )
    {
        _txtStr.removeActionListener( l );
        _chkCaseSensitive.removeActionListener( l );
        _chkUseRegexp.removeActionListener( l );
        _chkUseLogicalOp.removeActionListener( l );
        _chkAllField.removeActionListener( l );
    }
}
