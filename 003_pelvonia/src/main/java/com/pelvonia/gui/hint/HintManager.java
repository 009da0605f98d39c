/*
 * Looks hints up by ID in an XML definition file, shows them in a modal HintDialog and remembers
 * which IDs the user chose to skip. Each lookup parses the file anew with a HintReader, so changes
 * to the file are seen on the next call. The skip set lives only in this object and is applied to
 * each hint it returns. Listeners get a request event before the skip check and a shown event
 * after the dialog closes.
 */
package com.pelvonia.gui.hint;

import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.gui.resource.Resource;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * ユーザへの情報表示を行うヒント機能の窓口となるクラスです。
 */
public class HintManager {

	private String _nsuri;
	private File _file;
	private Frame _ownerFrame = null;
	private String _title = Resource.getString( "HintManager.HINT" );
	private EventListenerList _listenerList = new EventListenerList();
	private File _helpDir = null;
	/**
	 * Holds the IDs whose hints are not to be shown; it is filled from the dialog's check box or
	 * from setSkipHint.
	 */
	private HashSet _skipSet = new HashSet();

	/**
	 * コンストラクタ
	 * 
	 * @param nsuri ネームスペースURI
	 * @param f ヒント定義ファイル
	 */
	public HintManager( String nsuri, File f ) {
		_nsuri = nsuri;
		_file = f;
	}

	/**
	 * @return ヒント定義ファイル
	 */
	public File getFile(){
		return _file;
	}

	/**
	 * @return ネームスペースURI
	 */
	public String getNamespaceURI(){
		return _nsuri;
	}

	/**
	 * @return ヒントダイアログのオーナフレーム
	 */
	public Frame getOwnerFrame(){
		return _ownerFrame;
	}

	/**
	 * ヒントダイアログのオーナフレームを設定します。
	 * 
	 * @param frame
	 */
	public void setOwnerFrame( Frame frame ){
		_ownerFrame = frame;
	}

	/**
	 * @return ヒントダイアログのタイトル
	 */
	public String getDialogTitle(){
		return _title;
	}

	/**
	 * ヒントダイアログのタイトルを設定します。
	 * 
	 * @param title
	 */
	public void setDialogTitle( String title ){
		_title = title;
	}

	/**
	 * @return ヒントに対応するヘルプファイルを格納するディレクトリ
	 */
	public File getHelpDirectory(){
		return _helpDir;
	}
	
	/**
	 * ヒントに対応するヘルプファイルを格納するディレクトリを設定します。
	 * 
	 * @param dir
	 */
	public void setHelpDirectory( File dir ){
		_helpDir = dir;
	}

	/**
	 * 指定されたIDに対応するヒントを返します。
	 * 
	 * @param id ヒントのID
	 * @return 対応するヒント。見つからない場合は <code>null</code>
	 */
	public Hint getHint( String id ){
		// 見つかったら例外を投げて終了するためのハンドラ
		HintReader h = new HintReader( _nsuri, _helpDir, id );
		XMLReader r = SAXUtil.newInstance().newXMLReader();
		r.setContentHandler(h);
		try{
			// A missing or unreadable file, or malformed XML, is caught below and the lookup
			// returns null. The reader also ends a successful parse by throwing SAXException after
			// the match, which is why that exception is ignored.
			FileInputStream fis = new FileInputStream( _file );
			try{
				InputSource is = new InputSource( fis );
				r.parse( is );
			} finally {
				fis.close();
			}
		} catch(IOException e){
			// ignore
		} catch(SAXException e){
			// ignore
		}
		// Only the first hint is used, and with an ID given the reader stops after one match
		// anyway.
		List list = h.getHints();
		if( list.size() > 0 ){
			Hint hint = (Hint)h.getHints().get(0);
			// The skip flag comes from this manager's set, not from the file.
			if( _skipSet.contains( id ) ){
				hint.setSkip( true );
			}
			return hint;
		} else
			return null;
	}
	
	/**
	 * 指定されたIDに対応するヒントをユーザに表示します。
	 * 
	 * @param id ヒントのID
	 */
	public void showHint( String id ){
		Hint hint = getHint(id);
		if( hint == null )
			return;

		// Listeners are told of the request even for a skipped hint, because the skip check comes
		// after this call.
		fireHintEvent( hint, HintEvent.HINT_REQUESTED );
		if( hint.isSkip() )
			return;

		HintDialog dlg = new HintDialog( _ownerFrame, _title );
		try{
			dlg.setHint(hint);
			dlg.setLocationRelativeTo(_ownerFrame);
			// Blocks until the user closes the modal dialog.
			dlg.setVisible(true);
			// Writes the check box state back, so unticking it removes the ID from the skip set
			// again.
			setSkipHint(hint.getId(), dlg.isSkip() );
			
			fireHintEvent( hint, HintEvent.HINT_SHOWN );
		}finally{
			// Disposing in finally releases the dialog even if a listener throws.
			dlg.dispose();
		}
	}

	/**
	 * ヒント関連イベントリスナを追加します。
	 * 
	 * @param l 設定するイベントリスナ
	 */
	public void addHintManagerListener( HintManagerListener l ){
		_listenerList.add( HintManagerListener.class, l );
	}

	/**
	 * ヒント関連イベントリスナを削除します。
	 * 
	 * @param l 削除するイベントリスナ
	 */
	public void removeHintManagerListener( HintManagerListener l ){
		_listenerList.remove( HintManagerListener.class, l );
	}

	/**
	 * ヒントイベントを発生させます。
	 * 
	 * @param hint ヒント
	 * @param id イベントID
	 */
	private void fireHintEvent( Hint hint, int id ){
		HintEvent	e = null;
		Object[]	listeners;
		HintManagerListener	l;

		listeners = _listenerList.getListenerList();
		// EventListenerList stores pairs of class and listener, so the loop steps back by two from
		// the end and calls the most recently added listener first. A single event object is built
		// lazily and shared by all the listeners.
		for ( int i = listeners.length - 2; i >= 0; i -= 2 ){
			if ( listeners[i] == HintManagerListener.class ){
				l = (HintManagerListener)listeners[i + 1];
				if ( e == null ){
					e = new HintEvent( this, hint, id );
				}

				switch(id){
					case HintEvent.HINT_REQUESTED:
						l.hintRequested(e);
						break;
					case HintEvent.HINT_SHOWN:
						l.hintShown(e);
						break;
				}
			}
		}
	}

	/**
	 * 指定されたヒントIDに対してヒントを表示するのをスキップするかどうかを設定します。
	 * @param id
	 * @param skip
	 * @see #getSkipHints()
	 */
	public void setSkipHint(String id, boolean skip){
		if( skip )
			_skipSet.add(id);
		else
			_skipSet.remove(id);
	}
	
	/**
	 * ヒントを非表示にするヒントIDを返します。
	 * @return ヒントIDの配列
	 * @see #setSkipHint(String, boolean)
	 */
	public String[] getSkipHints(){
		// The order follows the HashSet, so it is not predictable.
		String[] ret = new String[_skipSet.size()];
		return (String[])_skipSet.toArray(ret);
	}
}
