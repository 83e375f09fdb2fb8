/*
 * Request for "delete_screen_ext" whose constructors create an empty bean at once, so callers only
 * fill in the fields.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class DeleteScreenData extends BaseRequestData<DeleteScreenData.DeleteScreenBean> {

    public DeleteScreenData() {
        super("delete_screen_ext");
        this.params = new DeleteScreenBean();
    }

    /**
     * Lets another method name reuse the same token-and-id parameter shape.
     */
    public DeleteScreenData(String method) {
        super(method);
        this.params = new DeleteScreenBean();
    }

    public class DeleteScreenBean {
        public String appToken;

        /**
         * Sent under the key "id36" both by Jackson and by the reflective map.
         */
        @JsonProperty("id36")
        public String id;

    }
}
