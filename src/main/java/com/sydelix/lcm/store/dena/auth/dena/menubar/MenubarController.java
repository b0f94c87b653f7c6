/*
 * Keeps a draggable floating button as its own window above the app, with a second small image
 * window as a mask, and slides a list of menu entries out from the button when it is tapped. All
 * state lives in static fields, so one button exists per process, and touches, timers and network
 * replies all post messages to one Handler that makes the view changes. The owning activity is
 * expected to forward its lifecycle, configuration and permission callbacks here. init (called
 * lazily by addMenubar and onConfigurationChanged) must run before anything that touches the views
 * or window parameters. The entry list starts as two built-in entries and is replaced by a server
 * list polled every five minutes, sorted by priority.
 */
package com.sydelix.lcm.store.dena.auth.dena.menubar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.Const;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.http.VolleyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MenubarController to control the menubar view
 */
public class MenubarController {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = MenubarController.class.getSimpleName();

    /**
     * Intent actions used as the "content" of the two built-in native entries and resolvable
     * through openNativeUI.
     */
    public static final String ACTION_CUSTOMER_SERVICE = "com.obtarel.lcm.customer_service";
    public static final String ACTION_ACCOUNT_INFO = "com.obtarel.lcm.account";

    /**
     * Single overlay view and its window parameters; every show, hide, drag and resize mutates
     * layoutParams and pushes it with updateViewLayout.
     */
    private static MenubarView menubarView;
    private static WindowManager mWindowManager;
    private static WindowManager.LayoutParams layoutParams;
    /**
     * Window parameters of the mask image, kept aligned with the button's y and side by addMask
     * and addMenubar.
     */
    private static WindowManager.LayoutParams maskParams;

    /**
     * Activity that owns the overlay; it is set only by init, and onPause and onResume act only
     * when called with this same instance.
     */
    private static Activity mActivity;
    /**
     * Current entries shown by the view; rebuilt by buildDefaultMenubarList and replaced wholesale
     * by a successful server reply.
     */
    private static List<JSONObject> menubarList;
    /**
     * One-shot timer that shrinks the button into its half-width silent form after
     * MENUBAR_IN_SILENT_TIME of no interaction.
     */
    private static Timer mTimer;
    private static LCMResource R;
    /**
     * Side the button is docked to; after any add or drag it is LEFT or RIGHT, and it decides
     * which way the list slides.
     */
    private static MenubarPosition menuBtnPosition;

    /**
     * isPause is true between onPause and onResume of mActivity; while set, a fresh add creates a
     * zero-sized hidden window and no silence timer starts.
     */
    private static boolean isPause = false;
    /**
     * isAdded means addMenubar has run its first-add branch; isShow means the list is expanded;
     * isAddMask tracks whether the mask was last shown or collapsed.
     */
    private static boolean isInit = false;
    private static boolean isAdded = false;
    private static boolean isShow = false;
    /**
     * Passed to every show or hide animation; it is not reassigned anywhere in this class, so the
     * animations always run with their default duration.
     */
    private static boolean isAnimator = true;
    private static boolean isAddMask = false;

    /**
     * Reference point for drag deltas; updateViewPosition moves it to the latest touch after
     * applying each delta, so each MOVE adds only the distance since the previous one.
     */
    private static float mTouchStartX;// touch x position
    private static float mTouchStartY;// touch y position
    /**
     * Latest raw screen coordinates from a MOVE or UP event, read by updateViewPosition.
     */
    private static float x;// touch x position
    private static float y;// touch y position
    /**
     * Screen size in pixels, read in init and refreshed on configuration change; used to cap
     * widths and to place the button at the right edge.
     */
    private static int screenWidth, screenHeight;

    /**
     * Time of ACTION_DOWN, compared with MOVE and UP times to tell a drag from a tap.
     */
    private static long downTime;

    private static ImageView menubarMask;

    /**
     * Created at class initialisation with no explicit looper, so it runs on the looper of the
     * thread that first loads this class; timer tasks and touch callbacks post here instead of
     * touching views directly.
     */
    private static Handler handler = new MenubarHandler();
    /**
     * Repeating timer that re-fetches the entry list; null means no poll is running, which
     * showMenubar checks before starting one.
     */
    private static Timer menubarListTimer;

    /**
     * Global switch checked by every public show or add path; when false those calls only log and
     * return.
     */
    private static boolean hasMenubar = true;

    private static final int MENUBAR_REQUEST_PERMISSION_SYSTEM_ALERT_WINDOW = 2000;

    private static final int MENUBAR_UPDATE = 10001;
    private static final int MENUBAR_IN_SILENT = 10002;
    private static final int MENUBAR_OUT_SILENT = 10003;
    private static final int MENUBAR_ON_CLICK = 10004;
    private static final int MENUBAR_ADD_MASK_SHOW = 10005;
    private static final int MENUBAR_ADD_MASK_HIDE = 10006;
    private static final int MENUBAR_SHOW_MENUBAR = 10007;

    /**
     * An UP later than this after DOWN counts as the end of a drag; an earlier UP counts as a tap.
     */
    private static final int CLICK_THRESHOLD_IN_MILLIS = 150;// the time threshold to determine whether click
    /**
     * MOVE events in the first 100 ms after DOWN are ignored, so a tap with slight jitter does not
     * shift the button.
     */
    private static final int MOVE_THRESHOLD_IN_MILLIS = 100;// the time threshold to determine whether move
    private static final long MENUBAR_LIST_REQUEST_INTERVAL = 5 * 60 * 1000;// 5 minutes
    private static final long MENUBAR_IN_SILENT_TIME = 5 * 1000;// 5 seconds
    private static final float ANIMATOR_ROTATION = 360f;

    /**
     * Binds the controller to an activity and builds the view, window parameters, listeners,
     * default entry list and mask. Objects created once (resources, view, window manager, params)
     * survive later calls, while the flags on layoutParams, the mask view and maskParams are set
     * again on every call.
     */
    public static void init(Activity activity) {
        mActivity = activity;
        if (R == null) {
            R = LCMResource.getInstance(activity);
        }

        if (menubarView == null) {
            menubarView = new MenubarView(activity);
        }

        if (mWindowManager == null) {
            // The window manager is fetched from the application, and the screen size is read only
            // here and in onConfigurationChanged.
            mWindowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }

        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
        }

        // A system-level overlay type, which needs the draw-over-apps permission; not focusable,
        // so keys and the keyboard keep going to the activity underneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Top-left gravity makes layoutParams.x and y plain pixel offsets from the top-left
        // corner, which all position maths in this class assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        initListener();

        // Set before the default list is built so a nested add call sees the controller as
        // initialised.
        isInit = true;

        buildDefaultMenubarList();
        menubarView.setMenubarList(menubarList);

        // The mask is a separate stretched image of the button icon placed in its own window; each
        // init call replaces it and its params.
        menubarMask = new ImageView(activity);
        menubarMask.setScaleType(ImageView.ScaleType.FIT_XY);
        menubarMask.setImageDrawable(R.getDrawable("dena_store_tw_menubar_icon"));

        maskParams = new WindowManager.LayoutParams();
        maskParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        maskParams.format = PixelFormat.TRANSLUCENT;
        maskParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;


    }


    /**
     * Public entry that shows the button at the top-left corner, fetches the entry list
     * immediately and then (re)starts the five-minute poll, whose first run is also immediate.
     */
    public static void addMenubar(Activity activity) {
        if (!hasMenubar) {
            DenaAuthLog.i(TAG, "hasMenubar:" + hasMenubar);
            return;
        }
        addMenubar(activity, MenubarPosition.MENUBR_POSTION_LEFT_TOP);
        getMenubarList();
        startMenubarListTimer();
    }

    /**
     * Cancels the poll timer and drops it so a later null check can tell no poll is running.
     */
    private static void cleanMenubarListTimer() {
        if (menubarListTimer != null) {
            menubarListTimer.cancel();
            menubarListTimer.purge();
        }
        menubarListTimer = null;
    }

    /**
     * Always replaces any running poll, so repeated calls never stack timers; the first fetch runs
     * at once and then every MENUBAR_LIST_REQUEST_INTERVAL.
     */
    private static void startMenubarListTimer() {
        DenaAuthLog.i(TAG, "startMenubarListTimer");
        cleanMenubarListTimer();
        menubarListTimer = new Timer();
        menubarListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getMenubarList();
            }
        }, 0, MENUBAR_LIST_REQUEST_INTERVAL);
    }

    /**
     * Wires the three button views: tapping the silent icon restores the full button, and touches
     * on the inner icon drive dragging and tapping.
     */
    private static void initListener() {
        if (menubarView != null) {
            menubarView.menubarIconSilent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.obtainMessage(MENUBAR_OUT_SILENT).sendToTarget();
                }
            });

            menubarView.menubarIconInner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        // A new touch cancels the silence timer so the button cannot collapse
                        // mid-gesture; a final drag update restarts it.
                        case MotionEvent.ACTION_DOWN:
                            mTouchStartX = motionEvent.getRawX();
                            mTouchStartY = motionEvent.getRawY();
                            downTime = System.currentTimeMillis();
                            removeTimer();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            x = motionEvent.getRawX();
                            y = motionEvent.getRawY();
                            long moveTime = System.currentTimeMillis();
                            // Dragging only moves a collapsed, added button; while the list is
                            // expanded MOVE events are ignored.
                            if (moveTime - downTime > MOVE_THRESHOLD_IN_MILLIS) {
                                if (isAdded && !isShow) {
                                    handler.obtainMessage(MENUBAR_UPDATE, false).sendToTarget();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            x = motionEvent.getRawX();
                            y = motionEvent.getRawY();
                            long upTime = System.currentTimeMillis();
                            // Example: DOWN at t=0 and UP at t=200 is over 150, so the button
                            // snaps to an edge; UP at t=100 sends a click instead. A long press
                            // while expanded does neither.
                            if (upTime - downTime > CLICK_THRESHOLD_IN_MILLIS) {
                                if (!isShow) {
                                    handler.obtainMessage(MENUBAR_UPDATE, true).sendToTarget();
                                }
                            } else {
                                handler.obtainMessage(MENUBAR_ON_CLICK).sendToTarget();
                            }
                            break;
                    }
                    // Returning true consumes every event, so all tap handling goes through the
                    // timing checks above.
                    return true;
                }
            });

            // Sends the same MENUBAR_ON_CLICK message as a short tap, so both routes toggle the
            // list through the handler.
            menubarView.menubarIconInner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    handler.obtainMessage(MENUBAR_ON_CLICK).sendToTarget();
                }
            });

        }
    }


    /**
     * Applies the drag to the window: a non-final call moves x and y by the distance since the
     * last event, a final call snaps x to the nearer edge and records the side. Example with
     * screenWidth 1080 and a 120 px view: release at x=700 (over 540) gives layoutParams.x=960 and
     * side RIGHT; release at x=300 gives x=0 and side LEFT.
     */
    private static void updateViewPosition(boolean isFinal) {
        if (isFinal) {
            if (x > screenWidth / 2) {
                layoutParams.x = screenWidth - menubarView.getWidth();
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
            } else {
                layoutParams.x = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
            }
        } else {
            layoutParams.x = layoutParams.x + (int) (x - mTouchStartX);
            // The mask is hidden during a drag and shown again only after a final snap to the
            // right side.
            removeMask();
        }
        // y always moves by the vertical delta, in both the final and non-final cases.
        layoutParams.y = layoutParams.y + (int) (y - mTouchStartY);
        mTouchStartX = x;
        mTouchStartY = y;

        if (isAdded) {
            // getParent is null when the view is not attached to a window, and updateViewLayout is
            // skipped then.
            if (menubarView.getParent() != null) {
                mWindowManager.updateViewLayout(menubarView, layoutParams);
            }
            if (isFinal && menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
                addMask();
            }
        }
    }


    /**
     * Rebuilds the list in place with the two built-in native entries, account first (priority 1)
     * and customer service second (priority 2), reusing the same list object the view holds.
     */
    private static void buildDefaultMenubarList() {
        if (menubarList == null) {
            menubarList = new ArrayList<>();
        }
        menubarList.clear();

        Map<String, String> map = new HashMap<>();
        map.put("icon_url", "dena_store_tw_menubar_button_account_icon");
        map.put("type", "native");
        map.put("content", ACTION_ACCOUNT_INFO);
        map.put("priority", "1");
        map.put("description", R.getString("dena_store_tw_menubar_button_account_text"));
        JSONObject object = new JSONObject(map);
        menubarList.add(object);

        map = new HashMap<>();
        map.put("icon_url", "dena_store_tw_menubar_button_customer_service_icon");
        map.put("type", "native");
        map.put("content", ACTION_CUSTOMER_SERVICE);
        map.put("priority", "2");
        map.put("description", R.getString("dena_store_tw_menubar_button_customer_service_text"));
        object = new JSONObject(map);
        menubarList.add(object);

    }


    /**
     * Expands the list rightwards from a left-docked button: the window widens to icon + list +
     * corner radius, capped at screen width, and the list slides in from the left while the icon
     * spins one turn. Example: icon 120, list 500, radius 20 gives 640, or 600 on a 600 px screen.
     */
    private static void showMenubarList2Right(boolean isAnimation) {
        final int iconWidth = menubarView.menubarIconOuter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int scrollRadius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        final int padding = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_padding_top_bottom"));
        int menubarWidth = iconWidth + listWidth + scrollRadius;
        menubarWidth = menubarWidth > screenWidth ? screenWidth : menubarWidth;

        // Clears any earlier left or right alignment before pinning both icon layers to the left,
        // since a RelativeLayout keeps every added rule.
        resetMenubarParams();
        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarIconOuter.getLayoutParams();
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarIconInner.getLayoutParams();
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        layoutParams.width = menubarWidth;
        mWindowManager.updateViewLayout(menubarView, layoutParams);

        ObjectAnimator animatorSlide = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", -menubarWidth, 0);
        animatorSlide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Setup runs at animation start so the list is laid out under the icon's centre,
                // half an icon in, before it becomes visible.
                menubarView.resetMenubar(true);

                menubarView.menubarListContainer.setPadding(iconWidth / 2, 0, 0, 0);
                RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarListLayout.getLayoutParams();
                listLayoutParams.width = listWidth + iconWidth / 2 + scrollRadius;
                listLayoutParams.leftMargin = iconWidth / 2;
                listLayoutParams.rightMargin = 0;

                // The icon is disabled for the whole slide so a tap cannot start a second,
                // overlapping toggle.
                menubarView.menubarIconInner.setEnabled(false);
                menubarView.menubarScrollLayout.setBackgroundDrawable(R.getDrawable("dena_store_tw_menubar_bg_right"));
                menubarView.menubarScrollLayout.setPadding(0, padding, scrollRadius, padding);
                menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
                menubarView.menubarScrollLayout.getLayoutParams().width = listWidth + iconWidth / 2 + scrollRadius;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.menubarIconInner.setEnabled(true);
                // Once laid out, the real container width replaces the estimate; if the result
                // fits on screen, the window and list shrink to it, otherwise they keep the capped
                // width.
                int layoutWidth = menubarView.menubarListContainer.getWidth() + iconWidth / 2 + scrollRadius;
                if (layoutWidth < screenWidth) {
                    menubarView.menubarScrollLayout.getLayoutParams().width = layoutWidth - iconWidth / 2;
                    menubarView.menubarListLayout.getLayoutParams().width = layoutWidth - iconWidth / 2;
                    layoutParams.width = layoutWidth;
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }
            }
        });
        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(menubarView.menubarIconOuter, "rotation", 0, ANIMATOR_ROTATION);
        AnimatorSet animatorSet = new AnimatorSet();
        // With animation off the set runs in zero time, so both listeners still fire and the end
        // state is the same.
        if (!isAnimation) {
            animatorSet.setDuration(0);
        }

        animatorSet.playTogether(animatorSlide, animatorRotation);
        animatorSet.start();
    }

    /**
     * Expands the list leftwards from a right-docked button: the window is moved so its right edge
     * stays at the screen edge (x = screenWidth - width) and the list slides in from the right.
     */
    private static void showMenubarList2Left(boolean isAnimation) {
        final int iconWidth = menubarView.menubarIconOuter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int scrollRadius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        final int padding = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_padding_top_bottom"));
        int menubarWidth = iconWidth + listWidth + scrollRadius;
        menubarWidth = menubarWidth > screenWidth ? screenWidth : menubarWidth;

        // On API 18 and later the window is removed and added again with the new size and
        // position; below that it is hidden and collapsed to zero width, then shown 30 ms after
        // the update through MENUBAR_SHOW_MENUBAR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWindowManager.removeView(menubarView);
            DenaAuthLog.i(TAG, "remove menubar");
        } else {
            menubarView.setVisibility(View.GONE);
            layoutParams.width = 0;
            mWindowManager.updateViewLayout(menubarView, layoutParams);
        }

        // The mask is positioned for the right side before the window is resized.
        addMask();
        resetMenubarParams();
        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarIconOuter.getLayoutParams();
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarIconInner.getLayoutParams();
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        layoutParams.width = menubarWidth;
        layoutParams.x = screenWidth - menubarWidth;
        menubarView.getLayoutParams().width = menubarWidth;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWindowManager.addView(menubarView, layoutParams);
            DenaAuthLog.i(TAG, "add menubar");
        } else {
            mWindowManager.updateViewLayout(menubarView, layoutParams);
            handler.sendEmptyMessageDelayed(MENUBAR_SHOW_MENUBAR, 30);
        }

        ObjectAnimator animatorSlide = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", menubarWidth, 0);
        animatorSlide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                DenaAuthLog.i(TAG, "start show");
                menubarView.resetMenubar(false);
                menubarView.menubarIconInner.setEnabled(false);
                menubarView.menubarListContainer.setPadding(0, 0, iconWidth / 2, 0);
                // This local RelativeLayout.LayoutParams shadows the static window parameters only
                // inside this callback; onAnimationEnd's layoutParams is the window's.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menubarView.menubarListLayout.getLayoutParams();
                layoutParams.width = listWidth + iconWidth / 2 + scrollRadius;
                layoutParams.rightMargin = iconWidth / 2;

                menubarView.menubarScrollLayout.setBackgroundDrawable(R.getDrawable("dena_store_tw_menubar_bg_left"));
                menubarView.menubarScrollLayout.setPadding(scrollRadius, padding, 0, padding);
                menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
                menubarView.menubarScrollLayout.getLayoutParams().width = listWidth + iconWidth / 2 + scrollRadius;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DenaAuthLog.i(TAG, "end show");
                // Same fit-to-content step as in showMenubarList2Right: if container + half icon +
                // radius is narrower than the screen, the window shrinks to it.
                int layoutWidth = menubarView.menubarListContainer.getWidth() + iconWidth / 2 + scrollRadius;
                menubarView.menubarIconInner.setEnabled(true);
                if (layoutWidth < screenWidth) {
                    menubarView.menubarScrollLayout.getLayoutParams().width = layoutWidth - iconWidth / 2;
                    menubarView.menubarListLayout.getLayoutParams().width = layoutWidth - iconWidth / 2;
                    layoutParams.width = layoutWidth;
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }
            }
        });
        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(menubarView.menubarIconOuter, "rotation", 0, ANIMATOR_ROTATION);
        AnimatorSet animatorSet = new AnimatorSet();
        if (!isAnimation) {
            animatorSet.setDuration(0);
        }

        animatorSet.playTogether(animatorSlide, animatorRotation);

        animatorSet.start();
    }

    /**
     * Collapses a list that opened rightwards: slides it out to the left, spins the icon back, and
     * at the end shrinks the window to one icon and restarts the silence timer.
     */
    private static void hideMenubarList2Left(boolean isAnimation) {
        final int iconWidth = menubarView.menubarIconOuter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int scrollRadius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        int menubarWidth = iconWidth + listWidth + scrollRadius;
        menubarWidth = menubarWidth > screenWidth ? screenWidth : menubarWidth;

        // The slide distance uses the same capped width as the show, so the list leaves fully by
        // the far edge.
        ObjectAnimator animatorSlide = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", 0, -menubarWidth);
        animatorSlide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                menubarView.menubarIconInner.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.getLayoutParams().width = iconWidth;
                menubarView.menubarScrollLayout.setVisibility(View.GONE);
                layoutParams.width = iconWidth;
                menubarView.menubarIconInner.setEnabled(true);
                mWindowManager.updateViewLayout(menubarView, layoutParams);
                addTimer();
            }

        });
        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(menubarView.menubarIconOuter, "rotation", ANIMATOR_ROTATION, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        if (!isAnimation) {
            animatorSet.setDuration(0);
        }

        animatorSet.playTogether(animatorSlide, animatorRotation);

        animatorSet.start();
    }

    /**
     * Collapses a list that opened leftwards; besides shrinking, the window must move right by the
     * list width so the icon stays against the right edge.
     */
    private static void hideMenubarList2Right(boolean isAnimation) {
        final int iconWidth = menubarView.menubarIconOuter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int scrollRadius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        int menubarWidth = iconWidth + listWidth + scrollRadius;
        menubarWidth = menubarWidth > screenWidth ? screenWidth : menubarWidth;


        ObjectAnimator animatorSlide = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", 0, menubarWidth);
        animatorSlide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                menubarView.menubarIconInner.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.getLayoutParams().width = iconWidth;
                menubarView.menubarScrollLayout.setVisibility(View.GONE);
                layoutParams.width = iconWidth;
                // Example: screenWidth 1080 and icon 120 put the collapsed window at x=960.
                layoutParams.x = screenWidth - iconWidth;
                menubarView.menubarIconInner.setEnabled(true);
                // The view is hidden while the window moves to its new x and shown again 200 ms
                // later through MENUBAR_SHOW_MENUBAR.
                menubarView.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(menubarView, layoutParams);
                handler.sendEmptyMessageDelayed(MENUBAR_SHOW_MENUBAR, 200);
                DenaAuthLog.i(TAG, "end time:" + System.currentTimeMillis());
                addTimer();
            }

        });
        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(menubarView.menubarIconOuter, "rotation", ANIMATOR_ROTATION, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        if (!isAnimation) {
            animatorSet.setDuration(0);
        }
        animatorSet.playTogether(animatorSlide, animatorRotation);

        animatorSet.start();
    }


    /**
     * Sizes the mask to one icon square at the button's y with x set to screenWidth, and marks it
     * shown; the window manager is updated only if the mask window is already attached, so before
     * the first add this only prepares maskParams.
     */
    private static void addMask() {
        DenaAuthLog.i(TAG, "add mask");
        final int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        maskParams.gravity = layoutParams.gravity;
        maskParams.x = screenWidth;
        maskParams.y = layoutParams.y;
        maskParams.width = iconWidth;
        maskParams.height = iconWidth;
        menubarMask.setVisibility(View.VISIBLE);
        if (menubarMask.getParent() != null) {
            mWindowManager.updateViewLayout(menubarMask, maskParams);
        }
        isAddMask = true;
    }

    /**
     * Collapses the mask to 0x0 and hides it only if it was marked shown; the flag is cleared in
     * every case, so repeated calls are harmless.
     */
    private static void removeMask() {
        DenaAuthLog.i(TAG, "remove mask");
        if (isAddMask) {
            maskParams.width = 0;
            maskParams.height = 0;
            menubarMask.setVisibility(View.GONE);
            if (menubarMask.getParent() != null) {
                mWindowManager.updateViewLayout(menubarMask, maskParams);
            }

        }
        isAddMask = false;
    }

    /**
     * Clears the left and right parent alignment on both icon layers and the list margins, so the
     * show methods can apply one side cleanly.
     */
    private static void resetMenubarParams() {
        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarIconOuter.getLayoutParams();
        // removeRule exists only from API 17; older versions clear a rule by adding it with the
        // value 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        }

        iconLayoutParams = (RelativeLayout.LayoutParams) menubarView.menubarIconInner.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menubarView.menubarListLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
    }

    /**
     * Shows the button at a chosen corner without forcing a list fetch; the poll starts only if
     * none is running.
     */
    public static void showMenubar(Activity activity, MenubarPosition position) {

        DenaAuthLog.i(TAG, "showMenubar");
        DenaAuthLog.i(TAG, "position:" + position);


        if (!hasMenubar) {
            DenaAuthLog.i(TAG, "hasMenubar:" + hasMenubar);
            return;
        }

        addMenubar(activity, position);

        if (menubarListTimer == null) {
            startMenubarListTimer();
        }
    }


    /**
     * Same as showMenubar with a position, using the top-left corner.
     */
    public static void showMenubar(Activity activity) {
        DenaAuthLog.i(TAG, "showMenubar");

        if (!hasMenubar) {
            DenaAuthLog.i(TAG, "hasMenubar:" + hasMenubar);
            return;
        }
        addMenubar(activity, MenubarPosition.MENUBR_POSTION_LEFT_TOP);

        if (menubarListTimer == null) {
            startMenubarListTimer();
        }
    }

    /**
     * Detaches both windows if they were added and cancels the silence timer and list poll; the
     * next add goes through the first-add branch again.
     */
    public static void hideMenubar(Activity activity) {
        DenaAuthLog.i(TAG, "hideMenubar");
        if (isAdded) {
            DenaAuthLog.i(TAG, "remove menubar");
            if (menubarMask.getParent() != null) {
                mWindowManager.removeView(menubarMask);
            }
            if (menubarView.getParent() != null) {
                mWindowManager.removeView(menubarView);
            }
            isAdded = false;
            isAddMask = false;
        }
        removeTimer();
        cleanMenubarListTimer();
    }


    /**
     * For the owning activity only, hides the button by shrinking its window to 0x0 instead of
     * removing it, and stops both timers; calls from other activities are ignored.
     */
    public static void onPause(Activity activity) {
        DenaAuthLog.i(TAG, "onPause");
        if (isAdded && mActivity == activity) {
            DenaAuthLog.i(TAG, "remove menubar");
            removeMask();
            menubarView.setVisibility(View.GONE);
            layoutParams.width = 0;
            layoutParams.height = 0;
            if (menubarView.getParent() != null) {
                mWindowManager.updateViewLayout(menubarView, layoutParams);
            }
            removeTimer();
            cleanMenubarListTimer();
        }

        DenaAuthLog.i(TAG, "activity:" + activity + "   mActivity:" + mActivity);
        if (activity == mActivity) {
            isPause = true;
        }
    }

    /**
     * Restores the button for the owning activity unless the switch is off or the web view dialog
     * is open.
     */
    public static void onResume(Activity activity) {
        DenaAuthLog.i(TAG, "onResume");
        if (mActivity == activity) {
            isPause = false;
        }

        DenaAuthLog.i(TAG, "hasMenubar:" + hasMenubar);
        if (isAdded && mActivity == activity && hasMenubar && !MenubarWebViewDialog.isShow()) {
            DenaAuthLog.i(TAG, "add menubar");
            // If the window was detached meanwhile, clearing isAdded makes addMenubar add it again
            // rather than update a detached view.
            if (menubarView.getParent() == null) {
                isAdded = false;
            }
            // Passes the stored expanded state, so the button returns collapsed or expanded as it
            // was.
            addMenubar(isShow);
            startMenubarListTimer();
        }
    }



    /**
     * Re-reads the screen size after rotation and re-docks the button: left side to x=0, otherwise
     * x=screenWidth; if expanded, the width is recomputed and capped to the new screen width.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        DenaAuthLog.i(TAG, "onConfigurationChanged");
        if (!isInit) {
            init(activity);
        } else {
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }

        if (isAdded) {
            int bgColorWidth = menubarView.menubarIconOuter.getWidth();
            int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
            if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                layoutParams.x = 0;
                maskParams.x = 0;
            } else {
                layoutParams.x = screenWidth;
                maskParams.x = screenWidth;

            }
            if (isShow) {
                // Example: container 400, icon 120, radius 20 gives 400 + 60 + 20 = 480, kept if
                // the screen is wider.
                int layoutWidth = menubarView.menubarListContainer.getWidth() + bgColorWidth / 2 + radius;
                layoutWidth = layoutWidth > screenWidth ? screenWidth : layoutWidth;
                menubarView.menubarScrollLayout.getLayoutParams().width = layoutWidth;
                menubarView.menubarListLayout.getLayoutParams().width = layoutWidth;
                layoutParams.width = layoutWidth;
            }
            if (menubarMask.getParent() != null) {
                mWindowManager.updateViewLayout(menubarMask, maskParams);
            }
            if (menubarView.getParent() != null) {
                mWindowManager.updateViewLayout(menubarView, layoutParams);
            }
        }

        // The web view dialog gets the same callback whether or not the button is added.
        MenubarWebViewDialog.onConfigurationChanged(activity,newConfig);
    }

    /**
     * Places the collapsed button at one of four corners and then adds or updates its window. A
     * missing overlay permission triggers a request but does not stop the add. Example with a
     * 1080x1920 screen and 120 px icon: RIGHT_BOTTOM gives x=960, y=1800 and side RIGHT.
     */
    private static void addMenubar(Activity activity, MenubarPosition position) {
        if (!hasMenubar) {
            DenaAuthLog.i(TAG, "hasMenubar:" + hasMenubar);
            return;
        }

        if (!PermissionUtils.checkPermissionSystemAlertWindow(activity)) {
            PermissionUtils.requestPermissionSystemAlertWindow(activity, 1003);
        }

        DenaAuthLog.i(TAG, "add menubar");
        // mActivity is set only inside init, so after the first init a call with another activity
        // keeps using the first one for resources and pause checks.
        if (!isInit) {
            init(activity);
        }
        int bgColorWidth = activity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        maskParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Any shown mask is collapsed before the new corner is applied.
        removeMask();
        switch (position) {
            case MENUBR_POSTION_LEFT_TOP:
                layoutParams.x = 0;
                layoutParams.y = 0;
                maskParams.x = 0;
                maskParams.y = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                break;
            case MENUBR_POSTION_LEFT_BOTTOM:
                layoutParams.x = 0;
                layoutParams.y = screenHeight - bgColorWidth;
                maskParams.x = 0;
                maskParams.y = screenHeight - bgColorWidth;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                break;
            case MENUBR_POSTION_RIGTH_TOP:
                layoutParams.x = screenWidth - bgColorWidth;
                layoutParams.y = 0;
                maskParams.x = screenWidth - bgColorWidth;
                maskParams.y = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                break;
            case MENUBR_POSTION_RIGHT_BOTTOM:
                layoutParams.x = screenWidth - bgColorWidth;
                layoutParams.y = screenHeight - bgColorWidth;
                maskParams.x = screenWidth - bgColorWidth;
                maskParams.y = screenHeight - bgColorWidth;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                break;
            default:
                layoutParams.x = 0;
                layoutParams.y = 0;
                maskParams.x = 0;
                maskParams.y = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                break;
        }

        // New positions always start collapsed.
        addMenubar(false);
    }

    /**
     * Adds both windows on the first call or updates the existing one, sized for the collapsed or
     * expanded state asked for. The parameter hides the isShow field, so the field is read as
     * MenubarController.isShow and overwritten with the request only at the end.
     */
    private static void addMenubar(boolean isShow) {
        final int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        final int listWidth = menubarView.getMenubarListWidth();
        final int scrollRadius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        int menubarWidth = iconWidth + listWidth + scrollRadius;
        // menubarWidth is the expanded width, capped at screenWidth; the collapsed width is one
        // icon.
        menubarWidth = menubarWidth > screenWidth ? screenWidth : menubarWidth;
        layoutParams.height = iconWidth;
        maskParams.width = iconWidth;
        maskParams.height = iconWidth;
        menubarView.setVisibility(View.VISIBLE);
        if (isShow) {
            menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
            layoutParams.width = menubarWidth;
        } else {
            menubarView.menubarScrollLayout.setVisibility(View.GONE);
            layoutParams.width = iconWidth;
        }

        if (!isAdded) {
            menubarReset(isShow);
            // While paused, the windows are added at zero size and hidden, and onResume later
            // restores them.
            if (isPause) {
                DenaAuthLog.i(TAG, "is pause");
                layoutParams.width = 0;
                layoutParams.height = 0;
                maskParams.width = 0;
                maskParams.height = 0;
                menubarView.setVisibility(View.GONE);
            }
            // The windows are added only with the overlay permission, yet isAdded is set either
            // way, so later calls take the update branch and their updateViewLayout calls are
            // skipped by the getParent checks.
            if (PermissionUtils.checkPermissionSystemAlertWindow(mActivity)) {
                mWindowManager.addView(menubarMask, maskParams);
                mWindowManager.addView(menubarView, layoutParams);
            }
            isAdded = true;
            isAddMask = true;
        } else {
            // A silent (half-width) button is restored to its full icons before being updated.
            if (menubarView.menubarIconSilent.isShown()) {
                menubarReset(isShow);
            }

            // On the right side the mask is re-shown after a delay: 600 ms if the list was
            // expanded, 200 ms if collapsed with the mask hidden, otherwise at once.
            if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
                long delayed = 0;
                // uses the current state, not the requested one
                if (MenubarController.isShow) {
                    delayed = 600;
                }

                if (!isAddMask && !MenubarController.isShow) {
                    delayed = 200;
                }

                DenaAuthLog.i(TAG, "delayed:" + delayed);
                handler.sendEmptyMessageDelayed(MENUBAR_ADD_MASK_SHOW, delayed);
            }

            if (menubarView.getParent() != null) {
                mWindowManager.updateViewLayout(menubarView, layoutParams);
            }
        }
        // Only a collapsed, visible button starts the five-second silence countdown.
        if (!isShow && !isPause) {
            addTimer();
        }

        MenubarController.isShow = isShow;
    }

    /**
     * Shows the inner and outer icons, hides the silent icon, and sets a collapsed width when not
     * expanded.
     */
    private static void menubarReset(boolean isShow) {
        final int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.VISIBLE);
        menubarView.menubarIconOuter.setVisibility(View.VISIBLE);
        menubarView.menubarIconSilent.setVisibility(View.GONE);
        if (!isShow) {
            layoutParams.width = iconWidth;
        }
    }

    /**
     * Puts the idle button into silent form: the icon is swapped for a side-specific half icon and
     * the window narrows to half the icon width (120 gives 60). On the right side x is set to
     * screenWidth.
     */
    private static void menubarInSilent() {
        final int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.GONE);
        menubarView.menubarIconOuter.setVisibility(View.GONE);
        menubarView.menubarIconSilent.setVisibility(View.VISIBLE);
        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
            menubarView.menubarIconSilent.setImageDrawable(R.getDrawable("dena_store_tw_menubar_silent_left"));
        } else {
            menubarView.menubarIconSilent.setImageDrawable(R.getDrawable("dena_store_tw_menubar_silent_right"));
            layoutParams.x = screenWidth;
        }

        removeMask();

        layoutParams.width = iconWidth / 2;
        if (menubarView.getParent() != null) {
            mWindowManager.updateViewLayout(menubarView, layoutParams);
        }
    }

    /**
     * Leaves silent form on tap of the silent icon: the full icon and width come back, the mask
     * returns 200 ms later on the right side, and the silence countdown restarts.
     */
    private static void menubarOutSilent() {
        final int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.VISIBLE);
        menubarView.menubarIconOuter.setVisibility(View.VISIBLE);
        menubarView.menubarIconSilent.setVisibility(View.GONE);
        layoutParams.width = iconWidth;
        if (menubarView.getParent() != null) {
            mWindowManager.updateViewLayout(menubarView, layoutParams);
        }
        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
            handler.sendEmptyMessageDelayed(MENUBAR_ADD_MASK_SHOW, 200);
        }
        addTimer();
    }

    /**
     * Restarts the one-shot silence countdown; cancelling first keeps at most one pending silence
     * task.
     */
    private static void addTimer() {
        removeTimer();
        mTimer = new Timer();
        // The task runs on the timer's own thread, which is why it only posts a message instead of
        // changing views.
        mTimer.schedule(new InSilentTimerTask(), MENUBAR_IN_SILENT_TIME);
    }

    private static void removeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Runs on the Timer thread and hands MENUBAR_IN_SILENT to the handler.
     */
    static class InSilentTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.obtainMessage(MENUBAR_IN_SILENT).sendToTarget();
        }

    }

    /**
     * Performs every view and window change requested by touches, timers and delayed steps, one
     * message at a time on the handler's thread.
     */
    static class MenubarHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            boolean isFinish;
            switch (msg.what) {
                case MENUBAR_UPDATE:
                    // obj carries whether the drag finished; only a finished drag restarts the
                    // silence countdown.
                    isFinish = (Boolean) msg.obj;
                    updateViewPosition(isFinish);
                    if (isFinish) {
                        addTimer();
                    }
                    break;

                case MENUBAR_IN_SILENT:
                    menubarInSilent();
                    break;
                case MENUBAR_OUT_SILENT:
                    menubarOutSilent();
                    break;
                case MENUBAR_ON_CLICK:
                    DenaAuthLog.i(TAG, "onclick");
                    // The side decides the direction: a left-docked button opens to the right and
                    // closes to the left, a right-docked one the opposite way.
                    if (!isShow) {
                        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                            showMenubarList2Right(isAnimator);
                        } else {
                            showMenubarList2Left(isAnimator);
                        }
                    } else {
                        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                            hideMenubarList2Left(isAnimator);
                        } else {
                            hideMenubarList2Right(isAnimator);
                        }
                    }
                    // The flag flips as soon as the animation starts, not when it ends; the icon
                    // stays disabled until then, which blocks a second toggle mid-slide.
                    isShow = ! isShow;
                    break;
                // Clearing isAddMask first lets addMask run its full show step; the HIDE case does
                // the same positioning but leaves the mask view gone.
                case MENUBAR_ADD_MASK_SHOW:
                    menubarMask.setVisibility(View.VISIBLE);
                    isAddMask = false;
                    addMask();
                    break;
                case MENUBAR_ADD_MASK_HIDE:
                    isAddMask = false;
                    menubarMask.setVisibility(View.GONE);
                    addMask();
                    break;

                // Ends the hide-then-show steps from the slide methods by making the view visible
                // and pushing the current window parameters.
                case MENUBAR_SHOW_MENUBAR:
                    DenaAuthLog.i(TAG, "start time:" + System.currentTimeMillis());
                    menubarView.setVisibility(View.VISIBLE);

                    if (menubarView.getParent() != null) {
                        mWindowManager.updateViewLayout(menubarView, layoutParams);
                    }
                    break;
            }
        }

    }

    /**
     * Fetches the entry list for this app's package name and, on a non-empty reply, replaces the
     * shown entries sorted by ascending "priority". A missing or empty "menubar_button_list" or a
     * failed request leaves the current list unchanged. Needs mActivity, so init must have run.
     */
    private static void getMenubarList() {
        DenaAuthLog.i(TAG, "getMenubarList");
        String url = Const.getMenubarListApi(mActivity);
        Map<String, String> map = new HashMap<>();
        map.put("bundleId", mActivity.getPackageName());
        JSONObject jsonObject = new JSONObject(map);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG, "menubar list:" + response);
                JSONArray jsonArray = response.optJSONArray("menubar_button_list");
                if (jsonArray != null && jsonArray.length() > 0) {
                    try {
                        List<JSONObject> jsonObjectList = new ArrayList<>();
                        int length = jsonArray.length();
                        // Every element is parsed before the current list is touched, so a
                        // non-object element throws JSONException and leaves the old entries in
                        // place.
                        for (int i = 0; i < length; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            jsonObjectList.add(object);
                        }
                        // Sorts ascending; optInt returns 0 for a missing priority, which puts
                        // such entries first. Example: priorities 2, 1, 3 become 1, 2, 3.
                        Collections.sort(jsonObjectList,new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject obj1, JSONObject obj2) {
                                int priority1 = obj1.optInt("priority");
                                int priority2 = obj2.optInt("priority");
                                return priority1 - priority2;
                            }
                        });

                        if (jsonObjectList == null || jsonObjectList.isEmpty()) {
                            return;
                        }
                        if (menubarList == null) {
                            menubarList = new ArrayList<>();
                        }

                        // The existing list object is refilled rather than replaced, then handed
                        // to the view again.
                        menubarList.clear();
                        menubarList.addAll(jsonObjectList);
                        menubarView.setMenubarList(menubarList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the next poll retries.
                DenaAuthLog.e(TAG, "getMenubarList error");
                DenaAuthLog.e(TAG, "errorMsg:" + Utils.getErrorMsgFromVolleyError(error));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(request);

    }

    /**
     * Only logs the request code.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        DenaAuthLog.i(TAG, "onRequestPermissionsResult");
        DenaAuthLog.i(TAG, "requestCode:" + requestCode);
    }

    /**
     * Only logs the request and result codes.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        DenaAuthLog.i(TAG, "onActivityResult");
        DenaAuthLog.i(TAG, "requestCode:" + requestCode);
        DenaAuthLog.i(TAG, "resultCode:" + resultCode);
    }



    /**
     * Only sets the switch; a bar already on screen stays until hideMenubar, but onResume and the
     * show and add paths stop re-adding it while false.
     */
    public static void setHasMenubar(boolean hasMenubar) {
        MenubarController.hasMenubar = hasMenubar;
    }

    public static boolean hasMenubar() {
        return hasMenubar;
    }

    /**
     * Builds an intent for the given action restricted to this app's own package and starts it
     * only if an activity resolves; otherwise a short localized toast is shown.
     */
    public static void openNativeUI(Context context, String action) {
        final Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(action);
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
        } else {
            Utils.showShortToast(context, LCMResource.getInstance(context).getString("dena_store_tw_menubar_not_find_native_module"));
        }

    }



    /**
     * Loads the given URL and extra into the shared web view dialog and shows it.
     */
    public static void openWebView(Activity activity, String url, String extra){
        MenubarWebViewDialog dialog = MenubarWebViewDialog.getInstance(activity);
        dialog.setUrl(url);
        dialog.setExtra(extra);
        dialog.show();
    }
}
