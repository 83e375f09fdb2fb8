/*
 * Request for "get_user", identified by an app id and its app token.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class GetUserData extends BaseRequestData<GetUserData.GetUserBean> {

    public GetUserData() {
        super("get_user");
    }

    public class GetUserBean {
        public String appId;

        /**
         * Sent as "app_token" rather than "token".
         */
        @JsonProperty("app_token")
        public String token;

    }
}
