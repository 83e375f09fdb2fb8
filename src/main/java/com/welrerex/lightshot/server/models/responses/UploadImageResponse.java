/*
 * Upload reply carrying a success flag, an info string and a URL.
 */
package com.welrerex.lightshot.server.models.responses;

import com.welrerex.lightshot.server.models.BaseResponseData;

public class UploadImageResponse extends BaseResponseData<UploadImageResponse.ResultBean> {

    public class ResultBean {
        public boolean success;
        public String info;
        public String url;
    }
}
