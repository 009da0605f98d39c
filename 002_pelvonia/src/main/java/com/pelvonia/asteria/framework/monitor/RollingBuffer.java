/*
 * Circular buffer of long samples with a fixed, resizable capacity, where slots never written hold
 * the UNDEFVALUE marker. add writes at `_storepos` and advances it, wrapping to 0. getBuffer
 * returns an oldest-first copy, and `_storenum` counts every add ever made. setMaxSize reallocates
 * the buffer and keeps the newest values in order.
 */
package com.pelvonia.asteria.framework.monitor;

import java.util.Arrays;

/**
 * 循環バッファ
 */
class RollingBuffer {
	// 値が存在しない場合の値(これはまずい)
	public static final long UNDEFVALUE = 0x8000000000000000L;

	private int _maxsize = 0;
	/**
	 * Next write index; once the buffer is full, it is also the index of the oldest value.
	 */
	private int _storepos = 0;
	private long _storenum = 0L;
	private long[] _buffer = null;

	public RollingBuffer() {
		this(60);
	}

	public RollingBuffer(int maxsize) {
		_maxsize = maxsize;
		_buffer = new long[_maxsize];
		// すべての値に無効値(UNDEFVALUE)を設定
		Arrays.fill(_buffer, UNDEFVALUE);
	}

	public int getMaxSize() {
		return _maxsize;
	}

	// これまでに格納した要素数
	long getStoreNum() {
		return _storenum;
	}

	// バッファサイズを変更する
	public synchronized void setMaxSize(int maxsize) {
		if (_maxsize == maxsize) return;

		int oldmaxsize = _maxsize;	// 以前のバッファサイズ
		_maxsize = maxsize;
		long[] newbuff = new long[_maxsize];
		Arrays.fill(newbuff, UNDEFVALUE);

		if (_maxsize > oldmaxsize) {
			// バッファを拡張するケース
			System.arraycopy(_buffer, 0, newbuff, 0, _storepos);
			// Growing keeps `_storepos` and moves the older tail to the end. For example,
			// [d,a,b,c] at position 1, grown to size 6, becomes [d,U,U,a,b,c], which reads a, b,
			// c, d with the padding oldest.
			System.arraycopy(_buffer, _storepos, newbuff, _maxsize - (oldmaxsize - _storepos), oldmaxsize - _storepos);
		} else {
			// バッファを縮小するケース
			if (_storepos >= _maxsize) {
				System.arraycopy(_buffer, _storepos - _maxsize, newbuff, 0, _maxsize);
			} else {
				System.arraycopy(_buffer, 0, newbuff, _maxsize - _storepos, _storepos);
				// Shrinking keeps the newest values and resets the position to 0. For example,
				// [d,a,b,c] at position 1, shrunk to size 3, becomes [b,c,d].
				System.arraycopy(_buffer, oldmaxsize - (_maxsize - _storepos), newbuff, 0, _maxsize - _storepos);
			}
			_storepos = 0;
		}

		_buffer = newbuff;
	}

	public synchronized void add(long value) {
		_buffer[_storepos] = value;
		incStorePos();
	}

	synchronized long[] getBuffer() {
		// 古い順に並べたコピーを返す
		long[] buff = new long[_maxsize];
		// The copy runs from `_storepos` to the end, then wraps to the start, so unwritten slots
		// come first.
		System.arraycopy(_buffer, _storepos, buff, 0, _maxsize - _storepos);
		if (_storepos != 0) System.arraycopy(_buffer, 0, buff, _maxsize - _storepos, _storepos);	// 終端が0でない場合

		return buff;
	}

	private void incStorePos() {
		_storenum++;
		_storepos++;
		if (_storepos >= _maxsize) _storepos = 0;
	}

	/**
	 * バッファを文字列化する
	 * {1,2,3...}
	 */
	public String toString() {
		long[] buff = getBuffer();
		StringBuilder sbuff = new StringBuilder(128);
		sbuff.append("RolligBuffer{"); //$NON-NLS-1$
		for (int i = 0; i < buff.length; i++) {
			if (i != 0) sbuff.append(',');
			sbuff.append(buff[i]);
		}

		return sbuff.append('}').toString();
	}
}
