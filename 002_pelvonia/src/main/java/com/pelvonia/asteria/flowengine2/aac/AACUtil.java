package com.pelvonia.asteria.flowengine2.aac;

import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.User;

/**
 * 접근제어 관련 유틸리티.
 */

public class AACUtil {

    /**
     * 플로우 실행 허용 속성 이름.
     */

    public static final String FLOW_INVOKE_ALLOWED = "flow.invoke.allowed";

    /**
     * 시스템 프로젝트를 위한 접근제어용 자원 명칭.
     */

    public static final String AAC_SYSTEM_PROJECT = "repository.workgroup";

    /**
     * 사용자 정식명칭을 반환한다.
     *
     * @param user      사용자.
     *
     * @return  정식명칭.
     */

    public static String getCanonicalName(User user) {
        // The root group "/" gets no extra slash. Group "/" with user "asu" gives "/asu", and
        // group "/FlowService" gives "/FlowService/asu".
        Group group = user.getGroup();

        String s = group.getCanonicalName();
        StringBuilder buf = new StringBuilder();

        buf.append(s);
        if (!s.equals("/")) {
            buf.append("/");
        }
        buf.append(user.getName());

        return buf.toString();
    }
    
    /**
     * 사용자 정보를 문자열 형태로 반환한다.
     *
     * @param user      사용자.
     *
     * @return  사용자 정보 (멀티라인).
     */

    public static String getUserInfo(User user) {
        // Layout is the canonical name, then a "Roles:" line and an "Attributes:" line, each
        // followed by tab-indented entries, one per line.
        StringBuilder buf = new StringBuilder(128);

        buf.append(user.getCanonicalName()).append('\n');

        buf.append("Roles:\n");
        String[] roles = user.getRolesString();
        for (int i = 0; i< roles.length; i += 1) {
            buf.append('\t').append(roles[i]).append('\n');
        }

        buf.append("Attributes:\n");
        String[] attrs = user.getAttributesString();
        for (int i = 0; i< attrs.length; i += 1) {
            buf.append('\t').append(attrs[i]).append('\n');
        }

        return buf.toString();
    }
}
