/*
 * Request for "detach_application_ext", carrying an app id and its token.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class DetachApplicationData extends BaseRequestData<DetachApplicationData.DetachApplicationBean> {

    public DetachApplicationData() {
        super("detach_application_ext");
    }

    public static class DetachApplicationBean {
        public String appId;

        /**
         * The annotation value has no capitals, so getRPCMap uses "app_token" unchanged.
         */
        @JsonProperty("app_token")
        public String token;
    }
}
