/*
 * Ends an HTTP flow by storing the input stream as the final stream, converting it to JSON or
 * JSONP first when the JSON property asks for it. The constructor registers properties for content
 * type, cookies, extra headers, file name, disposition and the JSON options, and the getters read
 * them back. At run time, execute converts the stream unless its type is 512, and it maps
 * converter failures onto message codes. At compile time, the inner compiler walks back along
 * incoming links to the nearest stream factory. When JSON output is selected and that factory's
 * type is 1, 2, 4 or 128, it reports an invalid-type error.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

public class HttpEndComponent extends EndResponseComponent {

	public static final String COMPONENT_NAME = "HttpEnd";
	public static final String CONTENT_TYPE_AUTODETECT = "(AutoDetect)";
	
	/**
	 * These are the only two values of the JSON property that turn conversion on; any other value,
	 * including null, leaves the stream as it is.
	 */
	private static final String JSON_NO_INDENT = "noIndent";
	private static final String JSON_INDENT = "indent";
	/**
	 * An empty name or SystemDefault resolves to "record", ONLY_JSONArray resolves to null, and
	 * any other text is used as written.
	 */
	private static final String JSON_RECORD_OBJECT_NAME_SYSTEM_DEFAULT = "SystemDefault";
	private static final String JSON_RECORD_OBJECT_NAME_ONLY_JSONARRAY = "ONLY_JSONArray";
	private static final String JSON_RECORD_DEFAULT_NAME = "record";
	
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coredoubleplus";
	}
	
	/**
	 * Calling equals on the constants lets a null value return false instead of throwing.
	 */
	public static boolean isConvertToJSON(String value){
		
		if(JSON_NO_INDENT.equals(value)){
			return true;
		}
		if(JSON_INDENT.equals(value)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Resolves the JSONRecordObjectName value into the record name handed to the converter, e.g.
	 * null or "SystemDefault" gives "record", "ONLY_JSONArray" gives null, and "item" gives
	 * "item".
	 */
	public static String getRecordObjectName(String name){
		
		if(StringUtil.isEmpty(name) || JSON_RECORD_OBJECT_NAME_SYSTEM_DEFAULT.equals(name)){
			return JSON_RECORD_DEFAULT_NAME;
		}else if(JSON_RECORD_OBJECT_NAME_ONLY_JSONARRAY.equals(name)){
			return null;
		}else{
			return name;
	    }
	}
	
	private StringProperty				_contentTypeProp
											= new StringProperty("ContentType");
	private SimpleCategoryProperty	    _cookieProp	
											= new SimpleCategoryProperty("Cookie");
	private SimpleCategoryProperty		_headerProp
											= new SimpleCategoryProperty("AdditionalHeaders");
	private StringProperty				_filenameProp
											= new StringProperty("FileName");
	private StringProperty				_contentDispositionProp
											= new StringProperty("Content-Disposition",true,true,"attachment");
	private StringProperty				_jsonProp
											= new StringProperty("JSON",false,false);
	private StringProperty				_jsonpCallbackProp
											= new StringProperty("JSONPCallback",false,true);
	private StringProperty              _jsonRecordObjectNameProp
											= new StringProperty("JSONRecordObjectName", false, false);

	public HttpEndComponent() {
		getInputConnector().setAcceptContainer(false);
		registerProperty(_contentTypeProp);
		registerProperty(_cookieProp);
		registerProperty(_headerProp);
		registerProperty(_filenameProp);
		registerProperty(_contentDispositionProp);
		registerProperty(_jsonProp);
		registerProperty(_jsonpCallbackProp);
		registerProperty(_jsonRecordObjectNameProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException{
		
		StreamDataObject stream = getInputStream();
		String json=_jsonProp.strValue();
		
		// A stream of type 512 skips conversion even when JSON is selected and is stored
		// unchanged.
		if(isConvertToJSON(json) && stream.getType() != 512){
			
			// Only "indent" turns indentation on; "noIndent" reaches this point with indent set to
			// false.
			boolean indent = JSON_INDENT.equals(json);
			try{
				
				// A null record-name property resolves to "record", and the callback is the
				// trimmed property or null when blank; the converted stream replaces the input
				// from here on.
				stream = JsonUtil.convertStreamToJson(
					stream, 
					indent,
					getRecordObjectName(_jsonRecordObjectNameProp.isNull()?null:_jsonRecordObjectNameProp.strValue()),
                    true,
					getJSONPCallback(),
					context.useFileBasedStreams());
				
			}catch(JsonConvertException e){
				// Because the assignment above did not complete, stream still holds the input, so
				// code 1 reports the input's type name as INVALID_TYPE. Any other code becomes
				// FAILURE_CONVERT_TO_JSON wrapping the cause.
				if (e.getCode() == 1){
					throw new ComponentExceptionByMessageCode(this, INVALID_TYPE, StreamType.toString(stream.getType()));
				}else{
					throw new ComponentExceptionByMessageCode(this, FAILURE_CONVERT_TO_JSON, e);
				}
			}
		}
		// Converted or not, the stream is stored as the final stream, with the context's
		// file-based-stream setting passed along.
		setFinalStream(stream, context.useFileBasedStreams());
		return true;
	}
	

	/**
	 * Looks the key up in the EndResponse message resource first and falls back to the superclass
	 * lookup only when that returns null.
	 */
	public String getMessage(String key) {

		String ret = getMessageResource("EndResponse", key );

		if (ret == null) ret = super.getMessage(key);

		return ret;
	}
	
	public VariableList getCookie() {
		return _cookieProp.getVariables();
	}
	
	public VariableList getAdditionalHeaders() {
		return _headerProp.getVariables();
	}
	
	public String getContentType() {
		return _contentTypeProp.strValue();
	}	
		
	public String getFileName() {
		return _filenameProp.strValue();
	}
	
	public String getContentDisposition() {
		return _contentDispositionProp.strValue();
	}
	
	public boolean isConvertToJSON(){
		return isConvertToJSON(_jsonProp.strValue());
	}
	
	/**
	 * Blank input never comes back as a callback, e.g. "  cb " gives "cb" and "   " gives null.
	 */
	public String getJSONPCallback(){
		String ret=_jsonpCallbackProp.strValue();
		if(ret!=null){
			ret=ret.trim();
			if(ret.length()==0){
				ret=null;
			}
		}
		return ret;
	}
	
	/**
	 * INVALID_TYPE is also parsed to the integer 11 for the compile-time error raised in
	 * postCompile.
	 */
	private static final String
		INVALID_TYPE 			= "11",
		FAILURE_CONVERT_TO_JSON	= "12"
	;	
	
	@Override
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}
	private class MyCompiler extends ComponentCompiler{
		
		public MyCompiler(){
			super(HttpEndComponent.this);
		}
		
		/**
		 * Does nothing unless JSON output is selected and an upstream factory is found. Types 1,
		 * 2, 4 and 128 raise INVALID_TYPE with the type's name, and every other type returns
		 * without error.
		 */
		protected void postCompile(){
			
			if(!HttpEndComponent.this.isConvertToJSON())return;
			
			StreamFactory factory=getPreviousStreamFactory(HttpEndComponent.this);
			
			if(factory==null)return;
			
			int type=factory.getType();
			
			if(type != 1
				&& type != 2
				&& type != 4
				&& type != 128){
				return;
			}
			
			onComponentError(Integer.parseInt(INVALID_TYPE), StreamType.toString(type));
		}
		
		/**
		 * Follows only link 0 of the default entrance connector, recursing upstream while the
		 * linked connector has no factory, and returns null at a component with no incoming link.
		 * E.g. in the chain A to B to this component, if B's connector has no factory and A's has
		 * one, A's factory is returned.
		 */
		private StreamFactory getPreviousStreamFactory(Component c){
			ComponentEntrance entry=c.getComponentEntrance();
			Connector con=entry.getDefaultConnector();
			if(con.getLinkCount()>0){
				ComponentLink link=con.getLink(0);
				StreamFactory ret=link.getEntryConnector().getStreamFactory();
				if(ret!=null)return ret;
				return getPreviousStreamFactory(link.getEntryConnector().getOwnerComponent());
			}
			return null;
		}
	}

}
