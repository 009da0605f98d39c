package com.pelvonia.asteria.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream Class<br>
 * 이전 버전의 StreamDataObject 로 직렬화된 데이터를 읽기 위한 입력 스트림
 **/
public class ObjectInputStreamForStreamDataObject extends ObjectInputStream
{
	
	// 이전 버전 serial number
	private static final long OLD_VERSION_SID = -104230243413172098L;
	
	/**
	 * 기본 생성자
	 * @throws IOException IO 예외
	 * @throws SecurityException 보안 예외
	 **/
	public ObjectInputStreamForStreamDataObject() throws IOException, SecurityException
	{
		// nothing
	}

	/**
	 * 입력 스트림 생성자
	 **/
	public ObjectInputStreamForStreamDataObject(InputStream in) throws IOException
	{
		super(in);
	}

	/**
	 * 입력 스트림에서 클래스 디스크립터 읽기<br>
	 * 이전 버전의 StreamDataObject 디스크립터이면 현재 클래스의 디스크립터로 대체
	 * 
	 * @return 클래스 객체
	 * @throws ClassNotFoundException 클래스를 찾을 수 없는 예외
	 * @throws IOException IO 예외
	 **/
	@Override
	public ObjectStreamClass readClassDescriptor() throws ClassNotFoundException, IOException
	{
		// A StreamDataObject descriptor carrying the old serialVersionUID is replaced by the
		// descriptor of the class loaded now, so the UID mismatch does not fail deserialization.
		// Any other class or UID passes through unchanged.
		ObjectStreamClass sc = super.readClassDescriptor();
		if (sc.getName().equals("com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject")
				&& sc.getSerialVersionUID() == OLD_VERSION_SID)
		{
			sc = ObjectStreamClass.lookup(
					Class.forName("com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject"));
		}
		return sc;
	}

}
