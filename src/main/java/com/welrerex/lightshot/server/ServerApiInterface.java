/*
 * Retrofit interface for the web service. Every call is a POST of a request body object to the
 * same "/v1.1/" path, so the server tells the operations apart only by the body. Each method
 * returns a Call that the caller runs synchronously or queues.
 */
package com.welrerex.lightshot.server;

import com.welrerex.lightshot.server.models.requests.AttachApplicationData;
import com.welrerex.lightshot.server.models.requests.DeleteScreenData;
import com.welrerex.lightshot.server.models.requests.DetachApplicationData;
import com.welrerex.lightshot.server.models.requests.GetUserScreensData;
import com.welrerex.lightshot.server.models.requests.ImageInfoData;
import com.welrerex.lightshot.server.models.requests.NewUploadScreenData;
import com.welrerex.lightshot.server.models.requests.ReportAbuseData;
import com.welrerex.lightshot.server.models.requests.SearchUserData;
import com.welrerex.lightshot.server.models.requests.UserLoginData;
import com.welrerex.lightshot.server.models.responses.AttachApplicationResponse;
import com.welrerex.lightshot.server.models.responses.GeneralBooleanResponse;
import com.welrerex.lightshot.server.models.responses.GetUserScreensResponse;
import com.welrerex.lightshot.server.models.responses.ImageInfoResponse;
import com.welrerex.lightshot.server.models.responses.UploadImageResponse;
import com.welrerex.lightshot.server.models.responses.UserLoginResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Working with LightShot server.
 *
 * @see UploadApiInterface
 */
public interface ServerApiInterface {

    @POST("/v1.1/")
    Call<GetUserScreensResponse> searchUserImages(@Body SearchUserData query);

    @POST("/v1.1/")
    Call<ImageInfoResponse> getImageInfo(@Body ImageInfoData imgData);

    @POST("/v1.1/")
    Call<GeneralBooleanResponse> reportAbuse(@Body ReportAbuseData data);

    /**
     * Called by ImageUploader once the upload server returns only an image URL. The reply's
     * result.success and result.url decide whether the upload finishes.
     */
    @POST("/v1.1/")
    Call<UploadImageResponse> notifyServerAboutUploadedScreen(@Body NewUploadScreenData screen);

    @POST("/v1.1/")
    Call<GetUserScreensResponse> getUsersScreens(@Body GetUserScreensData query);

    @POST("/v1.1/")
    Call<UserLoginResponse> authUser(@Body UserLoginData token);

    @POST("/v1.1/")
    Call<AttachApplicationResponse> attachThisApplication(@Body AttachApplicationData applicationData);

    /**
     * Delete and undo take the same body type and the same path.
     */
    @POST("/v1.1/")
    Call<GeneralBooleanResponse> deleteScreen(@Body DeleteScreenData data);

    @POST("/v1.1/")
    Call<GeneralBooleanResponse> undoDeleteScreen(@Body DeleteScreenData data);

    /**
     * The Void response means only the HTTP status is available to the caller.
     */
    @POST("/v1.1/")
    Call<Void> detachApplication(@Body DetachApplicationData detachData);

}
