package com.pelvonia.asteria.security.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Pull reader for BER/DER. readType reads one tag and length: primitive contents are read at once,
 * while a constructed element opens a nest level. Each level is left when its consumed bytes reach
 * its declared length, or when an indefinite level meets 00 00.
 */
public class ASN1InputStream extends FilterInputStream {
static final int LENGTH_INDEFINITE = -1;
static final int LENGTH_INDEFINITE_INDICATOR = 0x80;
static final int NO_DATA = -1;

protected int identifier = 0;
protected int length = 0;
protected byte[] contents = null;

protected int nestLevel = 0;
/**
 * Per level, the declared length and the bytes consumed so far, counting tag and length bytes.
 * Index 0 is the outermost level.
 */
protected int valueLengths[] = new int[10];
protected int readLengths[] = new int[10];
/**
 * Holds one byte peeked by aheadRead. read and read(byte[]) hand it out first.
 */
protected int aheadBuffer = NO_DATA;

public ASN1InputStream(InputStream inputStream) {
	super(inputStream);
}

public ASN1InputStream(byte[] byteData) {
	super( new ByteArrayInputStream(byteData) );
}

/**
 * 해당 타입인지 확인
 * @param type	asn1 type
 * @return	true if type is same. otherwise false.
 */
public boolean isType(int type) {
	// Masks off only the constructed bit, so class bits still count and a context-specific tag
	// never matches a universal type.
	return type == (identifier & 0xDF);
}

/**
 * identifier 비트 중 [Constructed] Bit를 뺀 값 반환
 * @return	asn1 type value e.g.) Integer -> 2
 */
public int getType() {
	return identifier & 0xDF;
}

public int getIdentifier() {
	return identifier;
}

/**
 * ASN1 데이타의 길이 값 반환. 이는 length bytes에 길이 값이므로
 * tag식별자나 tag의 length 값 자체의 길이값은 포함되지 않는다.
 * @return	contents 길이. <br>-1일 경우에는 INDEFINITE LENGTH를 의미하는 것으로
 * 			ASN1InputStream#getIntValue와 같이 readType 메소드 이후에 읽을 수 있는
 * 			값은 이 값을 적용시키지 않음.
 */
public int getLength() {
	return length;
}

public int getNestLevel() {
	return nestLevel;
}

public int getIntValue() throws UnexpectedTypeException {
	if(contents == null || !isType(ASN1.TYPE_INTEGER) ) {
		throw new UnexpectedTypeException("INTEGER is expected! ID:" + identifier);
	}

	// Big-endian two's complement, with the first byte keeping its sign, so FF 7F gives -129. More
	// than four bytes overflows int.
	int value = contents[0];
	
	for(int i = 1; i < contents.length; i++) {
		value *= 0x100;
		value += contents[i] < 0 ? 0x100 + contents[i] : contents[i];
	}
	
	return value;
}

/**
 * 현재 요소의 컨텐트를 반환한다. Constructed 타입이면 length 만큼 읽는다.
 * @return	컨텐트. 길이가 정해져 있지 않으면 null
 * @throws IOException
 * @throws InvalidASN1Exception
 */
public byte[] getContents() throws IOException, InvalidASN1Exception {
	
	// Primitive contents were already read by readType. A definite-length constructed body is read
	// raw and its level closed, and length becomes the count actually read.
	if(!isPrimitive()) {	// Constructed Type 또는 초과 테그
		if(this.length == LENGTH_INDEFINITE)
			return null;	// 길이가 정해져 있지 않음. 따라서 데이터를 읽어야함.
		
		contents = new byte[length];
		length = readFully(contents);
		
		pop();
	}
		
	return contents;
}

/**
 * ContextSpecific 테그가 붙은 다음 요소를 읽어 테그를 newType으로 바꾼 인코딩을 반환한다.
 * @param newType	새 universal 타입 (1~31)
 * @return	바뀐 인코딩. 다음 요소가 ContextSpecific 테그가 아니거나 newType이 범위 밖이면 null
 * @throws IOException
 * @throws InvalidASN1Exception
 */
public byte[] getImplicitTagContents(int newType) throws IOException, InvalidASN1Exception {
	// The peeked byte stays in aheadBuffer, so readType below starts from it.
	if(testTag() < 0 || (newType < 1 || newType > 31))
		return null;

	try {
		readType(ASN1.TYPE__DONT_CARE);
	} catch (UnexpectedTypeException e) {
		throw new RuntimeException(e.getMessage());	// 여기서 발생될 경우는 있을 수 없다.
	}
	
	byte[] innerContents = getContents();
	if(innerContents == null) {	// 길이가 정해져 있지 않음: 짝이 맞는 00 00 까지 읽는다
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for(int depth = 0; ; ) {
			int tag = read(), len = read(), value = len;
			if(tag == 0 && len == 0 && --depth < 0)
				break;	// 이 요소의 00 00, 내용에 넣지 않음
			raw.write(tag);
			raw.write(len);
			if(len == LENGTH_INDEFINITE_INDICATOR) {
				depth++;
				value = 0;
			}
			else if(len > 0x80) {
				value = 0;
				for(int width = len - 0x80; width-- != 0; ) {
					int b = read();
					raw.write(b);
					value = value * 0x100 + b;
				}
			}
			while(value-- > 0)
				raw.write(read());
		}
		innerContents = contents = raw.toByteArray();
		length = contents.length;
		valueLengths[nestLevel] = readLengths[nestLevel];	// 00 00 included: the level is complete
		pop();
	}
	// Only the tag changes. For example, [0] of 300 bytes with newType 4 becomes 04 82 01 2C
	// followed by the same 300 bytes, and a constructed element keeps bit 0x20. An indefinite
	// length element keeps its content bytes up to its own 00 00 and gets a definite length.
	int width = ASN1.getLengthOfLENGTH(length);
	
	if(!isPrimitive()) {	// 테그 1개만 달라진 컨텐트를 반환
		newType |= 0x20;
	}
	
	byte[] newContents = new byte[2 + width +length];

	newContents[0] = (byte)newType;
	
	if(length < 128) {
		newContents[1] = (byte)length;
	}
	else {
		newContents[1] = (byte)(0x80 + width);
		
		int value = length;
		for(int i = width + 1; i > 1; i--) {
			newContents[i] = (byte)(value % 256);
			value /= 256;
		}
	}
	
	System.arraycopy(innerContents, 0, newContents, width + 2, length);
	
	return newContents;
	
}

public boolean isPrimitive() {
	return (identifier & 0x20) == 0;
}

private int readFully(byte[] b) throws IOException {
	int len = this.read(b);
	while(len < b.length) {
		int n = super.read(b, len, b.length - len);
		if(n == -1)
			throw new EOFException("Unexpected EOF");
		readLengths[nestLevel] += n;
		len += n;
	}
	return len;
}

/**
 * ContextSpecific 테그인지를 알아내는 함수
 * @param tag - e.g 0 for [ 0 ]
 * @return	ContextSpecific 테그이고 번호가 tag와 같으면 true
 */
public boolean isTag(int tag) {
	if((identifier & 0xC0) == 0x80) {	// ContextSpecific 이면 
		if((identifier & 0x1F) == tag)
			return true;
	}
	
	return false;
}

public String getOID() {
	if(!isType(ASN1.TYPE_OID))
		return null;
	
	return ASN1.getObjectIdentifier(contents);
}

/**
 * Peeks without consuming anything. Returns the number of a context-specific tag, or -1, and
 * throws EOFException at end of stream.
 */
public int testTag() throws IOException {
	int next = aheadBuffer;
	if(next == NO_DATA) {
		next = aheadRead();
	}
	
	if((next & 0xC0) == 0x80) {	// ContextSpecific 이면 
		return (next & 0x1F);
	}
	return -1;
}

public int readType(int type) 
throws IOException, InvalidASN1Exception, UnexpectedTypeException {
	// A zero identifier is rejected, which also catches a stray end-of-contents marker.
	identifier = this.read();
	if(identifier == 0) {
		throw new InvalidASN1Exception("Invalid Identifier value: 0");
	}

	// 0x80 means indefinite length. 0x81 to 0x84 introduce 1 to 4 big-endian length bytes, and a
	// value that overflows to negative is rejected.
	length = this.read();
	if(length == LENGTH_INDEFINITE_INDICATOR) {
		length = LENGTH_INDEFINITE;
	}	
	else if(length > 0x80) {
		int width = length - 0x80;
		if(width > 4) {
			throw new InvalidASN1Exception("Unsupported length width: " + width);
		}
		length = 0;
		while(width-- != 0) {
			length = length * 0x100 + this.read();
		}
		if(length < 0) {
			throw new InvalidASN1Exception("Invalid length: " + length);
		}
	}

	// A definite child must fit in what remains of a definite parent. If the parent holds 10 bytes
	// and 4 are already used, including this tag and length, the child may be at most 6.
	if(length != LENGTH_INDEFINITE && nestLevel > 0
			&& valueLengths[nestLevel] != LENGTH_INDEFINITE
			&& length > valueLengths[nestLevel] - readLengths[nestLevel]) {
		throw new InvalidASN1Exception("Length exceeds enclosing element: " + length);
	}

	// The order matters: primitive contents are read and any levels just completed are closed, an
	// empty constructed element closes at once, and anything else opens a level.
	if(isPrimitive()) {
		if(length == LENGTH_INDEFINITE) {
			throw new InvalidASN1Exception("Indefinite length for primitive type");
		}
		contents = new byte[length];
		length = readFully(contents);
		pop();
	}
	else if(length == 0) {
		pop();
	}
	else {
		push(length);
	}
	
	// The type is checked after reading, so on a mismatch the element is already consumed.
	if(type != ASN1.TYPE__DONT_CARE && !isType(type))
		throw new UnexpectedTypeException("Unexpected Type: " + identifier
				+ " Expected: " + type);

	// Callers compare this level with a later getNestLevel to tell whether the enclosing SEQUENCE
	// has ended.
	return nestLevel;
}

protected void push(int length) {
	// Both arrays double together when the new level would fall off the end.
	if(++nestLevel == valueLengths.length) {
		int[] newArray = new int[nestLevel * 2];
		int len = nestLevel * 2;
		
		System.arraycopy(valueLengths, 0, newArray, 0, nestLevel);
		valueLengths = newArray;
		
		newArray = new int[len];
		System.arraycopy(readLengths, 0, newArray, 0, nestLevel);
		readLengths = newArray;
	}
	
	valueLengths[nestLevel] = length;
	readLengths[nestLevel] = 0;
}

protected void pop() throws IOException, InvalidASN1Exception {
	// A finished level adds its bytes to the parent and checks the parent again, so one element
	// can close several levels.
	if(valueLengths[nestLevel] == readLengths[nestLevel]) {
		// one contructed type ends
		
		if(nestLevel > 0) {
			readLengths[nestLevel - 1] += readLengths[nestLevel];
			nestLevel--;
			pop();
		}
	}
	else if(valueLengths[nestLevel] == LENGTH_INDEFINITE) {
		// A peeked 0 at an indefinite level is taken as the 00 00 end marker. Otherwise the peeked
		// byte stays buffered for the next read.
		if(aheadRead() == 0) {
			read();	// consume 00 00
			if(read() != 0) {
				throw new InvalidASN1Exception("00 terminator expected");
			}
			
			if(nestLevel > 0) {
				readLengths[nestLevel - 1] += readLengths[nestLevel];
				nestLevel--;
				pop();
			}			
		}		
	}
}

/**
 * check ahead buffer without modifying length info.
 * @return	the next byte of ASN.1 stream.
 * @throws IOException
 */
protected int aheadRead() throws IOException {
	// A peek is not counted in readLengths; read() counts it when it is consumed.
	aheadBuffer = super.read();
	if(aheadBuffer == -1)
		throw new EOFException("Unexpected EOF for ASN.1");
	
	return aheadBuffer;
}

public void dump(PrintStream out) throws IOException, InvalidASN1Exception {
	byte[] contents;
	// Loops until the outermost element closes. identifier == 0 lets the first pass run.
	while((nestLevel > 0) || identifier == 0) {
		try {
			readType(ASN1.TYPE__DONT_CARE);
		} catch (UnexpectedTypeException e) {
			throw new RuntimeException(e.getMessage());
		}
		
		String oid = getOID();
		out.print("TYPE: " + ASN1.getTypeName(identifier) );
		if(oid != null) {
			out.println(" - " + oid);
		}
		else if(length == 0) {
			out.println("");
		}
		else {
			if(length == -1)
				out.println(" -   INDEFINITE LENGTH");
			else
				out.println("   LENGTH: " + length);
		
			if(isPrimitive()) {
				contents = this.getContents();
				if(identifier == ASN1.TYPE_PRINTABLESTRING) {
					out.println("text: " + new String(contents));
				}
				else {
					ASN1.printHex(out, contents);
				}
			}
		}
	}
}

/**
 * End of stream throws EOFException instead of returning -1, and every byte is counted at the
 * current level.
 */
public int read() throws IOException {
	int val = aheadBuffer;
	
	if(aheadBuffer == NO_DATA) {
		if((val = super.read()) == -1)
			throw new EOFException("Unexpected EOF");
	}
	
	aheadBuffer = NO_DATA;
	readLengths[nestLevel]++;

	return val;
}

/**
 * @param b	읽은 데이터를 담을 버퍼
 * @return	읽을 수 있는 크기까지만 읽고 리턴함.
 * @throws IOException
 */
public int read(byte[] b) throws IOException {
	// The peeked byte goes into b[0]. A short read from the underlying stream is returned as is,
	// without retrying.
	int len = 0;
	
	if(aheadBuffer == NO_DATA) {
		len = super.read(b);
		if(len == -1)
			throw new EOFException("Unexpected EOF");
	}
	else {
		b[0] = (byte)aheadBuffer;
		
		len = super.read(b, 1, b.length - 1);
		if(len == -1)
			throw new EOFException("Unexpected EOF");
		
		++len;	// for aheadBuffer (1byte).
		aheadBuffer = NO_DATA;
	}

	readLengths[nestLevel] += len;

	return len;
}
}
