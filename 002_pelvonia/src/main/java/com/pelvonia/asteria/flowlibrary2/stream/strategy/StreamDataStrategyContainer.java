/*
 * Presents a container of child stream objects as one stream by joining the children in list
 * order. The byte and string value calls read every child in full and concatenate the results. The
 * InputStream, Reader and record views instead walk the children lazily, moving to the next child
 * only when the current one is exhausted. Each view holds an index into the container's list and
 * the child reader or record it is using, and closes that child before opening the next. Record
 * counts and absolute positions come from summing the children's record counts in list order.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.AbstractRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.io.ByteArrayOutputStreamEx;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class StreamDataStrategyContainer extends StreamDataStrategy {
	private static final long serialVersionUID = 3803101202115774628L;
	
	/**
	 * Casts the content to a container and returns the child at that position; other content types
	 * fail with ClassCastException and a bad index with IndexOutOfBoundsException from the list.
	 */
	public StreamDataObject getStream(int index, StreamContent streamContent) {
		return ((StreamContentContainer)streamContent).getList().get(index);
	}
	
	public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		int len;
		int i;
		byte[] b;
		
		ArrayList<StreamDataObject> streamList = ((StreamContentContainer)streamContent).getList(); 
		
		// An empty container yields an empty array rather than null.
		if (streamList.size() == 0) {
			return new byte[0];
		}
		
		len = 0;
		// Children are read once into this list so their summed length is known before the output
		// stream is built; for example, children of 3 and 5 bytes give len 8.
		ArrayList<byte[]> blist = new ArrayList<byte[]>(streamList.size());
		
		for (i = 0; i < streamList.size(); i++) {
			b = streamList.get(i).byteValue();
			len += b.length;
			blist.add(b);
		}

		ByteArrayOutputStreamEx os = new ByteArrayOutputStreamEx(len);
		try {
			for (i = 0; i < blist.size(); i++) {
				os.write(blist.get(i));
			}
			return os.toByteArray();
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	public InputStream getDataInputStream(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		// Nothing is read here; children are opened one at a time as the returned stream is
		// consumed.
		return new ContainerInputStream((StreamContentContainer)streamContent);
	}
	
	public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		int len, i;
		String s;
		
		ArrayList<StreamDataObject> streamList = ((StreamContentContainer)streamContent).getList(); 
		
		if (streamList.size() == 0) {
			return "";
		}
		
		len = 0;
		// Same two passes as byteValue: lengths are summed first to size the builder, so "ab" and
		// "cde" give capacity 5 and result "abcde".
		ArrayList<String> slist = new ArrayList<String>(streamList.size());
		
		for (i = 0; i < streamList.size(); i++) {
			s = streamList.get(i).strValue();
			len += s.length();
			slist.add(s);
		}
		
		StringBuilder buf = new StringBuilder(len);
		
		for (i = 0; i < slist.size(); i++) {
			buf.append(slist.get(i));
		}

		return buf.toString();
	}
	
	public Reader getDataStringReader(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		return new ContainerReader((StreamContentContainer)streamContent);
	}
	
	public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamContentContainer content = (StreamContentContainer)streamContent;
		
		// An empty container has no record; returning here also keeps RecordContainer from calling
		// getStream(0) on an empty list.
		if (content.getList().size() == 0) {
			return null;
		}
		
		return new RecordContainer(content);
	}

	/**
	 * Sums the children's counts, so children with 2, 0 and 3 records give 5; an empty container
	 * gives 0.
	 */
	public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		int ret = 0;
		ArrayList<StreamDataObject> streamList = ((StreamContentContainer)streamContent).getList();
		for (int i = 0; i < streamList.size(); i++) {
			StreamDataObject stream = streamList.get(i);
			ret += stream.getRecordCount();
		}
		return ret;
	}

	/**
	 * Cursor over the records of all children in turn; _streamIndex is the position of the child
	 * that owns _current, and it equals the list size with _current null once no child is left.
	 */
	private class RecordContainer extends AbstractRecord {
		private StreamContentContainer _streamContent;
		private int _streamIndex = 0;
		private com.pelvonia.asteria.flowlibrary2.stream.Record _current;
		
		public RecordContainer(StreamContentContainer streamContent) throws StreamException {
			// The first child's field definition is used for the whole cursor.
			super(getStream(0, streamContent).getFieldDefinition());
			
			_streamContent = streamContent;
			// Positions the cursor on the first record at construction.
			first();
		}
		
		public Value getValue(int idx) throws StreamException {
			if (_current == null) {
				return null;
			}

			return _current.getValue(idx);
		}

		public boolean first() throws StreamException {
			// Releases the child record held before repositioning.
			closeResources();
			
			int idx;
			_current = null;
			// Children whose getRecord returns null are skipped, so for [empty, A] the cursor
			// lands on child 1.
			for (idx = 0; idx < getContentList().size(); idx++) {
				_current = getStream(idx, _streamContent).getRecord();
				if (_current != null) {
					break;
				}
			}
			
			_streamIndex = idx;
			
			// True only if some child supplied a record; otherwise idx ran to the list size.
			return (_streamIndex < getContentList().size()); 
		}

		public boolean next() throws StreamException {
			// A null current record means the cursor is already past the end, so it stays there.
			if (_current == null) {
				return false;
			}
			
			// Advance inside the current child first; the next child is only tried once this one
			// is exhausted.
			if (_current.next()) {
				return true;
			}                                                                  
			
			int idx = _streamIndex + 1;
			
			// The finished child's record is closed before the next child's record is opened.
			_current.closeResources();
			_current = null;
			
			for (; idx < getContentList().size(); idx++) {
				_current = getStream(idx, _streamContent).getRecord();
				if (_current != null) {
					break;
				}
			}
			
			_streamIndex = idx; 
			
			return (_streamIndex < getContentList().size());
		}
		
		/**
		 * Maps a zero-based row over all children to one child and its local row by summing
		 * counts; with counts 2 and 3, row 3 fails 3 < 2, then passes 3 < 5, giving child 1, local
		 * row 1.
		 */
		public boolean absolute(int row) throws StreamException {
			if (row < 0) {
				return false;
			}

			int i;
			StreamDataObject stream;
			int n;
			int cnt = 0;
			
			for (i = 0; i < getContentList().size(); i++) {
				stream = getStream(i, _streamContent);
				n = stream.getRecordCount();
				if (row < (cnt + n)) {
					closeResources();
					_current = stream.getRecord();
					_streamIndex = i;
					return _current.absolute(row - cnt);
				}
				cnt += n;
			}
			
			// A row at or beyond the total count returns false and leaves the cursor where it was.
			return false;
		}
		
		public int getRowIndex() throws StreamException {
			if (_current == null) {
				return -1;
			}
			
			// Adds the counts of all earlier children to the child's own row index; with counts 2
			// and 3 and local row 1 in child 1, the result is 3.
			int cnt = 0;
			for (int i = 0; i < _streamIndex; i++) {
				cnt += getStream(i, _streamContent).getRecordCount();
			}
			return cnt + _current.getRowIndex();
		}
		
		public void closeResources() {
			if (_current != null) {
				_current.closeResources();
			}
		}
		
		private ArrayList<StreamDataObject> getContentList() {
			return _streamContent.getList(); 
		}
	}
	
	/**
	 * Byte stream that concatenates the children's data streams; _idx starts at -1 before the
	 * first child, and _streamEndReached marks that no child is left.
	 */
	private class ContainerInputStream extends InputStream {
		private StreamContentContainer _streamContent;
		private InputStream _curInputStream;
		private int _idx = -1;
		private boolean _streamEndReached = false;
		
		private ContainerInputStream(StreamContentContainer streamContent) throws StreamException {
			_streamContent = streamContent;
			
			if (getContentList().size() == 0) {
				// An empty container gets an empty source, so the first read finds no next child
				// and returns -1.
				_curInputStream = new ByteArrayInputStream(new byte[0]);				
			} else {
				try {
					getNextInputStream();
				} catch (IOException e) {				
					throw new StreamException(e);
				}
			}
		}
		
		@Override
		public int read() throws IOException {
			try {
				int ret = -1;
				
				// Keeps moving past children that report end of data, including empty ones, until
				// a byte is read or no child remains.
				while ( (ret == -1) && ! _streamEndReached) {
					ret = _curInputStream.read();
					if (ret == -1) {
						getNextInputStream();
					}
				}
				
				return ret;
			} catch (StreamException e) {
				// Failures opening the next child are wrapped because InputStream methods may only
				// throw IOException.
				throw new IOException(e);
			}
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				int ret = -1;
				
				while ( (ret == -1) && ! _streamEndReached) {
					// One call never crosses a child boundary, so it can return fewer than len
					// bytes even when later children hold more.
					ret = _curInputStream.read(b, off, len);
					if (ret == -1) {
						getNextInputStream();
					}
				}
				
				return ret;
			} catch (StreamException e) {
				throw new IOException(e);
			}
		}     
		
		@Override
		public void close() throws IOException {
			// Only the current child stream is closed; children not yet reached were never opened.
			if (_curInputStream != null) {
				_curInputStream.close();
			}
		}
		
		private void getNextInputStream() throws StreamException, IOException {
			// Closing first keeps at most one child stream open at a time.
			close();
			
			if (_idx + 1 < getContentList().size()) {
				_idx++;
				StreamDataObject curStream = getStream(_idx, _streamContent);
				_curInputStream = new BufferedInputStream(curStream.getDataInputStream());
			} else {
				_streamEndReached = true;
			}
		}
		
		private ArrayList<StreamDataObject> getContentList() {
			return _streamContent.getList(); 
		}
	}

	/**
	 * Character counterpart of ContainerInputStream, chaining the children's string readers with
	 * the same index and end flag.
	 */
	class ContainerReader extends Reader {
		private StreamContentContainer _streamContent;
		private Reader _curReader;
		private int _idx = -1;
		private boolean _streamEndReached = false;

		public ContainerReader(StreamContentContainer streamContent) throws StreamException {
			_streamContent = streamContent;
			
			if (getContentList().size() == 0) {
				// An empty container gets a reader over zero bytes, which reports end of data on
				// the first read.
				_curReader = new InputStreamReader(new ByteArrayInputStream(new byte[0]));
			} else {
				try {
					getNextReader();
				} catch (IOException e) {				
					throw new StreamException(e);
				}
			}
		}
		
		@Override
		public int read() throws IOException {
			try {
				int ret = -1;
				
				while ( (ret == -1) && ! _streamEndReached) {
					ret = _curReader.read();
					if (ret == -1) {
						getNextReader();
					}
				}
				
				return ret;
			} catch (StreamException e) {
				throw new IOException(e);
			}
		}
		
		@Override
		public int read(char[] b, int off, int len) throws IOException {
			try {
				int ret = -1;
				
				while ( (ret == -1) && ! _streamEndReached) {
					// As with the byte stream, one call reads from a single child only and may
					// return fewer than len characters.
					ret = _curReader.read(b, off, len);
					if (ret == -1) {
						getNextReader();
					}
				}
				
				return ret;
			} catch (StreamException e) {
				throw new IOException(e);
			}
		}     
		
		@Override
		public void close() throws IOException {
			if (_curReader != null) {
				_curReader.close();
			}
		}
		
		private void getNextReader() throws StreamException, IOException {
			// Closes the exhausted child reader before moving to the next one.
			close();
			
			if (_idx + 1 < getContentList().size()) {
				_idx++;
				StreamDataObject curStream = getStream(_idx, _streamContent);
				_curReader = new BufferedReader(curStream.getDataStringReader());
			} else {
				_streamEndReached = true;
			}
		}
		
		private ArrayList<StreamDataObject> getContentList() {
			return _streamContent.getList(); 
		}
	}
}
