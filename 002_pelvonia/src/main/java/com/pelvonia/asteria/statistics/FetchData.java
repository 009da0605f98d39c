/*
 * Holds the result of a fetch: start and end times, the step between values and the array of
 * values.
 */
package com.pelvonia.asteria.statistics;

public class FetchData {
	private long _start, _end, _step;
	private double[] _values;
	
	public FetchData(long start, long end, long step)
	{
		_start = start;
		_end = end;
		_step = step;
	}

	public long getStart()
	{
		return _start;
	}
	
	public long getEnd()
	{
		return _end;
	}
	
	public long getStep()
	{
		return _step;
	}
	
	public void setStart(long v)
	{
		_start = v;
	}

	public void setEnd(long v)
	{
		_end = v;
	}

	public void setStep(long v)
	{
		_step = v;
	}
	
	/**
	 * The values array stays null until setValues is called, so size and the value accessors need
	 * that call first.
	 */
	public int size()
	{
		return _values.length;
	}
	
	public double getValue(int index)
	{
		return _values[index];
	}
	
	public void setValue(int index, double value)
	{
		_values[index] = value;
	}
	
	public double[] getValues()
	{
		return _values;
	}
	
	public void setValues(double[] values)
	{
		_values = values;
	}
}
