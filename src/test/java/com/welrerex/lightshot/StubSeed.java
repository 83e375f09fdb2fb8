package com.welrerex.lightshot;

import android.preference.PreferenceManager;

import com.welrerex.lightshot.models.UserLoginType;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.ServerApiInterface;
import com.welrerex.lightshot.server.models.requests.AttachApplicationData;
import com.welrerex.lightshot.server.models.requests.UserLoginData;

import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Seeds the server stand-in through the app's own RestAdapter: users and their uploads. */
final class StubSeed {
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private StubSeed() {
    }

    private static RestAdapter rest() {
        return RestAdapter.getInstance((LightshotApplication) RuntimeEnvironment.getApplication());
    }

    /** Signs a user in as the login screen does and returns {user token, app token}. */
    static String[] signIn(String who) throws Exception {
        ServerApiInterface api = rest().getWebService();
        UserLoginData login = new UserLoginData();
        login.params = new UserLoginData.UserLoginBean();
        login.params.system = UserLoginType.gg2;
        login.params.token = who;
        String user = api.authUser(login).execute().body().result.userToken;
        AttachApplicationData attach = new AttachApplicationData();
        attach.params = new AttachApplicationData.AttachApplicationBean();
        attach.params.userToken = user;
        attach.params.appId = who + "-device";
        return new String[]{user, api.attachThisApplication(attach).execute().body().result.token};
    }

    /** Stores the tokens where the sign-in puts them, so the app runs as that user. */
    static void useAccount(String[] tokens) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_server_token", tokens[0]).putString("token", tokens[1])
                .putBoolean("user_logged_in", true).commit();
    }

    /** Uploads an image with the app token and returns the share link the upload server answers. */
    static String upload(String appToken) throws Exception {
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("image\"; filename=\"image.png", RequestBody.create(MediaType.parse("image/png"), PNG));
        parts.put("app_token", RequestBody.create(MediaType.parse("text/plain"), appToken));
        String xml = rest().getUploadService().uploadImage(System.currentTimeMillis() / 1000, "hash", parts)
                .execute().body();
        return xml.replaceAll(".*<share>(.*)</share>.*", "$1");
    }
}
