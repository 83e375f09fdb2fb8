/*
 * Request for "report_abuse" that reports an image by its id and a reason.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class ReportAbuseData extends BaseRequestData<ReportAbuseData.AbuseBean> {

    public ReportAbuseData() {
        super("report_abuse");
    }

    public static class AbuseBean {
        /**
         * Sent as "id36" instead of "image_id".
         */
        @JsonProperty("id36")
        public String imageId;
        /**
         * Sent as "reason_id".
         */
        public String reasonId;
    }
}
