package com.welrerex.lightshot.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.AuthActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.screenshoter.ScreenSession;
import com.welrerex.lightshot.utils.PrefsUtils;

/**
 * The floating screenshot button over other apps. It sits where PrefsUtils saved it, a drag moves
 * it and saves the new place, and a tap captures the screen through a ScreenSession, which opens
 * the editor on the captured image.
 */
public class OverlayButtonController {
    /** Time for the hidden button to leave the screen before the frame is taken. */
    private static final long CAPTURE_DELAY_MS = 300;
    /** The button comes back once the capture is done. */
    private static final long SHOW_AGAIN_DELAY_MS = 1500;

    /**
     * The screen-capture consent is kept for the controllers that the service creates later
     * without one (alarm restarts and sticky restarts pass no data).
     */
    private static Intent projectionData;
    private static int projectionResultCode;

    private final Context context;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView button;
    private WindowManager.LayoutParams params;
    private boolean buttonAdded;
    private ScreenSession screenSession;

    public OverlayButtonController(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Creates the button at its saved place and puts it over other apps.
     */
    public void showButtonOverApps(Context context) {
        if (button == null) {
            button = new ImageView(context);
            button.setImageResource(R.drawable.logo);
            button.setOnTouchListener(new DragTouchListener());

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            Point point = PrefsUtils.getOverlayLastPoint(context);
            params.x = point.x;
            params.y = point.y;
        }
        showButton();
    }

    /**
     * Takes the screen-capture consent (data may be null: the last consent is used then) and
     * prepares the session that a tap starts.
     */
    public void startController(Context context, Intent data, int resultCode) {
        if (data != null) {
            projectionData = data;
            projectionResultCode = resultCode;
        }
        if (projectionData != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screenSession = new ScreenSession(context, projectionData, projectionResultCode);
        }
    }

    public void showButton() {
        if (button != null && !buttonAdded) {
            try {
                windowManager.addView(button, params);
                buttonAdded = true;
            } catch (RuntimeException e) {
                // no overlay permission
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    public void hideButton() {
        handler.removeCallbacksAndMessages(null);
        if (button != null && buttonAdded) {
            windowManager.removeView(button);
            buttonAdded = false;
        }
    }

    public void releaseController() {
        hideButton();
        if (screenSession != null) {
            screenSession.stop();
            screenSession = null;
        }
        button = null;
    }

    private void onButtonTap() {
        if (screenSession == null) {
            // No capture consent yet: the app asks for it when it opens.
            Intent intent = new Intent(context, AuthActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        hideButton();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screenSession == null) return;
                screenSession.start();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton();
                    }
                }, SHOW_AGAIN_DELAY_MS);
            }
        }, CAPTURE_DELAY_MS);
    }

    private class DragTouchListener implements View.OnTouchListener {
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private int startX;
        private int startY;
        private float downRawX;
        private float downRawY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = params.x;
                    startY = params.y;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    if (!moved && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                        return true;
                    }
                    moved = true;
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    if (buttonAdded) {
                        windowManager.updateViewLayout(button, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (moved) {
                        PrefsUtils.saveNewOverlayButtonPosition(context, params.x, params.y);
                    } else {
                        onButtonTap();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
