package com.pelvonia.asteria.flowlibrary2.component;

/**
 * Component 特性:<br>
 * 前処理で取得したデータの変換対象外であることを<br>
 * 表す解釈属性のInterface.<br>
 * Type属性が付加される場合に発生しうる前処理側の<br>
 * 変換処理を抑制したい時に用います<br>
 *
 *
 */
public interface IgnoreByGetPrevious {
}
