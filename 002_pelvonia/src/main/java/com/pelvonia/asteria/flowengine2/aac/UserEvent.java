package com.pelvonia.asteria.flowengine2.aac;

import java.util.EventObject;

/**
 * 사용자 이벤트.
 */

public class UserEvent extends EventObject {

    /**
     * 사용자 추가.
     */

    public static final int USER_ADDED = 1;

    /**
     * 사용자 삭제.
     */

    public static final int USER_REMOVED = 2;

    /**
     * 사용자 이름.
     */

    private String _username;

    /**
     * 이벤트 ID.
     */

    private int _id;

    /**
     * 생성자.
     *
     * @param username 사용자 이름.
     * @param id 이벤트 ID.
     */

    public UserEvent(String username, int id) {
        // The username is also the event source. EventObject rejects a null source. The id is
        // expected to be USER_ADDED or USER_REMOVED and is not checked.
        super(username);
        _username = username;
        _id = id;
    }

    /**
     * 사용자 이름을 반환한다.
     *
     * @return 사용자 이름.
     */

    public String getUserName() {
        return _username;
    }

    /**
     * 이벤트 ID 를 반환한다.
     * @return 이벤트 ID
     */

    public int getId() {
        return _id;
    }

    /**
     * 직렬화 버전 ID.
     */

    static final long serialVersionUID = 465720412021640149L;
}
