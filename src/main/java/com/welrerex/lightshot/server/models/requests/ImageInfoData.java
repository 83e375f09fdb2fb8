package com.welrerex.lightshot.server.models.requests;

import com.welrerex.lightshot.server.models.BaseRequestData;
import com.welrerex.lightshot.utils.Utils;

import java.util.Date;

public class ImageInfoData extends BaseRequestData<ImageInfoData.ImageBean> {

    public ImageInfoData() {
        super("get_screen_info");
        // Building the bean stamps the token, so it reflects when this request was created.
        this.params = new ImageBean();
    }

    public class ImageBean {
        public String userToken;
        public String token;
        public String screenUrl;

        public long desiredThumbHeight;

        public long desiredThumbWidth;

        public ImageBean() {
            generateToken();
        }

        /**
         * Builds the token as the current Unix time in seconds,
         * followed by a salted hash of that time: time.hash
         */
        private void generateToken() {
            // Whole seconds; the milliseconds are dropped by integer division.
            long time = new Date().getTime() / 1000;
            // For time 1234 the token is "1234." followed by the hash of the salted text around
            // 1234.
            token = String.format("%d.%s", time, Utils.generateHash("API_SALT_PREFIX_PLACEHOLDER" + time + "API_SALT_SUFFIX_PLACEHOLDER"));
        }
    }
}
