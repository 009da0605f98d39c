/*
 * Base for mail components whose headers come from properties: the constructor registers From, To,
 * Cc, Bcc, Subject, ContentTransferEncoding and AdditionalHeaders, and subclasses read them when
 * building a message. buildAdditionalHeadersList turns the AdditionalHeaders category into
 * unfolded MIME headers. addAttachment wraps each stream as a base64 attachment, taking its type
 * and file name from getContentInfo. The attachmentCount field is reset at the start of each
 * addAttachment call and raised for each generated name, so names are numbered from 1 within one
 * message, and the compiler checks that header names are ASCII.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.Attachment;
import com.pelvonia.asteria.util.inet.email.mime.AttributeEncodingPolicy;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeaderAttr;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SimpleMailerClientComponent extends MailerClientComponent
{

	public SimpleMailerClientComponent(int inputTypes, int numberOfInputStreams, int outputTypes) {
		super(inputTypes, numberOfInputStreams, outputTypes, false);
		// Field initializers run after super() and before this body, so the properties declared at
		// the end of the class already exist here.
		registProperty(fromProp);
			registProperty(toProp);
			registProperty(ccProp);
			registProperty(bccProp);
			registProperty(subjectProp);
			registProperty(cteProp);
			registProperty(additionalHeadersProp);
	}


	/**
	 * メールの一般的なヘッダを設定済みのMIMEヘッダのリストを生成します。
	 * property "AdditionalHeaders" が設定されていなければnullを返します。
	 * @return 追加のヘッダーのリスト
	 */
	protected List buildAdditionalHeadersList() {
		
		// With no headers configured, null is returned rather than an empty list, so callers must
		// accept null.
		if (additionalHeadersProp.size() == 0)
			return null;
		
		List list = new ArrayList();

		Iterator i = additionalHeadersProp.keySet().iterator();
		while(i.hasNext()){
			String name = (String)i.next();
			String value = additionalHeadersProp.getValue(name).strValue();
			// Headers with a null or empty value are left out.
			if (value == null || value.length() <=0)
				continue;
			try{
				// The encoding is chosen from the value, so non-ASCII values get an encoded
				// header.
				MimeHeader header = new MimeHeader(name, value, getEncodingForString(value));
				
				// ヘッダを折り返さない
				header.setFolding(false); 
				// With folding off, each additional header stays on one line.
				list.add(header);
			}catch(MimeException e){
				// A header that fails to build is only logged and left out, and the remaining
				// headers are still processed.
				e.printStackTrace();
			}
		}
		
		return list;
	}

	
	/**
	 * コンポーネントのコンパイラを取得します。
	 */
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}

	
	/**
	 * メールメッセージにStreamDataObject配列の各要素の文字列オブジェクトを添付して生成します。
	 * 各々の文字列を添付ファイルとする場合、添付ファイル名はAsteria-attached1.xmlのように連番となります。
	 * StreamDataのプロパティとして”FilePath”もしくは”MIMEType”があった場合、
	 * その値でファイル名、コンテントタイプを上書きします。
	 * メールメッセージに添付できない場合最初に検知できたもので例外を発行し処理をとりやめます。 
	 * @param msg	メールメッセージ 
	 * @param streams	添付する文字列のStreamDataObject配列
	 * @throws ComponentException
	 * @throws StreamException 
	 */
	protected void addAttachment(EmailMessage msg, StreamDataObject[] streams) throws ComponentException, StreamException {		
		// Resetting here restarts numbering for each message. For example, a MIME stream followed
		// by a CSV stream gives the CSV the name FILENAME_BASE + "1.csv", and the MIME stream no
		// name.
		attachmentCount = 0;
		for (int i = 0; i < streams.length; i++) {
			try {
				// The stream's full bytes become the attachment body, sent with base64 transfer
				// encoding.
				Attachment att = new Attachment(streams[i].byteValue());
				att.setContentEncoding("base64");

				ContentInfo info = getContentInfo(streams[i]);
				
				att.setContentType(info.contentType);
				
				// ファイル名(=Attachementのname)は一致しなくても良い
				if (info.filename != null){
					// Anonymous subclass rebuilds the header as "name: value; attr; ..." and folds
					// it only under the RFC2231 attribute policy; under any other policy the
					// header stays on one line.
					MimeHeader disposition = new MimeHeader("Content-Disposition","attachment"){	
						
						// 属性エンコードポリシーがRFC2231の場合のみ折り返す
						@Override
						public String toString() {
							
							StringBuilder ret = new StringBuilder(_name);
							ret.append(": ");
							ret.append(_value);
							for (MimeHeaderAttr mha : _attrs.values()) {
								ret.append("; ");
								ret.append(mha.toString());
							}
							if (MimeHeader.getAttributeEncodingPolicy() == AttributeEncodingPolicy.RFC2231){
								return fold(ret.toString());
							} else{
								return ret.toString();
							}
						}
						
					};

					// The file name attribute is encoded according to its own characters.
					disposition.addAttribute(new MimeHeaderAttr("filename",info.filename,getEncodingForString(info.filename)));
					att.addReplaceHeader(disposition);
				}

				msg.addAttachment(att);
			} 
			catch (MimeException e) {
				// The loop stops at the first stream that cannot be attached; attachments added
				// before it remain on the message.
				throw new ComponentException(e);
			}
		}
	}
	
	private static class ContentInfo{
		public String filename;		//null可
		public String contentType;

		public ContentInfo(String filename, String mimeType){
			this.filename = filename;
			this.contentType = mimeType;
		}
	}
	
	private int attachmentCount ;
	
	private String getNextFilenameBase(){
		// Pre-increment makes the first generated name end in 1.
		String base = FILENAME_BASE + Integer.toString(++ attachmentCount);
		return base;
	}
	
	/**
	 * ストリームの種類からの添付ファイルの付加情報を取得する
	 * @param stream
	 * @return ファイル名、コンテントタイプごとが含まれたContentInfoオブジェクト
	 */
	private ContentInfo getContentInfo(StreamDataObject stream){
		String fileName = null;
		String mimeType = null;
		
		// The first matching type wins, so the order of these checks decides the result for a
		// stream that is an instance of more than one.
		if (stream instanceof StreamDataMIME) {
			mimeType = "message/rfc822";
		}else if (stream instanceof StreamDataCSV) {
			fileName = getNextFilenameBase() + ".csv";
			mimeType = "text/plain";
		}else if (stream instanceof StreamDataFixedString) {
			fileName = getNextFilenameBase() + ".txt";
			mimeType = "text/plain";
		}else if (stream instanceof StreamDataHTML) {
			fileName = getNextFilenameBase() + ".html";
			mimeType = "text/html";
		}else if (stream instanceof StreamDataXML) {
			fileName = getNextFilenameBase() + ".xml";
			mimeType = "text/xml";
		}else if (stream instanceof StreamDataText) {
			fileName = getNextFilenameBase() + ".txt";
			mimeType = "text/plain";
		}else if (stream instanceof StreamDataParameterList) {
			fileName = getNextFilenameBase() + ".xml";
			mimeType = "text/xml";
		} else if (stream instanceof StreamDataRecord) {
			fileName = getNextFilenameBase() + ".xml";
			mimeType = "text/xml";
		} else {
			fileName = getNextFilenameBase() + ".bin";
			mimeType = "application/octet-stream";
		} 
		
		// A FilePath stream property replaces the name with its last path part, so
		// "/tmp/out/data.csv" gives "data.csv". The counter was already advanced, so later
		// generated names still skip that number.
		Value prop = stream.getStreamProperty("FilePath");
		if (prop != null){
			File file = new File(prop.strValue());
			fileName = file.getName();
		}

		// A MIMEType stream property replaces whatever content type the stream kind chose.
		prop = stream.getStreamProperty(MIME_TYPE_PROPERTY);
		if (prop != null)
			mimeType = prop.strValue();

		return new ContentInfo(fileName, mimeType);
	}


	/**
	 * Compiler that checks AdditionalHeaders names after compile. Each non-ASCII name is reported
	 * through onComponentError, and the loop goes on to check the rest.
	 */
	private class MyCompiler extends ComponentCompiler{
		public MyCompiler(){
			super(SimpleMailerClientComponent.this);
		}
		/* （非 Javadoc）
		 * @see com.pelvonia.asteria.flowengine2.flow.ComponentCompiler#postCompile()
		 */
		protected void postCompile(){
			// AdditionalHeadersのチェック
			Iterator iter = additionalHeadersProp.keySet().iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				if (!EncodingUtil.isAscii(key)){
					onComponentError(INVALID_ADDITIONAL_HEADER, key);
				}
			}
		}
	}


	protected StringProperty fromProp = new StringProperty(FROM_PROPERTY, true, true);
	protected StringProperty toProp = new StringProperty(TO_PROPERTY, true, true);
	protected StringProperty ccProp = new StringProperty(CC_PROPERTY);
	protected StringProperty bccProp = new StringProperty(BCC_PROPERTY);
	protected StringProperty subjectProp = new StringProperty(SUBJECT_PROPERTY);
	/**
	 * The transfer encoding defaults to quoted-printable when the property is not set.
	 */
	protected StringProperty cteProp = new StringProperty(CTE_PROPERTY, false, false,
		"quoted-printable");
	protected SimpleCategoryProperty additionalHeadersProp = new SimpleCategoryProperty(ADDITIONAL_HEADERS_PROPERTY);

	private static final String FROM_PROPERTY = "From";
	private static final String TO_PROPERTY = "To";
	private static final String CC_PROPERTY = "Cc";
	private static final String BCC_PROPERTY = "Bcc";
	private static final String SUBJECT_PROPERTY = "Subject";
	private static final String CTE_PROPERTY = "ContentTransferEncoding";
	private static final String ADDITIONAL_HEADERS_PROPERTY = "AdditionalHeaders";
	/**
	 * Error code passed to onComponentError for a non-ASCII header name.
	 */
	private static final int INVALID_ADDITIONAL_HEADER = 0x01;

	private static final String FILENAME_BASE = "Asteria-attached";
	
	private static final String MIME_TYPE_PROPERTY = "MIMEType";
	
}
