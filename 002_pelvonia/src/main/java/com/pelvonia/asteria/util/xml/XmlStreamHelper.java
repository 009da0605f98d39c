package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByByte;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByString;
import com.pelvonia.ipex.stream.OutputStream;
import com.pelvonia.ipex.stream.OutputStreamByByte;
import com.pelvonia.ipex.stream.OutputStreamByFile;
import com.pelvonia.ipex.stream.OutputStreamByString;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Xml Stream Helper
 * <p>이 클래스는 인코딩된 Stream를 대상으로 IPEX-XML의 사용을 쉽게 한다.
 */
public class XmlStreamHelper
{
    /**
     * This is the single shared instance. The class has no instance fields, so all callers use
     * this one object.
     */
    private static XmlStreamHelper _instance = new XmlStreamHelper();

    public static XmlStreamHelper getInstance() { return _instance; }


    /**
     * 파일을 읽어 xml document 를 생성한다.
     *
     * @param filename 대상 xml 파일 명
     * @return Document 생성된 xml document.
     */
    public Document readXmlByFile(String filename)
    throws IOException
    { return readXmlByFile(filename,0,null,null); }

    /**
     * 파일을 읽어 xml document 를 생성한다.
     *
     * @param filename 대상 xml 파일 명
     * @param options XMLReader의 option
     * @param errorHandler XMLReader의 errorHandler
     * @param resolver XMLReader의 resolver
     * @return Document 생성된 xml document.
     */
    public Document readXmlByFile(String filename,int options,DOMErrorHandler errorHandler,EntityResolver resolver)
    throws IOException
    {
        // The stream is closed in finally, whether reading returns or throws.
        InputStreamByFile in = new InputStreamByFile(filename);
        try { return readXml(in,options,errorHandler,resolver); }
        finally { in.close(); }
    }

    /**
     * string 으로 문서를 읽어 xml document 를 생성한다.
     *
     * @param xml 대상 xml 문서 string
     * @return Document 생성된 xml document.
     */
    public Document readXmlByString(String xml)
    throws IOException
    { return readXmlByString(xml,0,null,null); }

    /**
     * string 으로 문서를 읽어 xml document 를 생성한다.
     *
     * @param xml 대상 xml 문서 string
     * @param options XMLReader의 option
     * @param errorHandler XMLReader의 errorHandler
     * @param resolver XMLReader의 resolver
     * @return Document 생성된 xml document.
     */
    public Document readXmlByString(String xml,int options,DOMErrorHandler errorHandler,EntityResolver resolver)
    throws IOException
    {
        InputStreamByString in = new InputStreamByString(xml);
        try { return readXml(in,options,errorHandler,resolver); }
        finally { in.close(); }
    }

    /**
     * byte array 로 문서를 읽어 xml document 를 생성한다.
     *
     * @param xml 대상 xml 문서 byte array
     * @param encoding 인코딩 방식
     * @return Document 생성된 xml document.
     */
    public Document readXmlByByte(byte[] xml,String encoding)
    throws IOException
    {
        if (encoding == null) return readXmlByByte(xml,0,null,null);
        return readXmlByString(new String(xml,encoding),0,null,null);
    }

    /**
     * byte array 로 문서를 읽어 xml document 를 생성한다.
     *
     * @param xml 대상 xml 문서 byte array
     * @param options XMLReader의 option
     * @param errorHandler XMLReader의 errorHandler
     * @param resolver XMLReader의 resolver
     * @return Document 생성된 xml document.
     */
    public Document readXmlByByte(byte[] xml,int options,DOMErrorHandler errorHandler,EntityResolver resolver)
    throws IOException
    {
        InputStreamByByte in = new InputStreamByByte(xml);
        try { return readXml(in,options,errorHandler,resolver); }
        finally { in.close(); }
    }

    /**
     * stream 으로 문서를 읽어 xml document 를 생성한다.
     *
     * @param in 대상 xml 문서 stream
     * @param options XMLReader의 option
     * @param errorHandler XMLReader의 errorHandler
     * @param resolver XMLReader의 resolver
     * @return Document 생성된 xml document.
     */
    public Document readXml(InputStream in,int options,DOMErrorHandler errorHandler,EntityResolver resolver)
    {
        // options and errorHandler go straight to the reader. The short overloads pass 0 and null.
        XMLReader reader = new XMLReader(in,options,errorHandler);
        // The resolver is optional. When it is null, the reader keeps its own default entity
        // resolution.
        if (resolver != null) reader.setEntityResolver(resolver);
        // Callers such as convertXmlEncoding check the returned document for null.
        Document doc = reader.read();
        return doc;
    }

    /**
     * document를 encoding 방식에 맞게 지정한 xml 파일로 저장한다.
     *
     * @param doc saving 대상 xml document
     * @param filename 저장 대상 xml 파일 명
     * @param encoding 인코딩 방식
     * @return boolean saving 성공 여부
     */
    public boolean writeXmlByFile(Document doc,String filename,String encoding)
    throws IOException
    {
        // The encoding is given both to the file stream and to the writer, so the written bytes
        // and the declared encoding match.
        OutputStreamByFile out = new OutputStreamByFile(filename,encoding);
        try { return writeXml(out,doc,encoding); }
        finally { out.close(); }
    }

    /**
     * document를 encoding 방식에 맞게 byte array로 저장한다.
     *
     * @param doc saving 대상 xml document
     * @param encoding 인코딩 방식
     * @return byte[] encoding 되어저장 된 byte array
     */
    public byte[] writeXmlByByte(Document doc,String encoding)
    throws IOException
    {
        OutputStreamByByte out = new OutputStreamByByte(encoding);
        try {
            // If the write fails, null is returned instead of a partial buffer. The buffer is read
            // before the finally block closes the stream.
            if (!writeXml(out,doc,encoding)) return null;
            return out.getBuffer();
        }
        finally { out.close(); }
    }

    /**
     * document를 set encoding 방식으로 String으로 저장한다.
     *
     * @param doc saving 대상 xml document
     * @return String 저장 된 String
     */
    public String writeXmlByString(Document doc)
    throws IOException
    {
        OutputStreamByString out = new OutputStreamByString();
        try {
            // If the write fails, null is returned instead of a partial string. The string is
            // taken before the finally block closes the stream.
            if (!writeXml(out,doc,"")) return null;
            return out.getString();
        }
        finally { out.close(); }
    }

    /**
     * document를 set encoding 방식으로 세팅 된 stream 으로 저장한다.
     *
     * @param out 저장 대상 stream
     * @param doc saving 대상 xml document
     * @param encoding 인코딩 방식
     * @return boolean Write 성공 실패 여부
     */
    public boolean writeXml(OutputStream out,Document doc,String encoding)
    {
        XMLWriter writer = new XMLWriter(out,encoding,true);
        return writer.write(doc);
    }

    /**
     * xml string 을 해당 인코딩 방식으로 byte array로 변환한다.
     *
     * @param xml 변환 대상 xml string
     * @param encoding 인코딩 방식
     * @return byte[] 인코딩 된 byte array
     */
    public byte[] toBytes(String xml,String encoding)
    throws IOException
    {
        // The text is parsed and then serialized again, so the output is the writer's form of the
        // document rather than the original text. Malformed input fails at the parse step.
        Document doc = readXmlByString(xml);
        return writeXmlByByte(doc,encoding);
    }

    /**
     * xml byte array 를 해당 인코딩 방식으로 변환한다.
     *
     * @param xml 변환 대상 xml byte array
     * @param fromEncoding xml byte array 의 인코딩 방식
     * @param toEncoding 변환 대상 인코딩 방식
     * @param options XMLReader의 option
     * @param errorHandler XMLReader의 errorHandler
     * @param resolver XMLReader의 resolver
     * @return byte[] 변환된 인코딩 된 byte array
     */
    public byte[] convertXmlEncoding(byte[] xml, String fromEncoding, String toEncoding, int options,
        DOMErrorHandler errorHandler, EntityResolver resolver )
    throws IOException
    {
        Document doc = (fromEncoding == null)
            ? readXmlByByte(xml,options,errorHandler,resolver)
            : readXmlByString(new String(xml,fromEncoding),options,errorHandler,resolver);
        // If parsing yields no document, null is returned and no write is attempted.
        if (doc != null) return writeXmlByByte(doc,toEncoding);
        else return null;
    }
}
