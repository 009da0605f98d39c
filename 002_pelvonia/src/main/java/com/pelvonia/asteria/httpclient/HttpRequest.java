/*
 * Holds an outgoing HTTP request (method, URL, optional encoding name, version, headers, body,
 * redirect and retry settings) and turns it into an Apache Commons HttpClient method object in
 * getApacheMethod. The body can be set whole, appended to, or parsed out of a raw buffer together
 * with headers by setHeadersPlusBody, which uses readLine and addHeader. The package-private copy
 * constructors build a request for another URL that reuses the source's method, version, headers
 * and redirect flag. The stored send-header text is only kept and returned here.
 */
package com.pelvonia.asteria.httpclient;

import com.pelvonia.asteria.usutils.MIMEHeaderUtility;
import com.pelvonia.asteria.usutils.URIEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * HTTP 요청 클래스 (http request) <br>
 * </br>
 *	사용법 <br>
 * </br>
 *
 *	1) HttpRequest h = new HttpRequest(HttpMethod.GET, (java.net.URL).uri, (java.string)encode); <br>
 */
public class HttpRequest {

  public HttpRequest(HttpMethod method, URL uri) {
    this(method, uri, DEFAULT_HTTP_VERSION);
  }

  public HttpRequest(HttpMethod method, URL uri, String encode) {
    this(method, uri, encode, DEFAULT_HTTP_VERSION);
  }

  public HttpRequest(HttpMethod method, URL uri, HttpVersion httpVersion) {
    this(method, uri, null, httpVersion);
  }

  /**
   * The other public constructors delegate here. Headers start empty, redirects are off and
   * retryCount is 0. A null encode means getApacheMethod uses the URL path as it is.
   */
  public  HttpRequest(HttpMethod method, URL uri, String encode, HttpVersion httpVersion) {
    this.method = method;
    this.uri = uri;
    this.encode = encode;
    this.httpVersion = httpVersion;

    this.headers =  new HttpHeaders();
    this.followsRedirects = false;
    this.retryCount = DEFAULT_RETRY_COUNT;
  }


  HttpRequest(HttpRequest request, URL uri) {
	  this(request, uri, null);
  }

  HttpRequest(HttpRequest request, URL uri, String encode) {
    this.method = request.method;
    this.uri = uri;
    this.encode = encode;
    this.httpVersion = request.httpVersion;

    // The HttpHeaders object is shared rather than copied, so a header added to either request
    // appears on both. The body is not carried over, retryCount goes back to 0 and
    // apacheRetryCount to 3.
    this.headers =  request.headers;
    this.followsRedirects = request.followsRedirects;
    this.retryCount = DEFAULT_RETRY_COUNT;
  }

  /*
   * Body 에 대한 Get / Set
   */

  public byte[] getBody() {
    return body;
  }

  public void setBody(byte[] body) {
    this.body = body;
  }

  /*
   * Append Body. if set to null, body is original.
   */

  public void appendBody(byte[] body) {
    // A null array on either side counts as length 0. For example, 3 existing bytes plus null
    // gives a new 3-byte copy. If both are null, the body becomes an empty array rather than null.
    int curSize = this.body != null ? this.body.length : 0;
    int thisSize = body != null ? body.length : 0;

    byte[] newBody = new byte[curSize + thisSize];

    int index = 0;
    if (this.body != null) {
      System.arraycopy(this.body, 0, newBody, index, curSize);
      index += curSize;
    }

    if (body != null)
      System.arraycopy(body, 0, newBody, index, body.length);

    this.body = newBody;
  }

  /*
   *헤더에 대한 Get / Set
   */

  public HttpHeaders getHeaders() {
    return headers;
  }

  public void setHeaders(HttpHeaders headers) {
    this.headers = headers;
  }

  /**
   * Append Headers.
   *
   * @param headers Headers to append to request.
   */

  public void appendHeaders(HttpHeaders headers) {
    // Requires headers to be non-null, which setHeaders(null) would break.
    this.headers.addHeaders(headers);
  }

  /**
   * 지정된 오프셋에서 시작하는 바이트 배열에서 라인을 읽습니다.
   * 라인은 CR LF 로 끝나야 합니다.
   *
   * @param buffer 라인을 포함하는 버퍼
   * @param offset 라인을 읽기 위한 오프셋
   * @return 문자열로 된 라인
   * @throws HttpException 구분 CR LF가 아닌 경우
   */

  private String readLine(byte[] buffer, int offset) throws HttpException {
    boolean sawCR = false;
    // A CR must be followed directly by LF. Two CRs in a row, an LF without a CR before it, or
    // reaching the end of the buffer without CRLF all throw.
    for (int i = offset; i < buffer.length; i++) {
      if (buffer[i] == HttpRequest.CR) {
        if (sawCR)
          throw new HttpException(HttpRequest.MALFORMED_REQUEST);
        else
          sawCR = true;
      } else if (buffer[i] == HttpRequest.LF) {
        if (sawCR) {
          // Subtracts 1 to drop the CR. For "ab\r\n" at offset 0 the LF is at i=3, giving 3-0-1=2
          // and the string "ab". The bytes are decoded with the platform default charset.
          int lineLength = i - offset - 1;
          return new String(buffer, offset, lineLength);
        } else
          throw new HttpException(HttpRequest.MALFORMED_REQUEST);
      } else
        sawCR = false;
    }

    throw new HttpException(HttpRequest.MALFORMED_REQUEST);
  }

  /**
   * 이름과 값이 ':'로 구분되는 문자열에 지정된 대로 헤더를 추가합니다.
   *
   * @param header name: value 형식의 문자열
   */

  private void addHeader(String header) {
    // Splits at the first colon, so the value may itself contain colons: "Host: a:80" gives the
    // name "Host" and the value "a:80". Only the value is trimmed. A line without a colon is
    // ignored.
    int ndx = header.indexOf(':');
    if (ndx != -1)
      headers.addHeader(new HttpHeader(header.substring(0, ndx), header.substring(ndx + 1).trim()));
  }

  /**
   * 바이트 배열을 구문 분석하여 헤더와 본문을 채웁니다.
   * CR LF CR LF가 헤더와 바디 사이의 구분자로 사용됩니다.
   *
   * @param buffer 헤더와 본문을 포함하는 버퍼
   * @throws HttpException 버퍼가 잘못 구성된 경우
   */

  public void setHeadersPlusBody(byte[] buffer) throws HttpException {
    int index = 0;
    ArrayList<String> headerLines = new ArrayList<String>();

    // Collects header lines until the empty line that ends the headers. After it, index points at
    // the first body byte. A last line that lacks CRLF makes readLine throw.
    while (index < buffer.length) {
      String aLine = this.readLine(buffer, index);
      // Moves past the line bytes and the CR LF that ends them.
      while (buffer[index] != HttpRequest.LF)
        index++;
      // Steps past the LF itself.
      index++;
      if (aLine.length() == 0)
        break;
      headerLines.add(aLine);
    }

    String currentHeader = new String();
    // A line starting with a space or tab continues the previous header. It is joined back with
    // CRLF and unfolded before being added. A continuation with no header before it throws.
    // charAt(0) is safe here because empty lines never reach the list.
    for (int i = 0; i < headerLines.size(); i++) {
      String aLine = headerLines.get(i);
      if ((aLine.charAt(0) == ' ') || (aLine.charAt(0) == '\t')) {
        if (currentHeader.length() == 0)
          throw new HttpException(HttpRequest.MALFORMED_REQUEST);
        currentHeader = currentHeader + HttpRequest.CRLF + aLine;
      } else {
        if (currentHeader.length() > 0)
          addHeader(MIMEHeaderUtility.unfold(currentHeader));
        currentHeader = aLine;
      }
    }
    if (currentHeader.length() > 0)
      addHeader(MIMEHeaderUtility.unfold(currentHeader));

    // Every byte after the blank line is the body. If none remain, any body already set is kept.
    int bodyLength = buffer.length - index;
    if (bodyLength > 0) {
      byte[] body = new byte[bodyLength];
      System.arraycopy(buffer, index, body, 0, bodyLength);
      this.setBody(body);
    }
  }

  /*
   * HTTP  Version <br>
   *
   * Get / Set <br>
   */

  public HttpVersion getHttpVersion() {
    return httpVersion;
  }

  public void setHttpVersion(HttpVersion httpVersion) {
    this.httpVersion = httpVersion;
  }

  /*
   * The request method. <br>
   */

  public HttpMethod getMethod() {
    return method;
  }

  public void setMethod(HttpMethod method) {
    this.method = method;
  }

  /*
   * The url to request. (URL)<br>
   */

  public URL getUri() {
    return uri;
  }

  public void  setUri(URL url)  {
	this.uri = url;
  }

  /**
   * URL follows redirect
   *
   * @default false
   */

  public boolean getFollowsRedirects() {
    return followsRedirects;
  }

  public void setFollowsRedirects(boolean followsRedirects) {
    this.followsRedirects = followsRedirects;
  }

  /**
   * 이 요청의 내용으로 Apache HttpClient 의 메소드 객체를 만든다. <br>
   * GET / DELETE 에 본문이 있으면 본문을 보낼 수 있는 메소드를 사용한다. <br>
   */

  org.apache.commons.httpclient.HttpMethod getApacheMethod() {
    HttpMethodBase ret = null;
    String url = null;
    // With encode set, the path and query from getFile are percent-encoded only if they contain a
    // character outside printable ASCII 0x20–0x7E, so "/a?b=c" passes unchanged. An empty path
    // fails the "+" match and is encoded. If the charset is unsupported, the raw path is used.
    if (encode != null) {
      try {
        if(!uri.getFile().matches("^[\\u0020-\\u007E]+$")) {
        	url = URIEncoder.encodeURI(uri.getFile(), encode);
        } else {
        	url = uri.getFile();
        }
        
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        url = uri.getFile();
      }
    } else {
      url = uri.getFile();
    }
    /*
     * GET METHOD / DELETE METHOD 의 파라메터 처리
     */
    if (method == HttpMethod.GET) {
      // A null or empty body gives a plain GetMethod. Otherwise an anonymous WithBodyMethod whose
      // getName returns GET carries the body as an entity. DELETE below follows the same pattern.
      if (body == null || body.length <= 0)
        ret = new GetMethod(url);
      else {
    	WithBodyMethod Body_attach_GetMethod = null;
        Body_attach_GetMethod = new WithBodyMethod(url) {
          @Override
          public String getName() {
            return HttpMethod.GET.toString();
          }
        };
        Body_attach_GetMethod.setRequestEntity(new ByteArrayRequestEntity(body));
        ret = Body_attach_GetMethod;
      }
    } else if (method == HttpMethod.DELETE) {
      if (body == null || body.length <= 0)
        ret = new DeleteMethod(url);
      else {
        WithBodyMethod Body_attach_DeleteMethod = null;
        Body_attach_DeleteMethod = new WithBodyMethod(url) {
          @Override
          public String getName() {
            return HttpMethod.DELETE.toString();
          }
        };
        Body_attach_DeleteMethod.setRequestEntity(new ByteArrayRequestEntity(body));
        ret = Body_attach_DeleteMethod;
      }
    } else if (method == HttpMethod.POST) {
      // POST and PUT attach an entity whenever body is non-null, even when it has zero length.
      ret = new PostMethod(url);
      if (body != null)
        ((PostMethod) ret).setRequestEntity(new ByteArrayRequestEntity(body));
    } else if (method == HttpMethod.PUT) {
      ret = new PutMethod(url);
      if (body != null)
        ((PutMethod) ret).setRequestEntity(new ByteArrayRequestEntity(body));
    } else {
    	// Any other method name is passed through as text by AnyNameAcceptMethod, with the body
    	// attached if present.
    	AnyNameAcceptMethod anyNameMethod  = new AnyNameAcceptMethod(url,method.toString());
    	if(body != null){
    		anyNameMethod.setRequestEntity(new ByteArrayRequestEntity(body));
    	}
        ret = anyNameMethod;
    }  if (ret != null) {
      // followsRedirects is applied only to GET with a null body. A non-null empty array (for
      // example from appendBody) skips this, and other methods keep the library default.
      if ((method == HttpMethod.GET) && (body == null))
        ret.setFollowRedirects(followsRedirects);

      HttpMethodParams params = ret.getParams();
      // Switches the method's parameters to lenient protocol handling.
      params.makeLenient();

      // Only HTTP_11 sets the version explicitly. Any other value leaves the library default in
      // place.
      if (httpVersion == HttpVersion.HTTP_11)
        params.setVersion(org.apache.commons.httpclient.HttpVersion.HTTP_1_1);

      // Copies every header in list order onto the Apache method.
      Iterator<NameValuePair> iter = headers.iterator();
      while (iter.hasNext()) {
        HttpHeader header = (HttpHeader) iter.next();
        ret.addRequestHeader(header.getName(), header.getValue());
      }

      DefaultHttpMethodRetryHandler httpMethodRetryHandler;
      // Retries up to apacheRetryCount times, and the true flag retries even after the request was
      // fully sent. retryCount is separate and is only stored by this class.
      httpMethodRetryHandler = new DefaultHttpMethodRetryHandler(apacheRetryCount, true);
      params.setParameter(HttpMethodParams.RETRY_HANDLER, httpMethodRetryHandler);
    }
    return ret;
  }

  // 재시도 횟수
  public int getRetryCount() {
    return retryCount;
  }


  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }


  public int getApacheRetryCount() {
    return apacheRetryCount;
  }

  public void setApacheRetryCount(int cnt) {
    this.apacheRetryCount = cnt;
  }

  // 表示是否將發送的request內容儲存下來
  public boolean isStoreSendHeaders() {
    return storeSendHeaders;
  }

  public void setStoreSendHeaders(boolean b) {
    this.storeSendHeaders = b;
  }

  // 發送的request內容
  public String getSendHeaders() {
    return sendHeaders;
  }

  /**
   * Package-private, so only code in this package records the sent request text.
   */
  void setSendHeaders(String s) {
    this.sendHeaders = s;
  }

  private static HttpVersion DEFAULT_HTTP_VERSION = HttpVersion.HTTP_11;

  private HttpMethod method;
  private URL uri;
  private String encode;

  private HttpVersion httpVersion;
  private HttpHeaders headers;
  private byte[] body;
  private boolean followsRedirects;
  private int retryCount;
  /**
   * Defaults to 3 retries inside HttpClient, while retryCount defaults to 0.
   */
  private int apacheRetryCount = 3;

  private boolean storeSendHeaders = false;
  private String  sendHeaders;

  private final static char CR = '\r';
  private final static char LF = '\n';
  private final static String CRLF = "\r\n";
  private final static String MALFORMED_REQUEST = "Malformed Http request";
  private final static int DEFAULT_RETRY_COUNT = 0;

}
