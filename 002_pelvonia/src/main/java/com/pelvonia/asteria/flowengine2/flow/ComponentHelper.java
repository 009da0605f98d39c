package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

/**
 * <p>Component의 관련 Util 클래스</p>
 */
public class ComponentHelper {
	
	/**
	 * 이전 컴포넌트를 가져온다.
	 * @param c 대상 컴포넌트
	 * @return 대상 컴포넌트의 이전 컴포넌트
	 */
	public static Component getPreviouseComponent(Component c) {
	    Connector con = c.getComponentEntrance().getDefaultConnector();
	    // Only a single link on the default input counts. Zero or several links give null.
	    if (con.getLinkCount() != 1) return null;
	    return con.getLink(0).getEntryConnector().getOwnerComponent();
	}
	
	/**
	 * 디폴트 스트림 팩토리를 가져온다.
	 * @param c 대상 컴포넌트
	 * @return 디폴트 스트림 팩토리
	 */
	public static StreamFactory getDefaultStreamFactory(Component c) {
	    ComponentExit exit = c.getComponentExit("default");
	    // Returns null when the component has no "default" exit.
	    if (exit == null) return null;
	    
	    return exit.getDefaultConnector().getStreamFactory();
	}
	
	/**
	 * 이전 스트림 팩토리를 가져온다.
	 * @param c 대상 컴포넌트
	 * @return 이전 스트림 팩토리
	 */
	public static StreamFactory getPreviousStreamFactory(Component c) {
	    ComponentEntrance entry = c.getComponentEntrance();
	    Connector con = entry.getDefaultConnector();
	    
	    if (con.getLinkCount() != 1) return null;
	    ComponentLink link = con.getLink(0);
	    
	    StreamFactory ret;
	    // This walks upstream through default inputs with exactly one link until a connector
	    // holding a factory is found. It returns null at the first component whose default input
	    // has zero or several links.
	    if ((ret = link.getEntryConnector().getStreamFactory()) != null)
	        return ret;
	    
	    return getPreviousStreamFactory(link.getEntryConnector().getOwnerComponent());
	}	
	
	/**
	 * ComponentInvoker를 위한 세팅 설정
	 * @param c 대상 컴포넌트
	 * @param sf 스트림 팩토리
	 */
	public static void setupForComponentInvoker(Component c, StreamFactory sf) {
	    // An unnamed component is named after its component name plus "1". For example "Mapper"
	    // gives "Mapper1".
	    if (c.getName() == null)
	        c.setName(c.getComponentName() + "1");

        if (sf != null) {
            ComponentExit exit = c.getComponentExit("default");
            exit.getDefaultConnector().setStreamFactory(sf);
        }
	}
}
