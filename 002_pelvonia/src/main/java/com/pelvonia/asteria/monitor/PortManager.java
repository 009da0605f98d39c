/*
 * Hands out ports from an inclusive range by marking slots in a bitset; getPort takes the lowest
 * free one.
 */
package com.pelvonia.asteria.monitor;

import java.util.BitSet;

public class PortManager
{
	private BitSet _bitset = null;
	private int _start;
	private int _count;

	public PortManager(int start, int end)
	{
		_start = start;
		_count = end - start + 1;
		_bitset = new BitSet(_count);
	}

	synchronized public int getPort()
	{
		for (int i = 0; i < _count; i++) {
			if (!_bitset.get(i)) {
				_bitset.set(i);
				return (i + _start);
			}
		}

		// Zero means every port in the range is taken.
		return 0;
	}

	synchronized public void releasePort(int port)
	{
		_bitset.clear(port - _start);
	}
}
