package com.pelvonia.asteria.monitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Member Information.
 */
public class MemberInfo implements Comparable<MemberInfo>
{

	private MemberID _id;
	private InetAddress _address;
	private short _groupno;
	private long _lasttime;

	/**
	 * Construct.
	 * 
	 * @param id ID buffer
	 * @param address Address
	 * @param groupno group number
	 */
	public MemberInfo(MemberID id, InetAddress address, short groupno)
	{
		_id = id;
		_address = address;
		_groupno = groupno;
		updateLastTime();
	}

	synchronized void updateLastTime()
	{
		_lasttime = System.currentTimeMillis();
	}

	/**
	 * Get ID.
	 */
	public synchronized MemberID getID()
	{
		return _id;
	}

	/**
	 * Get Address.
	 */
	public synchronized InetAddress getAddress()
	{
		return _address;
	}

	/**
	 * Get group number.
	 */
	public synchronized short getGroupNo()
	{
		return _groupno;
	}

	/**
	 * Set group number.
	 * 
	 * @param groupno group number
	 */
	public synchronized void setGroupNo(short groupno)
	{
		_groupno = groupno;
	}

	/**
	 * Master 여부를 구한다.
	 */
	public synchronized boolean isMaster()
	{
		return _groupno == 0;
	}

	/**
	 * Get the last time.
	 */
	public synchronized long getLastTime()
	{
		return _lasttime;
	}

	@Override
	public synchronized int hashCode()
	{
		return _id.hashCode();
	}

	@Override
	public synchronized boolean equals(Object o)
	{
		return (o instanceof MemberInfo) ? _id.equals(((MemberInfo) o)._id) : false;
	}

	@Override
	public synchronized int compareTo(MemberInfo o)
	{
		return _id.compareTo(o._id);
	}
	
	@Override
	public synchronized String toString()
	{
		return new StringBuilder()
			.append("MemberInfo{")
			.append("id=").append(_id.toString())
			.append(", ")
			.append("address=").append(_address.toString())
			.append(", ")
			.append("groupno=").append(_groupno)
			.append(", ")
			.append("lasttime=").append(new Date(_lasttime).toString())
			.append('}')
			.toString();
	}

	/**
	 * IP주소를 InetAddress 객체로 변환한다.
	 * 
	 * @param address IP 주소. 4 bytes인 경우 IPv4, 16 bytes인 경우 IPv6
	 * 
	 * @return InetAddress 객체
	 * @exception UnknownHostException Address 형태가 올바르지 않아 version을 알 수 없는 경우
	 */
	public static InetAddress convertAddress(byte[] address) throws UnknownHostException
	{
		return convertAddress(address, 0, address.length);
	}

	/**
	 * IP주소를 InetAddress 객체로 변환한다.
	 * 
	 * @param address IP 주소. 4 bytes인 경우 IPv4, 16 bytes인 경우 IPv6
	 * @param offset address 시작 offset
	 * @param length address 길이
	 * 
	 * @return InetAddress 객체
	 * @exception UnknownHostException Address 형태가 올바르지 않아 version을 알 수 없는 경우
	 */
	public static InetAddress convertAddress(byte[] address, int offset, int length)
		throws UnknownHostException
	{
		boolean bipv6 = length != 4;

		char separator = bipv6 ? ':' : '.';

		StringBuilder buff = new StringBuilder(16);

		for (int i = 0; i < length; i++) {
			// IPv6 groups are two bytes wide
			if (i != 0 && (!bipv6 || i % 2 == 0)) buff.append(separator);

			if (bipv6) {
				int h = (address[i + offset] & 0xf0) >> 4;
				int l = address[i + offset] & 0x0f;
				buff.append((char)(h > 9 ? 'a' + h - 10 : '0' + h));
				buff.append((char)(l > 9 ? 'a' + l - 10 : '0' + l));
			} else {
				if (address[i + offset] < 0) {
					buff.append(Integer.toString(address[i + offset] + 256));
				} else {
					buff.append(Byte.toString(address[i + offset]));
				}
			}
		}

		return InetAddress.getByName(buff.toString());
	}
}
