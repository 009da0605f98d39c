/*
 * Builds one MIME message from the component's input streams and property settings and emits it as
 * a single MIME output stream. execute first splits ContentType into media and sub type, then
 * resolves the charset and transfer encoding from the MIMEType choice. It then picks one of two
 * bodies: a single part when exactly one stream of a type other than 128 arrives, or a multipart
 * body with one child per stream, and the content type must be multipart in exactly that second
 * case. Headers from the MIMEHeader category are applied last, and MIMEException failures are
 * rethrown as ComponentException.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.MIMEConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.SimpleParser;
import com.pelvonia.imime.UnstructuredParser;

import java.io.File;
import java.util.Iterator;

/**
 * MIMEEncoderコンポーネント
 */
public class MIMEEncoderComponent extends SimpleComponent
{
    public static final String COMPONENT_NAME = "MIMEEncode";
    
    // 例外メッセージID低位
    private static final String CONVERT_CRLF        = "1";
    private static final String INVALID_CONTENT_TYPE= "2";

    /**
     * Enum label that selects the HTTP flavour; any other label, here only MAIL, makes execute use
     * TYPE_MIME.
     */
    private static final String HTTP_STR = "(default)";
    private static final String SMTP_STR = "MAIL";

    
    public String getComponentName()
    {
        return COMPONENT_NAME;
    }
  
    public String getLicenseStr()
    {
        return "plan-coreplus";
    }

    private EnumProperty        _mimeType              = new EnumProperty("MIMEType", true, false, HTTP_STR);
    private StringProperty      _contentType           = new StringProperty("ContentType", true, true);
    /**
     * The literal "(none)" is treated like an unset value, both here and for
     * ContentTransferEncoding, and makes execute fall back to its defaults.
     */
    private StringProperty      _charSet               = new StringProperty("ContentTypeCharset", false, true);
    private StringProperty      _contentTransferEncoding = new StringProperty("ContentTransferEncoding", false, true);
    /**
     * Used only on the single-part path, as the attachment filename; multipart children take their
     * names from their own streams.
     */
    private StringProperty      _filename              = new StringProperty("Filename", false, true);
    /**
     * Free-form header name/value pairs added after all computed headers; entries whose value is
     * null are skipped.
     */
    private SimpleCategoryProperty _headers            = new SimpleCategoryProperty("MIMEHeader");
    
    /**
     * コンストラクタ
     */
    public MIMEEncoderComponent()
    {
        //--- 入出力仕様
        getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
        // Any number of links is accepted; execute relies on the resulting stream count to choose
        // single-part or multipart output.
        getInputConnector().setAcceptType(1023);
        getInputConnector().setAcceptContainer(true);
        getInputConnector().setExpandContainer(true);
        getOutputConnector().setAcceptType(128);

        //--- MIMEType
        _mimeType.addEnumeration(HTTP_STR);
        _mimeType.addEnumeration(SMTP_STR);
        registerProperty(_mimeType);
  
        //--- ContentType
        registerProperty(_contentType);

        //--- ContentTypeCharSet
        registerProperty(_charSet);

        //--- ContentTransferEncoding
        registerProperty(_contentTransferEncoding);
  
        //--- Filename
        registerProperty(_filename);

        //--- Headers
        registerProperty(_headers);
    }

    /**
     * Returns true after setting the output stream; both content-type validation failures throw
     * before any Part is created.
     */
    public boolean execute(ExecuteContext context) throws FlowException
    {
        // MIMETypeの取得
        StreamDataMIME.Type mimeType;
        mimeType = (_mimeType.strValue().equals(HTTP_STR)) ?
            StreamDataMIME.TYPE_HTTP : StreamDataMIME.TYPE_MIME;

        // ContentType
        String mediaType;
        String subType;
        // Splits at the first slash: "text/plain" gives idx 4, media type "text" and sub type
        // "plain". "text/", "/xml" or a value without a slash leaves one side empty or idx at -1,
        // and throws. The assignments inside the condition run only when the earlier tests pass,
        // which is why both locals are definitely set after the if.
        int idx = _contentType.strValue().indexOf('/');
        if (idx == -1 ||
            (mediaType = _contentType.strValue().substring(0, idx)).length() == 0 ||
            (subType = _contentType.strValue().substring(idx + 1)).length() == 0)
        {
            throw new ComponentException(getMessage(INVALID_CONTENT_TYPE, _contentType.strValue()));
        }

        // CharSet
        String charset = null;
        if (!_charSet.isNull() && !_charSet.strValue().equals("(none)"))
        {
            charset = _charSet.strValue();
        }
        else
        {
            if (mediaType.equalsIgnoreCase("text") || subType.equalsIgnoreCase("xml"))
            {
                charset = (mimeType == StreamDataMIME.TYPE_HTTP) ?
                    MIMEConverter.HTTP_CHARSET_DEFAULT : MIMEConverter.MIME_CHARSET_DEFAULT;
            }
            else if (subType.equalsIgnoreCase("json"))
            {
                charset = "utf-8";
            }
        }
  
        // ContentTransferEncoding of Part
        String contentTransferEncoding = null;
        // Only the mail flavour carries a Content-Transfer-Encoding. For HTTP it stays null, so
        // the header is never added; for mail an unset or "(none)" value falls back to 7bit.
        if (mimeType == StreamDataMIME.TYPE_MIME)
        {
            if (!_contentTransferEncoding.isNull() && !_contentTransferEncoding.strValue().equals("(none)"))
            {
                contentTransferEncoding = _contentTransferEncoding.strValue();
            }
            else
            {
                contentTransferEncoding = "7bit";
            }
        }
  
        // デバッグ情報の出力
        if (context.isDebugEnabled())
        {
            context.debug(_mimeType.getName() + ": " + mimeType);
            context.debug(_contentType.getName() + ": " + mediaType + "/" + subType);
            context.debug(_charSet.getName() + ": "+ charset);
            context.debug(_contentTransferEncoding.getName() + ": " + contentTransferEncoding);
        }
        
        // 送信ストリーム取得
        StreamDataObject[] streams = getInputConnector().getStreamArray();
  
        // 単一パートにするかどうか
        boolean bSinglePart = streams.length == 1 && streams[0].getType() != 128;
        // The content type must be multipart exactly when output is multipart. Two streams with
        // text/plain give false == false and throw, and one plain stream with multipart/mixed
        // gives true == true and throws too. An empty stream array counts as multipart, so it
        // needs a multipart type and yields a part with no children.
        if (bSinglePart == mediaType.equalsIgnoreCase("multipart"))
        {
            throw new ComponentException(getMessage(INVALID_CONTENT_TYPE, _contentType.strValue()));
        }
  
        //------------------------
        // MIME変数生成
        //------------------------
        int option = 94;
        // The HTTP flavour adds flag 0x20 to the base option set passed to Part.
        if (mimeType == StreamDataMIME.TYPE_HTTP)
            option |= 0x20;
        
        try
        {
            // Part取得
            Part part = new Part(option);
  
            // Content-Typeヘッダ追加
            ContentTypeParser contentType = new ContentTypeParser(mediaType, subType);
            if (!bSinglePart)
            {
                // A fresh UUID per run serves as the boundary, so repeated executions produce
                // different separators.
                contentType.setParameter("boundary", new UUID().toString());
            }
            if (charset != null)
            {
                contentType.setParameter("charset", charset);
                part.setHeaderCharset(charset);
            }
            else
            {
                // Without a charset, header text still gets a charset: utf-8 for HTTP or
                // iso-2022-jp for mail. Each multipart child repeats the same fallback.
                part.setHeaderCharset((mimeType == StreamDataMIME.TYPE_HTTP) ? "utf-8" : "iso-2022-jp");
            }
            part.setField("Content-Type", contentType);
  
            // Mediatypeがmultipart以外のときのみヘッダ追加
            if (bSinglePart)
            {
                // Content-Transfer-Encodingヘッダ追加
                if (contentTransferEncoding != null)
                {
                    part.setField("Content-Transfer-Encoding", new UnstructuredParser(contentTransferEncoding));
                }
        
                // Content-Dispositionヘッダ追加
                if (!_filename.isNull())
                {
                    String param = "attachment";
                    ContentDispositionParser contentDisposition = new ContentDispositionParser(param);
                    contentDisposition.setParameter("filename", _filename.strValue());
                    part.setField("Content-Disposition", contentDisposition);
                }
            }
  
            if (bSinglePart)
            {
                StreamDataObject stream = streams[0];
                if (stream instanceof StreamDataText)
                {
                    String str = stream.strValue();
                    // Line-ending conversion applies only to mail output whose media type is
                    // exactly lower-case "text"; this comparison is case-sensitive, unlike the
                    // checks above.
                    if (mimeType == StreamDataMIME.TYPE_MIME && mediaType.equals("text"))
                    {
                        int len = str.length();
                        str = MIMEConverter.convertCRLF(str);
                        // A change in length is the only signal used to log that line endings were
                        // rewritten.
                        if (len != str.length())
                        {
                            context.debugInfo(getMessage(CONVERT_CRLF));
                        }
                    }
                    part.setBodyText(str);
                }
                else
                {
                    // Non-text streams go into the body as raw bytes rather than as text.
                    part.setBody(new ByteBuffer(stream.byteValue()));
                }
            }
            else
            {
                // MIMEConverterの生成 Part変換
                MIMEConverter converter = new MIMEConverter(mimeType);
                // Counts only unnamed streams, so generated names stay consecutive: unnamed, named
                // and unnamed streams yield Asteria-Stream1, the given name and Asteria-Stream2,
                // each with the extension for its stream type. Streams of type 128 get no
                // Content-Disposition and do not advance the counter.
                int fileIndex = 0;
  
                for (int i = 0; i < streams.length; i++)
                {
                    // Each child takes the component-wide charset, or the flavour fallback, as its
                    // header charset.
                    Part child = converter.toPart(streams[i]);
                    if (charset != null)
                    {
                        child.setHeaderCharset(charset);
                    }
                    else
                    {
                        child.setHeaderCharset((mimeType == StreamDataMIME.TYPE_HTTP) ? "utf-8" : "iso-2022-jp");
                    }
  
                    // 添付ファイル名ヘッダの追加
                    if (streams[i].getType() != 128)
                    {
                        // ファイル名取得
                        String filename = streams[i].getFileName();
                        if (filename == null)
                        {
                            fileIndex++;
                            filename = "Asteria-Stream" + fileIndex + StreamUtil.getFileExtension(streams[i].getType());
                        }
                        else
                        {
                            File file = new File(filename);
                            // Only the last path component is kept, so "dir/report.csv" becomes
                            // "report.csv" in the filename parameter.
                            filename = file.getName();
                        }
  
                        // Content-Dispositionヘッダ
                        String param = "attachment";
                        ContentDispositionParser contentDisposition = new ContentDispositionParser(param);
                        contentDisposition.setParameter("filename", filename);
                        child.setField("Content-Disposition", contentDisposition);
                    }
  
                    // 添付パートの追加
                    part.appendPart(child);
                }
            }
    
            // ヘッダを登録
            Iterator<String> it = _headers.keySet().iterator(); 
            while (it.hasNext())
            {
                String key = it.next();
                Value v = _headers.getValue(key);
        
                if (!v.isNull())
                    part.setField(key, new SimpleParser(v.strValue(), true));
            }
  
            // 結果をコンテナにセットする
            setOutputStream(new StreamDataMIME(part, mimeType));
                
            return true;
        }
        catch (MIMEException e)
        {
            // ERROR
            e.printStackTrace();
            // The library error code is offset by 8000 to pick the message, so code 3 looks up
            // message 8003.
            throw new ComponentException(ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
        }
    }
}
