/*
 * One page of a user's screenshots: a success flag, a total count and a list of entries.
 */
package com.welrerex.lightshot.server.models.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseResponseData;

import java.util.ArrayList;
import java.util.Date;

public class GetUserScreensResponse extends BaseResponseData<GetUserScreensResponse.ResultBean> {

    /**
     * total is a separate count from the size of screens.
     */
    public static class ResultBean {
        public boolean success;
        public int total;
        /**
         * Null if the reply has no "screens" key.
         */
        public ArrayList<ScreenshotBean> screens;
    }

    /**
     * One screenshot entry. The annotations map the JSON keys "id36", "thumb", "url" and
     * "share_url" onto these fields.
     */
    public static class ScreenshotBean {
        @JsonProperty("id36")
        public String id;
        public Date date;
        @JsonProperty("thumb")
        public String thumb;
        @JsonProperty("url")
        public String url;
        @JsonProperty("share_url")
        public String shareUrl;
        /**
         * Read from the key "description".
         */
        public String description;
    }
}
