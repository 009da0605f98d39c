/*
 * Adds a record count and a recreated flag to the default content. A count of minus one means the
 * count is not yet known.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.io.IOException;
import java.io.ObjectInputStream;

public class StreamContentUnparsed extends StreamContentDefault {

	private static final long serialVersionUID = 7930215464613286535L;

	private transient int _recordCount = -1;

	private transient boolean _isDataRecreated = false;

	public int getRecordCount() {
		return _recordCount;
	}

	public void setRecordCount(int recordCount) {
		_recordCount = recordCount;
	}

	public boolean isDataRecreated() {
		return _isDataRecreated;
	}

	public void setDataRecreated(boolean isDataRecreated) {
		_isDataRecreated = isDataRecreated;
	}

	private void readObject (ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.defaultReadObject();

		// Transient fields are not re-initialised on deserialization, so the count would read 0
		// without this reset; the reset marks it as unknown again.
		_recordCount = -1;
	}

}
