/*
 * Modal dialog that lets the user pick a date from a calendar combo box and a time from an
 * HH:mm:ss spinner, then returns both as one date string. The constructor builds the date row, the
 * time row and a DialogCloser, then packs the dialog. Because the dialog is modal, showing it
 * blocks until it closes. Afterwards the caller checks isOK and, if it is true, reads
 * getSelectedDateStr, which merges the combo's date and the spinner's time through
 * SearchInfo.getDateStr.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.gui.util.DialogCloser;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * 開始時間・終了時間のダイアログ
 *
 */
class TimeSelectDialog extends JDialog
{
    private LogPane _log;

    private static DateComboBox createDateBox()
    {
        //-- コンポーネント作成
        DateComboBox dcDate = new DateComboBox();
        dcDate.setShowNoneButton( false );        // 「なし」ボタンは表示しない
        return dcDate;
    }
                
    private static DateSpinner createTimeSpinner()
    {
        //-- コンポーネント作成
        DateSpinner dtTime = new DateSpinner("HH:mm:ss");
        return dtTime;
    }
       

    private DateComboBox    _dcDate  = createDateBox();
    private DateSpinner     _dtTime  = createTimeSpinner();  
    private DialogCloser    _closer;

    public TimeSelectDialog( Frame frame, String title, LogPane log )
    {
        // The third argument makes the dialog modal, so setVisible(true) returns only after the
        // user closes it.
        super( frame, title, true );
        
        _log = log;
        
        JPanel    panel = new JPanel();

        panel.setLayout( new JideBoxLayout(panel, JideBoxLayout.Y_AXIS) );
        

        //-- 年月日部
        JPanel    pnlDate = new JPanel( new FlowLayout(FlowLayout.LEFT) );
        
        pnlDate.add( new JLabel( Resource.getString("Control.date") ) ); 
        pnlDate.add( _dcDate  );        
        
        //-- 時分秒部
        JPanel    pnlTime = new JPanel( new FlowLayout(FlowLayout.LEFT) );
        
        pnlTime.add( new JLabel( Resource.getString("Control.time") ) ); 
        pnlTime.add( _dtTime  );        
        
        //---------------------------------
        // コンポーネント構成
        //---------------------------------
        
        // 年月日
        if( log != null )
            _dcDate.setDate( log.getDateOfInitialLine() );
        else
            _dcDate.setDate( new Date() );

        // The closer supplies the dialog's closing buttons and records whether OK was chosen; isOK
        // reads that state back.
        _closer = new DialogCloser( this, true, true );

        panel.add( pnlDate );
        panel.add( pnlTime );
        panel.add( _closer  );

        add( panel );
        
        // pack sizes the dialog from the preferred sizes of everything added above, so it has to
        // stay after the last add.
        pack();
    }

    /**
     * OKボタンが押されたかどうかのチェック
     * @return OKボタンが押されればtrue
     */
    public boolean isOK()
    {
        return _closer.isOK();
    }
    
    /**
     * 選択された日付文字列を返す
     * @return 日付文字列
     */
    public String getSelectedDateStr()
    {
        Date d1 = _dcDate.getDate();    // 日付はDateComboBoxで取得
        // d1 supplies the calendar date and d2 the time set in the HH:mm:ss spinner; getDateStr
        // combines the two into one string.
        Date d2 = (Date)_dtTime.getValue();    // 時刻はDateSpinnerで取得
        return SearchInfo.getDateStr( d1, d2 );
    }
}
