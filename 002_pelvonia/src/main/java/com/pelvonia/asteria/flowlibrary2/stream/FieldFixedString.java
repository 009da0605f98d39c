/*
 * A field placed by start position and length in a fixed-width record, with a count of fraction
 * digits; equality and text form include all three numbers.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

public class FieldFixedString extends Field{
	private int _spos;
	private int _length;
	private int _fractionLength;
	
	static final long serialVersionUID = -7561589979148612274L;

	public FieldFixedString(String name, FieldType type,int spos,int length,int fractionLength) {
		super(name, type);
		_spos = spos;
		_length = length;
		_fractionLength = fractionLength;
	}
	
	public int getStartPos(){
		return _spos;
	}
	
	public int getLength(){
		return _length;
	}
	
	public int getFractionLength(){
		return _fractionLength;
	}

	@Override
	public boolean equals(Object o){
		boolean ret = super.equals(o);
		if(!ret)return false;
		if(!(o instanceof FieldFixedString))return false;
		FieldFixedString f = (FieldFixedString)o;
		// Equal only when the base Field is equal and start, length and fraction length all match.
		return (_spos==f._spos&&_length==f._length&&_fractionLength==f._fractionLength);
	}
	
	@Override
	public String toString(){
		// Example: start 0, length 10 and fraction 2 append {0,10,2} to the base text.
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString());
		buf.append('{');
		buf.append(_spos);
		buf.append(',');
		buf.append(_length);
		buf.append(',');
		buf.append(_fractionLength);
		buf.append('}');
		return buf.toString();
	}
}
