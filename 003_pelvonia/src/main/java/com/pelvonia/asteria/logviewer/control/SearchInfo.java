/*
 * Holds the criteria of one log search: date range strings, level, text with its matching options,
 * thread and category. buildLogFilter turns them into a single LogFilter. Static helpers convert
 * between the Date values of date and time pickers and the yyyy-MM-dd'T'HH:mm:ss strings stored
 * here. Callers set the fields and then call buildLogFilter; the setters alone never change what
 * getLogFilter returns.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.log.filter.CompoundFilter;
import com.pelvonia.asteria.log.filter.FieldFilter;
import com.pelvonia.asteria.log.filter.LevelFilter;
import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.filter.MessageFilter;
import com.pelvonia.asteria.log.filter.MessageFilterFactory;
import com.pelvonia.asteria.logviewer.util.LogLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// 検索情報
public class SearchInfo
{
     /**
      * 指定した日付、時刻を元にしてログの検索データ用の時刻情報を生成する。
      * （yyyy-MM-dd'T'HH:mm:ss）
      * （時刻情報が 00:00:00 の場合は時刻情報無しとみなし null を返す）
      * 
      * @param date 日付
      * @param time 時刻
      * @return 時刻情報
      */
     public static String getDateStr(Date date, Date time)
     {
          // A missing date or time yields no bound.
          if(date==null || time==null)return null;
          // The day part is taken from date and the clock part from time, each through its own
          // formatter. Example: a date on some day plus a time of 13:05:00 gives that day's
          // yyyy-MM-dd followed by T13:05:00.
          String s1=(new SimpleDateFormat("yyyy-MM-dd'T'")).format(date);
          String s2=(new SimpleDateFormat("HH:mm:ss")).format(time);
          // Midnight is read as "no time chosen", so an exact 00:00:00 bound cannot be expressed
          // and becomes null.
          if(s2.equals("00:00:00"))
          {
               // 時刻情報無し
               return null;
          }
          return s1+s2;
     }

     /**
      * 指定した時刻情報（yyyy-MM-dd'T'HH:mm:ss）を日付に変換する。
      * 
      * @param dateStr 時刻情報
      * @return 日付（解析できない場合は null）
      */
     public static Date getDate(String dateStr)
     {
          try{
               // A new formatter is created on each call, and only a ParseException is turned into
               // null. DateFormat.parse(String) reads from the start of the text and accepts
               // trailing characters.
               return (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(dateStr);
          }
          catch(ParseException ex)
          {
               return null;
          }
     }
     
     //-----------------------------------------------------------------------
     
     // 開始日時
     private String _startDateStr=null;
     // 終了日時
     private String _endDateStr  =null;
     // ログレベル
     private LogLevel _logLevel  =null;
     // 検索文字列
     private String _searchStr   =null;
     // 大文字／小文字を区別する
     private boolean _bCaseSensitive =true;
     // 正規表現を使用する
     private boolean _bRegexp    =false;
     // 論理演算を使用する
     private boolean _bLogicalOp =false;
     // 全フィールドを対象
     private boolean _bAllField  =false;
     // スレッド
     private String _thread      =null;
     // カテゴリ
     private String _category    =null;
     // 検索フィルタ
     private LogFilter _filter   =null;
     
     //-------------------------------------------------------------------
     
     /**
      * コンストラクタ
      */
     public SearchInfo()
     {
     }

     //-------------------------------------------------------------------
     
     /**
      * 開始日時
      * @return 開始日時
      */
     public String getStartDateStr()
     {
          return _startDateStr;
     }

     /**
      * 開始日時
      * @param dateStr 開始日時
      */
     public void setStartDateStr(String dateStr)
     {
          _startDateStr=dateStr;
     }

     /**
      * 終了日時
      * @return 終了日時
      */
     public String getEndDateStr()
     {
          return _endDateStr;
     }

     /**
      * 終了日時
      * @param dateStr 終了日時
      */
     public void setEndDateStr(String dateStr)
     {
          _endDateStr=dateStr;
     }

     /**
      * ログレベル
      * @return ログレベル
      */
     public LogLevel getLogLevel()
     {
          return _logLevel;
     }

     /**
      * ログレベル
      * @param logLevel ログレベル
      */
     public void setLogLevel(LogLevel logLevel)
     {
          _logLevel=logLevel;
     }

     /**
      * 検索文字列
      * @return 検索文字列
      */
     public String getSearchStr()
     {
          return _searchStr;
     }

     /**
      * 検索文字列
      * @param searchStr 検索文字列
      */
     public void setSearchStr(String searchStr)
     {
          _searchStr=searchStr;
     }

     /**
      * 大文字／小文字を区別するかどうか
      * @return 区別する場合は true
      */
     public boolean isCaseSensitive()
     {
          return _bCaseSensitive;
     }

     /**
      * 大文字／小文字を区別する
      * @param b 大文字／小文字を区別する
      */
     public void setCaseSensitive(boolean b)
     {
          _bCaseSensitive=b;
     }
     
     /**
      * 正規表現を使用するかどうか
      * @return 使用する場合は true
      */
     public boolean isRegexp()
     {
          return _bRegexp;
     }

     /**
      * 正規表現を使用する
      * @param b 正規表現を使用する
      */
     public void setRegexp(boolean b)
     {
          _bRegexp=b;
     }

     /**
      * 論理演算子を使用するかどうか
      * @return 使用する場合は true
      */
     public boolean isLogicalOp()
     {
          return _bLogicalOp;
     }

     /**
      * 論理演算子を使用する
      * @param b 論理演算子を使用する
      */
     public void setLogicalOp(boolean b)
     {
          _bLogicalOp=b;
     }

     /**
      * 全フィールドを対象にするかどうか
      * @return 全フィールドを対象とする場合は true
      */
     public boolean isAllField()
     {
          return _bAllField;
     }

     /**
      * 全フィールドを対象にする
      * @param b 全フィールドを対象にする
      */
     public void setAllField(boolean b)
     {
          _bAllField=b;
     }

     //-------------------------------------------------------------------
     
     /**
      * ログフィルタ
      * @return ログフィルタ
      */
     public LogFilter getLogFilter()
     {
          // Stays null until buildLogFilter runs, and also when no criterion applies.
          return _filter;
     }

     /**
      * スレッド
      * @return スレッド
      */
     public String getThread()
     {
          return _thread;
     }

     /**
      * スレッド
      * @param thread スレッド
      */
     public void setThread(String thread)
     {
          _thread = thread;
     }

     /**
      * カテゴリ
      * @return カテゴリ
      */
     public String getCategory()
     {
          return _category;
     }

     /**
      * カテゴリ
      * @param category カテゴリ
      */
     public void setCategory(String category)
     {
          _category = category;
     }

     //-------------------------------------------------------------------
     
     /**
      * ログフィルタを構築する
      */
     public void buildLogFilter()
     {
          @SuppressWarnings("unchecked")
          ArrayList list=new ArrayList();
          // LogLevel.ALL and a null level both add no level filter.
          if(_logLevel!=null && _logLevel!=LogLevel.ALL)
          {
               // LogLevel.ALL 以外の場合のみレベルで絞り込む
               list.add(new LevelFilter(_logLevel.getName()));
          }
          // An empty but non-null search string still adds a message filter, unlike thread and
          // category, which need non-empty text.
          if(_searchStr != null)
          {
               // In logical mode, the factory builds a filter from an expression; otherwise the
               // whole text is one MessageFilter. Both carry the same case, regex and all-field
               // options.
               if(_bLogicalOp)
               {
                    // 論理式を使用し検索を行う場合
                    MessageFilterFactory mff = new MessageFilterFactory();
                    mff.setCaseSensitive(_bCaseSensitive);
                    mff.setRegexp(_bRegexp);
                    mff.setAllField(_bAllField);
                    list.add(mff.create(_searchStr));
               }
               else
               {
                    MessageFilter mf = new MessageFilter(_searchStr);
                    mf.setCaseSensitive(_bCaseSensitive);
                    mf.setRegexp(_bRegexp);
                    mf.setAllField(_bAllField);
                    list.add(mf);
               }
          }
          // Thread and category each become a FieldFilter on the field index given in its call.
          if(_thread != null && _thread.length() > 0)
          {
               // スレッドのフィールド
               list.add(new FieldFilter(2, _thread));
          }
          if(_category != null && _category.length() > 0)
          {
               // カテゴリのフィールド
               list.add(new FieldFilter(1, _category));
          }
          
          // A single criterion is used as the filter itself. Example: a non-ALL level alone
          // becomes a bare LevelFilter.
          if(list.size()==1)
          {
               _filter=(LogFilter)list.get(0);
          }
          else if(list.size()>1)
          {
               // Two or more criteria, such as a level plus a thread, go into one CompoundFilter
               // in the order level, message, thread, category.
               CompoundFilter cf=new CompoundFilter(true);
               for(int i=0; i<list.size(); i++)
               {
                    cf.addFilter((LogFilter)list.get(i));
               }
               _filter=cf;
          }
          else
          {
               // With no criteria, the filter is reset to null, replacing any earlier build.
               _filter=null;
          }
     }

}
