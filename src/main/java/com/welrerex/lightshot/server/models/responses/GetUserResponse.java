/*
 * Reply with the user's id and username as top-level fields.
 */
package com.welrerex.lightshot.server.models.responses;

import com.welrerex.lightshot.server.models.BaseResponseData;

public class GetUserResponse extends BaseResponseData {

    public String id;
    public String username;
}
