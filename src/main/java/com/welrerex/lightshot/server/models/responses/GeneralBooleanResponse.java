/*
 * Reply whose result holds only a success flag.
 */
package com.welrerex.lightshot.server.models.responses;

import com.welrerex.lightshot.server.models.BaseResponseData;

public class GeneralBooleanResponse extends BaseResponseData<GeneralBooleanResponse.BooleanBean> {

    /**
     * Static, so it can be created on its own and also extended by other result beans.
     */
    public static class BooleanBean {

        public boolean success;

    }

}
