/*
 * Reply with a url field read at the top level.
 */
package com.welrerex.lightshot.server.models.responses;

import com.welrerex.lightshot.server.models.BaseResponseData;

public class SaveImageUrlResponse extends BaseResponseData {
    public String url;
}
