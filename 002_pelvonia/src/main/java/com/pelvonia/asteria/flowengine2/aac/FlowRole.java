package com.pelvonia.asteria.flowengine2.aac;

/**
 * 프로젝트 권한.
 */

public interface FlowRole {

    /**
     * AAC 도메인.
     */

    public static final String AAC_FLOW_DOMAIN =
            "astria.flowservice";

    /**
     * AAC 관리자 롤.
     */

    public static final String AAC_FLOW_ADMIN =
            "astria.flowservice.admin";

    /**
     * AAC 사용자 롤.
     */

    public static final String AAC_FLOW_USER =
        AAC_FLOW_DOMAIN + ".user";

    /**
     * 서비스 설계자 롤.
     */

    public static final String AAC_FLOW_DESIGN =
	    AAC_FLOW_USER + ".design";
    /**
     * 서비스 컴파일 롤.
     */

    public static final String AAC_FLOW_COMPILE =
        AAC_FLOW_USER + ".compile";
    /**
     * 서비스 실행자 롤.
     */

    public static final String AAC_FLOW_EXECUTE =
        AAC_FLOW_USER + ".execute";

}
