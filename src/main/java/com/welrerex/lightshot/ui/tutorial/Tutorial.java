/*
 * Shows one-time onboarding hints, each type carrying a title, a content string and a preference
 * key. A hint is skipped, and its callback run at once, when its key is already true; otherwise
 * the key is set to true before the hint appears. Most types point a ShowcaseView at a view or a
 * toolbar action item, while HOTKEY adds a HotkeyFragment instead. An instance chains a deque of
 * items, where each hint's callback polls the next item and the final callback runs once the deque
 * is empty. The showcase lives in a static field shared by every instance, and destroyViews stops
 * the chain and hides it.
 */
package com.welrerex.lightshot.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.welrerex.lightshot.BaseActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ui.fragments.HotkeyFragment;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.showcase_target.ToolbarActionItemTarget;

import java.util.ArrayDeque;
import java.util.ArrayList;

import lombok.NonNull;

public final class Tutorial {

    /**
     * Holds only the most recently built showcase, so destroyViews hides whichever one is stored
     * here, even if another instance created it.
     */
    private static ShowcaseView showcase;

    /**
     * Consumed by poll as the chain advances; viewDestroyed, set by destroyViews, makes pending
     * callbacks stop before polling again.
     */
    private ArrayDeque<TutorialQueue.Item> items;
    private BaseActivity                   activity;
    private boolean         viewDestroyed;
    private Runnable callback;

    /**
     * Only the view's id is passed on, so the target is later found again by id in the activity or
     * its toolbar.
     */
    public static void showTutorial(@NonNull BaseActivity activity,
                                    @NonNull View pointView,
                                    @NonNull TutorialType type,
                                    Runnable callback) {
        if (activity == null) throw new NullPointerException("activity");
        if (pointView == null) throw new NullPointerException("pointView");
        if (type == null) throw new NullPointerException("type");

        showTutorial(activity, pointView.getId(), type, callback);
    }

    public static void showTutorial(@NonNull BaseActivity activity,
                                    @NonNull int pointViewId,
                                    @NonNull TutorialType type,
                                    Runnable callback) {
        if (activity == null) throw new NullPointerException("activity");
        if (type == null) throw new NullPointerException("type");

        // An already-seen hint still runs the callback, which keeps a chain moving without showing
        // anything.
        boolean isShown = PrefsUtils.getBoolean(activity, type.prefName, false);
        if (isShown) {
            if (callback != null) callback.run();
            return;
        }

        // The HOTKEY branch ignores pointViewId, because the fragment has no target view.
        if (type == TutorialType.HOTKEY) {
            showHotkeyTutorial(activity, type, callback);
            return;
        }

        // Toolbar types need ToolbarActionItemTarget to locate an action item by id inside the
        // toolbar; all other types use a ViewTarget looked up by id in the activity.
        Target target;

        // таргет для обучения на тулбаре
        if (type == TutorialType.TOOLBAR_GALLERY || type == TutorialType.TOOLBAR_EDITOR_UPLOAD) {
            target = new ToolbarActionItemTarget(activity.getToolbar(), pointViewId);
        } else {
            target = new ViewTarget(pointViewId, activity);
        }

        // помечаем как показанное до отображения
        PrefsUtils.putBoolean(activity, type.prefName, true);

        // The callback is tied to onShowcaseViewHide, so it fires when hiding starts, whether from
        // a touch outside or from hide(); in a chain this is what shows the next item.
        showcase = new ShowcaseView.Builder(activity)
                .setStyle(R.style.LightAppShowcaseView)
                .setContentTitle(type.titleId)
                .setContentText(type.contentId)
                .hideOnTouchOutside()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        if (callback != null) callback.run();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                    }
                })
                .setTarget(target)
                .build();
    }

    /**
     * When the activity is already destroyed this returns without marking the key or running the
     * callback, so the hint stays pending for a later call. The fragment goes over
     * android.R.id.content and onto the back stack, and commitAllowingStateLoss lets the commit
     * proceed even after state was saved. When the callback runs is left to HotkeyFragment.
     */
    public static void showHotkeyTutorial(@NonNull Activity activity,
                                          @NonNull TutorialType type,
                                          @NonNull Runnable callback) {
        if (activity == null) throw new NullPointerException("activity");
        if (type == null) throw new NullPointerException("hotkey");
        if (callback == null) throw new NullPointerException("callback");

        boolean isShown = PrefsUtils.getBoolean(activity, type.prefName, false);
        if (isShown) {
            if (callback != null) callback.run();
            return;
        }

        if (activity.isDestroyed()) return;

        PrefsUtils.putBoolean(activity, type.prefName, true);

        HotkeyFragment fragment = new HotkeyFragment();
        fragment.setCallback(callback);
        activity.getFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, fragment, "hotkey_fragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Checks every type's key in enum order; because GALLERY and TOOLBAR_GALLERY share a key, both
     * appear together or neither does.
     */
    public static ArrayList<TutorialType> getShownTutorials(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        ArrayList<TutorialType> result = new ArrayList<>();

        for (TutorialType type : TutorialType.values()) {
            boolean isShown = PrefsUtils.getBoolean(context, type.prefName, false);

            if (isShown) {
                result.add(type);
            }
        }

        return result;
    }

    /**
     * A null list throws from the for-each loop; setting a shared key also changes the type it is
     * shared with.
     */
    public static void markSelectedTutorials(@NonNull Context context,
                                             ArrayList<TutorialType> tutorials,
                                             boolean shown) {
        if (context == null) throw new NullPointerException("context");

        for (TutorialType tutorial : tutorials) {
            PrefsUtils.putBoolean(context, tutorial.prefName, shown);
        }
    }

    /**
     * Resets viewDestroyed, so an instance can be reused after destroyViews. The passed deque is
     * consumed in place.
     */
    public void showTutorials(@NonNull BaseActivity activity,
                              @NonNull ArrayDeque<TutorialQueue.Item> items,
                              Runnable callback) {
        if (activity == null) throw new NullPointerException("activity");
        if (items == null) throw new NullPointerException("items");

        this.items = items;
        this.callback = callback;
        this.activity = activity;
        this.viewDestroyed = false;

        showTutorialFromItems();
    }

    /**
     * poll returns null on an empty deque, which ends the chain with the final callback. If every
     * item was already seen, their callbacks run immediately and the chain recurses synchronously
     * through the whole deque.
     */
    private void showTutorialFromItems() {
        TutorialQueue.Item item = items.poll();

        if (item != null) {
            showTutorial(activity, item.getResId(), item.getType(), new Runnable() {
                @Override
                public void run() {
                    if (viewDestroyed) return;
                    showTutorialFromItems();
                }
            });
        } else {
            if (callback != null) callback.run();
        }
    }

    /**
     * Also stops a chain mid-way: the pending item callback sees viewDestroyed and returns before
     * polling.
     */
    public void destroyViews() {
        viewDestroyed = true;
        if (showcase != null) {
            showcase.hide();
            showcase = null;
        }
    }

    /**
     * GALLERY and TOOLBAR_GALLERY share their strings and their preference key, so seeing either
     * hint marks both as shown.
     */
    public enum TutorialType {
        AUTH(R.string.tutorial_login_title, R.string.tutorial_login_content,
                "pref_auth_tutorial_SHOWN"),

        GALLERY(R.string.tutorial_image_title, R.string.tutorial_image_content,
                "pref_gallery_tutorial_SHOWN"),
        TOOLBAR_GALLERY(R.string.tutorial_image_title, R.string.tutorial_image_content,
                "pref_gallery_tutorial_SHOWN"),
        CAMERA(R.string.tutorial_camera_title, R.string.tutorial_camera_content,
                "pref_camera_tutorial_SHOWN"),
        NEW_SCREENSHOT(R.string.tutorial_last_screenshot_title, R.string.tutorial_last_screenshot_content,
                "pref_main_tutorial_SHOWN"),

        EDITOR_PALETTE(R.string.tutorial_editor_palette_title, R.string.tutorial_editor_palette_content,
                "pref_editor_tutorial_SHOWN"),

        TOOLBAR_EDITOR_UPLOAD(R.string.tutorial_editor_upload_title, R.string.tutorial_editor_upload_content,
                "pref_editor_upload_tutorial_SHOWN"),

        HOTKEY(R.string.tutorial_hotkey_title, R.string.tutorial_hotkey_content,
                "pref_hotkey_tutorial_SHOWN");

        private final int    titleId;
        private final int    contentId;
        private final String prefName;

        TutorialType(int titleId, int contentId, String prefName) {
            this.titleId = titleId;
            this.contentId = contentId;
            this.prefName = prefName;
        }
    }
}
