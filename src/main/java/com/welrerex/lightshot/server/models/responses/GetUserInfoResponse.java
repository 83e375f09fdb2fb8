/*
 * User info reply. It extends the raw base type, and its fields sit beside the result.
 */
package com.welrerex.lightshot.server.models.responses;

import com.welrerex.lightshot.models.UserLoginType;
import com.welrerex.lightshot.server.models.BaseResponseData;

public class GetUserInfoResponse extends BaseResponseData {

    public UserLoginType system;
    public int id;
    public String username;
}
