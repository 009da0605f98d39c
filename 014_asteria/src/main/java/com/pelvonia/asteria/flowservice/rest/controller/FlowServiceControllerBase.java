package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.storage.StorageManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.servlet.AbstractModel;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller base.
 * 
 * <ul>
 * <li>getUser() 제공.</li>
 * <li>date format: yyyy-MM-dd'T'HH:mm:ss zzz</li>
 * <li>project manager 제공.</li>
 * </ul>
 */
class FlowServiceControllerBase extends AbstractModel {

    /**
     * Registry of controller name to method name to HTTP method bit mask. It is shared by all
     * controllers and filled from their static initialisers. Every access synchronises on the map
     * itself.
     */
    private static final HashMap<String, Map<String, Integer>> _allowMethod = new HashMap<String, Map<String, Integer>>();

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared, so every format call locks
     * on it.
     */
    private static SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz");

    /** The user who invoked this request. */
    private User _user = null;

    @Override
    protected final boolean isSupportedMethod(String httpMethod, String controller, String invokeMethod) {
        // An unknown controller or method is rejected. A method is accepted when its mask shares a
        // bit with the request type; for example, mask 3 accepts types 1 and 2.
        synchronized (_allowMethod) {
            Map<String, Integer> map = _allowMethod.get(controller);
            if (map == null) {
                return false;
            }
            Integer bitMethod = map.get(invokeMethod);
            return bitMethod == null ? false : (bitMethod & Const.getMethodType(httpMethod)) > 0;
        }
    }

    /**
     * 컨트롤러에 정의된 method의 지원여부를 정의.
     * 
     * @param controller
     *            controller 이름
     * @param method
     *            method 이름
     * @param allowHttpMethod
     *            Const의 메소드 비트 값들의 조합.
     */
    static final void addSupportedMethod(String controller, String method, Integer allowHttpMethod) {
        // Registering the same controller and method again replaces the mask instead of merging
        // the bits.
        synchronized (_allowMethod) {
            Map<String, Integer> map = _allowMethod.get(controller);
            if (map == null) {
                map = new HashMap<String, Integer>();
                _allowMethod.put(controller, map);
            }
            map.put(method, allowHttpMethod);
        }
    }

    /**
     * 현재 요청한 세션(객체)의 사용자.
     * 
     * @return 현재 사용자
     * @throws RestException
     *             REST 예외
     */
    final User getUser() throws RestException {
        try {
            // The user is resolved once per controller instance and then reused. AAC failures
            // become server errors.
            if (_user == null) {
                _user = FlowEngine.getUser(getContext().getUserName());
            }
            return _user;
        } catch (AACException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * 리턴될 시간을 format으로 변경하여 반환한다.
     * 
     * @param date
     *            Long type mills.
     * @return format된 시간
     */
    final String getFormatedDate(long date) {
        // Zero millis is treated as "no date" and gives an empty string rather than the epoch.
        if (date == 0) {
            return "";
        }
        synchronized (_df) {
            return _df.format(date);
        }
    }

    /**
     * 리턴될 시간을 format으로 변경하여 반환한다.
     * 
     * @param date
     *            Date 객체
     * @return format된 시간
     */
    final String getFormatedDate(Date date) {
        // Null and the epoch both give an empty string.
        if (date == null || date.getTime() == 0) {
            return "";
        }
        synchronized (_df) {
            return _df.format(date);
        }
    }

    /**
     * 현재 사용자 소유의 Project Id를 반환한다.
     * 
     * @param projectName
     *            프로젝트 이름
     * @return 프로젝트 ID
     * @throws RestException
     *             REST 예외
     */
    final ProjectId getProjectId(String projectName) throws RestException {
        // The owner is the canonical name of the logged-in user, so only that user's projects are
        // addressed.
        return getProjectId(AACUtil.getCanonicalName(getUser()), projectName);
    }

    /**
     * Project Id를 반환한다.
     * 
     * @param user
     *            소유자 명
     * @param projectName
     *            프로젝트 이름
     * @return 프로젝트 ID
     * @throws RestException
     *             REST 예외
     */
    final ProjectId getProjectId(String user, String projectName) throws RestException {
        return new ProjectId(user, projectName);
    }

    /**
     * Storage 관리자를 반환한다.
     * 
     * @return Storage 관리자
     * @throws RestException
     *             REST 예외
     */
    final StorageManager getStorageManager() throws RestException {
        return FlowEngine.getProjectManager().getStorageManager(getUser());
    }

    /**
     * Project 관리자를 반환한다.
     * 
     * @return Project 관리자
     */
    final ProjectManager getProjectManager() {
        return FlowEngine.getProjectManager();
    }

    /**
     * general connection manager 를 반환한다.
     * 
     * @return connection 관리자.
     */
    final GeneralConnectionManager getGeneralConnectionManager() {
        return FlowEngine.getConnectionManager();
    }

    /**
     * 프로젝트 상태 관리자를 반환한다.
     * 
     * @return 프로젝트 상태 관리자
     */
    final RunningStatusManager getRunningStatusManager() {
        return FlowEngine.getRunningStatusManager();
    }

    /**
     * Session 관리자를 반환한다.
     * 
     * @return 세션 관리자
     */
    final FlowSessionManager getSessionManager() {
        return FlowEngine.getSessionManager();
    }

    /**
     * Trigger 관리자를 반환한다.
     * 
     * @return 트리거 관리자
     */
    final TriggerManager getTriggerManager() {
        return FlowEngine.getTriggerManager();
    }

    /**
     * 바이트단위 base64 encode.
     * 
     * @param data
     *            원 데이터
     * @return 인코딩 적용 데이터
     * @throws IOException
     *             IO 예외
     */
    protected byte[] b64encodeBytes(byte[] data) throws IOException {
        return Encoder.encode(data, "base64");
    }

    /**
     * string 단위 base64 encode.
     * 
     * @param data
     *            원 데이터
     * @return 인코딩 적용 문자열
     * @throws IOException
     *             IO 예외
     */
    protected String b64encode(byte[] data) throws IOException {
        // Base64 output is ASCII, so decoding it as UTF-8 gives the same characters.
        return new String(Encoder.encode(data, "base64"), "utf-8");
    }

    /**
     * base64 decode.
     * 
     * @param data
     *            인코딩 적용 데이터
     * @return 원 데이터
     * @throws IOException
     *             IO 예외
     */
    protected byte[] b64decodeBytes(byte[] data) throws IOException {
        return Encoder.decode(data, "base64");
    }

    /**
     * base64 decode.
     * 
     * @param b64string
     *            인코딩 적용 문자열
     * @return 원 데이터
     * @throws IOException
     *             IO 예외
     */
    protected byte[] b64decode(String b64string) throws IOException {
        return b64decodeBytes(b64string.getBytes("utf-8"));
    }

    /**
     * url encode.
     * 
     * @param s
     *            URL 문자열
     * @param charset
     *            문자셋
     * @return 인코딩 적용 문자열
     * @throws IOException
     *             IO 예외
     */
    protected String getURLEncode(String s, String charset) throws IOException {
        return URLEncoder.encode(s, charset);
    }

    /**
     * url decode.
     * 
     * @param s
     *            URL 문자열
     * @param charset
     *            문자셋
     * @return 원 문자열
     * @throws IOException
     *             IO 예외
     */
    protected String getURLDecode(String s, String charset) throws IOException {
        return URLDecoder.decode(s, charset);
    }

    /**
     * StreamType과 mime type의 mapping list.
     * 
     * @return mimetype map
     */
    protected Map<String, String> getStreamMimeTypeMap() {
        // The map is read from the servlet context attribute "stream.mime.type" through an
        // unchecked cast. It is null when the attribute is not set.
        Object attribute = getContext().getServletContext().getAttribute("stream.mime.type");
        return (Map<String, String>) attribute;
    }

    /**
     * stream type에 해당하는 mime type 반환.
     * 
     * @param streamType
     *            stream type
     * @return mime type
     */
    protected String getStreamMimeType(int streamType) {
        return getStreamMimeType(StreamType.toString(streamType));
    }

    /**
     * stream type에 해당하는 mime type 반환.
     * 
     * @param streamType
     *            stream type
     * @return mime type
     */
    protected String getStreamMimeType(String streamType) {
        Map<String, String> map = getStreamMimeTypeMap();
        // Falls back to application/octet-stream both when the map is absent and when the type has
        // no entry.
        String mimeType = (map == null) ? "application/octet-stream" : map.get(streamType);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }
}
