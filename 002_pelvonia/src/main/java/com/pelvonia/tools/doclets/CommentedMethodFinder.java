/*
 * Treats a method as a match only when its doc comment yields at least one inline tag.
 */
package com.pelvonia.tools.doclets;

import com.sun.javadoc.MethodDoc;

/**
 * コメントの有無による検索を実行する検索用クラスです。<br>
 *
 */
public class CommentedMethodFinder extends MethodFinder {

	@Override
	public boolean isCorrectMethod(MethodDoc method) {
		return method.inlineTags().length > 0;
	}

}
