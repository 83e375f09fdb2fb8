/*
 * Request for "save" that registers an uploaded image. The constructor creates its bean, and
 * fields such as thumbUrl and imgUrl become "thumb_url" and "img_url".
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class NewUploadScreenData extends BaseRequestData<NewUploadScreenData.NewUploadScreenBean> {

    public NewUploadScreenData() {
        super("save");
        this.params = new NewUploadScreenBean();
    }

    public class NewUploadScreenBean {

        public String thumbUrl;
        public long width;
        public long height;
        public String imgUrl;
        public String appId;

        /**
         * The explicit name gives "app_token"; without it the key would be "token".
         */
        @JsonProperty("app_token")
        public String token;

    }
}
