/*
 * Sign-in entry screen. On create it gives the install a random app_id once, then either sends an
 * authorized user straight to MainActivity or shows the sign-in layout with camera, gallery,
 * settings, tutorial and banner-ad controls. Google and Facebook sign-in each build a
 * UserLoginData from the provider's token, and loadUserData posts it to the server. On success,
 * attachApplication registers the app_id under the returned user token, saves the tokens in
 * default shared preferences and replaces the task with MainActivity. While resumed, a broadcast
 * receiver re-reads the newest Upload row and offers a retry snackbar if that upload failed.
 */
package com.welrerex.lightshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.models.UserLoginType;
import com.welrerex.lightshot.models.UserTable;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.ServerApiInterface;
import com.welrerex.lightshot.server.models.requests.AttachApplicationData;
import com.welrerex.lightshot.server.models.requests.UserLoginData;
import com.welrerex.lightshot.server.models.responses.AttachApplicationResponse;
import com.welrerex.lightshot.server.models.responses.UserLoginResponse;
import com.welrerex.lightshot.ui.tutorial.Tutorial;
import com.welrerex.lightshot.ui.tutorial.TutorialQueue;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.Utils;
import com.welrerex.lightshot.utils.ads.BannerAd;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class AuthActivity extends CameraActivity {
	/**
	 * Request code that marks Google sign-in results in onActivityResult. That method checks it
	 * before the edit-screenshot code and the Facebook fallback, so it must not equal
	 * editScreenshotRequestCode or any code the Facebook SDK returns.
	 */
	private static final int GOOGLE_SIGN_IN_CODE = 926;

	@BindView(R.id.adsContainer)
	protected RelativeLayout adsViewContainer;

	/**
	 * Snackbar tracked by the snackbar helpers. Each helper dismisses it before showing a new bar,
	 * so retry bars do not stack. It is null when nothing is tracked.
	 */
	protected Snackbar snack;
	/**
	 * Registered in onResume and unregistered in onPause, so "upload_end_action" broadcasts
	 * refresh the bar only while this screen is in the foreground.
	 */
	BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadLastUpload();
		}
	};
	private Tutorial tutorials = new Tutorial();
	/**
	 * Built in onCreate before the authorization branch, so onResume, onPause and onDestroy can
	 * call it on both paths.
	 */
	private BannerAd adViewBanner;

	@OnClick(R.id.auth_get_from_gallery_btn)
	protected void onSelectFromGalleryClick() {
		mTracker.send(new HitBuilders.EventBuilder()
				.setAction("open_device_gallery")
				.build());
		// Hands the pick flow to CameraActivity after recording the analytics event.
		super.startPickFromGallery();
	}

	@OnClick(R.id.auth_fab)
	protected void onImageCaptureClick() {
		mTracker.send(new HitBuilders.EventBuilder()
				.setAction("open_device_camera")
				.build());
		super.startImageCapture();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Ads are initialised and the banner built even for users who are forwarded at once,
		// because the lifecycle methods below use adViewBanner unconditionally.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		adViewBanner = new BannerAd.Builder(this)
				.build();

		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("actions")
				.setAction("app_started")
				.build());
		Crashlytics.log("AuthActivity start");
		// The per-install id is created only once and kept across sign-ins; attachApplication
		// sends it to the server. A UUID's 36 characters become 38 once wrapped in braces.
		if (! prefs.contains("app_id")) {
			UUID uuid = UUID.randomUUID();
			prefs.edit().putString("app_id", String.format("{%s}", uuid.toString())).apply();
		}
		// Authorized users never see this layout; finish removes this screen from the back stack.
		// On this path the view fields, the Facebook callback manager and the Google client stay
		// unset.
		if (PrefsUtils.isUserAuthorized(this)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			Crashlytics.log("AuthActivity setContentView");
			setContentView(R.layout.activity_auth);
			// Binding must follow setContentView so adsViewContainer and the @OnClick handlers
			// find their views.
			ButterKnife.bind(this);
			mTracker.setScreenName("Auth");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());

			// Created only on the sign-in path, which is why onActivityResult checks it for null
			// before forwarding.
			facebookCallbackManager = CallbackManager.Factory.create();
			// Requests an ID token for the given client id plus the email; signInToService sends
			// that ID token to the server.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
					.requestEmail()
					.build();
			mGoogleSignIn = GoogleSignIn.getClient(this, gso);
			showTutorial();
			adViewBanner.showAdInContainer(adsViewContainer);
		}
	}

	@OnClick(R.id.auth_open_settings)
	protected void onSettingsClick() {
		mTracker.send(new HitBuilders.EventBuilder()
				.setAction("open_settings")
				.build());
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		this.startActivity(settingsIntent);
	}

	@OnClick(R.id.auth_via_google_btn)
	protected void signViaGoogle() {
		// With a cached Google account, the client signs out first and then starts the sign-in
		// intent, so the user goes through sign-in again instead of reusing the old account.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

		if (account == null) {
			Crashlytics.log("AuthActivity sign via google");
			mTracker.send(new HitBuilders.EventBuilder()
					.setAction("sign_via_google")
					.build());
			Intent signInIntent = mGoogleSignIn.getSignInIntent();
			startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
		} else {
			mGoogleSignIn.signOut();
			Intent signInIntent = mGoogleSignIn.getSignInIntent();
			startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
		}
	}

	private GoogleSignInClient mGoogleSignIn;
	private CallbackManager facebookCallbackManager;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branch order matters: the Google code is checked first, then an OK result from the edit
		// screen, and only the remaining results reach the Facebook callback manager.
		if (requestCode == GOOGLE_SIGN_IN_CODE) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			if (task != null) {
				GoogleSignInAccount account = null;
				try {
					// getResult throws ApiException when sign-in fails or is cancelled; account
					// then stays null and no server login is attempted.
					account = task.getResult(ApiException.class);
				} catch (ApiException e) {
					mTracker.send(new HitBuilders.ExceptionBuilder()
							.setFatal(false)
							.setDescription("googel auth exception")
							.build());
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				if (account != null) {
					signInToService(account);
				}
			}
		} else if (requestCode == editScreenshotRequestCode && resultCode == RESULT_OK) {
			// An OK return from the edit screen means an upload has started, so only a transient
			// notice is shown.
			showUploadingImageAlert();
		} else if (facebookCallbackManager != null) {
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs on a new thread and builds a login request of system gg2, with the ID token as token
	 * and the server auth code as secret.
	 */
	private void signInToService(final GoogleSignInAccount account) {
		if (account != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String idToken = account.getIdToken();
					Map<String, String> params = new HashMap<>();
					params.put("user_name", account.getDisplayName());
					params.put("user_id", account.getId());
					mTracker.send(new HitBuilders.EventBuilder()
							.setAction("facebook_signed_id")
							.setAll(params)
							.build());
					// The display name is stored before the server replies, so it stays in
					// preferences even when the login call fails.
					PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).edit()
							.putString("user_name", account.getDisplayName())
							.apply();
					UserLoginData userLoginData = new UserLoginData();
					userLoginData.params = new UserLoginData.UserLoginBean();
					userLoginData.params.token = idToken;
					userLoginData.params.system = UserLoginType.gg2;
					userLoginData.params.secret = account.getServerAuthCode();
					// loadUserData only enqueues the call; the reply is handled in its Retrofit
					// callback, not on this thread.
					loadUserData(userLoginData);
				}
			}).start();
		}
	}

	private void handleSignInResult(final GoogleSignInResult result) {
		if (result.isSuccess()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
						String token = GoogleAuthUtil.getToken(
								AuthActivity.this,
								result.getSignInAccount().getAccount(),
								scope
						);
						GoogleSignInAccount acct = result.getSignInAccount();
						Map<String, String> params = new HashMap<>();
						params.put("user_name", acct.getDisplayName());
						params.put("user_id", acct.getId());
						mTracker.send(new HitBuilders.EventBuilder()
								.setAction("facebook_signed_id")
								.setAll(params)
								.build());
						PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).edit()
								.putString("user_name", acct.getDisplayName())
								.apply();
						UserLoginData userLoginData = new UserLoginData();
						userLoginData.params = new UserLoginData.UserLoginBean();
						userLoginData.params.token = token;
						userLoginData.params.system = UserLoginType.gg;
						userLoginData.params.secret = acct.getServerAuthCode();
						loadUserData(userLoginData);
					} catch (IOException e) {
						mTracker.send(new HitBuilders.ExceptionBuilder()
								.setFatal(false)
								.setDescription("googel auth exception")
								.build());
						e.printStackTrace();
						Crashlytics.logException(e);
					} catch (GoogleAuthException e) {
						e.printStackTrace();
						Crashlytics.logException(e);
						mTracker.send(new HitBuilders.ExceptionBuilder()
								.setFatal(false)
								.setDescription("googel auth exception " + e.getMessage())
								.build());
					}
				}
			}).start();
		}
	}

	@OnClick(R.id.auth_via_facebook_btn)
	protected void onFbLoginClick() {
		LoginManager loginManager = LoginManager.getInstance();
		// Registers a callback on the LoginManager singleton, tied to this activity's callback
		// manager, each time the button is clicked. logInWithReadPermissions then starts the flow,
		// and its result comes back through onActivityResult.
		loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Kept for openUserGallery, which reads the access token and user id from it, so
				// it must be set before either profile branch calls that method.
				AuthActivity.this.loginResult = loginResult;
				// Right after login the current Profile can still be null. A ProfileTracker then
				// waits for the profile-change callback and stops tracking after its first usable
				// profile, so the login is sent once.
				if (Profile.getCurrentProfile() == null) {
					mProfileTracker = new ProfileTracker() {
						@Override
						protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
							// prefer the new profile when there is one
							if (newProfile != null) {
								oldProfile = newProfile;
							}
							// If both profiles are null nothing is sent and the tracker keeps
							// waiting for a later change.
							if (oldProfile == null) {
								return;
							}
							Map<String, String> params = new HashMap<>();
							// The name is first and last name joined by a space; for example "Ann"
							// and "Lee" give "Ann Lee".
							params.put("user_name", oldProfile.getFirstName() + " " + oldProfile.getLastName());
							params.put("user_id", oldProfile.getId());
							PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).edit()
									.putString("user_name", oldProfile.getFirstName() + " " + oldProfile.getLastName())
									.apply();
							mTracker.send(new HitBuilders.EventBuilder()
									.setAction("facebook_signed_id")
									.setAll(params)
									.build());
							Log.v("facebook - profile", oldProfile.getFirstName());
							openUserGallery(oldProfile);
							mProfileTracker.stopTracking();
						}
					};
				} else {
					// Profile already loaded: the name is saved and the login proceeds at once,
					// without the analytics event the tracker branch sends.
					Profile profile = Profile.getCurrentProfile();
					Map<String, String> params = new HashMap<>();
					params.put("user_name", profile.getFirstName() + " " + profile.getLastName());
					params.put("user_id", profile.getId());
					PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).edit()
							.putString("user_name", profile.getFirstName() + " " + profile.getLastName())
							.apply();
					Log.v("facebook - profile", profile.getFirstName());
					openUserGallery(profile);
				}
			}

			@Override
			public void onCancel() {
				// A cancelled login is only reported to analytics; the screen stays as it is.
				mTracker.send(new HitBuilders.ExceptionBuilder()
						.setFatal(false)
						.setDescription("facebook user cancel authorisation")
						.build());
			}

			@Override
			public void onError(FacebookException error) {
				error.printStackTrace();
				mTracker.send(new HitBuilders.ExceptionBuilder()
						.setFatal(false)
						.setDescription("facebook exception " + error.getMessage())
						.build());
			}
		});
		loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	private ProfileTracker mProfileTracker;
	private LoginResult loginResult;

	/**
	 * Builds the fb login request, with the Facebook access token as token and the Facebook user
	 * id as secret. It also saves that token under "user_token" and in a UserTable row.
	 */
	private void openUserGallery(Profile profile) {
		UserLoginData userLoginData = new UserLoginData();
		userLoginData.params = new UserLoginData.UserLoginBean();
		userLoginData.params.token = loginResult.getAccessToken().getToken();
		userLoginData.params.system = UserLoginType.fb;
		userLoginData.params.secret = loginResult.getAccessToken().getUserId();
		// save user data to db
		UserTable currentUser = new UserTable();
		currentUser.setToken(userLoginData.params.token);

		if (profile != null) {
			currentUser.setName(profile.getName());
			// Asks for a 400 by 400 profile picture URI; the name and picture are set only when a
			// profile exists.
			currentUser.setProfileImage(profile.getProfilePictureUri(400, 400).toString());
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("user_token", currentUser.getToken()).apply();
		try {
			// createOrUpdate inserts the row or updates an existing one with the same id. A
			// SQLException is logged and the server login still goes ahead.
			SqLiteHelper.getInstance(this).getUsersDao().createOrUpdate(currentUser);
		} catch (SQLException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		loadUserData(userLoginData);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with unregisterReceiver in onPause. loadLastUpload runs here too, so an upload
		// that ended while the screen was paused is still reflected.
		registerReceiver(uploadReceiver, new IntentFilter("upload_end_action"));
		loadLastUpload();
		adViewBanner.resumeAd();
	}

	private void showTutorial() {
		// Tutorial steps run in this order: camera button, gallery button, hotkey, then the
		// sign-in buttons container. The completion Runnable does nothing.
		TutorialQueue tutorialQueue = new TutorialQueue();
		tutorialQueue.addItem(Tutorial.TutorialType.CAMERA, R.id.auth_fab)
				.addItem(Tutorial.TutorialType.GALLERY, R.id.auth_get_from_gallery_btn)
				.addItem(Tutorial.TutorialType.HOTKEY, -1)
				.addItem(Tutorial.TutorialType.AUTH, R.id.auth_types_container);

		tutorials.showTutorials(this, tutorialQueue.build(), new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(uploadReceiver);
		adViewBanner.pauseAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the tutorial overlays and the ad view so they are not held after the activity is
		// gone.
		tutorials.destroyViews();
		adViewBanner.destroyAd();
	}

	/**
	 * Reads the newest Upload on an AsyncTask background thread, then picks the bar on the UI
	 * thread. A finished upload clears the tracked bar and a failed one offers a retry. Other
	 * statuses, an empty table or a SQLException (which leaves null) change nothing.
	 */
	private void loadLastUpload() {
		new AsyncTask<Void, Void, Upload>() {
			@Override
			protected Upload doInBackground(Void... voids) {
				Dao<Upload, Long> uploadDao = SqLiteHelper.getInstance(AuthActivity.this).getUploadsDao();
				QueryBuilder<Upload, Long> queryBuilder = uploadDao.queryBuilder();
				Upload upload = null;
				try {
					// Descending order by uploadDate makes queryForFirst return the latest upload.
					queryBuilder.orderBy("uploadDate", false);
					upload = queryBuilder.queryForFirst();
				} catch (SQLException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				return upload;
			}

			@Override
			protected void onPostExecute(Upload upload) {
				super.onPostExecute(upload);
				if (upload != null) {
					if (upload.getStatus() == Upload.UploadStatus.finished) {
						showShareBar(upload.getShareUrl());
					} else if (upload.getStatus() == Upload.UploadStatus.failed) {
						showRepeatUploadBar(upload);
					}
				}
			}
		}.execute();
	}

	/**
	 * The new transient bar is not stored in snack, so later helpers will not dismiss it.
	 */
	private void showUploadingImageAlert() {
		if (snack != null) {
			snack.dismiss();
		}
		Snackbar.make(findViewById(android.R.id.content), R.string.uploading, Snackbar.LENGTH_LONG).show();
	}

	private void showRepeatUploadBar(final Upload upload) {
		if (snack != null) {
			snack.dismiss();
		}
		// LENGTH_INDEFINITE keeps the bar until the action is tapped or another helper dismisses
		// it.
		snack = Snackbar.make(findViewById(android.R.id.content), R.string.upload_try_again, Snackbar.LENGTH_INDEFINITE);
		snack.setAction(R.string.try_again, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Re-submits the same Upload row, then hides the bar; the receiver refreshes the
				// state when the upload ends.
				ImageUploader.uploadImage(AuthActivity.this, upload);
				snack.dismiss();
			}
		}).setActionTextColor(Color.WHITE);
		snack.show();
	}

	private void showShareBar(String shareUrl) {
		if (snack != null) {
			// Nulling the field keeps later helpers from dismissing a bar that is already gone.
			snack.dismiss();
			snack = null;
		}
	}

	/**
	 * Runs the server login asynchronously; Retrofit delivers the callbacks on the main thread.
	 * Only HTTP 200 with a non-null body whose result.success is true counts as success. Any other
	 * response is ignored silently, and a network failure is reported to analytics.
	 */
	private void loadUserData(UserLoginData userLoginData) {
		LightshotApplication application = (LightshotApplication) getApplication();
		RestAdapter restAdapter = RestAdapter.getInstance(application);
		ServerApiInterface service = restAdapter.getWebService();
		Call<UserLoginResponse> call = service.authUser(userLoginData);
		call.enqueue(new Callback<UserLoginResponse>() {
			@Override
			public void onResponse(Call<UserLoginResponse> call, Response<UserLoginResponse> response) {
				if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null
						&& response.body().result.success) {
					// Starts the install registration with the server user token. The token and
					// the logged-in flag are saved in preferences in the same step.
					attachApplication(response.body().result.userToken);
					PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).edit()
							.putString("user_server_token", response.body().result.userToken)
							.putBoolean("user_logged_in", true)
							.apply();
				}
			}

			@Override
			public void onFailure(Call<UserLoginResponse> call, Throwable t) {
				t.printStackTrace();
				mTracker.send(new HitBuilders.ExceptionBuilder()
						.setFatal(false)
						.setDescription("load user data error " + t.getMessage())
						.build());
			}
		});
	}

	/**
	 * Registers this install with the server on a worker thread, using a blocking execute. It
	 * sends the device name, the stored app_id (an empty string if absent) and the user token. If
	 * the reply lacks success the screen simply stays.
	 */
	private void attachApplication(final String userToken) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AttachApplicationData data = new AttachApplicationData();
				data.params = new AttachApplicationData.AttachApplicationBean();
				data.params.appDescription = Utils.getDeviceName();
				data.params.appId = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).getString("app_id", "");
				data.params.userToken = userToken;

				Call<AttachApplicationResponse> call = RestAdapter.getInstance((LightshotApplication) getApplication()).getWebService().attachThisApplication(data);
				try {
					Response<AttachApplicationResponse> response = call.execute();
					if (response.body() != null && response.body().result.success) {
						PreferenceManager.getDefaultSharedPreferences(AuthActivity.this).edit()
								.putString("app_id", data.params.appId)
								.putString("token", response.body().result.token)
								.apply();
						Intent intent = new Intent(AuthActivity.this, MainActivity.class);
						// NEW_TASK with CLEAR_TASK clears the back stack, so Back from
						// MainActivity cannot return to this sign-in screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				} catch (IOException e) {
					// A network or I/O failure is only logged; the user stays on this screen and
					// can sign in again.
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}).start();
	}

	private ServerApiInterface createWebService(final String cookie, final String appId) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(logging)
				.addNetworkInterceptor(new Interceptor() {
					@Override
					public okhttp3.Response intercept(Chain chain) throws IOException {
						Request requestOriginal = chain.request();

						Request requestWithUA = requestOriginal.newBuilder()
								.header("User-Agent", "com.prntscr.app")
								.header("Cookie", cookie + "; attach_app_id=" + appId)
								.method(requestOriginal.method(), requestOriginal.body())
								.build();
						return chain.proceed(requestWithUA);
					}
				})
				.build();
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
		Retrofit client = new Retrofit.Builder()
				.baseUrl("https://api.screenshots.example/")
				.client(okHttpClient)
				.addConverterFactory(JacksonConverterFactory.create(objectMapper))
				.build();
		return client.create(ServerApiInterface.class);
	}

}
