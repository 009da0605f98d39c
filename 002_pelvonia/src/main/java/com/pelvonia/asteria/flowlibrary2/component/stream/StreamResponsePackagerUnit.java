/*
 * Combines a series of response streams into one final stream, either by merging their records
 * into a single stream of the same kind or by bundling the streams side by side. The outer unit
 * creates one packager when the first stream arrives after construction or clear(), choosing it by
 * the stream's type code, and sends every later stream to that same packager. Each packager takes
 * streams through append, can give a snapshot through getMidtermStream, and builds the result
 * through getFinalStream. After building, the XML, JSON and MIME packagers reset so that the next
 * append starts a new round. The nested enum property parses which of the four return modes is
 * configured and accepts true and false as aliases.
 */
package com.pelvonia.asteria.flowlibrary2.component.stream;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.mapper.FieldValue;
import com.pelvonia.asteria.flowlibrary2.mapper.RecordTree;
import com.pelvonia.asteria.flowlibrary2.mapper.RecordTreeJSON;
import com.pelvonia.asteria.flowlibrary2.mapper.StreamBuilder;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldJSON;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;
import org.json.JSONObject;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StreamResponsePackagerUnit {
	/**
	 * The one packager shared by all calls; its concrete kind is fixed by the first stream it sees
	 * and does not change until clear().
	 */
	private Packager _packager = null;

	public static final String STR_LAST = "Last";
	public static final String STR_PACK_RECORDS = "PackRecords";
	public static final String STR_PACK_STREAMS = "PackStreams";
	public static final String STR_EMPTY_STREAM = "EmptyStream";
	
	/**
	 * The XML and JSON packagers set their valid flag to false when their field definition is
	 * missing or has no fields, so in that case this returns null without building anything.
	 */
	public StreamDataObject getFinalStreamWithValid() {
		if (_packager != null && _packager.isValid()) {
			return _packager.getFinalStream();
		}
		return null;
	}
	
    /**
     * Drops all accumulated data; the next set call picks a packager again from that stream's
     * type.
     */
    public void clear() {
    	_packager = null;
    }

    /**
     * Requires a set call since the last clear(), because the packager is dereferenced without a
     * null check.
     */
    public StreamDataObject getMidtermStream() {
		return _packager.getMidtermStream();
	}

    /**
     * Uses in-memory record streams, since the file-based flag is false.
     */
    public void setFinalStreamForPackRecords(StreamDataObject stream) throws FlowException, PackagerException {
    	setFinalStreamForPackRecords(stream, false);
    }
    
	/**
	 * A null stream is ignored. The packager kind is chosen only when none exists, so after a
	 * first stream of type 512 every later call appends to the JSONPackager, which throws
	 * DifferentStreamTypeException for a stream of another type.
	 */
	public void setFinalStreamForPackRecords(StreamDataObject stream, boolean useFileBasedStreams) throws FlowException, PackagerException {
		if (stream == null) {
			return;
		}
		if (_packager == null) {
			// 256: XML, 512: JSON, 128: MIME
			if (stream.getType() == 256) {
				_packager = new XMLPackager(stream);
			} else if (stream.getType() == 512) {
				_packager = new JSONPackager(stream);
			} else if (stream.getType() == 128) {
				_packager = new MIMEPackager(stream);
			} else {
				// Every type code other than the three above is merged record by record; this path
				// needs a field definition and is the only one that uses useFileBasedStreams.
				_packager = new RecordPackager(stream, useFileBasedStreams);
			}
		}
		_packager.append(stream);		
	}

	/**
	 * If a packager already exists, including one created by the pack-records path, the stream
	 * goes to that packager instead of a new StreamPackager.
	 */
	public void setFinalStreamForPackStreams(StreamDataObject stream) throws FlowException, PackagerException {
		if (_packager == null) {
			_packager = new StreamPackager(stream);
		}
		_packager.append(stream);
	}

	/**
	 * Unlike getFinalStreamWithValid, this ignores the valid flag.
	 */
	public StreamDataObject getFinalStream() {
		if (_packager != null) {
			return _packager.getFinalStream();
		}
		return null;
	}
	
	/**
	 * Stores the type and field definition of the first stream; subclasses compare each later
	 * stream against these two values.
	 */
	private abstract class Packager {
		protected int _type;
		protected FieldDefinition _fieldDef = null;
		protected boolean _bValid = true;
		
		protected Packager(StreamDataObject stream) throws PackagerException {
			_type = stream.getType();
			_fieldDef = stream.getFieldDefinition();
		}
		
		public abstract void append(StreamDataObject stream) throws FlowException, PackagerException;
		
		public abstract StreamDataObject getFinalStream();
		
		public abstract StreamDataObject getMidtermStream();
		
		public boolean isValid() {
			return _bValid;
		}
	}
	
	/**
	 * Copies each incoming record field by field into a reusable value list and passes it to a
	 * StreamBuilder, so the records of all appended streams end up in one stream made by a factory
	 * based on the first stream.
	 */
	private class RecordPackager extends Packager {
		private StreamBuilder _builder = null;
		/**
		 * One entry per field, in definition order; the same objects are overwritten for every
		 * record and passed to the builder each time.
		 */
		protected List<FieldValue> _list = null;
		
		/**
		 * Holds the first stream when it is a plain stream, so that a single appended stream can
		 * be returned as it is instead of the rebuilt copy.
		 */
		private StreamDataObject _stream = null;
		private boolean _bFirst = true;
		
		public RecordPackager(StreamDataObject stream, boolean useFileBasedStreams) throws PackagerException {
			super(stream);
			if (_fieldDef == null) {
				throw new FieldDefNotFoundException();
			}
			
			// For a container, the factory is based on its first child, which must exist.
			StreamDataObject streamBase = stream;
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer sdc = (StreamDataContainer)stream;
				streamBase = sdc.getStream(0);
			}
			
			StreamFactory factory;
			// The file-based strategy is looked up from the stream's type code.
			if (stream != null && useFileBasedStreams) {
				factory = StreamFactory.getInstance(streamBase, StreamStrategyFB.getStrategyForType(stream.getType()));
			} else {
				factory = StreamFactory.getInstance(streamBase);
			}
			
			_builder = StreamBuilder.create(factory);
			int len = _fieldDef.getFieldCount();
			_list = new ArrayList<FieldValue>(len);
			for (int i = 0; i < len; i++) {
				FieldValueImpl fv = new FieldValueImpl();
				fv.setField(_fieldDef.getField(i));
				fv.setFieldIndex(i);
				_list.add(fv);
			}
		}
		
		@Override
	    public void append(StreamDataObject stream) throws FlowException, PackagerException {
			// With plain streams A then B, appending A keeps A in _stream and appending B sets it
			// back to null; the records of both are still copied into the builder.
			if (_bFirst) {
				_bFirst = false;
				if (!(stream instanceof StreamDataContainer)) {
					_stream = stream;
				}
			} else {
				_stream = null;
			}
			
			// The type and field-definition checks run after the _stream bookkeeping, so a
			// rejected stream has already cleared the kept first stream.
			if (stream.getType() != _type) {
				throw new DifferentStreamTypeException();
			}
			if (!_fieldDef.equals(stream.getFieldDefinition())) {
				throw new DifferentFieldDefinitionException();
			}
			
			com.pelvonia.asteria.flowlibrary2.stream.Record record = stream.getRecord();
			
			try {
				int len = _fieldDef.getFieldCount();
				// nextRecord returns null at the end, so the finally block only closes resources
				// when an exception leaves the loop partway through.
				while (record != null) {
					for (int i = 0; i < len; i++) {
						FieldValueImpl fv = (FieldValueImpl)_list.get(i);
						if (fv != null) {
							fv.setFinalValue(record.getValue(i));
						}
					}
					
					_builder.addRecordList(_list);
					record = record.nextRecord();
				}
			} finally {
				if (record != null) {
					record.closeResources();
				}
			}
		}
		
		@Override
		public StreamDataObject getFinalStream() {
			// If exactly one plain stream was appended, that original is returned and the
			// builder's copy is cleaned and cleared; otherwise the built stream is returned. Later
			// calls find _stream set and take the second branch.
			if (_stream == null) {
				_stream = _builder.getStream();
				_builder.clear();
			} else if (_builder != null) {
				_builder.getStream().clean();
				_builder.clear();
			}
			return _stream;
		}
		
		@Override
		public StreamDataObject getMidtermStream() {
			// Gives the builder's intermediate stream without clearing anything, so appending can
			// go on.
			return _builder.getIntermediateStream();
		}
	}
	
	/**
	 * Merges XML records into one DOM document written through one or more RecordTree objects. A
	 * first plain stream is held back and is only replayed through doAppend when a second stream
	 * arrives, so a single stream is returned unchanged.
	 */
	private class XMLPackager extends Packager {
		private StreamFactory _factory;
		private StreamDataObject _stream;
		private boolean _bFirst = true;
		
		private Document _doc = null;
		private List<TreeInfo> _treeList = null;
		
		public XMLPackager(StreamDataObject stream) throws PackagerException {
			super(stream);
			
			StreamDataObject streamBase = stream;
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer sdc = (StreamDataContainer)stream;
				streamBase = sdc.getStream(0);
			}
			
			_factory = StreamFactory.getInstance(streamBase);
		}
		
		/**
		 * Makes a new document whose root element comes from the root field together with its
		 * namespace declarations. When the trees already exist from an earlier round, they are
		 * given the new document as their seed and are not rebuilt.
		 */
		private void init() throws PackagerException {
			if (_fieldDef == null || _fieldDef.getFieldCount() == 0) {
				_bValid = false;
				throw new FieldDefNotFoundException();
			}
			
			XMLFieldDefinition fd = (XMLFieldDefinition)_fieldDef;
			FieldXML rf = fd.getRootField();

			_doc = DOMUtil.newInstance().createDocument();
			Element root = _doc.createElementNS(rf.getNamespaceURI(), rf.getNodeName());
			fd.setNamespaceDeclaration(root);
			_doc.appendChild(root);
			
			if (_treeList != null) {
				for (int i = 0; i < _treeList.size(); i++) {
					TreeInfo info = _treeList.get(i);
					info.tree.setSeedDocument(_doc);
				}
				return;
			}
			
			// Maps field names to value holders; fields that have an element child get no entry,
			// so their list slots stay null and doAppend skips them.
			Map<String, FieldValueImpl> map = new HashMap<String, FieldValueImpl>();
			
			int len = fd.getFieldCount();
			for (int i = 0; i < len; i++) {
				boolean bAdd = true;
	
				FieldXML fx = (FieldXML)fd.getField(i);				
				if (fx.hasChildNodes()) {
					// fields with element children are not mapped to values
					for (int j = 0; j < fx.getFieldCount(); j++) {
						FieldXML fx2 = (FieldXML)fx.getField(j);
						if (fx2.getNodeType() == 1) {
							bAdd = false;
							break;
						}
					}
				}
				
				if (bAdd) {
					FieldValueImpl fv = new FieldValueImpl();
	
					fv.setField(fx);
					fv.setFieldIndex(i);
					map.put(fx.getName(), fv);
				}
			}
			
			_treeList = createTreeList(fd,_doc, map);
		}		
		
		/**
		 * Collects the repeating fields that have no repeatable child. With zero or one such
		 * field, one tree covers the whole definition. For example, repeating fields b and c with
		 * no repeatable children give fieldList [b, c] and two trees, built from the subsets for
		 * [b] and [c], both writing into the same document.
		 */
		private List<TreeInfo> createTreeList(XMLFieldDefinition fd, Document doc, Map<String, FieldValueImpl> map) {	
			List<TreeInfo> list = new ArrayList<TreeInfo>();
			List<FieldXML> fieldList = new ArrayList<FieldXML>();
			TreeInfo info;
			
			int len = fd.getFieldCount();
			for (int i = 0; i < len; i++) {
				FieldXML fx = (FieldXML) fd.getField(i);
				if (fx.isRepeat() && !fx.hasRepeatableChild()) {
					fieldList.add(fx);
				}
				
			}
			
			if (fieldList.size() <= 1) {
				info = createTreeInfo(fd,doc, map);
				list.add(info);
				return list;
			}
			
			for (int i = 0; i < fieldList.size(); i++) {
				List<FieldXML> subList = fieldList.subList(i, i + 1);
				XMLFieldDefinition subset = fd.getSubset(subList);
				info = createTreeInfo(subset, doc, map);
				list.add(info);
			}
			
			return list;
		}
		
		/**
		 * List positions follow this definition's field order, which matches record.getValue(j) in
		 * doAppend. If the mapped holder belongs to a different Field object, as a subset field
		 * may, a new holder is made with the subset index i; unmapped fields stay null.
		 */
		private TreeInfo createTreeInfo(XMLFieldDefinition fd, Document doc, Map<String, FieldValueImpl> map) {
			RecordTree tree = new RecordTree(fd, doc);
			FieldValueImpl fv;
			
			List<FieldValueImpl> fieldList = new ArrayList<FieldValueImpl>();
			int len = fd.getFieldCount();
			for (int i = 0; i < len; i++) {
				FieldXML fx = (FieldXML)fd.getField(i);
				fv = map.get(fx.getName());
				if (fv != null) {
					if (fv.getField() != fx) {
						fv = new FieldValueImpl();
						fv.setField(fx);
						fv.setFieldIndex(i);
					}
				}
				fieldList.add(fv);
			}
	
			return new TreeInfo(tree, fieldList);
		}

		@Override
		public void append(StreamDataObject stream) throws FlowException, PackagerException {
			// Trace with plain streams A, B, C: A is held; B runs doAppend(A) and then
			// doAppend(B); C finds _stream null and runs only doAppend(C). A container that
			// arrives first is processed at once, and the valid flag is set back to true at the
			// start of each round.
			if (_bFirst) {
				_bValid = true;
				_bFirst = false;
				
				if (!(stream instanceof StreamDataContainer)) {
					_stream = stream;
					return;
				}
			} else if (_stream != null) {
				doAppend(_stream);
			}

			doAppend(stream);
		}
		
		private void doAppend(StreamDataObject stream) throws FlowException, PackagerException {
			// Clearing the held stream makes getFinalStream build from the document instead of
			// returning an input stream.
			_stream = null;
			
			if (stream.getType() != _type) {
				throw new DifferentStreamTypeException();
			} else if (_fieldDef != null && !_fieldDef.equals(stream.getFieldDefinition())) {
				throw new DifferentFieldDefinitionException();
			}
			
			// The document is made only at the first real append, so a single held stream never
			// creates one.
			if (_doc == null) {
				init();
			}
			
			// Containers are handled by recursion over their children, so each child is checked
			// for type and field definition on its own.
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer container = (StreamDataContainer)stream;
				int len = container.getStreamCount();
				for (int i = 0; i < len; i++) {
					doAppend(container.getStream(i));
				}
				return;
			}
			
			StreamDataXML xml = (StreamDataXML)stream;
			
			TreeInfo info;
			for (int i = 0; i < _treeList.size(); i++) {
				
				info = _treeList.get(i);
				// Each tree reads records using its own field definition, so with several trees
				// the same input stream is read once per tree.
				com.pelvonia.asteria.flowlibrary2.stream.Record record = xml.getRecord(info.tree.getFieldDefinition());
				int len = info.list.size();
				while (record != null) {
					for (int j = 0; j < len; j++) {
						FieldValueImpl fv = info.list.get(j);
						if (fv != null) {
							Value v = record.getValue(j);
							fv.setFinalValue(v);
						}
					}
					info.tree.append(info.list);
					record = record.nextRecord();
				}
			}
		}
		
		@Override
		public StreamDataObject getFinalStream() {
			// After building, the document and trees are cleared and _bFirst is reset, so the next
			// append starts a new round; until then, repeated calls return the same object.
			if (_stream == null) {
				_stream = createStream();
				clear();
				_bFirst = true;
			}
			return _stream;
		}
		
		@Override
		public StreamDataObject getMidtermStream() {
			return createStream();
		}

		/**
		 * getDocument is called on each tree before the document is wrapped; its return value is
		 * not used.
		 */
		private StreamDataObject createStream() {
			for (int i = 0; i < _treeList.size(); i++) {
				TreeInfo info = _treeList.get(i);
				info.tree.getDocument();
			}
			
			StreamDataXML stream = new StreamDataXML(_doc);
			
			try {
				// The factory made from the first stream sets properties on the new stream; a
				// StreamException is rethrown as an unchecked IllegalStateException.
				_factory.setProperties(stream);
			} catch (StreamException e) {
				throw new IllegalStateException(e.toString());
			}
			
			return stream;
		}

		/**
		 * The trees are kept and only cleared, so the next init just gives them a new seed
		 * document.
		 */
		private void clear() {
			_doc = null;
			for (int i = 0; i < _treeList.size(); i++) {
				TreeInfo info = _treeList.get(i);
				info.tree.clear();
			}
		}
	}

	/**
	 * Works the same way as the XML packager, with a JSONObject root and RecordTreeJSON trees; the
	 * one difference is that a field is mapped only when it has no child nodes at all.
	 */
	private class JSONPackager extends Packager {
		private StreamFactory _factory;
		private StreamDataObject _stream;
		private boolean _bFirst = true;
		
		private JSONObject _json = null;
		private List<TreeInfoJSON> _treeList = null;
		
		public JSONPackager(StreamDataObject stream) throws PackagerException {
			super(stream);
			
			StreamDataObject streamBase = stream;
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer sdc = (StreamDataContainer)stream;
				streamBase = sdc.getStream(0);
			}
			
			_factory = StreamFactory.getInstance(streamBase);
		}
		
		private void init() throws PackagerException {
			if (_fieldDef == null || _fieldDef.getFieldCount() == 0) {
				_bValid = false;
				throw new FieldDefNotFoundException();
			}
			
			JSONFieldDefinition fd = (JSONFieldDefinition)_fieldDef;

			// A new root object every round; existing trees are pointed at it instead of being
			// rebuilt.
			_json = new JSONObject();
			
			if (_treeList != null) {
				for (int i = 0; i < _treeList.size(); i++) {
					TreeInfoJSON info = _treeList.get(i);
					info.tree.setRootJson(_json);
				}
				return;
			}
			
			Map<String, FieldValueImpl> map = new HashMap<String, FieldValueImpl>();
			
			int len = fd.getFieldCount();
			for (int i = 0; i < len; i++) {
				FieldJSON fx = (FieldJSON)fd.getField(i);				
				boolean bAdd = !fx.hasChildNodes();
				
				if (bAdd) {
					FieldValueImpl fv = new FieldValueImpl();
	
					fv.setField(fx);
					fv.setFieldIndex(i);
					map.put(fx.getName(), fv);
				}
			}
			
			_treeList = createTreeList(fd,_json, map);
		}		
		
		/**
		 * Applies the same tree-splitting rule as the XML version: with two or more innermost
		 * repeating fields, there is one tree per field over a subset definition.
		 */
		private List<TreeInfoJSON> createTreeList(JSONFieldDefinition fd, JSONObject json, Map<String, FieldValueImpl> map) {	
			List<TreeInfoJSON> list = new ArrayList<TreeInfoJSON>();
			List<FieldJSON> fieldList = new ArrayList<FieldJSON>();
			TreeInfoJSON info;
			
			int len = fd.getFieldCount();
			for (int i = 0; i < len; i++) {
				FieldJSON fx = (FieldJSON) fd.getField(i);
				if (fx.isRepeat() && !fx.hasRepeatableChild()) {
					fieldList.add(fx);
				}
				
			}
			
			if (fieldList.size() <= 1) {
				info = createTreeInfo(fd,json, map);
				list.add(info);
				return list;
			}
			
			for (int i = 0; i < fieldList.size(); i++) {
				List<FieldJSON> subList = fieldList.subList(i, i + 1);
				JSONFieldDefinition subset = fd.getSubset(subList);
				info = createTreeInfo(subset, json, map);
				list.add(info);
			}
			
			return list;
		}
		
		private TreeInfoJSON createTreeInfo(JSONFieldDefinition fd, JSONObject json, Map<String, FieldValueImpl> map) {
			RecordTreeJSON tree = new RecordTreeJSON(fd, json);
			FieldValueImpl fv;
			
			List<FieldValueImpl> fieldList = new ArrayList<FieldValueImpl>();
			int len = fd.getFieldCount();
			for (int i = 0; i < len; i++) {
				FieldJSON fx = (FieldJSON)fd.getField(i);
				fv = map.get(fx.getName());
				if (fv != null) {
					if (fv.getField() != fx) {
						fv = new FieldValueImpl();
						fv.setField(fx);
						fv.setFieldIndex(i);
					}
				}
				fieldList.add(fv);
			}
	
			return new TreeInfoJSON(tree, fieldList);
		}

		@Override
		public void append(StreamDataObject stream) throws FlowException, PackagerException {
			if (_bFirst) {
				_bValid = true;
				_bFirst = false;
				
				if (!(stream instanceof StreamDataContainer)) {
					_stream = stream;
					return;
				}
			} else if (_stream != null) {
				doAppend(_stream);
			}

			doAppend(stream);
		}
		
		private void doAppend(StreamDataObject stream) throws FlowException, PackagerException {
			_stream = null;
			
			if (stream.getType() != _type) {
				throw new DifferentStreamTypeException();
			} else if (_fieldDef != null && !_fieldDef.equals(stream.getFieldDefinition())) {
				throw new DifferentFieldDefinitionException();
			}
			
			if (_json == null) {
				init();
			}
			
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer container = (StreamDataContainer)stream;
				int len = container.getStreamCount();
				for (int i = 0; i < len; i++) {
					doAppend(container.getStream(i));
				}
				return;
			}
			
			// Each tree below reads its own records from this stream, and all of them write into
			// the shared _json.
			StreamDataJSON json = (StreamDataJSON)stream;
			
			TreeInfoJSON info;
			for (int i = 0; i < _treeList.size(); i++) {
				info = _treeList.get(i);
				com.pelvonia.asteria.flowlibrary2.stream.Record record = json.getRecord(info.tree.getFieldDefinition());
				int len = info.list.size();
				while (record != null) {
					for (int j = 0; j < len; j++) {
						FieldValueImpl fv = info.list.get(j);
						if (fv != null) {
							Value v = record.getValue(j);
							fv.setFinalValue(v);
						}
					}
					info.tree.append(info.list);
					record = record.nextRecord();
				}
			}
		}
		
		@Override
		public StreamDataObject getFinalStream() {
			// Building resets _json and _bFirst, so the next append starts a new round.
			if (_stream == null) {
				_stream = createStream();
				clear();
				_bFirst = true;
			}
			return _stream;
		}
		
		@Override
		public StreamDataObject getMidtermStream() {
			return createStream();
		}

		private StreamDataObject createStream() {
			try {
				for (int i = 0; i < _treeList.size(); i++) {
					TreeInfoJSON info = _treeList.get(i);
					// getJson is called on each tree before _json is wrapped; its result is not
					// used.
					info.tree.getJson();
				}
				
				StreamDataJSON stream = new StreamDataJSON(_json);
				
				_factory.setProperties(stream);
				
				return stream;
			} catch (StreamException e) {
				throw new IllegalStateException(e.toString());
			}
		}

		private void clear() {
			_json = null;
			for (int i = 0; i < _treeList.size(); i++) {
				TreeInfoJSON info = _treeList.get(i);
				info.tree.clear();
			}
		}
	}

	/**
	 * Pairs a tree with its positional value list, whose entries may be null for unmapped fields.
	 */
	private static class TreeInfo {
		public RecordTree tree;
		public List<FieldValueImpl> list;
		
		public TreeInfo(RecordTree t, List<FieldValueImpl> l) {
			tree = t;
			list = l;
		}
	}
	private static class TreeInfoJSON {
		public RecordTreeJSON tree;
		public List<FieldValueImpl> list;
		
		public TreeInfoJSON(RecordTreeJSON t, List<FieldValueImpl> l) {
			tree = t;
			list = l;
		}
	}
	
	/**
	 * Builds a multipart/mixed part whose children are copies of each incoming MIME stream's
	 * content. As in the tree packagers, a single plain stream is returned unchanged.
	 */
	private class MIMEPackager extends Packager {
		private StreamDataMIME.Type _mimeType;
		private StreamDataObject _stream;
		private Part _part;
		private boolean _bFirst = true;
		
		public MIMEPackager(StreamDataObject stream) throws PackagerException {
			super(stream);
			if (_fieldDef == null) {
				throw new FieldDefNotFoundException();
			}
			// The MIME type comes from the container's first child or from the stream itself; both
			// casts assume MIME streams.
			StreamDataMIME streamBase = null;
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer sdc = (StreamDataContainer)stream;
				streamBase = (StreamDataMIME)sdc.getStream(0);
			} else {
				streamBase = (StreamDataMIME)stream;
			}
			_mimeType = streamBase.getMIMEType();
		}
		
		/**
		 * The same option value is used for the outer part and for every child part.
		 */
		private int getOption() {
			int option = 94;
			// HTTP streams get an additional part option flag
			if (_mimeType == StreamDataMIME.TYPE_HTTP) {
				option |= 0x20;
			}
			return option;
		}
		
		@Override
	    public void append(StreamDataObject stream) throws FlowException, PackagerException{
			if (_bFirst) {
				_bFirst = false;
				if (!(stream instanceof StreamDataContainer)) {
					_stream = stream;
					return;
				}
			} else if (_stream != null) {
				doAppend(_stream);
			}
			doAppend(stream);
		}
		
		private void doAppend(StreamDataObject stream) throws FlowException, PackagerException {
			_stream = null;
			// The outer part is created at the first real append of each round, with a new UUID
			// boundary. A MIMEException becomes a ComponentException whose message is looked up at
			// 8000 plus the error code.
			if (_part == null) {
				try {
					_part = new Part(getOption());
					
					ContentTypeParser contentType = new ContentTypeParser("multipart", "mixed");
					contentType.setParameter("boundary", new UUID().toString());
					_part.setField("Content-Type", contentType);
				} catch (MIMEException e) {
	    			throw new ComponentException(ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
	    		}
			}
			
			// Unlike the other packagers, this one does not compare field definitions.
			if (stream.getType() != _type) {
				throw new DifferentStreamTypeException();
			}
			
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer container = (StreamDataContainer)stream;
				int count = container.getStreamCount();
				for (int i = 0; i < count; i++) {
					appendPart((StreamDataMIME)container.getStream(i));
				}
			} else {
				appendPart((StreamDataMIME)stream);
			}
		}
		
		/**
		 * The content bytes are taken out through the stream's content parser and wrapped in a new
		 * child part with the same parser.
		 */
		private void appendPart(StreamDataMIME stream) throws FlowException {
			try {
				Part part = stream.getPart();
				ByteBuffer b = part.getContent(stream.getContentParser());                           
				_part.appendPart(new Part(b, stream.getContentParser(), getOption()));
				
			} catch (MIMEException e) {
    			throw new ComponentException(ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
			}
		}
		
		@Override
		public StreamDataObject getFinalStream() {
			// Setting _part to null makes the next round start a new multipart with a new
			// boundary.
			if (_stream == null) {
				_stream = createStream();
				_part = null;
				_bFirst = true;
			}
			return _stream;
		}
		
		@Override
		public StreamDataObject getMidtermStream() {
			return createStream();
		}

		private StreamDataMIME createStream() {
			try {
				// The factory is fetched by type code 128, the MIME code listed earlier.
				StreamFactoryMIME factory = (StreamFactoryMIME)StreamFactory.getInstance(128);
				return factory.create(_part, _mimeType);
			} catch (StreamException e) {
				e.printStackTrace();
				throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Merges nothing: it keeps the appended streams in order and returns either the only one or a
	 * container of all of them.
	 */
	private class StreamPackager extends Packager {
		private List<StreamDataObject> _list = new ArrayList<StreamDataObject>();
		private StreamDataObject _stream = null;
		
		public StreamPackager(StreamDataObject stream) throws PackagerException {
			super(stream);
		}
		
		@Override
	    public void append(StreamDataObject stream) throws FlowException, PackagerException {
			// Every append drops the cached result, so the next getFinalStream builds again.
			_stream = null;			
			if (stream.getType() != _type) {
				throw new DifferentStreamTypeException();
			}
			
			// The field-definition check is skipped when the first stream had no definition.
			if (_fieldDef != null && !_fieldDef.equals(stream.getFieldDefinition())) {
				throw new DifferentFieldDefinitionException();
			}
	
			// Containers are flattened by one level into their children.
			if (stream instanceof StreamDataContainer) {
				StreamDataContainer container = (StreamDataContainer)stream;
				
				int count = container.getStreamCount();
				for (int i = 0; i < count; i++) {
					doAppend(container.getStream(i));
				}
			} else {
				doAppend(stream);
			}
		}
		
		private void doAppend(StreamDataObject stream) throws FlowException {
			// Result-set streams are wrapped as StreamDataRecordByList before they are stored; all
			// other streams are stored as given.
			if (stream instanceof StreamDataResultSet || stream instanceof StreamDataResultSetForLoop) {
				stream = new StreamDataRecordByList((StreamDataRecord)stream);
			}
			_list.add(stream);			
		}
		
		@Override
		public StreamDataObject getFinalStream() {
			// The list is emptied after building, but the cached result stays until the next
			// append, so repeated calls return the same object.
			if (_stream == null) {
				_stream = createStream();
				_list.clear();
			}
			return _stream;
		}
		
		@Override
		public StreamDataObject getMidtermStream() {
			return createStream();
		}

		private StreamDataObject createStream() {
			// One stored stream is returned directly. Two or more, or none, give a container of
			// the first stream's type that holds them in append order.
			if (_list.size() == 1) {
				return _list.get(0);
			}
			
			StreamDataContainer stream = new StreamDataContainer(_type);
			for (int i = 0; i < _list.size(); i++) {
				stream.addStream(_list.get(i));
			}
			
			return stream;
		}
	}
	
	
	/**
	 * A mutable holder for one field's current value and its position in the field definition it
	 * was built from.
	 */
	private static class FieldValueImpl implements FieldValue {
		private Field _field;
		private Value _value;
		private int _index;
		
		public FieldValueImpl() {
		}
		
		public void setField(Field field) {
			_field = field;
		}
		
		@Override
		public Field getField() {
			return _field;
		}
		
		public void setFinalValue(Value value) {
			_value = value;
		}
		
		@Override
		public Value getFinalValue() {
			return _value;
		}
		
		public void setFieldIndex(int index) {
			_index = index;
		}
		
		@Override
		public int getFieldIndex() {
			return _index;
		}
	}
	
    /**
     * A non-required enumeration with exactly four values: Last, PackRecords, PackStreams and
     * EmptyStream.
     */
    public static class ReturnStreamProperty extends EnumProperty {
        public ReturnStreamProperty(String name) {
            super(name, false, false, null);
            addEnumeration(STR_LAST);
            addEnumeration(STR_PACK_RECORDS);
            addEnumeration(STR_PACK_STREAMS);
            addEnumeration(STR_EMPTY_STREAM);
        }
        
        @Override
        public void setString(String value) throws PropertyException {
            // Matching is case-insensitive, so "TRUE" becomes PackRecords and "False" becomes
            // Last; any other string is passed on as it is.
            String lv = value.toLowerCase();
            if (lv.equals("true")) {
            	value = STR_PACK_RECORDS;
            } else if (lv.equals("false")) {
            	value = STR_LAST;
            }
            super.setString(value);
        }
        
        public boolean isLastStream() {
            // Compares the stored string exactly, so only the canonical spelling matches.
            return STR_LAST.equals(_value.strValue());
        }
        
        public boolean isPackRecords() {
            return STR_PACK_RECORDS.equals(_value.strValue());
        }
        
        public boolean isPackStreams() {
            return STR_PACK_STREAMS.equals(_value.strValue());
        }
        
        public boolean isEmptyStream() {
            return STR_EMPTY_STREAM.equals(_value.strValue());
        }
    }
}
