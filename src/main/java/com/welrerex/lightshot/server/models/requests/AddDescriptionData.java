/*
 * Request for the "add_description" method, which sets a description on a screenshot. It replaces
 * the reflective map with hand-written keys.
 */
package com.welrerex.lightshot.server.models.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class AddDescriptionData extends BaseRequestData<AddDescriptionData.AddDescriptionBean> {

    public AddDescriptionData() {
        super("add_description");
    }

    /**
     * Builds the map directly, so there is no reflection or camel-case conversion. The bean's id
     * goes under "id36", and the other keys are the literal field names. Throws if params is null.
     */
    @Override
    public Map<String, Object> getRPCMap() {
        HashMap<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("id36", params.id);
        bodyMap.put("description", params.description);
        bodyMap.put("cookie", params.cookie);

        return bodyMap;
    }

    public static class AddDescriptionBean {
        /**
         * Renames the field to "id36" when the bean itself is serialized by Jackson.
         */
        @JsonProperty("id36")
        public String id;
        public String description;
        public String cookie;
    }

}
