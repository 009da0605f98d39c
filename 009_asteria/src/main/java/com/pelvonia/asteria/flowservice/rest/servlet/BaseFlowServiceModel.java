package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * FlowService 자원 모델의 기본 부모 클래스
 *
 */
public abstract class BaseFlowServiceModel extends AbstractModel {

    public BaseFlowServiceModel(int method) {
        super(method);
    }

    /**
     * 메시지 획득
     *
     * @param code int 메시지 코드
     * @param objs String... 동적변수
     * @return String 메시지
     */
    protected String getMessage(int code, String... objs) {
        EngineInfo ei = EngineInfo.getInstance();

        // At most three dynamic values are passed on. With four or more, the final branch passes
        // only the code.
        if (objs.length == 3) {
            return ei.getMessage(code, objs[0], objs[1], objs[2]);
        } else if (objs.length == 2) {
            return ei.getMessage(code, objs[0], objs[1]);
        } else if (objs.length == 1) {
            return ei.getMessage(code, objs[0]);
        } else {
            return ei.getMessage(code);
        }
    }

    /**
     * 에러 결과 설정
     *
     * @param errType ErrorType 에러타입
     * @param message String 메시지
     * @return Document 에러 문서
     */
    protected Document getErrorDocument(Const.ErrorType errType, String message) {
        // Sets the HTTP status of the error on the context. The receiver in use must return a
        // Document from getErrorObject, or the cast fails.
        getContext().setStatus(errType.status());
        return (Document) getContext().getRestHandler().getReceiver().getErrorObject(errType, message);
    }

    protected Document getErrorDocument(Throwable cause) {
        // Any throwable is reported as a bad request, with its own message as the text.
        Const.ErrorType errType = Const.ErrorType.ERROR_BAD_REQUEST;
        getContext().setStatus(errType.status());
        return (Document) getContext().getRestHandler().getReceiver().getErrorObject(errType, cause.getMessage());
    }

    /**
     * 세션 생성
     *
     * @param context ContentsContext
     * @param lifetime long 세션생명주기
     * @return AsteriaSession 세션
     *
     * @throws AACException AAC 문제 발생
     */
    protected AsteriaSession createSession(ContentsContext context, long lifetime) throws AACException {
        // The session user is looked up through the authenticator for one-value keys, by the user
        // name held in the context.
        User user = getContext().getRestHandler().getKeyAuthenticator(1).getUser(context.getUserName());
        SessionManager sm = SessionManager.getInstance();
        AsteriaSession session = (AsteriaSession) sm.createSession(lifetime);
        session.setUser(user);
        return session;
    }

    /**
     * 세션 제거
     *
     * @param session AsteriaSession
     * @return boolean 세션삭제결과
     */
    protected boolean removeSession(AsteriaSession session) {
        return removeSession(session.getSessionId());
    }

    /**
     * 세션 제거
     *
     * @param sessionId String 세션 아이디
     * @return boolean 세션삭제결과
     */
    protected boolean removeSession(String sessionId) {
        SessionManager sm = SessionManager.getInstance();
        // Returns true only if the manager really held a session under this id.
        return sm.removeSession(sessionId) != null;
    }

    /**
     * 스트림 mime 목록
     *
     * @return Map<String, String>
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String> getStreamMimeTypeMap() {
        Object o = getContext().getServletContext().getAttribute("stream.mime.type");
        return (Map<String, String>) o;
    }

    /**
     * 스트림 mime 획득
     *
     * @param streamType int 스트림 타입
     * @return String 스트림 mime
     */
    protected String getStreamMimeType(int streamType) {
        return getStreamMimeType(StreamType.toString(streamType));
    }

    /**
     * 스트림 mime 획득
     *
     * @param streamType String 스트림 타입
     * @return String mime
     */
    protected String getStreamMimeType(String streamType) {
        Map<String, String> map = getStreamMimeTypeMap();
        // Falls back to application/octet-stream both when no map is registered in the servlet
        // context and when the type has no entry.
        String mt = (map == null) ? "application/octet-stream" : map.get(streamType);
        return (mt == null) ? "application/octet-stream" : mt;
    }

// ------------------------------------------------------------------------- //
//               인코딩/디코딩/URL Encode/URL Decode
// ------------------------------------------------------------------------- //

    /**
     * Base64 인코딩
     *
     * @param data byte[] 대상 데이터
     * @return byte[] 인코딩 결과 데이터
     */
    protected byte[] encodeBytes(byte[] data) throws IOException {
        return Encoder.encode(data, "base64");
    }

    /**
     * Base64 인코딩
     *
     * @param data byte[] 대상 데이터
     * @return String 결과 데이터
     * @throws IOException 인코딩 에러 발생
     */
    protected String encode(byte[] data) throws IOException {
        // The context's encoding turns the Base64 bytes into text.
        return encode(data, getContext().getEncoding());
    }

    /**
     * Base64 인코딩
     *
     * @param data byte[] 대상 데이터
     * @param enc String 코드셋
     * @return String 결과 데이터
     * @throws IOException 인코딩 에러 발생
     */
    protected String encode(byte[] data, String enc) throws IOException {
        return new String(Encoder.encode(data, "base64"), enc);
    }

    /**
     * Base64 디코딩
     *
     * @param data byte[] 대상 데이터
     * @return 디코딩 결과 데이터
     * @throws IOException 인코딩 에러 발생
     */
    protected byte[] decodeBytes(byte[] data) throws IOException {
        return Encoder.decode(data, "base64");
    }

    /**
     * Base64 디코딩
     *
     * @param data String 대상 데이터
     * @param enc String 코드셋
     * @return byte[] 결과 데이터
     * @throws IOException 인코딩 에러 발생
     */
    protected byte[] decode(String data, String enc) throws IOException {
        // The string is turned into bytes with enc first, so enc must match the charset the Base64
        // text was made in.
        return decodeBytes(data.getBytes(enc));
    }

    /**
     * URL 인코딩
     *
     * @param s String 대상 문장
     * @return String 인코딩 결과
     * @throws IOException UnsupportedEncodingException
     */
    protected String getURLEncode(String s, String enc) throws IOException {
        return URLEncoder.encode(s, enc);
    }

    /**
     * URL 디코딩
     *
     * @param s String 대상 문장
     * @return String 디코딩 결과
     * @throws IOException UnsupportedEncodingException
     */
    protected String getURLDecode(String s, String enc) throws IOException {
        return URLDecoder.decode(s, enc);
    }

    /**
     * 요청된 전문 획득
     *
     * @return byte[] 전문
     * @throws IOException 입출력오류 발생
     */
    protected byte[] getRequestedBytes() throws IOException {
        return getRequestedBytes("utf-8");
    }

    /**
     * 요청된 전문 획득
     *
     * @param enc String 인코딩
     * @return byte[] 전문
     * @throws IOException 입출력오류 발생
     */
    protected byte[] getRequestedBytes(String enc) throws IOException {
        HttpServletRequest request = getContext().getRequest();
        InputStream requestStream = request.getInputStream();
        // The content length only sizes the buffer. When it is unknown (-1) or zero, the buffer
        // starts at 1024 bytes.
        int len = request.getContentLength();
        ByteArrayOutputStream data = new ByteArrayOutputStream((len > 0) ? len : 1024);
        try {
            // Builds a header block and then the body: each header as "name: value\r\n", then
            // "\r\n\r\n". For example, one header "Host: a" and body "x" give "Host:
            // a\r\n\r\n\r\nx".
            byte[] headerSeparator = ": ".getBytes(enc);
            byte[] lineFeed = "\r\n".getBytes(enc);

            String name, value;
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                name = (String) headerNames.nextElement();
                // getHeader returns only the first value of a repeated header.
                value = request.getHeader(name);
                data.write(name.getBytes(enc));
                data.write(headerSeparator);
                data.write(value.getBytes(enc));
                data.write(lineFeed);
            }
            data.write("\r\n\r\n".getBytes(enc));

            byte[] buf = new byte[2048];
            // Reads until end of stream, not up to the content length.
            while ((len = requestStream.read(buf)) != -1) {
                data.write(buf, 0, len);
            }
            return data.toByteArray();
        } finally {
            data.close();
        }
    }
}
