package com.pelvonia.asteria.flowbuilder2.property.inspector;

import java.awt.Component;

/**
 * 추가적인 컴포넌트를 기본제공 객체에 추가적으로 부착하는 용도로 가장 상단에<br>
 * 컴포넌트를 부착할 수 있도록 만들어진 사용자 정의 인터페이스<br>
 */

public interface InspectorCustomizer
{
	/**
	 * A null return attaches nothing. The component returned is the one later passed to
	 * releaseAddonComponent.
	 */
	Component getAddonComponent();
	void releaseAddonComponent(Component c);
}
