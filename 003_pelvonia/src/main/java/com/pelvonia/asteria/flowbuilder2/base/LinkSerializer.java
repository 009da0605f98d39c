package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.line.LinkLineSerializer;
import com.pelvonia.gui.property.Property;

import java.awt.Color;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 링크객체를 flow.xml로 직렬화 하기위한 클래스
 *
 */
public class LinkSerializer extends SerializerBase
	implements BaseConstants, BuilderConstants{

	private LinkLineSerializer _lineSerializer;

	/** <p>생성자
	 * <p>커넥터의 직렬화 시에 사용할 네임스페이스에 대한 별칭과 XML네임스페이스를 기본값으로 한다.
	 *
	 * @param doc flow.xml문서 관리 객체
	 */
	public LinkSerializer(Document doc){
		super(doc);
		init(doc);
	}

	/** 참조용 네임스페이스를 지정하는 생성자
	 *
	 * @param doc flow.xml문서 관리 객체
	 * @param prefix 참조용 네임스페이스 prefix별칭
	 * @param nsuri 참조용 네임스페이스
	 */
	public LinkSerializer(Document doc, String prefix, String nsuri){
		super(doc, prefix, nsuri);
		init(doc);
	}

	/** 기본 layer명 반환 */
	protected String getDefaultLayer(){
		return null;
	}

	private void init(Document doc){
		_lineSerializer = new LinkLineSerializer(doc, "fb", "http://www.flowvendor.example/flowbuilder"){
			// Positions are not written because LinkParser derives both ends from the Input and
			// Output connectors.
			protected Element processStartPos(LinkLine line){
				// Link의 Input, Output 처리를 위해서는 LinkLine의 StartPos 등의
				// 정보를 저장하지 않는다.
				return null;
			}
	
			protected Element processEndPos(LinkLine line){
				return null;
			}
		};
	}

	/** 링크객체를 순환해서 flow.xml을 조립한다.
	 * @param link
	 * @return flow.xml 문서중의 Link Element
	 */
	public Element serialize(Link link){
		/*
		 * <Link name='...'>
		 *   <Property name='...'>
		 *   ...
		 *   <Input>
		 *   <Output>
		 *   <Line>
		 * </Link>
		 */
		Element el = createElement("Link");
		el.setAttribute("name", link.getName());
		String layer = link.getLayer();
		// The layer is omitted when null or equal to the default; on reading, a missing layer
		// falls back to getDefaultLayer.
		if(layer != null && !layer.equals(getDefaultLayer())){
			el.setAttribute("layer", layer);
		}

		Iterator it = link.getProperties();
		while(it.hasNext()){
			Property prop = (Property)it.next();
			// Name is written as the element attribute, Color as the Line color and LineType
			// through the Line element.
			if(prop.getName().equals("Name") || prop.getName().equals("Color") || prop.getName().equals("LineType")){
				/*
				 * Name과 Color, LineType은 별도로 처리한다.
				 */
				continue;
			}
			Element elProp = createBuilderElement("Property");
			elProp.setAttribute("name", prop.getName());
			prop.assignTo(elProp);
			el.appendChild(elProp);
		}

		el.appendChild(processConnector(link.getStartConnector(), createElement("Input")));
		el.appendChild(processConnector(link.getEndConnector(), createElement("Output")));

		/*
		 * LinkLine의 Color를 원래 Link의 Color로 변경해서 처리한다.
		 */
		LinkLine line = link.getLinkLine();
		// The line shows the display color, for example the bold color, so the link's own color
		// property is written instead and the display color is restored afterwards.
		Color c = line.getColor();
		line.setColor(link.getColor());
		el.appendChild(_lineSerializer.serialize(line));
		line.setColor(c);
		return el;
	}

	/** Link와 연관된 Connector객체를 flow.xml로 조립한다. */
	protected Element processConnector(Connector con, Element el){

		// The object name is written only when the ownership chain exists. State and connector are
		// omitted when they are defaults, matching LinkParser's fallbacks.
		ConnectorSet cs = con.getOwner();
		if(cs != null){
			BaseObject obj = cs.getOwner();
			if(obj != null){
				el.setAttribute("name", obj.getName());
			}
			if(!ConnectorSet.STATE_DEFAULT.equals(cs.getState())){
				el.setAttribute("state", cs.getState());
			}
		}
		if(!con.isDefaultConnector()){
			el.setAttribute("connector", con.getName());
		}
		return el;
	}
}
