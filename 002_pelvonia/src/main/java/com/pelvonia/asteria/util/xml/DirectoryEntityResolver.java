package com.pelvonia.asteria.util.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>Description: 파일로 부터 엔터티를 검색하는 구현</p>
 * <p>Function: 파일로부터 엔터티를 읽어들이는 기능을 제공한다.</p>
 * 
 */
public class DirectoryEntityResolver implements EntityResolver, Cloneable
{
	private List<File> _dirList = new ArrayList<File>();

	/**
	 * 생성자.
	 * 
	 * @param dtdpath DTD 경로
	 */
	public DirectoryEntityResolver(String dtdpath)
	{
		this(new File(dtdpath));
	}

	/**
	 * 생성자.
	 * 
	 * @param dtdpath DTD 경로
	 */
	public DirectoryEntityResolver(File dtdpath)
	{
		addDirectory(dtdpath);
	}

	/**
	 * 리졸버에 DTD 디렉토리를 추가한다.
	 * 
	 * @param dir 디렉토리
	 */
	public void addDirectory(File dir)
	{
		_dirList.add(dir);
	}

	/**
	 * 리졸버가 가진 DTD 디렉토리 경로들을 리턴한다.
	 * 
	 * @return 디렉토리 목록
	 */
	public List<File> getDirectories()
	{
		return _dirList;
	}
	
	/**
	 * EntityResolver 인터페이스의 구현. 디렉토리 경로를 이용해서
	 * 파일에서 엔터티 스트림을 열어 리턴.
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		File f = new File(systemId);
		if (!f.isAbsolute()) {
			for (int i = 0 ; i < _dirList.size() ; i++) {
				File candidate = new File(_dirList.get(i), systemId);
				if (candidate.exists()) {
					f = candidate;
					break;
				}
			}
		}
		return new InputSource(new BufferedInputStream(new FileInputStream(f)));
	}
	
	public Object clone()
	{
		try {
			DirectoryEntityResolver ret = (DirectoryEntityResolver)super.clone();
			ret._dirList = new ArrayList<File>(_dirList);
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
}
