/*
 * Reply describing one screenshot, including its size and whether it belongs to the user.
 */
package com.welrerex.lightshot.server.models.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welrerex.lightshot.server.models.BaseResponseData;

import java.util.Date;

public class ImageInfoResponse extends BaseResponseData<ImageInfoResponse.ImageInfo> {

    /**
     * Takes the success flag from BooleanBean, so success sits beside the image fields.
     */
    public class ImageInfo extends GeneralBooleanResponse.BooleanBean {
        @JsonProperty("id36")
        public String id;

        /**
         * Read from the key "is_user".
         */
        @JsonProperty("is_user")
        public boolean usersImage;

        public Date date;
        public String description;

        public String url;

        public String thumb;

        /**
         * width and height are whole numbers.
         */
        public int width;

        public int height;
    }
}
