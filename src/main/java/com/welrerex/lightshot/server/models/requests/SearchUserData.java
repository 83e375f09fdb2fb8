/*
 * Request for "search_user_screens" that filters a user's screenshots by query and date range,
 * with the bean created in the constructor.
 */
package com.welrerex.lightshot.server.models.requests;

import com.welrerex.lightshot.server.models.BaseRequestData;

import java.util.Date;

public class SearchUserData extends BaseRequestData<SearchUserData.SearchUserDataBean> {

    public SearchUserData() {
        super("search_user_screens");
        this.params = new SearchUserDataBean();
    }

    public class SearchUserDataBean {
        public String appToken;
        /**
         * Defaults to "0". The conversion rule turns the name into "start_id36", because only the
         * "I" follows a character: "startId36" becomes "start_Id36" and then "start_id36".
         */
        public String startId36 = "0";
        public long desiredThumbHeight;
        public long desiredThumbWidth;
        public int count;
        /**
         * The dates are put into the map as Date objects; getRPCMap does not format them.
         */
        public Date startDate;
        public Date endDate;
        public String query;
    }
}
