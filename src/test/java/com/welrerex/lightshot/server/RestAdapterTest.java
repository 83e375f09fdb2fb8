/*
 * Runs the server API interfaces that RestAdapter exposes against a ServerStub, covering one
 * screenshot's whole life: sign-in, attaching the app, a multipart upload, listing, fetching the
 * served bytes, image info, date-bounded search, delete and undo. setUp starts the stub before
 * taking the web service, and tearDown stops it. appToken is set by the test after the attach
 * call, and listScreens and search both read it, so they work only after that point.
 */
package com.welrerex.lightshot.server;

import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.models.UserLoginType;
import com.welrerex.lightshot.server.models.requests.AttachApplicationData;
import com.welrerex.lightshot.server.models.requests.DeleteScreenData;
import com.welrerex.lightshot.server.models.requests.GetUserScreensData;
import com.welrerex.lightshot.server.models.requests.ImageInfoData;
import com.welrerex.lightshot.server.models.requests.SearchUserData;
import com.welrerex.lightshot.server.models.requests.UserLoginData;
import com.welrerex.lightshot.server.models.responses.GetUserScreensResponse;
import com.welrerex.lightshot.server.models.responses.ImageInfoResponse;
import com.welrerex.lightshot.server.models.responses.UserLoginResponse;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RestAdapterTest {

    /**
     * A small PNG that is uploaded and then compared byte for byte with what the stub serves back;
     * the test expects its width to be 1.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private ServerStub stub;
    private ServerApiInterface api;
    private String appToken;

    @Before
    public void setUp() throws Exception {
        stub = ServerStub.start();
        // The web service comes from RestAdapter's instance for the application and is used for
        // every call except the upload.
        api = RestAdapter.getInstance((LightshotApplication) RuntimeEnvironment.getApplication()).getWebService();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void uploadedScreenIsListedFoundAndHiddenWhileDeleted() throws Exception {
        UserLoginData login = new UserLoginData();
        login.params = new UserLoginData.UserLoginBean();
        login.params.system = UserLoginType.gg2;
        login.params.token = "id-token";
        UserLoginResponse user = api.authUser(login).execute().body();
        assertTrue(user.result.success);

        AttachApplicationData attach = new AttachApplicationData();
        attach.params = new AttachApplicationData.AttachApplicationBean();
        attach.params.userToken = user.result.userToken;
        attach.params.appId = "app-1";
        attach.params.appDescription = "device";
        // The app token returned by attach is what upload, list, search and delete all authorise
        // with.
        appToken = api.attachThisApplication(attach).execute().body().result.token;

        // The parts ImageUploader sends for a signed-in user.
        Map<String, RequestBody> parts = new HashMap<>();
        // The key carries a quote after "image", so the part's header reads name "image" with a
        // filename added, the same form ImageUploader sends.
        parts.put("image\"; filename=\"image.png", RequestBody.create(MediaType.parse("image/png"), PNG));
        parts.put("thumb\"; filename=\"thumb.jpg", RequestBody.create(MediaType.parse("image/jpg"), PNG));
        parts.put("app_id", RequestBody.create(MediaType.parse("text/plain"), "app-1"));
        parts.put("app_token", RequestBody.create(MediaType.parse("text/plain"), appToken));
        String xml = RestAdapter.getInstance((LightshotApplication) RuntimeEnvironment.getApplication())
                .getUploadService().uploadImage(new Date().getTime() / 1000, "hash", parts).execute().body();
        Matcher share = Pattern.compile("<share>(.+?)</share>").matcher(xml);
        assertTrue(xml, share.find());
        String id = share.group(1).replaceAll(".*/", "");

        List<GetUserScreensResponse.ScreenshotBean> listed = listScreens();
        assertEquals(1, listed.size());
        assertEquals(id, listed.get(0).id);
        assertEquals(share.group(1), listed.get(0).shareUrl);
        // Fetches the listed URL with a plain OkHttpClient and expects the exact uploaded bytes
        // back.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(listed.get(0).url).build())
                .execute().body().bytes();
        assertArrayEquals(PNG, served);

        ImageInfoData info = new ImageInfoData();
        // Image info is looked up by share URL with the user token, and it must report the image
        // as belonging to this user.
        info.params.screenUrl = share.group(1);
        info.params.userToken = user.result.userToken;
        ImageInfoResponse.ImageInfo image = api.getImageInfo(info).execute().body().result;
        assertTrue(image.success);
        assertTrue(image.usersImage);
        assertEquals(1, image.width);

        // A range from a day ago to now contains the upload; a start two days ahead lies after the
        // end, which is now, so nothing matches.
        assertEquals(1, search(id, new Date(System.currentTimeMillis() - 86400000L)).size());
        assertEquals(0, search(id, new Date(System.currentTimeMillis() + 2 * 86400000L)).size());
        assertEquals(0, search("no such text", null).size());

        DeleteScreenData delete = new DeleteScreenData();
        delete.params.appToken = appToken;
        delete.params.id = id;
        // After the delete the screenshot is missing from the list, from search and from image
        // info.
        assertTrue(api.deleteScreen(delete).execute().body().result.success);
        assertEquals(0, listScreens().size());
        assertEquals(0, search(id, null).size());
        assertFalse(api.getImageInfo(info).execute().body().result.success);

        // Undo reuses the delete request type with the method name passed in, and the same app
        // token and id.
        DeleteScreenData undo = new DeleteScreenData("undo_delete_screen_ext");
        undo.params.appToken = appToken;
        undo.params.id = id;
        assertTrue(api.undoDeleteScreen(undo).execute().body().result.success);
        assertEquals(id, listScreens().get(0).id);
    }

    private List<GetUserScreensResponse.ScreenshotBean> listScreens() throws Exception {
        GetUserScreensData data = new GetUserScreensData();
        data.params.appToken = appToken;
        // A count of 100 with an empty startId asks for the first page.
        data.params.count = 100;
        data.params.startId = "";
        GetUserScreensResponse.ResultBean result = api.getUsersScreens(data).execute().body().result;
        assertTrue(result.success);
        return result.screens;
    }

    private ArrayList<GetUserScreensResponse.ScreenshotBean> search(String text, Date from) throws Exception {
        SearchUserData data = new SearchUserData();
        data.params.appToken = appToken;
        data.params.count = 100;
        data.params.query = text;
        data.params.startDate = from;
        // With no start date the end is left null too, so the search has no date bound.
        data.params.endDate = from == null ? null : new Date();
        return api.searchUserImages(data).execute().body().result.screens;
    }
}
