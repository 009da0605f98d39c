/*
 * Copies values from other JSON input streams into a base JSON stream. The Base property names the
 * linked upstream component whose stream is edited, and each Merge entry inserts a clone of the
 * first item a source path selects in a named source stream under a name into every object or
 * array a base path selects. execute rebuilds the name-to-stream map and clears the source
 * processor cache on every run before processing. A container base is edited element by element
 * and output as a list. At compile time the base and every source must be linked inputs.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.ArrayListEx;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class JsonMergeComponent extends JsonInsertComponentBase {

	public static final String COMPONENT_NAME = "JsonMerge";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private static final String BASE_PATH = "BasePath";
	private static final String BASE_NAME = "Name";
	private static final String SOURCE = "Source";
	private static final String SOURCE_PATH = "SourcePath";

	/**
	 * Stored so getSourceProcessor, reached from processEntry, can create source processors with
	 * the current run's context.
	 */
	private ExecuteContext _context;
	/**
	 * Keyed by upstream component name; if two linked components share a name, the later link
	 * replaces the earlier one.
	 */
	Map<String, StreamDataObject> _streamMap = null;
	/**
	 * Caches one processor per source name for a single execute, so a source used by several
	 * entries or several base streams gets its processor created only once.
	 */
	Map<String, JsonPathProcessor> _sourceSourceMap = null;
	private StringProperty _baseComponentNameProp = new StringProperty("Base", true, false);
	private JsonMergeProperty _mergeProperty = new JsonMergeProperty("Merge");

	public JsonMergeComponent() {
		getInputConnector().setAcceptType(512);
		// Any number of links is accepted because the base and all sources arrive through this one
		// connector.
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptContainer(true);
		getOutputConnector().setAcceptType(512);

		registerProperty(_baseComponentNameProp);
		registerProperty(_onConflictProperty);
		registerProperty(_mergeProperty);
	}
	
	@Override
	public boolean execute(ExecuteContext context) throws ComponentException, StreamException {
		// Initialize stream map.
		_context = context;
		initStreamMap();
		initSourceProcessorMap();

		// Get base stream
		StreamDataObject stream = getInputStream(_baseComponentNameProp.strValue());

		// Process each base streams..
		List<JsonItem> result = new ArrayList<JsonItem>();
		// Each base stream gets its own editing processor, and every merge entry is applied to it
		// in entry order before its JSON is collected.
		for (StreamDataObject objectStream : getStreamList(stream)) {
			StreamDataJSON baseStream = (StreamDataJSON)objectStream; 
			JsonPathProcessor baseProcessor = createProcessorForEditing(baseStream, context);
			
			// process each JSON Path entries
			for (Entry entry : _mergeProperty.getEntryList()) {
				processEntry(baseProcessor, entry);
			}
			result.add(baseProcessor.getJson());
		}
	    
	    // Set output
		if (stream instanceof StreamDataContainer) {
			setOutputStreamAsJson(result);
		} else {
			setOutputStreamAsJson(result.get(0));
		}
		return true;
	}

	private void processEntry(JsonPathProcessor baseProcessor, Entry entry) throws StreamException, ComponentException {
		
	    	String baseName = entry.baseName();
	    	JsonPathProcessor sourceProcessor = getSourceProcessor(entry.source());
	    	JsonItem insertValue = sourceProcessor.evaluateAndGetFirst(entry.sourceExpression());
		List<JsonItem> targetList = getTargetList(baseProcessor, entry.baseExpression);
		
		for (JsonItem parent : targetList) {
			// The evaluated item is cloned once per parent instead of inserting the same item into
			// several targets.
			insert(parent, baseName, insertValue.clone());
		}
	}
	
	private void initStreamMap() {
		_streamMap = new HashMap<String, StreamDataObject>();
		
		InputConnector con = getInputConnector();
		// Each link's upstream component name is mapped to the stream currently on that
		// component's output connector.
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
			String name = c.getName();
			StreamDataObject stream = link.getEntryConnector().getStream();
			_streamMap.put(name, stream);
		}
	}
	
	/**
	 * The streams held by a container, in order, or the stream itself when it is not a container.
	 */
	private List<StreamDataObject> getStreamList(StreamDataObject stream) {
		List<StreamDataObject> list = new ArrayList<StreamDataObject>();
		if (stream instanceof StreamDataContainer) {
			StreamDataContainer container = (StreamDataContainer)stream;
			for (int i = 0; i < container.getStreamCount(); i++) {
				list.add(container.getStream(i));
			}
		} else {
			list.add(stream);
		}
		return list;
	}

	private void initSourceProcessorMap() {
		_sourceSourceMap = new HashMap<String, JsonPathProcessor>();
	}
	
	public StreamDataObject getInputStream(String componentName) {
		return _streamMap.get(componentName);
	}
	
	private JsonPathProcessor getSourceProcessor(String sourceName) throws ComponentException, StreamException {
		if (_sourceSourceMap.containsKey(sourceName))
			return _sourceSourceMap.get(sourceName);

		StreamDataObject sourceStream = getInputStream(sourceName);
		// Sources must be single JSON streams; a container source is rejected with message code 9.
		if (sourceStream instanceof StreamDataContainer) {
			throw new ComponentExceptionByMessageCode(this, "9", sourceName);
		}
		
		// Sources are only evaluated, so createProcessor is used here while base streams use
		// createProcessorForEditing.
		JsonPathProcessor processor = createProcessor((StreamDataJSON)sourceStream, _context);
		_sourceSourceMap.put(sourceName, processor);
		return processor;
	}
	
	  protected ComponentCompiler getCompiler() {
		    return new JsonMergeCompiler();
	  }
	  
	  private class JsonMergeCompiler extends ComponentCompiler {
		    public JsonMergeCompiler() {
		      super(JsonMergeComponent.this);
		    }
		    
		    @Override
		    protected void postCompile() {
		        String[] cnames = this.getInputComponentNames();
		        // Sorting is needed because binarySearch is only correct on a sorted array.
		        Arrays.sort(cnames);
		        
		        // Check that the base and source components are linked to the input
		        int idx = Arrays.binarySearch(cnames, _baseComponentNameProp.strValue());
		        if (idx < 0) {
		            // Code 8 is raised for the base name and for each entry's source that is not
		            // among the linked input component names.
		            onComponentError(8, _baseComponentNameProp.strValue());
		        }
		        
		        for ( Entry entry : _mergeProperty.getEntryList()) {
			        String source = entry.source();
			        idx = Arrays.binarySearch(cnames, source);
			        if (idx < 0) {
			            onComponentError(8, source);
			        }
		        }
		    }
		    
		    private String[] getInputComponentNames() {
		        InputConnector con = JsonMergeComponent.this.getInputConnector();
		        String[] ret = new String[con.getLinkCount()];
		        
		        for (int i = 0; i < con.getLinkCount(); ++i) {
		          ComponentLink link = con.getLink(i);
		          ret[i] = link.getEntryConnector().getOwnerComponent().getName();
		        }
		        return ret;
		    }
	  }
	
	
	/**
	 * Holds the Merge entries as an ordered list rather than a key map, so keySet and getValue are
	 * unsupported and callers use getEntryList.
	 */
	private static class JsonMergeProperty extends CategoryProperty {
		private List<Entry> _list = new ArrayList<Entry>();

		public JsonMergeProperty(String name) {
			super(name);
		}

		@Override
		public int size() {
			return _list.size();
		}

		public List<Entry> values() {
			return _list;
		}

		public boolean isNull() {
			return _list.size() == 0;
		}

		@Override
		public Set<String> keySet() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Value getValue(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void assign(Property prop) {
			// Only a property with the same name is accepted, and this list is then replaced by
			// clones of the other's entries.
			if (!prop.getName().equals(getName()))
				throw new IllegalStateException();

			JsonMergeProperty xp = (JsonMergeProperty) prop;

			_list.clear();
			for (Entry entry : xp._list) {
				_list.add(entry.clone());
			}
		}

		@Override
		public Object clone() {
			JsonMergeProperty ret = (JsonMergeProperty) super.clone();

			// A fresh list is built so the copy does not share this list or its entries with the
			// original.
			ret._list = new ArrayListEx(_list.size());
			for (Entry entry : _list)
				ret._list.add(entry.clone());

			return ret;
		}

		@Override
		public void compile(Element el) throws CompileException {
			// Each compiled element appends one entry; an empty Name makes an array target append
			// rather than insert at an index.
			String basePath = el.getAttribute(BASE_PATH);
			String baseName = el.getAttribute(BASE_NAME);
			String source = el.getAttribute(SOURCE);
			String sourcePath = el.getAttribute(SOURCE_PATH);

			_list.add(new Entry(basePath, baseName, source, sourcePath));
		}
		
		public List<Entry> getEntryList() {
			return _list;
		}
	}
	
	/**
	 * baseExpression selects target parents, baseName is the field name or array index, source
	 * names the upstream component and sourceExpression selects the value to copy.
	 */
	private record Entry(String baseExpression, String baseName, String source, String sourceExpression) implements Cloneable {
		@Override
		public Entry clone() {
			return new Entry(baseExpression(), baseName(), source(), sourceExpression());
		}		
	}
}
