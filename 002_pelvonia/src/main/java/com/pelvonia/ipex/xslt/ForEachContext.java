package com.pelvonia.ipex.xslt;

import org.w3c.dom.Node;

/**
 * for-each instruction이 실행되는 문맥.
 */
class ForEachContext extends ProcessContext {
	/**
	 * 객체를 생성한다.
	 * @param parentContext 부모가 되는 실행 문맥. null이 되어서는 안 된다.
	 * @param pNode 현재 node
	 * @param nSize 현재 node set의 크기
	 * @param nPosition 현재 node의 위치
	 */
	public ForEachContext(ProcessContext parentContext,
			Node pNode, int nSize, int nPosition) {
		// Node, size and position describe one iteration over the for-each node set.
		// getCurrentMatchedTemplate always returns null here.
		super(parentContext, pNode, nSize, nPosition);
	}
	/** {@inheritDoc} */
	public Template getCurrentMatchedTemplate() {
		//현재 문맥에서 찾을 수 없음.
		return null;
	}
}
