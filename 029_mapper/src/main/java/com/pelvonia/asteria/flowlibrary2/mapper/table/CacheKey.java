/*
 * Identifies a cached table by its file path plus the key and value column index arrays. Equality
 * compares the path with equals and the arrays by content, with null equal only to null. hashCode
 * hashes a string built from the path and the array contents, so equal keys give equal hashes.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import java.util.Arrays;

class CacheKey {

	private String _filepath;
	private int[] _keyColumns;
	private int[] _valueColumns;

	public CacheKey(String filepath, int[] keyColumns, int[] valueColumns) {
		_filepath    = filepath;
		_keyColumns  = keyColumns;
		_valueColumns = valueColumns;
	}


	public int hashCode() {

			// When either array is null, only the path is hashed; keys that differ only in columns
			// then share a bucket, and equals still tells them apart.
			if (_keyColumns == null || _valueColumns == null) {
				return _filepath.hashCode();
			}

			StringBuilder buf = new StringBuilder();
			buf.append(_filepath);

			if (_keyColumns != null) {
				buf.append("-").append(Arrays.toString(_keyColumns));
			}

			if (_valueColumns != null) {
				buf.append("-").append(Arrays.toString(_valueColumns));
			}

			return buf.toString().hashCode();

	}

	public boolean equals(Object o) {

		CacheKey key = (CacheKey) o;

		if (!_filepath.equals(key._filepath)) {
			return false;
		}

		// Null is matched only by null, since Arrays.equals alone would be called on a null
		// receiver here.
		if (_keyColumns == null) {
			if (key._keyColumns != null) {
				return false;
			}
		} else if (!Arrays.equals(_keyColumns, key._keyColumns)) {
			return false;
		}

		if (_valueColumns == null) {
			if (key._valueColumns != null) {
				return false;
			}
		} else if (!Arrays.equals(_valueColumns, key._valueColumns)) {
			return false;
		}

		return true;
	}
}
