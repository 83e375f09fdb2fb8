/*
 * Request for "undo_delete_screen_ext", which restores a screenshot. Callers must assign params
 * themselves.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

public class UndoDeleteScreenData extends BaseRequestData<UndoDeleteScreenData.UndoDeleteScreenBean> {

    public UndoDeleteScreenData() {
        super("undo_delete_screen_ext");
    }

    public class UndoDeleteScreenBean {
        public String appToken;

        /**
         * Sent under the key "id36".
         */
        @JsonProperty("id36")
        public String id;
    }
}
