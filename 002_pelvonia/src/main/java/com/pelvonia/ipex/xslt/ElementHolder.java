package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

/**
 * Element를 유지하는 객체임을 나타낸다.
 */
public interface ElementHolder {
	/** 이 객체가 기반으로 한 element를 얻는다 */
	ElementImpl getElement();
}
