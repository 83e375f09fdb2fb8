package com.welrerex.lightshot;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.utils.ImageUtils;
import com.welrerex.lightshot.utils.PermissionsManager;
import com.welrerex.lightshot.utils.PrefsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity starts camera or select from gallery
 * to get an image for editing,
 * it checks storage permissions before start
 */

public class CameraActivity extends BaseActivity {
    // codes from camera or gallery
    private static final int REQUEST_TAKE_PHOTO = 1824;
    /**
     * Request codes must differ from each other and from editScreenshotRequestCode so
     * onActivityResult can route each result.
     */
    private static final int GALLERY_INTENT_CALLED = 1842;
    // code for editing activity
    protected int editScreenshotRequestCode = 1459;
    // uri for photo on sdcard
    private Uri takenPhotoUri;

    // code of request
    private int lastRequestCode;

    // process result of permissions request
    // need to be shown only when activity is continues to work
    private BroadcastReceiver permissionsGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> permissions = intent.getStringArrayListExtra("permissions");
            // Camera and write storage each count as granted if they were in this request or are
            // already held; the sender broadcasts only when nothing was denied.
            boolean cameraPermissionGranted = permissions.contains(Manifest.permission.CAMERA)
                    || PermissionsManager.checkPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA});
            boolean writeStoragePermissionGranted = permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // start camera only after permissions granted
            if (cameraPermissionGranted && (writeStoragePermissionGranted
                    || PermissionsManager.checkPermissions(CameraActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}))) {
                // it's good time to open image capture
                startCamera();
            }

            // Watching screenshot files starts whenever write storage is granted, even if the
            // camera is not started.
            if (writeStoragePermissionGranted) {
                PrefsUtils.startScreenshotFilesObserve(getApplicationContext());
            }
        }
    };


    private void startCamera() {
        // check camera hardware
        PackageManager pm = getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Single-pass loop. The break leaves it when the output file can't be created, so the
            // camera is never launched without a target file.
            do {
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(pm) != null) {
                    // Create the File where the photo should go
                    Uri photoUri;
                    try {
                        photoUri = ImageUtils.createImageFileUri(this);
                        // Kept in a field because the camera returns no data when EXTRA_OUTPUT is
                        // set; onActivityResult relies on the URI stored here.
                        takenPhotoUri = photoUri;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        break;
                    }
                    // A null URI skips the launch without any message.
                    if (photoUri != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                photoUri);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            } while (false);
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                    R.string.no_camera_found_error,
                    Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    // allow user pick image from gallery if exists
    public void startPickFromGallery() {
        // The document picker is tried first. If nothing can handle it, a chooser of GET_CONTENT
        // is shown with the MediaStore picker as an extra option.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            // photo picker activity exists - launch it
            startActivityForResult(intent, GALLERY_INTENT_CALLED);

        } else {
            // failed to start photo picker, fallback to stub
            Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
            getContent.setType("image/*");
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhoto.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getContent,
                    getString(R.string.gallery));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{pickPhoto});
            startActivityForResult(chooserIntent,
                    GALLERY_INTENT_CALLED);
        }
    }

    // request camera and storage permissions
    // and then start image capture
    public void startImageCapture() {
        // Camera, write and read storage must all be held. Otherwise the request result comes back
        // through the BaseActivity broadcast, and permissionsGrantedReceiver starts the camera.
        boolean permissionsGranted = PermissionsManager.checkPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE});
        if (permissionsGranted) {
            startCamera();
        } else {
            PermissionsManager.requestAppPermissions(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check gallery or camera result
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_INTENT_CALLED) {
                // For gallery picks the chosen URI replaces the one saved for the camera.
                takenPhotoUri = data.getData();
                openEditImage();
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                openEditImage();
            } else {
                // Unknown codes, and every result that is not RESULT_OK, go to BaseActivity so
                // projection results are still handled.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // start EditScreenshotActivity after gallery or camera result
    private void openEditImage() {
        startActivityForResult(EditScreenshotActivity.getCallingIntent(this,
                takenPhotoUri), editScreenshotRequestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // show or hide fab on devices
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            findViewById(R.id.auth_fab).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.auth_fab).setVisibility(View.GONE);
        }
        registerReceiver(permissionsGrantedReceiver,
                new IntentFilter(BaseActivity.BASE_PERMISSIONS_GRANTED));
        // Runs on every resume, on a background thread.
        deleteUselessScreenshots();
    }

    // delete local screenshots from db whose image can no longer be opened
    private void deleteUselessScreenshots() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Dao<Screenshot, String> screenshotsDao = SqLiteHelper.getInstance(CameraActivity.this).getScreenshotsDao();
                QueryBuilder<Screenshot, String> queryBuilder = screenshotsDao.queryBuilder();
                // Holding the DAO's monitor keeps this scan from interleaving with other code that
                // locks the same DAO instance.
                synchronized (screenshotsDao) {
                    try {
                        // Only rows flagged local are checked; a row is deleted when its image URL
                        // can't be opened as a stream.
                        queryBuilder.where().eq("local", true);
                        List<Screenshot> screenshots = queryBuilder.query();
                        for (Screenshot screenshot : screenshots) {
                            try {
                                ContentResolver cr = CameraActivity.this.getContentResolver();
                                InputStream inputStream =
                                        cr.openInputStream(Uri.parse(screenshot.getImageUrl()));
                                inputStream.close();
                            } catch (IOException ex) {
                                // An SQLException from this delete escapes to the outer catch and
                                // stops checking the remaining rows.
                                screenshotsDao.delete(screenshot);
                            }

                        }
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }

                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Kept while only paused, as under the permission dialog whose answer it waits for; onResume
    // registers it again.
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(permissionsGrantedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
