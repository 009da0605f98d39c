package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconItem;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconProvider;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.LinkQuickIconMenu;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.ChoiceProperty;
import com.pelvonia.gui.property.ColorProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUndoableEdit;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.util.DisplayNameProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/** Asteria Flow Builder의 Link를 표현하는 클래스
 */
public class Link extends AbstractPropertyEditable implements
		PropertyHolder, PropertyChangeListener, QuickIconProvider{
	/**
	 * Starts as red and is replaced once the class loads by the user profile value
	 * "Mapper.bold.link.color"; Color.RED is passed to the parser as the fallback.
	 */
	private static Color BOLD_COLOR = Color.RED;

	/** 굵은 링크 색상은 사용자 프로파일 설정값을 우선한다. */
	static {
		UserProfile profile = UIProfile.getInstance();
		BOLD_COLOR = ParserUtil.strToColor(profile.getString("Mapper.bold.link.color"), Color.RED);
	}

	private static final int ICON_HALF_SIZE = 16;

	/** "System Properties" 문자열 상수 */
	public static final String CATEGORY_SYSTEM = "System Properties";

	/** 점선 링크 표현을 위한 java.awt.Stroke 객체 인스턴스 */
	public static final Stroke DASH_STROKE = BaseObject.DASH_STROKE;

	/** 굵은 링크 표현을 위한 java.awt.Stroke 객체 인스턴스 */
	public static final Stroke BOLD_STROKE = new BasicStroke(2);

	/** 링크 라인 타입 배열 */
	private static final String[] LINE_TYPES = new String[] {
		"Direct", "Hooked", "Curved" };

	/** 시작지점 커넥터 객체 */
	private Connector _start;

	/** 끝지점 커넥터 객체 */
	private Connector _end;

	/** 링크선 객체 */
	private LinkLine _line;

	/** 선택됨을 표현하기 위한 선택 여부 */
	private boolean _bSelected = false;

	/** 굵은선으로 표현하기 위한 설정 여부 */
	private boolean _bBold = false;

	/** "링크명" 프로퍼티 객체 */
	private StringProperty _nameProp = new StringProperty("Name");

	/** "색상"에 대한 컬러 프로퍼티 */
	private ColorProperty _colorProp = new ColorProperty("Color");

	/** 라인타입 프로퍼티 */
	private LineTypeProperty _lineTypeProp = new LineTypeProperty("LineType");

	/** 이벤트 처리를 위한 이벤트 리스너 리스트 */
	private EventListenerList _listenerList = new EventListenerList();

	/** 화면 표시 여부 */
	private boolean _bVisible = true;

	/** 레이어 명 */
	private String _layer = null;

	/** 생성자
	 * @param name 생성할 링크의 이름
	 * @param start 출발되는 커넥터 객체
	 * @param end 종료되는 커넥터 객체
	 * @param line 출발점과 종료점을 잇는 라인 객체
	 */
	public Link(String name, Connector start, Connector end, LinkLine line ){
		_start = start;
		_end = end;
		_line = line;
		try {
			_nameProp.setValueAsString(name, false);
			_colorProp.setValue(_line.getColor(), false);
			_lineTypeProp.setValueAsString(_line.getType(), false);
		} catch (PropertyException e) {
		}
		_nameProp.setDisplayName(UI.LABEL_NAME);
		_colorProp.setDisplayName(UI.LABEL_COLOR);
		_lineTypeProp.setDisplayName(UI.LABEL_LINE_TYPE);
		// Listeners are registered only here, after the initial values are set, so those values
		// never reach propertyChanged or fire a state change.
		init();
	}

	/** 생성자 - copy&paste 시 사용됨
	 * @param link
	 * copy&paste 또는 복제 시 매개변수가 되는 link의 속성을 상속받아 생성하게 됨
	 */
	public Link(Link link, Connector start, Connector end ){
		// The line is cloned so the new link does not draw through the source link's LinkLine
		// object.
		this( link.getName(), start, end, (LinkLine)link.getLinkLine().clone());
	}

	/** 링크 객체를 초기화한다. */
	private void init(){
		_colorProp.addPropertyChangeListener(this);
		_lineTypeProp.addPropertyChangeListener(this);
		addProperty(_nameProp);
		addProperty(_colorProp);
		addProperty(_lineTypeProp);
	}

	/** 링크이름에 대한 이름 프로퍼티 객체를 반환한다. */
	public StringProperty getNameProperty(){
		return _nameProp;
	}

	/** 링크명칭을 반환한다. */
	public String getName(){
		return _nameProp.getValueAsString();
	}

	/** 링크명칭을 설정한다. */
	public void setName(String value){
		try {
			_nameProp.setValue(value);
		} catch (PropertyException e) {
		}
	}

	/** 링크컬러를 반환한다. */
	public Color getColor(){
		return (Color)_colorProp.getValue();
	}

	/** 링크에 대한 컬러를 설정한다. */
	public void setColor(Color color){
		try {
			_colorProp.setValue(color);
		} catch (PropertyException e) {
		}
	}

	public boolean isVisible(){
		return _bVisible;
	}

	public void setVisible(boolean b){
		_bVisible = b;
	}

	public String getLayer() {
		return _layer;
	}

	public void setLayer(String layer) {
		this._layer = layer;
	}

	/** 링크의 시작지점 커넥터를 반환한다. */
	public Connector getStartConnector(){return _start;}
	
	/** 링크의 끝지점 커넥터를 반환한다. */
	public Connector getEndConnector(){return _end;}
	
	/** 링크를 표시하는 LinkLine 객체를 반환한다. */
	public LinkLine getLinkLine(){return _line;}
	
	/** 링크를 표시하는 LinkLine 객체를 설정한다. */
	public void setLinkLine(LinkLine l){_line = l;}
	
	/** 이 링크가 시작되는 노드 객체를 반환한다. */
	public BaseObject getInputObject(){
		// Returns null when the connector or its ConnectorSet is missing, for example after
		// release().
		if (_start == null || _start.getOwner() == null) {
			return null;
		}
		return _start.getOwner().getOwner();
	}

	/** 이 링크가 종료되는 노드 객체를 반환한다. */
	public BaseObject getOutputObject(){
		if (_end == null || _end.getOwner() == null) {
			return null;
		}
		return _end.getOwner().getOwner();
	}

	/** 링크선택 여부를 반환한다. */
	public boolean isSelected(){return _bSelected;}
	
	/** 링크선택 상태를 설정한다. */
	public void setSelected(boolean bSelected, boolean bDrawHandle){
		// Acts only on an actual change, so the handle flag is not updated when the selection
		// state stays the same. Selection uses the dashed stroke; deselecting sets the stroke to
		// null.
		if(bSelected != _bSelected){
			_bSelected = bSelected;
			if(bSelected){
				_line.setStroke(DASH_STROKE);
			}else{
				_line.setStroke(null);
			}
			_line.setDrawHandles(bDrawHandle);
		}
	}
	
	/** 굵은 선 링크인가? */
	public boolean isBold() {
		return _bBold;
	}

	/** 굵은선으로 표시하는 여부를 설정한다.
	 * @param b 굵은선으로 표현할 경우 true를 설정하고 일반선일때는 false로 설정한다. */
	public void setBold(boolean b) {
		// While selected, the dashed selection stroke is kept and only the color changes. Turning
		// bold off restores the color held by the color property.
		if(_bBold != b){
		  _bBold = b;
			if(b){
				if(!_bSelected){
					_line.setStroke(BOLD_STROKE);
				}
				_line.setColor(BOLD_COLOR);
			}else{
				if(!_bSelected){
					_line.setStroke(null);
				}
				_line.setColor((Color)_colorProp.getValue());
			}
		}
	}

	/** 링크에 대한 프로퍼티 카테고리 명칭을 반환한다. */
	public String[] getCategoryNames(){

		String[] ret = {CATEGORY_SYSTEM};
		return ret;

	}

	/** 링크에 설정된 프로퍼티를 반환한다. */
	public PropertyHolder getPropertyHolder(String category){
		return this;
	}

	public String getDisplayCategoryName(String category){
		return "";
	}
	
	public void propertyChanged(PropertyChangeEvent event) {
		Property prop = event.getProperty();
		boolean bChanged = false;
		// A color change reaches the line only when it is non-null and differs from the line's
		// current color; otherwise no event fires.
		if(prop == _colorProp){
			Color c = (Color)_colorProp.getValue();
			if(c != null && !c.equals(_line.getColor())){
				_line.setColor(c);
				bChanged = true;
			}
		}else if(prop == _lineTypeProp){
			// By this point createUndoableEdit has already replaced _line, so listeners always
			// need to hear of a type change.
			bChanged = true;
		}

		if(bChanged){
			fireStateChanged();
		}
	}
	
	/** 링크 정보를 검증한다.
	 * 실제 화면상의 링크 위치의 변경사항이 있는 경우 이를 반영해 준다. */
	public void validate(){
		// Copies the connectors' current link points onto the line ends, touching only ends that
		// moved. Needs both connectors, so it cannot run after release().
		Point p;
		Connector con = _start;
		p = con.getLinkPoint();
		if(!p.equals(_line.getStartPoint())){
			_line.setStartPoint(p);
		}
		con = _end;
		p = con.getLinkPoint();
		if(!p.equals(_line.getEndPoint())){
			_line.setEndPoint(p);
		}
	}

	public void propertyChanging(PropertyChangeEvent event)
		throws PropertyChangeVetoException {}

	private void fireStateChanged() {
		EventListener[] ls = _listenerList.getListeners(ChangeListener.class);
		// No ChangeEvent is created when there are no listeners.
		if(ls.length > 0){
			ChangeEvent e = new ChangeEvent(this);
			for (int i = 0; i < ls.length; i++) {
				ChangeListener l = ( ChangeListener ) ls[i];
				l.stateChanged(e);
			}
		}
	}

	/** 이 객체의 ChangeEvent에 대한 listener를 추가한다. */
	public void addChangeListener(ChangeListener l) {
		_listenerList.add(ChangeListener.class, l);
	}

	/** 이 객체의 ChangeEvent에 대한 listener를 제거한다. */
	public void removeChangeListener(ChangeListener l) {
		_listenerList.remove(ChangeListener.class, l);
	}

	/** 링크의 라인타입 프로퍼티 클래스
	 */
	private class LineTypeProperty extends ChoiceProperty implements DisplayNameProvider{
		public LineTypeProperty(String name){
			super(name);
			setChoiceItems(LINE_TYPES);
			setChoiceOnly(true);
		}

		/**
		 * A null value produces no edit. Otherwise a new line of the chosen type is built on the
		 * same end points and directions. Color, stroke, handles and a copy of the label carry
		 * over, and _line is swapped as a side effect.
		 */
		protected UndoableEdit createUndoableEdit(Object oldValue, Object newValue){
			if(newValue == null){
				return null;
			}
			LinkLine newLine = DefaultLinkFactory.getInstance().getLinkLine(newValue.toString(),
					_line.getStartPoint(),
					_line.getStartDirection(),
					_line.getEndPoint(),
					_line.getEndDirection());
			newLine.setColor(_line.getColor());
			newLine.setStroke(_line.getStroke());
			newLine.setDrawHandles(_line.isDrawHandles());
			if(_line.getLabel() != null){
				newLine.setLabel(new LinkLine.Label(_line.getLabel()));
			}
			UndoableEdit ret = new LineTypeUndoableEdit(this, _line, newLine);
			_line = newLine;
			return ret;
		}

		public DisplayNameProvider getChoiceItemDisplayNameProvider() {
			return this;
		}

		public String getDisplayName(Object obj) {
			if("Direct".equals(obj)){
				return UI.DIRECT_LINK;
			}else if("Hooked".equals(obj)){
				return UI.HOOKED_LINK;
			}else if("Curved".equals(obj)){
				return UI.CURVED_LINK;
			}else{
				return obj == null ? null : obj.toString();
			}
		}

		public Object getRealObject(String displayName) {
			if(UI.DIRECT_LINK.equals(displayName)){
				return "Direct";
			}else if(UI.HOOKED_LINK.equals(displayName)){
				return "Hooked";
			}else if(UI.CURVED_LINK.equals(displayName)){
				return "Curved";
			}else{
				return displayName;
			}
		}
	}

	/** 라인타입에 대한 Undo, Redo를 위한 Property 구현 클래스 */
	private class LineTypeUndoableEdit extends PropertyUndoableEdit{
		private LinkLine _oldLine;
		private LinkLine _newLine;

		public LineTypeUndoableEdit(Property prop, LinkLine oldLine, LinkLine newLine){
			// The edit records the type names of both lines as its old and new property values.
			super(prop, oldLine.getType(), newLine.getType());
			_oldLine = oldLine;
			_newLine = newLine;
		}

		public void undo() throws CannotUndoException {
			// The line is swapped before the superclass restores the type value.
			setNewLine(_oldLine);
			super.undo();
		}

		public void redo() throws CannotRedoException {
			setNewLine(_newLine);
			super.redo();
		}

		/**
		 * The current color, stroke and handle state are copied onto the incoming line, so undo or
		 * redo changes only the line type.
		 */
		private void setNewLine(LinkLine newLine){
			newLine.setColor(_line.getColor());
			newLine.setStroke(_line.getStroke());
			newLine.setDrawHandles(_line.isDrawHandles());
			_line = newLine;
		}
		
		/**
		 * This edit cannot be reversed; canReverse reports false to match.
		 */
		public UndoableEdit reverse() throws CannotUndoException {
			throw new CannotUndoException();
		}

		public boolean canReverse() {
			return false;
		}
	}

	/** 링크를 해제한다. */
	public void release(){
		if (_start != null) {
			_start.removeLink(this);
		}
		if (_end != null) {
			_end.removeLink(this);
		}
		// Connectors are nulled only after both have dropped this link. From here on, validate,
		// connect and setSelected cannot be used.
		_start = null;
		_end = null;
		_line = null;
		if(_colorProp != null){
		  _colorProp.removePropertyChangeListener(this);
			_colorProp = null;
		}
		if(_lineTypeProp != null){
			_lineTypeProp.removePropertyChangeListener(this);
			_lineTypeProp = null;
		}
		if (_propList != null) {
			// Iterates from the end so indices stay valid if removeProperty shrinks the same list.
			for (int i = _propList.size()-1; i >= 0; i--)
				removeProperty((Property)_propList.get(i));
			_propList.clear();
			_propList = null;
		}
	}

	/** 링크에 대한 연결설정  */
	public void connect(){
		// indexOf of -1 means the link is not registered yet, so repeated calls never add it
		// twice.
		if(_start.indexOf(this) == -1){
			_start.addLink(this);
		}
		if(_end.indexOf(this) == -1){
			_end.addLink(this);
		}
		
	}
	
	/**
	 * PropertyTable 컬럼에 보여지는 문자열
	 *	@return String
	 */
	public String toString(){
		// Falls back to the link name when there is no start connector, for example after
		// release().
		return (_start != null ? _start.getPresentationName() : getName());
	}

	/*********************  Quick Icon Section START ***************************/
	/**
	 * 연결된 QuickIcon의 Description나 실행하고자 하는 ActionType을 설정한다.<br>
	 * <pre>
	 * - java.util.List 형태
	 * </pre>
	 *
	 */
	public List<QuickIconItem> getQuickIconItems(){
		List<QuickIconItem> items = new ArrayList<>();
		// Links offer exactly one quick icon, Delete.
		items.add(new QuickIconItem(QuickIcon.DELETE_ICON, QuickIcon.ActionType.Delete, UI.LABEL_DELETE, Color.blue));

		return items;
	}

	public Menu getQuickIconMenu(Point point, JPanel panel, int itemCount){
		return LinkQuickIconMenu.newInstance(point, panel, itemCount);
	}
	/*********************  Quick Icon Section  END ***************************/
}
