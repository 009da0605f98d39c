/*
 * Groups several child streams of one type and one field definition and presents them as a single
 * stream. Children live in the list of a StreamContentContainer, and most reads go through
 * StreamDataStrategyContainer with that content. addStream enforces the shared type and
 * definition. Record-indexed property lookups walk the children by cumulative record count.
 * getRecord with an XML field definition chains the children's records through RecordContainerXML.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.DeveloperException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyContainer;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

public class StreamDataContainer extends StreamDataObject {
	static final long serialVersionUID = 6518170020763762557L;

	public StreamDataContainer(int type) {
		super(type);
	}
	
	public FieldDefinition getFieldDefinition() {
		// An empty container has no definition; otherwise the first child's stands for all of
		// them, which addStream keeps consistent.
		if(getContentList().size() == 0) {
			return null;
		}
		return getStream(0).getFieldDefinition();
	}
	
	public void addStream(StreamDataObject stream) {
		// DeveloperException 4003 is raised for a type mismatch. It is also raised for a
		// definition that differs from the first child's, where two null definitions count as
		// equal.
		if(stream.getType() != getType()) {
			throw new DeveloperException(4003);
		}
		if(getContentList().size() > 0) {
			StreamDataObject s = getContentList().get(0);
			boolean bSameDef =
				(s.getFieldDefinition() == null && stream.getFieldDefinition() == null)
				||
				(s.getFieldDefinition() != null && s.getFieldDefinition().equals(stream.getFieldDefinition()));
			if(!bSameDef) {
				throw new DeveloperException(4003);
			}
		}
		
		getContentList().add(stream);
	}
	
	public int getStreamCount() {
		return getContentList().size();
	}
	public StreamDataObject getStream(int index) {
		return ((StreamDataStrategyContainer)getStrategy()).getStream(index, _streamContent); 
	}
	
	public byte[] byteValue() throws StreamException {
		return getStrategy().byteValue(_streamContent, getStreamDataProperties());
	}
	
	public String strValue() throws StreamException {
		return getStrategy().strValue(_streamContent, getStreamDataProperties());
	}

	public Record getRecord() throws StreamException {
		return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	}
	
	public Record getRecord(XMLFieldDefinition xfd) throws StreamException {
		// Returns null when there are no children; otherwise the record starts on the first child
		// that yields one.
		if(getContentList().size() == 0) {
			return null;
		}
		return new RecordContainerXML(xfd);
	}
	
	public int getRecordCount() throws StreamException {
		return getStrategy().getRecordCount(_streamContent, getStreamDataProperties());
	}
	
	public Value getStreamProperty(String name, int recordIndex) {
		return getStreamVariable(name, recordIndex);
	}
	
	/**
	 * Finds the child holding the record by summing record counts. With children of 3 and 2
	 * records, index 4 first exceeds the sum (5) at the second child, so that child's property is
	 * returned. An index past the total gives null, as does a StreamException, which is only
	 * printed.
	 */
	public Value getStreamVariable(String name, int recordIndex) {
		try {
			int cnt=0;
			for(int i=0;i < getContentList().size();i++) {
				StreamDataObject stream = getContentList().get(i);
				cnt += stream.getRecordCount();
				if( cnt > recordIndex) {
					return stream.getStreamProperty(name);
				}
			}
			return null;
		} catch (StreamException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void clean() {
		// Cleans each child in turn; the list itself is kept.
		for(int i=0;i < getContentList().size();i++) {
			StreamDataObject stream = getContentList().get(i);
			stream.clean();
		}
		
	}

	@Override
	protected StreamContent getDefaultStreamContent() {
		return new StreamContentContainer();
	}

	@Override
	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamDataStrategyContainer();
	}
	
	@Override
	protected StreamDataObject doConvertToDefaultStrategy()
			throws StreamException {
		// すべてのstreamのConvert結果を取得
		boolean changed = false;
		// Each child is converted. If no child comes back as a different object, the container
		// returns itself. Otherwise a new container is built through addStream, which rechecks
		// type and definition.
		List<StreamDataObject> newStreams = new ArrayList<StreamDataObject>();
		for(StreamDataObject stream : getContentList()) {
			StreamDataObject convertedStream = stream.convertToDefaultStrategy();
			newStreams.add(convertedStream);
			if(stream != convertedStream) {
				changed = true;
			}
		}
		if(changed) {
			// 変換後のstreamで新しい StreamDataContainer を作る
			StreamDataContainer converted = new StreamDataContainer(this.getType());
			for(StreamDataObject stream : newStreams) {
				converted.addStream(stream);
			}
			return converted;
		} else {
			return this;
		}
	}

	@SuppressWarnings("unchecked")
	private ArrayList<StreamDataObject> getContentList() {
		return ((StreamContentContainer)_streamContent).getList();
	}
	
	/**
	 * Iterates the records of the XML children in order, moving to the next child whose getRecord
	 * yields a non-null record once the current one runs out. Every child is cast to
	 * StreamDataXML, and random access is not supported.
	 */
	private class RecordContainerXML extends AbstractRecord {
		private int _streamIndex = 0;
		private XMLFieldDefinition _xfd;
		private Record _current;
		
		public RecordContainerXML(XMLFieldDefinition xfd) throws StreamException {
			super(xfd);
			_xfd = xfd;
			first();
		}

		public Value getValue(int idx) throws StreamException {
			if(_current == null) {
				return null;
			}
			return _current.getValue(idx);
		}

		public boolean first() throws StreamException {
			// Scans from the first child. For child A with no record and child B with records,
			// _streamIndex becomes 1 and true is returned. If no child yields a record, the index
			// equals the child count and false results.
			int idx = 0;
			_current = null;
			while(idx < getContentList().size()) {
				_current  = ((StreamDataXML)getStream(idx)).getRecord(_xfd);
				if(_current != null) {
					break;
				}
				idx++;
			}
			
			_streamIndex = idx;
			return _streamIndex < getContentList().size();
		}

		public boolean next() throws StreamException {
			// Once every child is exhausted, _current stays null, so later calls return false at
			// once.
			if(_current == null) {
				return false;
			}
			if(_current.next()) {
				return true;
			}
			
			int idx = _streamIndex + 1;
			_current = null;
			while(idx < getContentList().size()) {
				_current  = ((StreamDataXML)getStream(idx)).getRecord(_xfd);
				if(_current != null) {
					break;
				}
				idx++;
			}
			
			_streamIndex = idx;
			return _streamIndex < getContentList().size();

		}

		
		public boolean absolute(int row) throws StreamException {
			throw new UnsupportedOperationException();
		}

		public int getRowIndex() throws StreamException {
			throw new UnsupportedOperationException();
		}

	}

}
