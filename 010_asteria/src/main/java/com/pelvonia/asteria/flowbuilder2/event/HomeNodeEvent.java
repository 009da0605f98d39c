/*
 * Reports a connect, disconnect or refresh of a HomeNode, with the affected directory and an id
 * that says which of these three happened.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.file.HomeNode;

import java.util.EventObject;

public class HomeNodeEvent extends EventObject {
	/** 接続された */
	public static final int CONNECTED           = 1;
	
	/** 切断された */
	public static final int DISCONNECTED        = 2;
	
	/** リフレッシュした */
	public static final int REFRESHED           = 11;
	
	/**
	 * Whatever directory the source passed, which may be null.
	 */
	private String _dir = null;
	private int    _id;
	
	public HomeNodeEvent(HomeNode source, String dir, int id) {
		super(source);
		_dir = dir;
		_id = id;
	}

	/**
	 * ソース取得
	 */
	public HomeNode getHomeNode() {
		return (HomeNode)this.getSource();
	}
	
	/**
	 * 対象ディレクトリ取得
	 */
	public String getDirectory() {
		return _dir;
	}
	
	/**
	 * イベントID取得
	 */
	public int getId() {
		return _id;
	}
	
}
