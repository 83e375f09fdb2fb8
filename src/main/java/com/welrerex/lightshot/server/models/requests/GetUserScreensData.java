/*
 * Request for "get_user_screens_ext" that pages through a user's screenshots, with the bean
 * created in the constructor.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class GetUserScreensData extends BaseRequestData<GetUserScreensData.GetUserScreensBean> {

    public GetUserScreensData() {
        super("get_user_screens_ext");
        this.params = new GetUserScreensBean();
    }

    public class GetUserScreensBean {
        /**
         * Converted to "app_token" by the base class's camel-to-snake rule.
         */
        public String appToken;

        public long desiredThumbHeight;

        public long desiredThumbWidth;

        /**
         * Sent as "start_id36". Left null, it is still put into the map with a null value.
         */
        @JsonProperty("start_id36")
        public String startId;
        /**
         * Defaults to 0 when not set.
         */
        public int count;

    }
}
