/*
 * Joins several child streams of one type and one field definition into a single stream. The
 * children live in a list inside the stream content. Byte, string, record and count queries go to
 * a container strategy over that list. addStream is the only method here that checks type and
 * definition; other methods read the first child or walk the list in order. The XML and JSON
 * record cursors chain each child's records, so callers call first() and then next() to iterate
 * over all children as one sequence.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.DeveloperException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyContainer;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of StreamData objects<br>
 * in which the same structure of data is stored.
 */
public class StreamDataContainer extends StreamDataObject {
	/** Serial Version UID */
	static final long	serialVersionUID = 6518170020763762557L;

	/**
	 * DataStream initialization
	 *
	 * @param iType StreamType
	 */
	public StreamDataContainer(int iType) {
		super(iType);
	}

	/**
	 * Returns null for an empty container. Otherwise the first child's definition stands for all
	 * of them, because addStream rejects any child whose definition differs from the first.
	 */
	public FieldDefinition getFieldDefinition() {
		if (getContentList().size() == 0) {
			return null;
		}
		return getStream(0).getFieldDefinition();
	}

	public void addStream(StreamDataObject stream) {
		// The first child is accepted with any definition. Every later child must match the
		// container's type and the first child's definition, or the same DeveloperException code
		// is thrown.
		if (stream.getType() != this.getType()) {
			throw new DeveloperException(4003);
		}
		if (getContentList().size() > 0) {
			StreamDataObject s = getContentList().get(0);
			// A null definition on the first child matches only a null definition; otherwise
			// equals() on the first child's definition decides.
			boolean bSameDef = (s.getFieldDefinition() == null && stream.getFieldDefinition() == null) ||
					(s.getFieldDefinition() != null && s.getFieldDefinition().equals(stream.getFieldDefinition()));
			if (!bSameDef) {
				throw new DeveloperException(4003);
			}
		}
		getContentList().add(stream);
	}

	public int getStreamCount() {
		return getContentList().size();
	}

	public StreamDataObject getStream(int index) {
		// The strategy must be a StreamDataStrategyContainer, or the cast throws
		// ClassCastException.
		return ((StreamDataStrategyContainer) getStrategy()).getStream(index, _streamContent);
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

	public Record getRecord(XMLFieldDefinition fd) throws StreamException {
		//XMLFieldDefinitionを受け取る為にメソッドを新たに定義
		return (getContentList().size() == 0) ? null : new RecordContainerXML(fd);
	}

	public Record getRecord(JSONFieldDefinition fd) throws StreamException {
		//JSONFieldDefinitionを受け取る為にメソッドを新たに定義
		return (getContentList().size() == 0) ? null : new RecordContainerJSON(fd);
	}

	public int getRecordCount() throws StreamException {
		return getStrategy().getRecordCount(_streamContent, getStreamDataProperties());
	}

	/**
	 * Returns the Property value based on the record index of the DataStream object.
	 *
	 * @param name Property name
	 * @param recordIndex Record index
	 * @return Property value
	 */
	@Deprecated
	public Value getStreamProperty(String name, int recordIndex) {
		return getStreamVariable(name, recordIndex);
	}

	/**
	 * Returns the Variable value based on the record index of the DataStream object.
	 *
	 * @param name Variable name
	 * @param recordIndex Record index
	 * @return Variable value
	 */
	public Value getStreamVariable(String name, int recordIndex) {
		// Record counts are summed until they pass recordIndex. Example: children holding 3 and 2
		// records with recordIndex 4 give counts 3 (not > 4) and then 5, so the second child's
		// variable is returned. An index of 5 or more, or a StreamException, returns null.
		try {
			int cnt = 0;
			for (int i = 0; i < getContentList().size(); i++) {
				StreamDataObject stream = getContentList().get(i);
				cnt += stream.getRecordCount();
				if (cnt > recordIndex) {
					return stream.getStreamProperty(name);
				}
			}
		} catch (StreamException e) {
			e.printStackTrace();
		}
		return null;

	}
	public void clean() {
		for (int i = 0; i < getContentList().size(); i++) {
			StreamDataObject stream = getContentList().get(i);
			stream.clean();
		}
	}

	protected StreamContent getDefaultStreamContent() {
		return new StreamContentContainer();
	}

	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamDataStrategyContainer();
	}

	/**
	 * Each child is converted with false. If every child returns itself, this container is
	 * returned unchanged. Otherwise a new container of the same type is built through addStream,
	 * so the type and definition checks run again.
	 */
	protected StreamDataObject doConvertToDefaultStrategy() throws StreamException {
		boolean changed = false;

		List<StreamDataObject> newStreams = new ArrayList<>();
		for (StreamDataObject stream : getContentList()) {
			StreamDataObject cnv = stream.convertToDefaultStrategy(false);
			newStreams.add(cnv);
			if (stream != cnv) {
				changed = true;
			}
		}
		if (changed) {
			StreamDataContainer converted = new StreamDataContainer(getType());
			for (StreamDataObject stream : newStreams) {
				converted.addStream(stream);
			}
			return converted;
		}

		return this;
	}

	/**
	 * StreamDataContainer record conversion class <br>
	 * It is used in the getRecord(XMLFieldDefinition) method
	 */
	private class RecordContainerXML extends AbstractRecord {
		/**
		 * Index of the child supplying _current. It equals the list size once no further child
		 * yields a record.
		 */
		private int				_streamIndex = 0;
		private XMLFieldDefinition _xfd;
		private Record			_current;

		public RecordContainerXML(XMLFieldDefinition xfd) throws StreamException {
			super(xfd);
			_xfd = xfd;
			// Positions the cursor before any getValue or next call.
			first();
		}

		public Value getValue(int idx) throws StreamException {
			if (_current == null) {
				return null;
			}
			return _current.getValue(idx);
		}

		public boolean first() throws StreamException {
			int idx = 0;
			_current = null;
			for ( ; idx < getContentList().size(); idx++) {
				// Every child must be a StreamDataXML. Children whose getRecord returns null are
				// skipped.
				_current = ((StreamDataXML) getStream(idx)).getRecord(_xfd);
				if (_current != null) {
					break;
				}
			}
			_streamIndex = idx;
			return (_streamIndex < getContentList().size());
		}

		public boolean next() throws StreamException {
			if (_current == null) {
				return false;
			}
			// The cursor first advances within the current child and moves on only when that child
			// is exhausted. Example: with children A (2 records), B (none) and C (1), the next()
			// after A's last record skips B and lands on C.
			if (_current.next()) {
				return true;
			}

			int idx = _streamIndex + 1;
			_current = null;
			for ( ; idx < getContentList().size(); idx++) {
				_current = ((StreamDataXML) getStream(idx)).getRecord(_xfd);
				if (_current != null) {
					break;
				}
			}
			_streamIndex = idx;
			return (_streamIndex < getContentList().size());
		}

		public int getRowIndex() throws StreamException {
			// There is no positional access across chained children.
			throw new UnsupportedOperationException();
		}

		public boolean absolute(int row) throws StreamException {
			throw new UnsupportedOperationException();
		}
	}
	/**
	 * Same chaining cursor as RecordContainerXML, but it reads JSON children with a
	 * JSONFieldDefinition.
	 */
	private class RecordContainerJSON extends AbstractRecord {
		private int				_streamIndex = 0;
		private JSONFieldDefinition _jfd;
		private Record			_current;

		public RecordContainerJSON(JSONFieldDefinition jfd) throws StreamException {
			super(jfd);
			_jfd = jfd;
			first();
		}

		public Value getValue(int idx) throws StreamException {
			if (_current == null) {
				return null;
			}
			return _current.getValue(idx);
		}

		public boolean first() throws StreamException {
			int idx = 0;
			_current = null;
			for ( ; idx < getContentList().size(); idx++) {
				// Every child must be a StreamDataJSON, or the cast fails.
				_current = ((StreamDataJSON) getStream(idx)).getRecord(_jfd);
				if (_current != null) {
					break;
				}
			}
			_streamIndex = idx;
			return (_streamIndex < getContentList().size());
		}

		public boolean next() throws StreamException {
			if (_current == null) {
				return false;
			}
			if (_current.next()) {
				return true;
			}

			int idx = _streamIndex + 1;
			_current = null;
			for ( ; idx < getContentList().size(); idx++) {
				_current = ((StreamDataJSON) getStream(idx)).getRecord(_jfd);
				if (_current != null) {
					break;
				}
			}
			_streamIndex = idx;
			return (_streamIndex < getContentList().size());
		}

		public int getRowIndex() throws StreamException {
			throw new UnsupportedOperationException();
		}
		public boolean absolute(int row) throws StreamException {
			throw new UnsupportedOperationException();
		}
	}

	private ArrayList<StreamDataObject> getContentList() {
		// The content must be a StreamContentContainer, the type getDefaultStreamContent creates;
		// every list access in this class goes through here.
		return ((StreamContentContainer) _streamContent).getList();
	}
}
