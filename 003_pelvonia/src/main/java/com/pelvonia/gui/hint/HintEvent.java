package com.pelvonia.gui.hint;

import java.util.EventObject;

/**
 * ヒントイベント
 */
public class HintEvent extends EventObject {

	/**
	 * ヒントが要求されたときのイベントID
	 */
	public static final int HINT_REQUESTED = 1;
	/**
	 * ヒントが表示されたときのイベントID
	 */
	public static final int HINT_SHOWN = 2;

	/**
	 * Either HINT_REQUESTED or HINT_SHOWN.
	 */
	private int _id;
	private Hint _hint;

	/**
	 * コンストラクタ
	 * 
	 * @param hm ヒントマネージャ
	 * @param hint ヒント
	 * @param id イベントID
	 */
	public HintEvent( HintManager hm, Hint hint, int id ) {
		// The manager becomes the event source, and getHintManager casts it back.
		super( hm );
		_id = id;
		_hint = hint;
	}

	/**
	 * @return ヒントマネージャ
	 */
	public HintManager getHintManager() {
		return (HintManager)getSource();
	}

	/**
	 * @return 表示対象のヒント
	 */
	public Hint getHint() {
		return _hint;
	}

	/**
	 * @return イベントID
	 */
	public int getId(){
		return _id;
	}
}
