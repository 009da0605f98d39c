package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.line.LinkLineParser;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.StringProperty;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 링크를 해석하기 위한 추상클래스
 */
public abstract class LinkParser extends ParserBase implements BaseConstants, BuilderConstants{
	private BaseHolder _holder;
	private LineParser _lineParser;

	/** 생성자
	 * @param targetNamespace 링크를 해석할 때 대상이 되는 XML네임스페이스
	 * @param holder 링크를 변환하는데 참조가 되는 요소목록을 제공하는 BaseHolder객체
	 */
	public LinkParser(String targetNamespace, BaseHolder holder){
		super(targetNamespace);
		_holder = holder;
		_lineParser = new LineParser();
	}

	/** 링크를 해석하기 위한 기본객체를 반환한다. */
	protected BaseHolder getBaseHolder(){
		return _holder;
	}
	
	/**
	 * 링크해석을 위한 기본 객체를 설정한다.
	 * @param holder
	 */
	protected void setBaseHolder(BaseHolder holder){
		_holder = holder;
	}

	/**
	 * 링크에 대한 Layer 기본값을 반환한다.
	 * - 링크에 레이어가 포함되어 있지 않은 경우에만 호출된다.
	 */
	protected String getDefaultLayer(){
		return null;
	}

	/**
	 * 링크정보가 있는 flow.xml을 Link객체로 만들어 반환한다.
	 */
	public Link parse(Element el) throws ParseException {

		String name = el.getAttribute("name");
		// A missing name attribute reads as an empty string, so unnamed links are skipped and null
		// is returned.
		if(name.length() == 0){
			return null;
		}

		ArrayList propList = null;
		Connector icon = null;
		Connector ocon = null;

		Element lineEl = null;

		// Later Input, Output or Line children overwrite earlier ones; every builder Property
		// child is kept.
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()){
			if(isBuilderTarget(node, "Property")){
				if(propList == null){
					propList = new ArrayList();
				}
				propList.add(node);
			}else if(isTarget(node, "Input")){
				icon = parseConnector((Element)node, true);
			}else if(isTarget(node, "Output")){
				ocon = parseConnector((Element)node, false);
			}else if(isBuilderTarget(node, "Line")){
				lineEl = (Element)node;
			}
		}

		// Set before parsing, because line positions come from these connectors rather than from
		// the XML. Both Input and Output must be present.
		_lineParser.setInputConnector(icon);
		_lineParser.setOutputConnector(ocon);
		LinkLine line = _lineParser.parse(lineEl);
		/*
		 * Parser에 전달되는 링크 객체는 gui에서 쓰이는 것과 별도로
		 * 추가 컬러 프로퍼티를 가지고 있어야 한다.
		 * 이를 line객체의 컬러를 케이스를 통해서 적용한다.
		 */
		Color c = line.getColor();
		Link ret = new Link(name, icon, ocon, line);
		if(propList != null){
			for (int i = 0; i < propList.size(); i++) {
				parseProperty((Element)propList.get(i), ret);
			}
		}
		// Applied after the properties, so this value wins over any Color Property element. The
		// property listener pushes it to the line only if the color differs.
		ret.setColor(c);
		String layer = null;
		// A plain layer attribute takes precedence over the builder-namespace one. Empty or
		// missing values fall back to getDefaultLayer.
		if(el.getAttributeNode("layer") != null){
			layer = el.getAttribute("layer");
		}else{
			layer = getBuilderAttribute(el, "layer");
		}
		if(layer == null || layer.length() == 0){
			layer = getDefaultLayer();
		}
		ret.setLayer(layer);
		
		return ret;
	}
	
	/** 링크 프로퍼티를 설정한다. */
	protected void parseProperty(Element el, Link link){
		String name = el.getAttribute("name");
		Property prop = link.getProperty(name);
		// Unknown property names are kept as read-only FlowProperty objects marked unknown, so
		// LinkSerializer writes them back unchanged.
		if(prop == null){
			FlowProperty fp = new FlowProperty(new StringProperty(name));
			fp.setUnknown(true);
			fp.setEditable(false);
			link.addProperty(fp);
			prop = fp;
		}
		prop.assign(el);
	}

	/**
	 * 링크에 대한 커넥터를 해석한다.
	 * @param el 해석의 대상이 되는 flow.xml의 한 Element
	 * @param bInput 출발지점, 종료지점 여부
	 * @return 해석된 커넥터 객체
	 */
	protected Connector parseConnector(Element el, boolean bInput) throws ParseException{

		String name = el.getAttribute("name");
		BaseObject obj = _holder.getObject(name);
		if(obj == null){
			// The same error code covers an unknown object name and a missing connector.
			throw processError(2006, name);
		}

		String state = el.getAttribute("state");
		if(state.length() == 0){
			// A missing state means the default state; LinkSerializer omits the state when it is
			// the default.
			state = ConnectorSet.STATE_DEFAULT;
		}

		String connector = el.getAttribute("connector");
		if(connector.length() == 0){
			// A missing connector name becomes null, which selects the default connector;
			// LinkSerializer omits it in that case.
			connector = null;
		}

		Connector ret = getConnector(obj, state, connector, bInput);
		if(ret == null){
			throw processError(2006, name);
		}else{
			return ret;
		}
	}

	/**
	 * 커넥터에 대한 Flow Link정보를 해석한다.
	 * @param obj 커넥터의 소유 객체
	 * @param state 커넥터의 상태값
	 * @param connector 커넥터명
	 * @param bInput 시작점(입력측) 커넥터 여부
	 * @return 해석된 커넥터 객체
	 */
	protected abstract Connector getConnector(BaseObject obj, String state, String connector, boolean bInput);

	private static class LineParser extends LinkLineParser {

		private Connector _icon = null;
		private Connector _ocon = null;

		public LineParser(){
			super("http://www.flowvendor.example/flowbuilder", DefaultLinkFactory.getInstance());
		}

		public void setInputConnector(Connector con){
			_icon = con;
		}

		public void setOutputConnector(Connector con){
			_ocon = con;
		}

		protected PointInfo parsePosition(Element el, String name) {
			// XML positions are ignored. StartPos comes from the input connector, and any other
			// name comes from the output connector.
			if(name.equals("StartPos")){
				return parsePosition(_icon);
			}else{
				return parsePosition(_ocon);
			}
		}

		private PointInfo parsePosition(Connector con){
			Point p = con.getLinkPoint();
			int d = con.getLocation();
			return new PointInfo(p, d);
		}

	}
}
