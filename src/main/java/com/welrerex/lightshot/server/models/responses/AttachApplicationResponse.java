/*
 * Reply to attaching an application: a success flag and the issued app token.
 */
package com.welrerex.lightshot.server.models.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseResponseData;

public class AttachApplicationResponse extends BaseResponseData<AttachApplicationResponse.AttachResponseBean> {

    public class AttachResponseBean {

        public boolean success;

        /**
         * Read from the JSON key "app_token".
         */
        @JsonProperty("app_token")
        public String token;
    }
}
