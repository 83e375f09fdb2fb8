/*
 * Login reply whose result holds a success flag and the user token.
 */
package com.welrerex.lightshot.server.models.responses;

import com.welrerex.lightshot.server.models.BaseResponseData;

public class UserLoginResponse extends BaseResponseData<UserLoginResponse.AuthBean> {

    public class AuthBean {
        public boolean success;
        public String userToken;
    }
}
