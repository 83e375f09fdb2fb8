/*
 * Request for "get_userinfo". It extends the raw base type, so params is untyped and is not bound
 * to GetUserInfoBean.
 */
package com.welrerex.lightshot.server.models.requests;

import com.welrerex.lightshot.server.models.BaseRequestData;

public class GetUserInfoData extends BaseRequestData {

    public GetUserInfoData() {
        super("get_userinfo");
    }

    public static class GetUserInfoBean {
        public String cookie;
    }
}
