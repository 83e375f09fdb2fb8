/*
 * Request for "save_img_url". Its bean's width and height are ints and are sent as "width" and
 * "height".
 */
package com.welrerex.lightshot.server.models.requests;

import com.welrerex.lightshot.server.models.BaseRequestData;

public class SaveImageUrlData extends BaseRequestData<SaveImageUrlData.SaveImageUrlBean> {

    public SaveImageUrlData() {
        super("save_img_url");
    }

    public static class SaveImageUrlBean {
        public String appId;

        /**
         * Has no annotation, so it is sent as plain "token", not "app_token".
         */
        public String token;
        public String imgUrl;
        public String thumbUrl;
        public int height;
        public int width;
    }
}
