/*
 * Robolectric tests of the login screen's Google and Facebook sign-in. Each test clicks a button,
 * takes the activity-for-result intent the screen started, and feeds back a result built the way
 * that SDK would. Before each test the database is reset and a ServerStub is started. Its users
 * and apps maps hold the tokens the server issued, which the tests compare with what the app saved
 * in the default SharedPreferences. A successful login must finish the screen and start
 * MainActivity; a refused one must leave it open with no token saved.
 */
package com.welrerex.lightshot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.stub.ServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's Google and Facebook buttons; each test hands over what the service would. */
@RunWith(RobolectricTestRunner.class)
public class AuthSignInTest {
    private ServerStub stub;
    private AuthActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        TestSupport.freshDatabase();
        stub = ServerStub.start();
        // setup() runs create, start and resume, so the buttons are laid out and clickable.
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void stop() {
        // Runs after every test, passed or failed, so each test gets its own stub.
        stub.stop();
    }

    @Test
    public void googleSignInReachesGalleryAndNextStartSkipsLogin() throws Exception {
        signInWithGoogle("google-id-token");
        // The answer from the stub does not arrive synchronously, so the test polls until the
        // screen finishes itself before checking what it started.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), lastStarted(activity));
        // The stub keys users by a prefix plus the id token, so this checks that the saved user
        // token is the one issued for this sign-in.
        assertEquals(stub.users.get("gg2:google-id-token"), prefs.getString("user_server_token", null));
        // The app token is looked up by the saved app_id, so the stored pair must match what the
        // stub registered.
        assertEquals(stub.apps.get(prefs.getString("app_id", "")), prefs.getString("token", null));
        assertTrue(prefs.getBoolean("user_logged_in", false));

        // A second screen built only through create() must see the saved login and finish at once,
        // going to MainActivity without any click.
        AuthActivity next = Robolectric.buildActivity(AuthActivity.class).create().get();
        assertTrue(next.isFinishing());
        assertEquals(MainActivity.class.getName(), lastStarted(next));
    }

    @Test
    public void refusedLoginStaysOnLoginScreen() throws Exception {
        signInWithGoogle(""); // an account without an id token: the server answers success false
        // No finish is expected, so waitFor cannot be used; the test lets 20 rounds of 50 ms
        // looper time and 20 ms real sleep pass so that any background answer has time to arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
        assertNotEquals(MainActivity.class.getName(), lastStarted(activity));
        // Neither token key may exist at all, not merely hold an empty value.
        assertFalse(prefs.contains("user_server_token") || prefs.contains("token"));
    }

    @Test
    public void facebookSignInSavesUserAndReachesGallery() throws Exception {
        activity.findViewById(R.id.auth_via_facebook_btn).performClick();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // FacebookActivity's answer: an access token, whose profile the Graph API has given.
        AccessToken token = new AccessToken("fb-access-token", "app", "fb-user",
                Arrays.asList("public_profile", "email"), null, null, null, null);
        // The SDK's internal profile cache is filled by reflection, keyed by the access token
        // string, so the full name "Ann Lee" is ready when the screen reads the profile.
        Method cache = Class.forName("com.facebook.internal.ProfileInformationCache")
                .getMethod("putProfileInformation", String.class, JSONObject.class);
        cache.setAccessible(true);
        cache.invoke(null, "fb-access-token", new JSONObject(
                "{\"id\":\"fb-user\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"name\":\"Ann Lee\"}"));
        // The result must answer the request the screen sent, so it is built from that request,
        // read out of the login intent, through a non-public factory method.
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(
                "com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));

        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), lastStarted(activity));
        // The users table is keyed by the access token string, and the saved name is the cached
        // profile's full name.
        assertEquals("Ann Lee", SqLiteHelper.getInstance(activity).getUsersDao().queryForId("fb-access-token").getName());
        // Facebook users are keyed by the fb: prefix and the Facebook user id, not by the access
        // token.
        assertEquals(stub.users.get("fb:fb-user"), prefs.getString("user_server_token", null));
        assertEquals(stub.apps.get(prefs.getString("app_id", "")), prefs.getString("token", null));
    }

    private void signInWithGoogle(String idToken) throws Exception {
        activity.findViewById(R.id.auth_via_google_btn).performClick();
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The account is parsed from JSON through the SDK's zaa method; idToken goes into tokenId,
        // and the expiration time is set an hour after now, in seconds.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-1\",\"tokenId\":\"" + idToken
                + "\",\"displayName\":\"Ann Lee\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"g-1\"}");
        // Answers the sign-in intent as the sign-in activity would, putting the account and a
        // success status under the extras the SDK reads.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    private static String lastStarted(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Each call takes one entry off the shadow's queue of started activities, so repeated
        // calls see later starts; null when none is left.
        return started == null ? null : started.getComponent().getClassName();
    }
}
