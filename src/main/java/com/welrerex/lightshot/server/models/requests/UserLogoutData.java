/*
 * Request for "user_logout", identified by a cookie. Callers must assign params themselves.
 */
package com.welrerex.lightshot.server.models.requests;

import com.welrerex.lightshot.server.models.BaseRequestData;

public class UserLogoutData extends BaseRequestData<UserLogoutData.UserLogoutBean> {

    public UserLogoutData() {
        super("user_logout");
    }

    public class UserLogoutBean {
        public String cookie;
    }
}
