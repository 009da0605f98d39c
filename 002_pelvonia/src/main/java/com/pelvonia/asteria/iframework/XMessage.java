package com.pelvonia.asteria.iframework;

import com.pelvonia.ipex.dom.DocumentImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByStream;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.NodeList;

/**
 * <p>Title: XMessage.java</p>
 * <p>Description: XMessage File Helper</p>
 */

public class XMessage
{
	protected DocumentImpl _xmessageDocument = null; 
	/**
	 * Outer key is the type name, inner key is the integer error code.
	 */
	protected Hashtable<String, Hashtable<Integer, XMsgInfo> > _messages = null;

	/**
	 * <br>Method Name : XMessage.<init></br>
	 * <br>Input parameter : String</br>
	 * <br>Reads the messages from the file at the given path</br>
	 */
	public XMessage( String path ) throws FileNotFoundException
	{
		InputStreamByFile is = new InputStreamByFile( path );
		try
		{
			_messages = read( is );
		}
		finally
		{
			// The stream is closed even when parsing throws.
			is.close();
		}
	}

	public XMessage( InputStream stream )
	{
		InputStreamByStream is = new InputStreamByStream( stream );
		try
		{
			_messages = read( is );
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * <br>Method Name : XMessage.read()</br>
	 * <br>Return argument : Hashtable</br>
	 * <br>parsering xml file for xmessages</br>
	 */

	private Hashtable<String, Hashtable<Integer, XMsgInfo> > read( com.pelvonia.ipex.stream.InputStream stream )
	{
		XMLReader reader = new XMLReader( stream );
		// The document is kept in a field because readXMsg reads from it.
		_xmessageDocument = (DocumentImpl)reader.read();
		
		return readXMsg(); 
	}

	/**
	 * <br>Method Name : XMessage.readXMsg()</br>
	 * <br>Return argument : Hashtable</br>
	 * <br>Builds the message tables by type and code from the loaded document</br>
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Hashtable<Integer, XMsgInfo>> readXMsg()
	{
		Hashtable<String, Hashtable<Integer, XMsgInfo> > messages = new Hashtable<String, Hashtable<Integer,XMsgInfo>>();

		ElementImpl Eroot = (ElementImpl)_xmessageDocument.getDocumentElement(); // errorlist

		NodeList NLTemp = Eroot.selectNodes( "/errorlist/types/type/name" );
		for( int i=0;i<NLTemp.getLength();i++)
		{
			ElementImpl EITemp = (ElementImpl)NLTemp.item(i);
			String strType = EITemp.getText(); // type name
			// The type name is placed inside a quoted XPath literal, so it must not contain an
			// apostrophe.
			NodeList NLErrorTemp = Eroot.selectNodes( "/errorlist/errors/error/code[@type='"+strType+"']" );
			Hashtable<Integer, XMsgInfo> HT_TYPE = new Hashtable<Integer, XMsgInfo>();
			for( int j=0 ; j<NLErrorTemp.getLength(); j++)
			{
				ElementImpl EICodeTemp = (ElementImpl)NLErrorTemp.item(j);
				XMsgInfo xinfo = new XMsgInfo();
				xinfo.type = strType;
				String strCode = EICodeTemp.getText();
				// Code text must be a decimal int. Otherwise NumberFormatException aborts the
				// whole load.
				int iCode = Integer.parseInt(strCode);

				xinfo.code = iCode;
				xinfo.source = EICodeTemp.getAttribute("source");
				ElementImpl ELErrorTemp = (ElementImpl)EICodeTemp.getParentNode();
				ElementImpl ELMessageTemp = (ElementImpl)ELErrorTemp.selectSingleNode( "message" );
				xinfo.message = ELMessageTemp.getText();
				ElementImpl ELDescriptionTemp = (ElementImpl)ELErrorTemp.selectSingleNode( "description" );
				xinfo.description = ELDescriptionTemp.getText();
				// A repeated code within one type replaces the earlier entry.
				HT_TYPE.put( Integer.valueOf(iCode), xinfo );
			}
			// A repeated type name replaces the table built for the earlier one.
			messages.put( strType, HT_TYPE );
		}
		return messages;
	}
	
	/**
	 * <br>Method Name : XMessage.getInfo(String _strType,int _iCode)</br>
	 * <br>Input parameter : String,int</br>
	 * <br>Get error or information by type and code</br>
	 */
	public XMsgInfo getInfo( String _strType, int _iCode )
	{
		// Returns null when nothing is loaded, or when the type or code is unknown.
		XMsgInfo resInfo = null;
		if( _messages != null )
		{
			Hashtable<Integer, XMsgInfo> HTTemp = _messages.get( _strType );
			if( HTTemp != null )
			{
				resInfo = HTTemp.get( Integer.valueOf(_iCode) );
			}
		}
		return resInfo;
	}
}
