/*
 * Request for "attach_application_ext", whose parameters go through the base class's reflective
 * map.
 */
package com.welrerex.lightshot.server.models.requests;

import com.welrerex.lightshot.server.models.BaseRequestData;

public class AttachApplicationData extends BaseRequestData<AttachApplicationData.AttachApplicationBean> {

    public AttachApplicationData() {
        super("attach_application_ext");
    }

    public static class AttachApplicationBean {
        public String userToken;
        public String appId;
        public String appDescription;
        /**
         * Defaults to 4 and is sent under the key "app_type" unless the caller overwrites it.
         */
        public int appType = 4;
    }
}
