package com.pelvonia.asteria.util.xml;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Map 에 의해 prefix를 변환하는 {@link org.apache.xpath.PrefixResolver PrefixResolver}의 구현체<br><br>
 * {@link #PrefixResolverByMap(Map) 생성자}는 생성자내부에서만한번설정하므로 멀티쓰레드 환경에서 안전하다.
 */
public class PrefixResolverByMap extends PrefixResolverImpl {
	private Map<String, String> _map;

	/**
	 * NS=&gt;URI 매핑을 갖는 Map 을 설정하고 {@link com.pelvonia.asteria.util.xml.PrefixResolverByMap PrefixResolverByMap}를 생성한다.<br>
	 * 생성시에 Map 을 설정하므로 멀티쓰레드 환경에서 안전하다.
	 * 
	 * @param map NS=&gt;URI 매핑을 갖는 Map (key=NS, value=URI).
	 */
	public PrefixResolverByMap(Map<String, String> map) {
		// The map is kept by reference, so later changes made by the caller are seen by this
		// resolver.
		_map = map;
	}

	/**
	 * 제공된 Map 에서 namespace prefix (e.g. <code>ns:xx</code> 의 ns부분&#41; 에 해당하는 namespace 를 반환한다 (overrides 
	 * {@link com.pelvonia.asteria.util.xml.PrefixResolverImpl PrefixResolverImpl}).
	 */
	@Override
	public String getNamespaceForPrefix(String prefix, Node namespaceContext) {
		// A prefix that is missing from the map, or mapped to null, is resolved by
		// PrefixResolverImpl.
		String ret = _map.get(prefix);
		return ret == null ? super.getNamespaceForPrefix(prefix, namespaceContext) : ret;
	}
}
