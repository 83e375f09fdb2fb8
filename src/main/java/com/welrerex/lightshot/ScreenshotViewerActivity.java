/*
 * A full-screen viewer that shows one screenshot, chosen by the intent that starts or reaches the
 * activity. parseIntent sends each kind of source to its own loader: showImage looks up a stored
 * id, showImageUrl loads a URL or path with Glide, showImageUri loads a content URI, and
 * loadImageData asks the web service and then stores and shows its answer. The shared imageInfo
 * record, imageUrl, tempImageUri and the volatile imageSaved flag carry state between these
 * loaders, the options menu and the menu actions. The edit action opens the editor only after a
 * load has set imageSaved and chosen tempImageUri. The menu contents depend on login state and on
 * whether imageInfo is filled, uploaded and owned by the user.
 */
package com.welrerex.lightshot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.models.requests.ImageInfoData;
import com.welrerex.lightshot.server.models.responses.ImageInfoResponse;
import com.welrerex.lightshot.ui.fragments.dialogs.AbuseDialogFragment;
import com.welrerex.lightshot.utils.ImageUtils;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.Utils;
import com.welrerex.lightshot.utils.ads.BannerAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScreenshotViewerActivity extends BaseActivity {
	/**
	 * Intent extra keys read by parseIntent. Intent data takes precedence over all of them, then
	 * the id, then the path, then the URI.
	 */
	public static final String INTENT_PARAM_IMAGE_ID = "image_id";
	public static final String INTENT_PARAM_IMAGE_PATH = "image_path";
	public static final String INTENT_PARAM_IMAGE_URI = "image_uri";
	/**
	 * onActivityResult matches this code, and an OK result from the editor closes the viewer with
	 * RESULT_OK as well.
	 */
	private static final int EDIT_SCREENSHOT_REQUEST_CODE = 2303;
	/**
	 * One record for the shown screenshot, cleared and refilled in place rather than replaced, so
	 * the menu, the actions and the background save thread in showImageUrl all work on the same
	 * object.
	 */
	private final Screenshot imageInfo=new Screenshot();
	@BindView(R.id.adsContainer)
	protected RelativeLayout adsViewContainer;
	private BannerAd adViewBanner;
	@BindView(R.id.photo_view)
	protected SubsamplingScaleImageView photo;
	/**
	 * imageId and imageUrl remember the last shown source, so a new intent for the same id or path
	 * does not load the image again.
	 */
	private String imageId;
	private String imageUrl;
	private SqLiteHelper helper;
	private Dao<Screenshot, String> screenshotDao;
	/**
	 * Uri of the local copy that the editor and uploadImage receive; it is set when a load
	 * finishes or when a temporary file is chosen.
	 */
	private Uri tempImageUri;
	/**
	 * Volatile because the save thread in showImageUrl sets it after writing the file, while
	 * openEditorWhenSaved polls it on the main thread.
	 */
	private volatile boolean imageSaved;
	@BindView(R.id.toolbar)
	protected Toolbar toolbar;
	@BindView(R.id.content_loader)
	protected ContentLoadingProgressBar contentLoader;
	private Menu menu;
	private Snackbar savingSnack;
	private AbuseDialogFragment abuseDialogFragment;
	/**
	 * Registered only between onResume and onPause; it restores a deleted screenshot whose id
	 * arrives with the undo broadcast.
	 */
	private BroadcastReceiver undoImageDeleteReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context,Intent intent){
			ImageUtils.undoDelete(ScreenshotViewerActivity.this,photo,intent.getStringExtra("screenshot_id"));
		}
	};
	/**
	 * False while paused; showImageUrl and showImageLoadingErrorDialog do nothing while it is
	 * false.
	 */
	private boolean isVisible=false;
	/**
	 * Returns without doing anything for a null record; otherwise it passes only the id, and the
	 * viewer reloads the record from the database in showImage.
	 */
	public static void openImageViewer(Context from,Screenshot imageInfo){
		if(imageInfo==null){
			return;
		}
		Intent intent=new Intent(from,ScreenshotViewerActivity.class);
		intent.putExtra(INTENT_PARAM_IMAGE_ID,imageInfo.getImageId());
		Crashlytics.log("Opening image "+imageInfo.getImageId());
		from.startActivity(intent);
	}
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mTracker.setScreenName("screenshot_viewer");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_view_screenshot);
		ButterKnife.bind(this);
		photo.setDebug(false);
		hideAndroidControls();
		setSupportActionBar(toolbar);
		toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		helper=SqLiteHelper.getInstance(this);
		screenshotDao=helper.getScreenshotsDao();
		contentLoader.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.warm_grey),PorterDuff.Mode.MULTIPLY);
		isVisible=true;
		parseIntent(getIntent());
		adViewBanner=new BannerAd.Builder(this).build();
		adViewBanner.showAdInContainer(adsViewContainer);
		Crashlytics.log("OnCreate ");
	}
	/**
	 * Called again from onResume, onPanelClosed and after a failed load, so immersive full-screen
	 * mode returns once the system bars or the options panel have been shown.
	 */
	public void hideAndroidControls(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	/**
	 * Each branch records "image_location" in params for the analytics event sent at the end; the
	 * error branch sends the event with no location. For example, a repeated image_id equal to
	 * this.imageId skips showImage but still sends from_gallery.
	 */
	private void parseIntent(@NonNull Intent intent){
		if(intent==null)throw new NullPointerException("intent");
		Crashlytics.log("Opening image : parse intent");
		Crashlytics.log("View screenshot parseIntent imageInfo is null");
		Map<String,String> params=new HashMap<>();
		if(intent.getData()==null){
			String imageId=intent.getStringExtra(INTENT_PARAM_IMAGE_ID);
			if(imageId!=null){
				params.put("image_location","from_gallery");
				if(!imageId.equals(this.imageId)){
					this.imageId=imageId;
					Crashlytics.log("View screenshot parseIntent showing image from gallery");
					showImage(imageId);
				}
			}else{
				String imagePath=intent.getStringExtra(INTENT_PARAM_IMAGE_PATH);
				Uri imageUri=intent.getParcelableExtra(INTENT_PARAM_IMAGE_URI);
				if(imagePath!=null){
					// The id is derived from the path even when the same path is already shown.
					this.imageId=getImageId(imagePath);
					if(!imagePath.equals(imageUrl)){
						params.put("image_location","from_url");
						params.put("image_url",imagePath);
						this.imageUrl=imagePath;
						Crashlytics.log("View screenshot parseIntent showing image from url");
						showImageUrl(imagePath);
					}
				}else if(imageUri!=null){
					// URIs are compared as strings, so an equal URI in a new intent is not loaded
					// again.
					if(tempImageUri==null||!imageUri.toString().equals(tempImageUri.toString())){
						this.tempImageUri=imageUri;
						Crashlytics.log("View screenshot parseIntent showing image from local");
						params.put("image_location","from_local");
						showImageUri(imageUri);
					}
				}else{
					showImageLoadingErrorDialog();
				}
			}
		}else{
			// Intent data goes straight to the server request, without the duplicate check that
			// the extras get.
			String uri=intent.getData().toString();
			Crashlytics.log("View screenshot parseIntent showing image from local file path");
			params.put("image_location","from_local");
			loadImageData(uri);
		}
		mTracker.send(new HitBuilders.EventBuilder().setAction("loading_image").setAll(params).build());
	}
	private void showContentLoader(){
		contentLoader.setActivated(true);
		contentLoader.setVisibility(View.VISIBLE);
		contentLoader.show();
	}
	private void hideContentLoader(){
		contentLoader.hide();
	}
	/**
	 * Glide downloads the URI to a cached file, and the view decodes that file. The loader is
	 * hidden and imageSaved set at once, without waiting for the download; the editor receives the
	 * tempImageUri that parseIntent stored.
	 */
	private void showImageUri(Uri imageUri){
		Glide.with(this).load(imageUri).downloadOnly(new SimpleTarget<File>(){
			@Override
			public void onResourceReady(File file,GlideAnimation<? super File> glideAnimation){
				photo.setImage(ImageSource.uri(Uri.fromFile(file)));
			}
		});
		hideContentLoader();
		imageSaved=true;
	}
	/**
	 * Keeps the URL path with every slash removed: a path of /abc12 gives abc12, and /a/b gives
	 * ab.
	 */
	private String getImageId(String imageUrl){
		String imageId=Uri.parse(imageUrl).getPath().replace("/","");
		Crashlytics.log("screenshot viewer image id "+imageId);
		return imageId;
	}
	/**
	 * Fills imageInfo from the server answer inside one database transaction, so a failure in
	 * either write rolls back both. For a signed-out user the fields are set but nothing is
	 * written. A signed-in user gets a screenshot row, plus a recently-viewed row keyed by imageId
	 * when the image is not theirs. invalidateOptionsMenu then rebuilds the menu from the filled
	 * record.
	 */
	private void saveImageIntoStorage(@NonNull final String imageId,@NonNull final ImageInfoResponse.ImageInfo image){
		if(imageId==null)throw new NullPointerException("imageId");
		if(image==null)throw new NullPointerException("image");
		try{
			// Cleared first so that fields from a previously shown image do not survive into the
			// new one.
			imageInfo.clear();
			final Dao<RecentlyViewedTable,String> recentlyViewedDao=helper.getRecentlyViewedDao();
			TransactionManager.callInTransaction(helper.getConnectionSource(),new Callable<Void>(){
				@Override
				public Void call() throws Exception{
					imageInfo.setImageId(image.id);
					imageInfo.setUploadDate(image.date);
					imageInfo.setImageUrl(image.url);
					imageInfo.setThumbUrl(image.thumb);
					imageInfo.setDescription(image.description);
					imageInfo.setMine(image.usersImage);
					imageInfo.setShareUrl(String.format("https://prnt.sc/%s",image.id));
					imageInfo.setUploaded(true);
					if(!PrefsUtils.isUserAuthorized(getApplicationContext())){
						return null;
					}
					screenshotDao.createOrUpdate(imageInfo);
					if(!image.usersImage){
						RecentlyViewedTable bean=new RecentlyViewedTable();
						bean.setImageId(imageId);
						bean.setImage(imageInfo);
						bean.setViewedDate(new Date());
						recentlyViewedDao.createOrUpdate(bean);
					}
					return null;
				}
			});
			invalidateOptionsMenu();
		}catch(SQLException e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		parseIntent(intent);
		if(abuseDialogFragment!=null&&abuseDialogFragment.isVisible()){
			abuseDialogFragment.dismissAllowingStateLoss();
		}
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		if(requestCode==EDIT_SCREENSHOT_REQUEST_CODE&&resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		isVisible=true;
		// Paired with unregisterReceiver in onPause, so undo broadcasts are heard only while the
		// viewer is in front; full-screen mode is reapplied 250 ms after resuming.
		registerReceiver(undoImageDeleteReceiver,new IntentFilter("intent_image_undo_delete"));
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				hideAndroidControls();
			}
		},250);
		adViewBanner.resumeAd();
	}
	@Override
	protected void onPause(){
		super.onPause();
		isVisible=false;
		unregisterReceiver(undoImageDeleteReceiver);
		adViewBanner.pauseAd();
	}
	@Override
	public void onPanelClosed(int featureId,Menu menu){
		super.onPanelClosed(featureId,menu);
		hideAndroidControls();
	}
	/**
	 * Reads the stored record into imageInfo and stops with the error dialog when it stays empty.
	 * A record without an image URL is looked up on the server under a share link built from the
	 * id, and one with a URL is loaded directly. If the query throws, imageUrl keeps its earlier
	 * value and the method goes on with it.
	 */
	private void showImage(@NonNull String imageId){
		if(imageId==null)throw new NullPointerException("imageId");
		Crashlytics.log("Show image "+imageId);
		showContentLoader();
		try{
			Screenshot image=screenshotDao.queryForId(imageId);
			imageInfo.fill(image);
			if(imageInfo.isEmpty()){
				showImageLoadingErrorDialog();
				return;
			}
			if(imageInfo.getShareUrl()==null){
				imageInfo.setShareUrl(String.format("https://prnt.sc/%s",imageInfo.getImageId()));
			}
			imageUrl=imageInfo.getImageUrl();
		}catch(SQLException e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		if(imageUrl==null){
			imageUrl=String.format("https://prnt.sc/%s",imageId);
			loadImageData(imageUrl);
		}else{
			showImageUrl(imageUrl);
		}
	}
	/**
	 * Skipped while paused. Closing the dialog in any way finishes the activity, so a load error
	 * always ends the viewer; a fatal exception hit is sent first.
	 */
	private void showImageLoadingErrorDialog(){
		if(!isVisible){
			return;
		}
		mTracker.send(new HitBuilders.ExceptionBuilder().setFatal(true).setDescription("cannot load image in viewer").build());
		hideContentLoader();
		AlertDialog errorDialog=new AlertDialog.Builder(this)
				                        .setTitle(R.string.loading_image_error)
				                        .setMessage(R.string.loading_image_desc)
				                        .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener(){
					                        @Override
					                        public void onClick(DialogInterface dialog,int which){
						                        dialog.dismiss();
					                        }
				                        })
				                        .setOnDismissListener(new DialogInterface.OnDismissListener(){
					                        @Override
					                        public void onDismiss(DialogInterface dialog){
						                        finish();
					                        }
				                        })
				                        .create();
		errorDialog.show();
	}
	/**
	 * Asks the web service about the screenshot at url, with a square thumbnail 90 dp wide
	 * converted to pixels: at density 3.0 that is 270 px. An empty token is sent when none is
	 * stored. Retrofit delivers the callback on the main thread, so the view work in it is allowed
	 * there.
	 */
	private void loadImageData(@NonNull String url){
		if(url==null)throw new NullPointerException("url");
		ImageInfoData body=new ImageInfoData();
		Crashlytics.log("Show image data "+url);
		int thumbSize=(int)(getResources().getDisplayMetrics().density*90);
		body.params.screenUrl=url;
		body.params.userToken=PreferenceManager.getDefaultSharedPreferences(this).getString("user_server_token","");
		body.params.desiredThumbHeight=thumbSize;
		body.params.desiredThumbWidth=thumbSize;
		Call<ImageInfoResponse> call=RestAdapter.getInstance(((LightshotApplication)getApplication())).getWebService().getImageInfo(body);
		Crashlytics.log("calling service ");
		call.enqueue(new Callback<ImageInfoResponse>(){
			@Override
			public void onResponse(Call<ImageInfoResponse> call,Response<ImageInfoResponse> response){
				Crashlytics.log("calling service response success");
				// A non-200 status, a missing body or an unsuccessful result shows the error dialog.
				if(response.code()==HttpURLConnection.HTTP_OK&&response.body()!=null){
					final ImageInfoResponse responseBody=response.body();
					if(responseBody.result.success){
						// Stored first so that imageInfo is filled before showImageUrl decides on
						// disk caching and local-copy handling.
						saveImageIntoStorage(responseBody.result.id,responseBody.result);
						showImageUrl(responseBody.result.url);
					}else{
						showImageLoadingErrorDialog();
					}
				}else{
					showImageLoadingErrorDialog();
				}
			}
			@Override
			public void onFailure(Call<ImageInfoResponse> call,Throwable t){
				Crashlytics.log("calling service response error");
				showImageLoadingErrorDialog();
				Crashlytics.logException(t);
				t.printStackTrace();
			}
		});
	}
	/**
	 * Recycles the current image, loads the URL as a bitmap and shows it, then decides which Uri
	 * becomes tempImageUri. A call made while paused returns without loading anything.
	 */
	private void showImageUrl(@NonNull final String imageUrl){
		if(imageUrl==null)throw new NullPointerException("imageUrl");
		if(!isVisible){
			Crashlytics.log("showImageUrl() is isVisible=false");
			return;
		}
		Crashlytics.log("Show image url  "+imageUrl);
		showContentLoader();
		photo.recycle();
		BitmapTypeRequest<String> br=Glide.with(this).load(imageUrl).asBitmap();
		// Full disk caching applies when there is no record or the record is not local; a local
		// record is read without caching to disk.
		if(imageInfo.isEmpty()||!imageInfo.isLocal()){
			br.diskCacheStrategy(DiskCacheStrategy.ALL);
		}
		Crashlytics.log("Show image url before glide");
		br.error(R.drawable.logo);
		br.into(new SimpleTarget<Bitmap>(){
			@Override
			public void onResourceReady(@NonNull final Bitmap resource,GlideAnimation<? super Bitmap> glideAnimation){
				if(resource==null){
					throw new NullPointerException("resource");
				}
				Crashlytics.log("Show image url glide resource ready");
				// A bitmap arriving after the activity is destroyed, or already recycled, is
				// dropped and only the loader is hidden.
				if(ScreenshotViewerActivity.this.isDestroyed()||resource.isRecycled()){
					Crashlytics.log(MessageFormat.format("showImageUrl() -> onResourceReady(): act.isDestroyed()={0}, resource.isRecycled()={1}",ScreenshotViewerActivity.this.isDestroyed(),resource.isRecycled()));
					hideContentLoader();
					return;
				}else{
					Crashlytics.log("Show image url glide resource ready #2");
				}
				if(photo!=null){
					photo.setImage(ImageSource.cachedBitmap(resource));
				}
				hideContentLoader();
				// Three cases follow: a record with no local file yet, a record that already has
				// one, and no record at all.
				if(!imageInfo.isEmpty()&&TextUtils.isEmpty(imageInfo.getLocalFileLocation())){
					// A record that is not uploaded treats the loaded URL itself as its local file
					// and stores that.
					if(!imageInfo.isUploaded()){
						imageInfo.setLocalFileLocation(imageUrl);
						try{
							screenshotDao.createOrUpdate(imageInfo);
						}catch(SQLException e){
							e.printStackTrace();
							Crashlytics.logException(e);
						}
						tempImageUri=Uri.parse(imageInfo.getLocalFileLocation());
						imageSaved=true;
					}else{
						String fileType;
						// The check is case-insensitive, so "X.PNG" gives png, while ".jpeg" or a
						// URL with no extension gives jpg.
						if(imageUrl.toLowerCase().contains(".png")){
							fileType="png";
						}else{
							fileType="jpg";
						}
						final File destination=PrefsUtils.getTemporaryImageFile(ScreenshotViewerActivity.this,fileType);
						// tempImageUri points at the file before it is written. imageSaved stays
						// false until the thread finishes, so openEditorWhenSaved keeps waiting
						// until then.
						tempImageUri=FileProvider.getUriForFile(ScreenshotViewerActivity.this,"com.welrerex.lightshot.fileprovider",destination);
						// Writes the loaded bitmap to a temporary file so it can be edited later
						new Thread(new Runnable(){
							@Override
							public void run(){
								// A recycled bitmap cannot be written, so the edit item is removed
								// on the UI thread; that also ends the wait in
								// openEditorWhenSaved.
								if(resource.isRecycled()){
									Crashlytics.log("screenshot viewer image was recycled");
									if(menu!=null&&menu.findItem(R.id.menu_edit_screenshot)!=null){
										runOnUiThread(new Runnable(){
											@Override
											public void run(){
												menu.removeItem(R.id.menu_edit_screenshot);
											}
										});
									}
								}else{
									try{
										FileOutputStream out=new FileOutputStream(destination);
										resource.compress(fileType.contains("png")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG,100,out);
										out.close();
										imageInfo.setLocalFileLocation(tempImageUri.toString());
										screenshotDao.createOrUpdate(imageInfo);
										imageSaved=true;
									}catch(IOException e){
										e.printStackTrace();
										Crashlytics.logException(e);
										if(menu!=null&&menu.findItem(R.id.menu_edit_screenshot)!=null){
											runOnUiThread(new Runnable(){
												@Override
												public void run(){
													menu.removeItem(R.id.menu_edit_screenshot);
												}
											});
										}
									}catch(SQLException e){
										e.printStackTrace();
										Crashlytics.logException(e);
									}
								}
							}
						}).start();
					}
				}else if(!imageInfo.isEmpty()){
					// The record already has a local copy, and it is used as is.
					tempImageUri=Uri.parse(imageInfo.getLocalFileLocation());
					imageSaved=true;
				}else{
					// With no record, the loaded URL itself becomes the editable Uri.
					tempImageUri=Uri.parse(imageUrl);
					imageSaved=true;
				}
			}
			@Override
			public void onLoadFailed(Exception e,Drawable errorDrawable){
				Crashlytics.log("Show image url glide error");
				Crashlytics.logException(e);
				hideAndroidControls();
				hideContentLoader();
				showImageLoadingErrorDialog();
				super.onLoadFailed(e,errorDrawable);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("user_logged_in",false)){
			if(!imageInfo.isEmpty()){
				if(imageInfo.isUploaded()){
					getMenuInflater().inflate(R.menu.general_screenshot_view,menu);
					if(imageInfo.isMine()){
						menu.removeItem(R.id.menu_complain);
					}
				}else{
					getMenuInflater().inflate(R.menu.screenshot_local_view,menu);
				}
			}else{
				getMenuInflater().inflate(R.menu.screenshot_local_view,menu);
				menu.removeItem(R.id.menu_delete);
				menu.removeItem(R.id.menu_upload_screenshot);
			}
		}else{
			if(!imageInfo.isEmpty()){
				getMenuInflater().inflate(R.menu.general_screenshot_view,menu);
			}else{
				getMenuInflater().inflate(R.menu.screenshot_local_view,menu);
				menu.removeItem(R.id.menu_delete);
			}
		}
		this.menu=menu;
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Stays true only for items not handled below, such as the up arrow, which go to the
		// superclass.
		boolean mustCallParent=true;
		int id=item.getItemId();
		switch(id){
			case R.id.menu_edit_screenshot:
				mTracker.send(new HitBuilders.EventBuilder().setAction("viewer_edit_screenshot").build());
				showContentLoader();
				// An indefinite snackbar, dismissed by openEditorWhenSaved when the editor opens
				// or the wait is abandoned.
				savingSnack=Snackbar.make(contentLoader,R.string.preparing,Snackbar.LENGTH_INDEFINITE);
				savingSnack.show();
				openEditorWhenSaved();
				mustCallParent=false;
				break;
			case R.id.menu_delete:
				mTracker.send(new HitBuilders.EventBuilder().setAction("delete_screenshot").build());
				mustCallParent=false;
				ImageUtils.deleteImage(this,photo,imageInfo);
				break;
			case R.id.menu_complain:
				mTracker.send(new HitBuilders.EventBuilder().setAction("viewer_complain_screenshot").build());
				mustCallParent=false;
				abuseDialogFragment=new AbuseDialogFragment();
				Bundle args=new Bundle();
				// Opened by data the id is known only from get_screen_info's answer.
				args.putString("image_id",imageId!=null?imageId:imageInfo.getImageId());
				abuseDialogFragment.setArguments(args);
				abuseDialogFragment.show(getFragmentManager(),"abuse_dialog");
				break;
			case R.id.menu_upload_screenshot:
				mTracker.send(new HitBuilders.EventBuilder().setAction("viewer_upload_screenshot").build());
				mustCallParent=false;
				uploadImage();
				break;
			case R.id.menu_share:
				mTracker.send(new HitBuilders.EventBuilder().setAction("share_screenshot").build());
				mustCallParent=false;
				// An uploaded record shares its share link, and a local record shares its image
				// URL as a Uri. With no record, imageUrl is shared as a file through the
				// FileProvider when such a file exists, or as a link otherwise; nothing is shared
				// when imageUrl is null.
				if(!imageInfo.isEmpty()){
					if(imageInfo.isUploaded()){
						Utils.shareImageUrl(this,imageInfo.getShareUrl());
					}else{
						Utils.shareImage(this,Uri.parse(imageInfo.getImageUrl()));
					}
				}else{
					if(imageUrl!=null){
						File file=new File(imageUrl);
						if(file.exists()){
							Utils.shareImage(this,FileProvider.getUriForFile(this,"com.welrerex.lightshot.fileprovider",file));
						}else{
							Utils.shareImageUrl(this,imageUrl);
						}
					}
				}
				break;
			case R.id.menu_search_similar:
				mTracker.send(new HitBuilders.EventBuilder().setAction("search_similar").build());
				mustCallParent=false;
				// Reverse image search is offered only for a filled record, using its image URL.
				if(!imageInfo.isEmpty()){
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("http://www.google.com/searchbyimage?image_url=%s",imageInfo.getImageUrl()))));
				}
				break;
		}
		if(!mustCallParent){
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}
	// Waits until the image has been saved locally before opening the editor
	private void openEditorWhenSaved(){
		// Checks every 250 ms on the main thread. A save finishing 600 ms after the tap opens the
		// editor on the fourth check, at 750 ms. The loader is hidden here only when a snackbar
		// exists.
		if(imageSaved){
			if(savingSnack!=null){
				savingSnack.dismiss();
				hideContentLoader();
			}
			startActivityForResult(EditScreenshotActivity.getCallingIntent(this,tempImageUri),EDIT_SCREENSHOT_REQUEST_CODE);
		}else if(menu.findItem(R.id.menu_edit_screenshot)==null){
			// The local copy failed and its edit item is gone: waiting would never end.
			savingSnack.dismiss();
			hideContentLoader();
		}else{
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					openEditorWhenSaved();
				}
			},250);
		}
	}
	/**
	 * Decodes only the image bounds, so the MIME type and size are read without loading any
	 * pixels. It then hands the Uri to ImageUploader, deletes the local record, clears imageInfo
	 * and closes with RESULT_OK. Without tempImageUri, or when the stream cannot be opened,
	 * nothing is uploaded.
	 */
	private void uploadImage(){
		if(tempImageUri==null){
			return;
		}
		String mimeType=null;
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inJustDecodeBounds=true;
		try(InputStream in=getContentResolver().openInputStream(tempImageUri)){
			BitmapFactory.decodeStream(in,null,opts);
			mimeType=opts.outMimeType;
		}catch(IOException e){
			e.printStackTrace();
			Crashlytics.logException(e);
			return;
		}
		ImageUploader.transferImage(getApplication(),tempImageUri,mimeType,opts.outWidth,opts.outHeight,null);
		try{
			SqLiteHelper.getInstance(this).getScreenshotsDao().delete(imageInfo);
			imageInfo.clear();
		}catch(SQLException e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		setResult(RESULT_OK);
		finish();
	}
	@Override
	protected void onDestroy(){
		// The banner is destroyed before the superclass tears down the activity.
		adViewBanner.destroyAd();
		super.onDestroy();
	}
}
