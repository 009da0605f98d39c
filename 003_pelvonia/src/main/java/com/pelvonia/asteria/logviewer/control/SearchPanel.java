/*
 * Side-panel form for a full search: a date-time range, a log level, text options and an execute
 * button. calcEnabled copies the current log's stored SearchInfo into the controls, or fills in
 * defaults, each time the log pane changes. doSearch reads the controls into a fresh SearchInfo,
 * builds its filter, and passes it back to the log pane. Each bound is edited as a date in a
 * DateComboBox plus a time in a DateSpinner. A time of 00:00:00 means the bound is left open.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.util.LogLevel;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * 検索パネル
 */
public class SearchPanel extends AbstractPanel
{
     // 時刻 00:00:00 を表す日付（時刻指定無しの初期値）
     private final static Date DATE_ZERO;
     static
     {
          Date date=null;
          try
          {
               // Parsing only a time gives a Date whose clock reads 00:00:00.
               // SearchInfo.getDateStr maps that value to "no bound".
               date=(new SimpleDateFormat("HH:mm:ss")).parse("00:00:00");
          }
          catch(ParseException ex)
          {
          }
          // If the parse failed, DATE_ZERO would be null.
          DATE_ZERO=date;
     }
     
     // 開始日時
     private DateComboBox _dcStart=new DateComboBox();
     private DateSpinner _dtStart=new DateSpinner("HH:mm:ss");
     private JideButton _btnClearStart=new JideButton(Resource.getString("Button.clear"));
     // 終了日時
     private DateComboBox _dcEnd=new DateComboBox();
     private DateSpinner _dtEnd=new DateSpinner("HH:mm:ss");
     private JideButton _btnClearEnd=new JideButton(Resource.getString("Button.clear"));
     // ログレベル
     private JComboBox _cmbLogLevel=new JComboBox(LogLevel.ARRAY);
     // 検索文字列
     private SearchStringPanel _pnlStr=new SearchStringPanel();
     // 実行ボタン
     private JideButton _btnExec=new JideButton(Resource.getString("Search.exec"));
     
     /**
      * コンストラクタ
      */
     public SearchPanel()
     {
          // 背景を白色に
          setLayout(new JideBoxLayout(this, BoxLayout.Y_AXIS));
          setBackground(Color.white);
          
          // 時間範囲指定パネル
          JPanel pnlTime=new JPanel();
          pnlTime.setLayout(new JideBoxLayout(pnlTime, BoxLayout.Y_AXIS, 5));
          pnlTime.setBackground(Color.white);
          pnlTime.setBorder(new TitledBorder(Resource.getString("SearchRange.title")));
          // 時間の初期値を設定
          _dtStart.setValue(DATE_ZERO);
          _dtEnd.setValue(DATE_ZERO);
          // 開始日時
          JPanel pnlStart=new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
          pnlStart.setBackground(Color.white);
          _btnClearStart.setButtonStyle(1);
          _btnClearStart.addActionListener(new ActionListener()
          {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                    // Clears the start bound; the end button below passes false.
                    clearTime(true);
               }
          });
          pnlStart.add(new JLabel(Resource.getString("SearchRange.start") + "  "));
          pnlStart.add(_btnClearStart);
          pnlTime.add(pnlStart);
          pnlTime.add(_dcStart);
          pnlTime.add(_dtStart);
          // 終了日時 
          JPanel pnlEnd=new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
          pnlEnd.setBackground(Color.white);
          _btnClearEnd.setButtonStyle(1);
          _btnClearEnd.addActionListener(new ActionListener()
          {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                    clearTime(false);
               }
          });
          pnlEnd.add(new JLabel(Resource.getString("SearchRange.end") + "  "));
          pnlEnd.add(_btnClearEnd);
          pnlTime.add(pnlEnd);
          pnlTime.add(_dcEnd);
          pnlTime.add(_dtEnd);


          // ログレベル選択パネル
          JPanel pnlLogLevel = new JPanel();
          pnlLogLevel.setLayout(new JideBoxLayout(pnlLogLevel, BoxLayout.Y_AXIS));
          pnlLogLevel.setBackground(Color.white);
          pnlLogLevel.setBorder(new TitledBorder(Resource.getString("LogLevel.title")));
          pnlLogLevel.add(_cmbLogLevel, JideBoxLayout.FIX);


          // 実行ボタン
          JPanel pnlExec = new JPanel(new FlowLayout(FlowLayout.RIGHT));
          _btnExec.addActionListener(new ActionListener()
          {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                    doSearch();
               }
          });
          pnlExec.setBackground(Color.white);
          pnlExec.add(_btnExec);

          
          // パネルの初期化
          add(pnlTime, JideBoxLayout.FIX);
          add(pnlLogLevel, JideBoxLayout.FIX);
          add(_pnlStr, JideBoxLayout.FIX);
          add(pnlExec, JideBoxLayout.FIX);
          // Loads the current log's saved search, if any, into the controls.
          calcEnabled();
     }

     /**
      * 時間をクリアーする
      * @param bStart 開始時刻はtrue、終了時刻指定ならfalseを渡す。
      */
     private void clearTime(boolean bStart)
     {
          // One method serves both bounds by picking the start or end pair of controls.
          DateComboBox dc=(bStart?_dcStart:_dcEnd);
          DateSpinner ds=(bStart?_dtStart:_dtEnd);
          
          Date d=null;
          // With no log, the date is cleared to null. Otherwise it goes back to the date of the
          // log's initial line.
          if(getCurrentLog()!=null)
          {
               d=getCurrentLog().getDateOfInitialLine();
          }
          dc.setDate(d);
          // Resetting the time to midnight is what removes the bound on the next doSearch,
          // whatever date stays shown.
          ds.setValue(DATE_ZERO);
     }
     
     //-----------------------------------------------------------------------
     
     /**
      * 画面の状態を現在のログに合わせて更新する
      */
     private void calcEnabled()
     {
          LogPane log=getCurrentLog();
          // Execution needs an open log, matching the early return in doSearch.
          _btnExec.setEnabled(log!=null);
          
          Date sdd=null;
          Date sdt=DATE_ZERO;
          Date edd=null;
          Date edt=DATE_ZERO;
          LogLevel l=LogLevel.ALL;
          SearchInfo si=null;
          
          if(log!=null)
          {
               si=log.getSearchInfo();
               if(si!=null)
               {
                    if(si.getStartDateStr()!=null)
                    {
                         // One parsed Date feeds both controls: the combo shows its day and the
                         // spinner its clock time.
                         Date d=SearchInfo.getDate(si.getStartDateStr());
                         if(d!=null)
                         {
                              sdd=d;
                              sdt=d;
                         }
                    }
                    if(si.getEndDateStr()!=null)
                    {
                         Date d=SearchInfo.getDate(si.getEndDateStr());
                         if(d!=null)
                         {
                              edd=d;
                              edt=d;
                         }
                    }
                    if(si.getLogLevel()!=null)
                    {
                         l=si.getLogLevel();
                    }
               }
               // Without a stored or parseable bound, the combo shows the log's initial-line date
               // while the time stays at midnight, so the bound remains open.
               if(sdd==null)
               {
                    sdd=log.getDateOfInitialLine();
               }
               if(edd==null)
               {
                    edd=log.getDateOfInitialLine();
               }
          }
          _dcStart.setDate(sdd);
          _dtStart.setValue(sdt);
          _dcEnd.setDate(edd);
          _dtEnd.setValue(edt);
          // With no log or no saved level, the combo shows LogLevel.ALL.
          _cmbLogLevel.setSelectedItem(l);
          // si is null when there is no log or no saved search, and it is passed on as is.
          _pnlStr.assign(si);
     }

     /**
      * ログペイン変更時の処理
      */
     @Override
     protected void fireLogPaneChanged()
     {
          // Refreshing on every log pane switch keeps the form showing that log's own saved
          // criteria.
          calcEnabled();
     }

     /**
      * ログページ変更時の処理（何もしない）
      */
     @Override
     protected void fireLogPageChanged()
     {
     }

     /**
      * 検索を実行
      */
     private void doSearch()
     {
          // Each run builds a new SearchInfo instead of editing the saved one.
          LogPane log=getCurrentLog();
          if(log==null)return;
          
          SearchInfo si=new SearchInfo();
          // Only the date of the combo and the clock time of the spinner are used. A midnight time
          // or an empty combo gives a null bound.
          si.setStartDateStr(SearchInfo.getDateStr(_dcStart.getDate(), (Date)_dtStart.getValue()));
          si.setEndDateStr(SearchInfo.getDateStr(_dcEnd.getDate(), (Date)_dtEnd.getValue()));
          LogLevel level=(LogLevel)_cmbLogLevel.getSelectedItem();
          si.setLogLevel(level);

          // The string panel copies the text and its options into si before the filter is built.
          _pnlStr.assignTo(si);
          // The filter must be built before handing si over, because getLogFilter returns null
          // until buildLogFilter runs.
          si.buildLogFilter();
          
          log.setSearchInfo(si);
     }
}
