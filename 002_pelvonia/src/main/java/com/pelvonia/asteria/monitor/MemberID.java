/*
 * Wraps a fixed-size member identifier as a value with byte-wise equality, ordering, hashing and a
 * hex string form, so it can key hash maps and be sorted. Equality and ordering both go through
 * the same byte comparison, and the hash is built from those same bytes, so equals, compareTo and
 * hashCode agree.
 */
package com.pelvonia.asteria.monitor;

/**
 * Member ID.
 * 
 * <pre>
 * 
 * 비교:
 *   1) 값이 다를 경우 v1[i] &gt; v2[i] ? 1 : -1
 * 	 2) v1.length &gt; v2.length ? 1 : -1
 * 	 3) v1.length == v2.length 이면 0
 * </pre>
 */
public class MemberID implements Comparable<MemberID>
{

	private byte[] _id;

	/**
	 * Construct.
	 * 
	 * @param id ID buffer
	 */
	public MemberID(byte[] id)
	{
		// Only the first ID_SIZE bytes are copied, so a whole received packet can be passed in; a
		// shorter array makes arraycopy throw.
		_id = new byte[MemberServer.ID_SIZE];
		System.arraycopy(id, 0, _id, 0, MemberServer.ID_SIZE);
	}

	/**
	 * Get ID.
	 * 
	 * @return ID
	 */
	public byte[] getID()
	{
		// Hands out the internal array itself, not a copy.
		return _id;
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		for (int i =0; i < _id.length; i++) result = 37 * result + _id[i];
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof MemberID) ? compareBuff(_id, ((MemberID) o)._id) == 0 : false;
	}

	@Override
	public int compareTo(MemberID o)
	{
		return compareBuff(_id, o._id);
	}

	@Override
	public String toString()
	{
		return new StringBuilder()
			.append("MemberID{")
			.append(stringify(_id))
			.append('}')
			.toString();
	}

	private static int compareBuff(byte[] buff1, byte[] buff2)
	{
		int limit = Math.min(buff1.length, buff2.length);

		for (int i = 0; i < limit; i++) {
			// Bytes compare as signed Java values, so 0x80 (-128) orders below 0x01.
			if (buff1[i] != buff2[i]) return buff1[i] > buff2[i] ? 1 : -1;
		}

		if (buff1.length == buff2.length) {
			return 0;
		} else {
			return buff1.length > buff2.length ? 1 : -1;
		}
	}

	private static String stringify(byte[] buf)
	{
		StringBuilder sb = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			int h = (buf[i] & 0xf0) >> 4;
			int l = buf[i] & 0x0f;
			// Each nibble becomes one lower-case hex digit, e.g. 0xA5 gives "a5".
			sb.append((char)(h > 9 ? 'a' + h - 10 : '0' + h));
			sb.append((char)(l > 9 ? 'a' + l - 10 : '0' + l));
		}
		return sb.toString();
	}

}
