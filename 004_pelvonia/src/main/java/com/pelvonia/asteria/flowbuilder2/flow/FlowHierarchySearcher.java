package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.List;

/**
 * フロー検索実行のためのインターフェイス
 */
public interface FlowHierarchySearcher
{

	/** 検索深さ */
	public static final int HIERARCHTY_DEEP_MAX = 3;

	/**
	 * トリガーを検索します。
	 *
	 * @param projectName
	 * @param flowName
	 */
	public List<Trigger> searchTrigger(final String projectName, final String flowName);

	/**
	 * ビューの現在のルートコンテキスト
	 */
	public RootContext getRootContext();

}
