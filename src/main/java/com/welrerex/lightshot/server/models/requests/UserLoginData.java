/*
 * Request for "user_login_ext" that logs in through an outside system using that system's token
 * and secret.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.models.UserLoginType;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class UserLoginData extends BaseRequestData<UserLoginData.UserLoginBean> {

    public UserLoginData() {
        super("user_login_ext");
    }

    public static class UserLoginBean {
        /**
         * Put into the map as the enum value itself under "system".
         */
        public UserLoginType system;

        /**
         * Sent as "insystem_token".
         */
        @JsonProperty("insystem_token")
        public String token;

        /**
         * Sent as "insystem_token_secret".
         */
        @JsonProperty("insystem_token_secret")
        public String secret;
    }
}
