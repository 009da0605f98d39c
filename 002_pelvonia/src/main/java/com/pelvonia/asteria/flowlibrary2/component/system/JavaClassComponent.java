/*
 * Loads the class named by the ClassName property, which must extend UserJavaClass, and creates it
 * through its no-argument constructor. It then calls init with this component, followed by execute
 * with the flow context. The output is either the input stream passed on unchanged, when
 * PassStream is on, or the stream the user class set. Every entry of the UserProperties category
 * is then written onto that output stream as a stream variable, so a passed-through input stream
 * also receives them.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import java.lang.reflect.InvocationTargetException;

public class JavaClassComponent extends SimpleComponent{

	public static final String COMPONENT_NAME = "JavaClass";

	@Override
	public String getComponentName() {return COMPONENT_NAME;}

	@Override
	public String getLicenseStr() {return "plan-standard";}

	//メッセージインデックス
	private static final String STREAM_NOT_SET = "1";

	//プロパティ
	private StringProperty _classname = new StringProperty("ClassName", true, true);
	private BooleanProperty _passStream = new BooleanProperty("PassStream", false, true, true);
	private SimpleCategoryProperty _userProperty = new SimpleCategoryProperty("UserProperties");

	public JavaClassComponent(){

		super();

		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(0x3ff);
		
		getOutputConnector().setAcceptType(0x3ff);

		//プロパティの登録
		registerProperty(_classname);
		registerProperty(_passStream);
		registerProperty(_userProperty);

	}

  //プロパティへのアクセス用メソッド
	CategoryProperty getUserProperty() {return _userProperty; }

	//ストリームへのアクセス用メソッド
	StreamDataObject getInputStream() throws StreamException {return getInputConnector().getStream(); }
	/**
	 * These package-level accessors give the user class, which receives this component in init, a
	 * way to reach the input stream, the output stream factory, the user properties and the
	 * pass-through setting.
	 */
	StreamFactory getStreamFactory() {return getOutputConnector().getStreamFactory(); }

	boolean isStreamPassThrough() {return _passStream.booleanValue(); }

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		UserJavaClass userClass = null;
		try{
			// asSubclass throws ClassCastException when the named class does not extend
			// UserJavaClass. That exception is not in the reflective catch list, so it reaches the
			// Throwable branch, is reported to the context and is rethrown with only its text.
			Class<? extends UserJavaClass> clazz = Class.forName(_classname.strValue()).asSubclass(UserJavaClass.class);
			userClass = clazz.getDeclaredConstructor().newInstance();

			// init runs before execute, so the user class already holds this component while it
			// executes.
			userClass.init(this);
			userClass.execute(context);

		}catch(ClassNotFoundException e){
			throw new ComponentException(e.toString());
		}catch(InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | SecurityException | IllegalArgumentException e){
			throw new ComponentException(e);
		}catch(Throwable e){
			context.error(e);
			throw new ComponentException(e.toString());
		}

		StreamDataObject os = null;
		if(_passStream.booleanValue()){
			//ストリームをそのまま後続へ渡す

			os = getInputConnector().getStream();

			passStream();

		}else{
			os = userClass.getOutputStream();
			// A user class that never set an output stream fails the component with the
			// STREAM_NOT_SET message instead of sending nothing downstream.
			if(os == null)throw new ComponentException(getMessage(STREAM_NOT_SET));

			setOutputStream(os);
		}

		//ストリーム変数を追加
		for(String name : _userProperty.keySet())os.putStreamVariable(name, _userProperty.getValue(name));

		return true;
	}

}
