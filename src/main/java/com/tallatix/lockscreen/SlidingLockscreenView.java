/*
 * Builds a full-screen lockscreen from a three-page pager, vertical or horizontal, with the main
 * LockscreenView on page 1 and PIN or pattern security views on the side pages. Settling on a side
 * page either unlocks, shows the security view, or launches the camera or an app shortcut,
 * depending on flavor and preferences. When the security mode is not NONE, work that needs the
 * device unlocked (opening a notification, sending an action intent, launching an app) is stored
 * in pendingAction and runs only after a PIN or pattern succeeds and unlock finishes. The
 * background shows fullscreen album art while music plays and the preference allows it; otherwise
 * it shows the custom lockscreen wallpaper or the system wallpaper. Callers construct the view,
 * then call start, pause/resume, and finally stop; subclasses implement onUnlocked.
 */
package com.tallatix.lockscreen;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.media.MusicPlayback;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderDataSource;
import com.tallatix.reminder.ReminderSetView;
import com.tallatix.reminder.TransparentReminderDialogActivity;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.sound.VibrationHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.ProximityWakeLock;
import com.tallatix.system.ScreenStateReceiver;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.util.InfoBarUtils;
import com.tallatix.util.IntervalTimer;
import com.tallatix.util.Logger;
import com.tallatix.view.BannerRecyclerView;
import com.tallatix.view.BannerView;
import com.tallatix.view.ControlPanelView;
import com.tallatix.view.NotificationViewTheme;
import com.tallatix.view.PINView;
import com.tallatix.view.QuickReplyOverlay;
import com.tallatix.view.ShortcutPanelView;
import com.tallatix.view.StatusBarView;

/**
 * Abstract because the host must supply onUnlocked. unlock calls it after the 200-long fade-out
 * ends, or at once when unlock(false) is used, and always before any stored pendingAction runs.
 */
public abstract class SlidingLockscreenView extends FrameLayout {

	private static final String TAG = "SlidingLockscreenView";

    private Context context;
	private StatusBarView statusBarView;
	private WallpaperManager wallpaperManager;
	/**
	 * Kept so that stop can remove the same listener instance that registerMediaListener added to
	 * MusicPlayback.
	 */
	private MusicPlayback.PlaybackListener mediaListener;
	/**
	 * Kept so that stop can unregister the exact listener that start added to ScreenStateReceiver.
	 */
	private ScreenStateReceiver.ScreenStateListener systemListener;

    /**
     * Only one of the two pagers is looked up, chosen by vertical in setupPager. The other stays
     * null, so every use branches on vertical first.
     */
    private LockscreenHorizontalViewPager horizontalPager;
    private LockscreenVerticalViewPager verticalPager;
    
    /**
     * Deferred work that must wait for unlock. It is set when security is active and run at the
     * end of unlock. It is not cleared after running; resume clears it instead, so stale work
     * never survives a new showing.
     */
    private Runnable pendingAction;
    private ImageView wallpaperView;
    /**
     * Holds the camera shortcut that grows during a horizontal swipe. Vertical layouts hide it,
     * because there the side page launches an app shortcut instead.
     */
    private RelativeLayout cameraShortcutLayout;

    private LockscreenView lockscreenView;

    // Preferences
    private boolean disableCameraShortcut = false;
    /**
     * When true, the camera/shortcut side and the security side trade places. Pages 0 and 2 then
     * swap roles in scrolling, page instantiation and scrollToSecurityPage.
     */
    private boolean swapSlideDirection = false;
    /**
     * When true, a short vibration accompanies every unlock path in unlock.
     */
    private boolean hapticFeedback = false;

    /**
     * Set once the user removes the music-control banner, so refreshWallpaper drops album art even
     * while the session is active. resume resets it.
     */
    private boolean musicControlStopped = false;
    /**
     * The banner expanded by a first tap. A second tap on a banner with a matching key opens it.
     * The collapse timer or a tap on another banner replaces or clears it.
     */
    private NotificationData selectedNotification;
    /**
     * Tracks the dim overlay so showNotificationDim and hideNotificationDim animate only on a real
     * change. The pager fades the dim view alongside the wallpaper only while it is shown.
     */
    private boolean notificationDimmed = false;
    /**
     * Chooses the vertical pager and banner orientation. Only the (Context, boolean) constructor
     * can set it; every other constructor passes false.
     */
    private boolean vertical = true;
    private boolean paused = false;

    /**
     * NONE means settling on a security page unlocks directly. PIN or PATTERN means the security
     * view is shown and deferred work waits for a valid code. loadPreferences refreshes it on
     * every resume.
     */
    private SecurityMode securityMode = SecurityMode.NONE;

	/**
	 * Last shortcut clicked in the SlideLock control panel. launchShortcutIfSet and launchShortcut
	 * read it for that flavor only; an empty string means nothing to launch.
	 */
	private String selectedShortcut = "";

	/**
	 * The attribute-based constructors all end here with vertical false, so layouts inflated from
	 * XML always get the horizontal pager.
	 */
	public SlidingLockscreenView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false);
    }

    public SlidingLockscreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLockscreenView(Context context) {
        this(context, null);
    }

    public SlidingLockscreenView(Context context, boolean vertical) {
        this(context, null, 0, vertical);
    }

    /**
     * The order of steps matters. The container layout must be inflated before initLockscreenView,
     * because that method finds the wallpaper view, camera layout and pager inside it.
     */
    public SlidingLockscreenView(Context context, AttributeSet attrs, int defStyle, boolean vertical) {
        super(context, attrs, defStyle);

        this.context = context;
        this.vertical = vertical;

        // Cached for setSystemWallpaper, which may run on every refresh.
        wallpaperManager = WallpaperManager.getInstance(context);

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.lockscreen_slidelock_container, this);
        statusBarView = (StatusBarView) findViewById(R.id.lockscreen_status_bar_view);

        // Set status bar height
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBarView.getLayoutParams();
        // The status bar view is sized to the real system status bar height, so its content lines
        // up with the bar it replaces.
        params.height = DeviceHelper.getStatusBarHeight(context);
        statusBarView.setLayoutParams(params);
        
        // addView appends the label layout after the inflated children, so it draws above them.
        addBetaLabel();

        // Lockscreen View
        initLockscreenView();

	    // All three flavors share the same info bar key and differ only in the message text shown.
	    if (AppFlavor.isLockerPro(context)) {
		    InfoBarUtils.showInfoBar(context, "infobar_view_sliding_lockscreen", SlidingLockscreenView.this, context.getString(R.string.lockscreen_info_lockerpro));
	    } else if (AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context)) {
		    InfoBarUtils.showInfoBar(context, "infobar_view_sliding_lockscreen", SlidingLockscreenView.this, context.getString(R.string.lockscreen_info_notifierpro));
	    } else {
		    InfoBarUtils.showInfoBar(context, "infobar_view_sliding_lockscreen", SlidingLockscreenView.this, context.getString(R.string.lockscreen_info));
	    }
    }

    /**
     * When resuming is true, album art is shown only while music is actually playing, which is the
     * case on resume. Otherwise an active session is enough, which is the case after a metadata
     * change or a music-control removal.
     */
    private void refreshWallpaper(boolean resuming) {
	    // Sequence: choose the playing test by resuming, apply the album-art preference, then pick
	    // artwork, or else the default wallpaper.
	    Logger.verbose(TAG, "refreshWallpaper, resuming : " + resuming);

        MusicPlayback.TrackMetadata metadata = MusicPlayback.getMetadata();
        boolean playing;
	    if (resuming) {
		    playing = MusicPlayback.isPlaying();
	    } else {
		    playing = MusicPlayback.isActive();
	    }

        // Album art needs both the fullscreen album-art preference and an active or playing
        // session; either one false falls through to the default wallpaper.
        playing = (PreferenceHelper.getBoolean2(context, "pref_lockscreen_fullscreen_album_art")) && playing;
        // musicControlStopped keeps the art off after the music banner was dismissed, even while
        // MusicPlayback still reports an active session.
        if (playing && !musicControlStopped) {
            if (metadata != null) {
                // The dim goes up whenever metadata exists, even if the artwork then falls back to
                // the default wallpaper below.
                showNotificationDim();
                // Artwork is shown only when isValidBitmap returns true. Every other case falls
                // back to the default wallpaper.
                if (metadata.getArtwork() != null && BitmapUtils.isValidBitmap(metadata.getArtwork())) {
	                Logger.verbose(TAG, "Displaying album art");
                    setWallpaper(new BitmapDrawable(getResources(), metadata.getArtwork()));
                } else {
	                Logger.verbose(TAG, "Album art null");
                    loadDefaultWallpaper();
                }

            } else {
	            Logger.verbose(TAG, "Metadata null");
                loadDefaultWallpaper();
            }
        } else {
            loadDefaultWallpaper();
	        Logger.verbose(TAG, "Music playback inactive");
        }

    }

    /**
     * The custom lockscreen wallpaper is used only when the preference is on and a stored
     * wallpaper exists; both other cases use the system wallpaper.
     */
    private void loadDefaultWallpaper() {
        if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_wallpaper_enable")) {
            if (LockscreenWallpaper.wallpaperExists(context)) {
                setWallpaper(LockscreenWallpaper.loadWallpaper(context));
            } else {
                setSystemWallpaper();
            }
        } else {
            setSystemWallpaper();
        }
    }

    /**
     * An OutOfMemoryError while loading the system wallpaper falls back to a plain black
     * background and is reported to Crashlytics rather than crashing the lockscreen.
     */
    private void setSystemWallpaper() {
        Drawable wallpaper = null;
        try {
            wallpaper = wallpaperManager.getDrawable();
            if (wallpaper != null) {
                setWallpaper(wallpaper);
            } else {
                wallpaperManager.getBuiltInDrawable();
            }
        } catch (OutOfMemoryError e) {
            setWallpaper(new ColorDrawable(Color.BLACK));
            com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Both overloads use CENTER_CROP so any image fills the screen while keeping its aspect ratio.
     * A null argument clears the image.
     */
    private void setWallpaper(Drawable wallpaper) {
        if (wallpaper != null) {
            wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaperView.setImageDrawable(wallpaper);
        } else {
            wallpaperView.setImageDrawable(null);
        }
    }

    private void setWallpaper(Bitmap wallpaper) {
        if (wallpaper != null) {
            wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaperView.setImageBitmap(wallpaper);
        } else {
            wallpaperView.setImageBitmap(null);
        }
    }

    /**
     * Builds the main page, wires control-panel and shortcut-editing listeners, then finds the
     * views the pager and wallpaper code need. wallpaperView must be assigned before
     * refreshWallpaper, and lockscreenView before setupPager adds it as page 1.
     */
    private void initLockscreenView() {
        lockscreenView = new LockscreenView(context);
        // Closing the control panel goes through returnToMainPage, which unlocks when there is no
        // security and otherwise scrolls to the security page.
        lockscreenView.setOnControlPanelCloseListener(new ControlPanelView.PanelCloseListener() {
            @Override
            public void onClose() {
                returnToMainPage();
            }

            @Override
            public void onClearAll() {
                // Clear-all first hides the sliding panel, then dismisses every banner in the
                // list.
                lockscreenView.getSlidingControlPanelView().hideControlPanel();
                lockscreenView.getSwipeableBannerList().dismissAll(true);
            }
        });

        // Only the SlideLock flavor lets the user edit control-panel shortcuts by long press.
        // Touch-down and settle events are ignored.
        if (AppFlavor.isSlideLock(context)) {
            final ShortcutPanelView shortcutPanel = lockscreenView.getSlidingControlPanelView().getControlPanelView().getShortcutPanelView();
            shortcutPanel.setOnShortcutSelectedListener(new ShortcutPanelView.ShortcutSelectionListener() {
                @Override
                public void onShortcutTouchDown(String packageName) {
                }

                @Override
                public void onPanelSettled() {
                }

	            @Override
	            public void onShortcutLongPress(final int index, final ImageView icon) {
		            // Every edit reuses the single dialog view from the inflated layout. Its
		            // content goes from a spinner to the selector once apps load, and hide()
		            // closes it after any choice.
		            final LockscreenDialogView dialog = (LockscreenDialogView) findViewById(R.id.dialog_view);
		            dialog.setTitle(context.getString(R.string.lockscreen_shortcut_select_title));
		            // Selector mode 0 reports either a package name or one of the keywords camera,
		            // dialer and delete, which are handled in order below.
		            final AppSelectorView appSelector = new AppSelectorView(context, 0);
                    appSelector.setOnAppSelectedListener(new AppSelectorView.OnAppSelectedListener() {
                        @Override
                        public void onAppSelected(final String packageName) {
	                        // Camera needs a second selector, mode 1, to choose which app's icon
	                        // represents it. That package is stored under camera_icon_package, and
	                        // the slot is set to the keyword camera.
	                        if (packageName.equals("camera")) {
		                        final AppSelectorView iconSelector = new AppSelectorView(context, 1);

		                        iconSelector.setOnAppSelectedListener(new AppSelectorView.OnAppSelectedListener() {
			                        @Override
			                        public void onAppSelected(String iconPackage) {
				                        dialog.setTitle(context.getString(R.string.lockscreen_shortcut_select_icon_title));
				                        PreferenceHelper.setString(context, "camera_icon_package", iconPackage);
				                        shortcutPanel.setShortcut(index, "camera", icon);
				                        shortcutPanel.updateCounts();
				                        dialog.hide();
			                        }
		                        });

		                        // A spinner fills the dialog until loadApps calls back, and then
		                        // the finished selector replaces it.
		                        ProgressBar progressBar = new ProgressBar(context);
		                        // 10dp converted to pixels for the current screen; on a density of
		                        // 2.0 this gives 20px of padding on each side.
		                        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		                        progressBar.setPadding(pad, pad, pad, pad);
		                        dialog.setView(progressBar);
		                        iconSelector.loadApps(new AppSelectorView.AppListCallback() {
			                        @Override
			                        public void onLoaded() {
				                        dialog.setView(iconSelector);
			                        }
		                        });
	                        } else if (packageName.equals("dialer")) {
		                        // The dialer works like the camera case but uses selector mode 2
		                        // and stores its icon choice under dialer_icon_package.
		                        final AppSelectorView iconSelector = new AppSelectorView(context, 2);

		                        dialog.setTitle(context.getString(R.string.lockscreen_shortcut_select_icon_title));
		                        iconSelector.setOnAppSelectedListener(new AppSelectorView.OnAppSelectedListener() {
			                        @Override
			                        public void onAppSelected(String appPackageName) {
				                        PreferenceHelper.setString(context, "dialer_icon_package", appPackageName);
				                        shortcutPanel.setShortcut(index, "dialer", icon);
				                        shortcutPanel.updateCounts();
				                        dialog.hide();
			                        }
		                        });

		                        ProgressBar progressBar = new ProgressBar(context);
		                        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		                        progressBar.setPadding(pad, pad, pad, pad);
		                        dialog.setView(progressBar);
		                        iconSelector.loadApps(new AppSelectorView.AppListCallback() {
			                        @Override
			                        public void onLoaded() {
				                        dialog.setView(iconSelector);
			                        }
		                        });
	                        } else if (packageName.equals("delete")) {
		                        // An empty string clears the slot. updateCounts then refreshes the
		                        // notification counters shown on the shortcuts.
		                        shortcutPanel.setShortcut(index, "", icon);
		                        shortcutPanel.updateCounts();
		                        dialog.hide();
	                        } else {
		                        // Any other value is stored as an app package name for this slot.
		                        shortcutPanel.setShortcut(index, packageName, icon);
		                        shortcutPanel.updateCounts();
		                        dialog.hide();
	                        }
                        }
                    });

		            // The top-level selector also starts behind a spinner. The dialog is shown
		            // right away and swaps content when loading finishes.
		            ProgressBar progressBar = new ProgressBar(context);
		            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		            progressBar.setPadding(pad, pad, pad, pad);
		            dialog.setView(progressBar);

		            appSelector.loadApps(new AppSelectorView.AppListCallback() {
			            @Override
			            public void onLoaded() {
				            dialog.setView(appSelector);
			            }
		            });

		            dialog.show();
	            }

                @Override
                public void onShortcutClick(String shortcut) {
                    // The click is stored first, because launchShortcutIfSet reads
                    // selectedShortcut for this flavor, and launchShortcut may run later as a
                    // pending action.
                    selectedShortcut = shortcut;
                    launchShortcutIfSet();
                }
            });
        }

        // Locker pro shortcut
	    if (lockscreenView.getUnlockView() instanceof LockerProUnlockView) {
            // The LockerPro unlock view gets the same long-press editing flow. Inside the
            // callbacks its shortcut panel is fetched again from lockscreenView rather than
            // through this local.
            LockerProUnlockView unlockView = (LockerProUnlockView) lockscreenView.getUnlockView();
		    unlockView.setOnShortcutLongClickListener(new LockerProUnlockView.OnShortcutLongClickListener() {

			    @Override
			    public void onShortcutLongClick(final int index, final ImageView icon) {
				    final LockscreenDialogView dialog = (LockscreenDialogView) findViewById(R.id.dialog_view);
				    dialog.setTitle(context.getString(R.string.lockscreen_shortcut_select_title));
				    final AppSelectorView appSelector = new AppSelectorView(context, 0);
				    appSelector.setOnAppSelectedListener(new AppSelectorView.OnAppSelectedListener() {
					    @Override
					    public void onAppSelected(final String packageName) {
						    if (packageName.equals("camera")) {
							    final AppSelectorView iconSelector = new AppSelectorView(context, 1);

							    iconSelector.setOnAppSelectedListener(new AppSelectorView.OnAppSelectedListener() {
								    @Override
								    public void onAppSelected(String iconPackage) {
									    dialog.setTitle(context.getString(R.string.lockscreen_shortcut_select_icon_title));
								        PreferenceHelper.setString(context, "camera_icon_package", iconPackage);
									    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().setShortcut(index, "camera", icon);
									    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().updateCounts();
									    dialog.hide();
								    }
							    });

							    ProgressBar progressBar = new ProgressBar(context);
							    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
							    progressBar.setPadding(pad, pad, pad, pad);
							    dialog.setView(progressBar);

							    iconSelector.loadApps(new AppSelectorView.AppListCallback() {
								    @Override
								    public void onLoaded() {
									    dialog.setView(iconSelector);
								    }
							    });
						    } else if (packageName.equals("dialer")) {
							    final AppSelectorView iconSelector = new AppSelectorView(context, 2);

							    dialog.setTitle(context.getString(R.string.lockscreen_shortcut_select_icon_title));
							    iconSelector.setOnAppSelectedListener(new AppSelectorView.OnAppSelectedListener() {
								    @Override
								    public void onAppSelected(String appPackageName) {
									    PreferenceHelper.setString(context, "dialer_icon_package", appPackageName);
									    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().setShortcut(index, "dialer", icon);
									    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().updateCounts();
									    dialog.hide();
								    }
							    });

							    ProgressBar progressBar = new ProgressBar(context);
							    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
							    progressBar.setPadding(pad, pad, pad, pad);
							    dialog.setView(progressBar);

							    iconSelector.loadApps(new AppSelectorView.AppListCallback() {
								    @Override
								    public void onLoaded() {
									    dialog.setView(iconSelector);
								    }
							    });

						    } else if (packageName.equals("delete")) {
                                ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().setShortcut(index, "", icon);
                                ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().updateCounts();
                                dialog.hide();
						    } else {
							    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().setShortcut(index, packageName, icon);
							    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().updateCounts();
							    dialog.hide();
						    }
					    }
				    });

				    ProgressBar progressBar = new ProgressBar(context);
				    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				    progressBar.setPadding(pad, pad, pad, pad);
				    dialog.setView(progressBar);

				    appSelector.loadApps(new AppSelectorView.AppListCallback() {
					    @Override
					    public void onLoaded() {
						    dialog.setView(appSelector);
					    }
				    });

				    dialog.show();
			    }
		    });
	    }

        // Found here rather than in the constructor because refreshWallpaper, called a few lines
        // below, writes to it.
        wallpaperView = (ImageView) findViewById(R.id.lockscreen_background);
        cameraShortcutLayout = (RelativeLayout) findViewById(R.id.lockscreen_camera_shortcut_layout);
        // The vertical layout never shows the camera shortcut, since its side page launches an app
        // shortcut instead.
        if (vertical) {
            cameraShortcutLayout.setVisibility(View.GONE);
        }
        // setupPager runs before loadPreferences has ever been called, so this first adapter uses
        // default swap, camera and security values; resume rebuilds the pager with the loaded
        // ones.
        setupPager();
        refreshWallpaper(true);
        setupBannerListeners();
    }
    
    /**
     * Configures the banner list and connects its data, swipe, click and action events to unlock,
     * dismissal, reminders and the dim overlay.
     */
    private void setupBannerListeners() {
        // Default view settings
        if (!PreferenceHelper.getBoolean2(context, "pref_group")) {
            lockscreenView.getSwipeableBannerList().setHandleSystemNotifications(false);
        } else {
            lockscreenView.getSwipeableBannerList().setHandleSystemNotifications(true);
        }
        // Grouping starts off here. loadPreferences, called from resume, later applies the real
        // pref_group value.
        lockscreenView.getSwipeableBannerList().setGroup(false);
        // Horizontal layouts keep the list's default orientation; only vertical mode forces a
        // vertical layout manager.
        if (vertical) {
            lockscreenView.getSwipeableBannerList().setOrientation(LinearLayoutManager.VERTICAL);
        }

        // Data listener
        lockscreenView.getSwipeableBannerList().addDataListener(new BannerRecyclerView.NotificationDataListener() {
            @Override
            public void onNotificationsCleared() {
                // With no banners left, the dim is removed and the LockerPro clock hides its clear
                // button.
                hideNotificationDim();
	            if (lockscreenView.getClockView() instanceof LockerProClockView) {
                    LockerProClockView clock = (LockerProClockView) lockscreenView.getClockView();
                    clock.setShowClearButton(false);
                }
            }

            @Override
            public void onNotificationRemoved(NotificationData notification) {
                // Removing the music banner broadcasts a stop to the media component and sets
                // musicControlStopped. The refreshWallpaper(false) that follows then falls back to
                // the default wallpaper.
                if (notification.musicControl) {
                    Intent intent = new Intent("com.tallatix.media.STOP");
                    context.sendBroadcast(intent);
                    musicControlStopped = true;
                    refreshWallpaper(false);
                    
                } else {
                	// Recent apps
                    if (!DeviceHelper.isJellyBeanMr2OrLater() || !PreferenceHelper.getBoolean2(context, "pref_group")) {
                    	RecentAppsCache.remove(context, notification);
                    }

                    // Shortcut notif counters
					if (lockscreenView.getUnlockView() instanceof LockerProUnlockView) {
	                    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().updateCounts();
                    }
                }
            }

            @Override
            public void onNotificationAdded(NotificationData notification) {
                // Recent apps
                if (!DeviceHelper.isJellyBeanMr2OrLater() || !PreferenceHelper.getBoolean2(context, "pref_group")) {
                    // Music-control banners are never put into the recent-apps cache.
                    if (!notification.musicControl) {
                    	RecentAppsCache.add(context, notification);
                    }
                }

                // Shortcut notif counters
	            if (lockscreenView.getUnlockView() instanceof LockerProUnlockView) {
                    ((LockerProUnlockView) lockscreenView.getUnlockView()).getShortcutPanel().updateCounts();
                }
            }

            @Override
            public void onFirstNotificationAdded() {
                // The first banner raises the dim and shows the LockerPro clear button, mirroring
                // onNotificationsCleared.
                showNotificationDim();
	            if (lockscreenView.getClockView() instanceof LockerProClockView) {
                    LockerProClockView clock = (LockerProClockView) lockscreenView.getClockView();
                    clock.setShowClearButton(true);
                }
            }
        });

        // Swipe listener
        lockscreenView.getSwipeableBannerList().setOnSwipeListener(new BannerRecyclerView.SwipeListener() {

            @Override
            public void onSwipeRight(final NotificationData notification) {
                // Swipe right opens only when swipe-right-to-open is enabled; otherwise it
                // dismisses, the same as swipe left.
                if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_swiperighttoopen")) {
                    // With security active, opening and removal are wrapped in pendingAction and
                    // the pager scrolls to the security page. A valid PIN or pattern calls unlock,
                    // which runs it.
                    if (securityMode != SecurityMode.NONE) {
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                notification.open(context);
                                lockscreenView.getSwipeableBannerList().removeNotification(notification);
                            }
                        };
                        scrollToSecurityPage(false);
                    } else {
                        // Without security, the notification is opened and removed first, then
                        // unlock(true) fades the lockscreen out.
                        notification.open(context);
                        lockscreenView.getSwipeableBannerList().removeNotification(notification);
                        unlock(true);
                    }

                } else {
                    dismissNotification(notification);
                }
            }

            @Override
            public void onSwipeLeft(final NotificationData notification) {
                dismissNotification(notification);
            }
        });
        
        // Onclick listener
        lockscreenView.getSwipeableBannerList().setOnClickListener(new BannerRecyclerView.ItemClickListener() {

            @Override
            public void onItemClick(final View view, final NotificationData notification) {
                // Taps do nothing on music controls, and they also do nothing when
                // swipe-right-to-open is on, because only the inner branch reacts.
                if (!notification.musicControl) {
                    // With grouping off, banners also match on their unique key, so a second tap
                    // is recognized even when getKey differs.
                    boolean keyHack = !PreferenceHelper.getBoolean2(context, "pref_group");
                    if (!PreferenceHelper.getBoolean2(context, "pref_lockscreen_swiperighttoopen")) {
                	    // A second tap on the currently expanded banner opens it, behind security
                	    // if needed; any other tap expands the tapped banner.
                	    if (selectedNotification != null &&
                                (selectedNotification.getKey().equals(notification.getKey()) ||
                                        (keyHack && selectedNotification.getUniqueKey().equals(notification.getUniqueKey())))) {

                            // Check if we need to unlock before opening the notification intent
                            if (securityMode != SecurityMode.NONE) {
                                pendingAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        notification.open(context);
                                        lockscreenView.getSwipeableBannerList().removeNotification(notification);
                                    }
                                };
                                scrollToSecurityPage(false);

                            } else {
                                notification.open(context);
                                lockscreenView.getSwipeableBannerList().removeNotification(notification);
                                unlock(true);
                            }

                        } else { // Expand item

                            // The previously expanded banner is collapsed only if it is still in
                            // the list and its view holder is currently bound; otherwise only the
                            // selection moves.
                            if (selectedNotification != null) {
                                String key = selectedNotification.getKey();
                                if (keyHack) {
                                    key = selectedNotification.getUniqueKey();
                                }
                                BannerRecyclerView.NotificationEntry lastView = lockscreenView.getSwipeableBannerList().findEntryByKey(key);

                                if (lastView != null) {
                                    // The entry's index in the list's data is used as its adapter
                                    // position to find the bound view.
                                    RecyclerView.ViewHolder lastHolder = lockscreenView.getSwipeableBannerList().findViewHolderForAdapterPosition(
                                            lockscreenView.getSwipeableBannerList().getNotificationData().indexOf(lastView));
                                    if (lastHolder != null) ((BannerView) lastHolder.itemView).setExpanded(false);
                                }
                            }
                            selectedNotification = notification;

                            // Expand new item
                            ((BannerView) view).setExpanded(true);

                            // Collapse after delay
                            final boolean finalKeyHack = keyHack;
                            // IntervalTimer, built with 1000, collapses this banner and clears the
                            // selection once it fires. It does so only if the notification is
                            // still in the list.
                            new IntervalTimer(1000) {

                                @Override
                                protected void onTimeout() {
                                    String key = notification.getKey();
                                    if (finalKeyHack) {
                                		key = notification.getUniqueKey();
                                    }
                                    BannerRecyclerView.NotificationEntry lastView = lockscreenView.getSwipeableBannerList().findEntryByKey(key);

                                    if (lastView != null) {
                                        ((BannerView) view).setExpanded(false);
                                        selectedNotification = null;
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(final View view, final NotificationData entry) {
            }

            @Override
            public void onItemIconClick(final View view, final NotificationData notification) {
                // Tapping a banner's icon opens the reminder dialog for every notification except
                // music controls.
                if (!notification.musicControl) {
                    setReminderAction(notification);
                }
            }
        });

        // Notification action listener
        lockscreenView.getSwipeableBannerList().setOnActionClickListener(new BannerView.OnActionClickListener() {
            @Override
            public void onActionClick(final NotificationData notification, View actionView, final PendingIntent intent,
                                      NotificationData.ActionData action) {
                // Music-control actions are sent straight away and never need an unlock.
                if (notification.musicControl) {
                    try {
                        intent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Quick reply opens an overlay on top of the lockscreen, so no unlock or
                    // security step happens here.
                    if (action.enabled) { // Quick Reply action
                        showNotificationDialog(notification);

                    } else if (securityMode == SecurityMode.NONE) { // Unlocked without security

                        // Dismiss notification
                        NotificationListenerService service = ServiceUtils.getNotificationListenerService();
                        // The system copy is dismissed only when the listener service is connected
                        // and notification sync is enabled; the banner is removed either way.
                        if (service != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync")) {
                            service.dismissNotification(notification);
                        }
                        lockscreenView.getSwipeableBannerList().removeNotification(notification);

                        // Unlock
                        unlock(true);

                        // Open the pendingIntent
                        try {
                            // With the halo preference on, the intent is sent with a fill-in
                            // Intent that adds one extra flag; otherwise it is sent unchanged.
                            if (PreferenceHelper.getBoolean2(context, "pref_display_halo")) {
                                Intent fillIn = new Intent();
                                fillIn.addFlags(8192);
                                intent.send(context, 0, fillIn);
                            } else {
                            	intent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
	                        // Any failure other than cancellation removes the lockscreen overlay,
	                        // so whatever the intent started is not hidden behind it.
	                        OverlayLockscreen.removeOverlay(context);
                        }

                    } else { // Unlock with security first
                        // With security active, dismissal and sending wait in pendingAction until
                        // unlock. This path always sends the intent without the halo fill-in.
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss notification
                                NotificationListenerService service = ServiceUtils.getNotificationListenerService();
                                if (service != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync")) {
                                    service.dismissNotification(notification);
                                }
                                lockscreenView.getSwipeableBannerList().removeNotification(notification);
                                // Open the pendingIntent
                                try {
                                    intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        scrollToSecurityPage(false);
                    }
                }
            }
        });
    }

    /**
     * Unlicensed installs get an info bar instead of the dialog. Licensed ones get a
     * ReminderSetView inside the shared dialog, closed by its own close listener.
     */
    private void setReminderAction(final NotificationData notification) {
        if (!AppFlavor.isLicensed(context)) {
            InfoBarUtils.showInfoBar(context, "reminder_pro", SlidingLockscreenView.this, context.getString(R.string.message_pro_feature));

        } else {
            final LockscreenDialogView dialog = (LockscreenDialogView) findViewById(R.id.dialog_view);
            dialog.setTitle(context.getString(R.string.reminder_add));

            ReminderSetView reminderView = new ReminderSetView(context);
            reminderView.setLockscreenDialogView(dialog);
            reminderView.setNotification(notification);
            reminderView.setInfoBarParentView(SlidingLockscreenView.this);
            reminderView.setOnCloseListener(new ReminderSetView.CloseListener() {
                @Override
                public void onClose() {
                    dialog.hide();
                }
            });

            reminderView.setVisibility(View.VISIBLE);
            reminderView.setOnCustomDateListener(new ReminderSetView.CustomDateListener() {
                @Override
                public void onCustomDateSelected() {
                    // A custom date needs the full reminder activity, so starting it waits for
                    // unlock. returnToMainPage then unlocks directly or scrolls to the security
                    // page.
                    setPendingAction(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, TransparentReminderDialogActivity.class);
                            // The notification goes to the activity in serialized form, together
                            // with a flag asking for the custom-date picker.
                            intent.putExtra("notification", notification.serialize());
                            intent.putExtra("custom_date", true);
                            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is
                            // not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                    returnToMainPage();
                }
            });
            dialog.setView(reminderView);

            dialog.show();
        }
    }
    
    /**
     * The quick-reply overlay may disturb the immersive fullscreen flags. On KitKat and later they
     * are restored after sending or cancelling, and a sent reply dismisses the banner when
     * grouping is off.
     */
    private void showNotificationDialog(final NotificationData notification) {

        QuickReplyOverlay.show(context, notification, new QuickReplyOverlay.QuickReplyListener() {

            @Override
            public void onSent() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                if (!PreferenceHelper.getBoolean2(context, "pref_group")) {
                	dismissNotification(notification);
                }
            }

            @Override
            public void onOpened() {
                // Opening from the overlay leaves the lockscreen through returnToMainPage: unlock
                // without security, otherwise the security page.
                returnToMainPage();
            }

            @Override
            public void onCancelled() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });
    }

    /**
     * Only metadata changes matter: each one refreshes the wallpaper with resuming false, so an
     * active session is enough to keep album art. State changes are only logged.
     */
    private void registerMediaListener() {
        mediaListener = new MusicPlayback.PlaybackListener() {

            @Override
            public void onPlaybackStateChanged(MusicPlayback.PlayerState playbackState) {
	            Logger.verbose(TAG, "Playback state changed : " + playbackState);
            }

            @Override
            public void onMetadataChanged(MusicPlayback.TrackMetadata metadata) {
	            Logger.verbose(TAG, "Metadata changed : " + metadata);
                refreshWallpaper(false);
            }
        };
        MusicPlayback.addListener(mediaListener);
    }

    /**
     * The page chosen depends on the side where the security view was instantiated. In vertical
     * mode without a swap, fromShortcut picks page 2 instead of page 0, and
     * launchShortcutIfSet passes true to reach it. Page 1 is never the target.
     */
    private void scrollToSecurityPage(boolean fromShortcut) {
        // With swapSlideDirection the security page is always 2. Without it, horizontal layouts
        // always use page 0, and vertical ones use page 2 only when fromShortcut is true.
        if (!swapSlideDirection) {
            if (vertical) {
                if (!fromShortcut) {
                    verticalPager.setCurrentItem(0, true);
                } else {
                    verticalPager.setCurrentItem(2, true);
                }
            } else {
                horizontalPager.setCurrentItem(0, true);
            }
        } else {
            if (vertical) {
                verticalPager.setCurrentItem(2, true);
            } else {
                horizontalPager.setCurrentItem(2, true);
            }
        }
    }

    /**
     * Shared by swipes, quick reply and the swipe-left path. It cancels any repeat alert, removes
     * the banner, then deletes the reminder or the matching system notification.
     */
    public void dismissNotification(NotificationData data) {
        // Repeat alerts are cancelled only while the background service instance exists; otherwise
        // this step is skipped.
        if (BackgroundService.getInstance() != null) {
            BackgroundService.getInstance().controller.cancelRepeatFor(data);
        }

        lockscreenView.getSwipeableBannerList().removeNotification(data);

        // Reminder banners are deleted from the reminder store by unique key. The store is opened
        // only for this one delete and closed right after.
        if (data.reminder) { // Cancel reminder
            ReminderDataSource source = ReminderDataSource.getInstance(context);
            source.open();
            source.deleteReminder(data.getUniqueKey());
            source.close();

        } else { // Cancel native system notification
            NotificationListenerService service = ServiceUtils.getNotificationListenerService();
            // System notifications are dismissed only when the listener service is connected and
            // sync is on, the same rule the action handler uses.
            if (service != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync")) {
                service.dismissNotification(data);
            }
        }
    }

    /**
     * Inflates a fresh security page on each call. The layout holds both a PIN view and a pattern
     * view, and securityMode decides which one is visible. Either one calls unlock(true) on a
     * correct entry.
     */
    private View getSecurityView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View securityView = inflater.inflate(R.layout.lockscreen_security, null);

        final PINView pinView = (PINView) securityView.findViewById(R.id.pinview);
        pinView.setOnValidCodeListener(new PINView.PinValidListener() {
            @Override
            public void onValidCode() {
                unlock(true);
            }
        });

        final LockPatternScreenView patternView = (LockPatternScreenView) securityView.findViewById(R.id.lockpatternview);
        // The pattern is drawn in stealth mode unless the pattern-visible preference is on.
        patternView.getLockPatternView().setInStealthMode(!PreferenceHelper.getBoolean2(context, "pref_lockscreen_pattern_visible"));
        patternView.setOnValidPatternListener(new LockPatternScreenView.OnValidPatternListener() {

            @Override
            public void onValidPattern() {
                unlock(true);
            }
        });

        switch (securityMode) {
            case PIN:
                patternView.setVisibility(View.INVISIBLE);
                pinView.setVisibility(View.VISIBLE);

                String pin = SecurityMode.getSecurityPin(context);
                // An empty stored PIN leaves the PIN view without a valid code. The pattern case
                // below treats an empty pattern the same way.
                if (!pin.isEmpty()) {
                    pinView.setValidCode(pin);
                }
                break;

            case PATTERN:
                pinView.setVisibility(View.INVISIBLE);
                patternView.setVisibility(View.VISIBLE);

                String pattern = SecurityMode.getSecurityPattern(context);
                if (!pattern.isEmpty()) {
                    patternView.setValidPattern(pattern);
                }
                break;

            case NONE:
                // With no security, both inputs stay invisible, so the page shows nothing to enter
                // while the pager unlocks on settle.
                pinView.setVisibility(View.INVISIBLE);
                patternView.setVisibility(View.INVISIBLE);
                break;
        }

        return securityView;
    }

    /**
     * Builds the page listener and a three-page adapter, then attaches them to whichever pager
     * matches vertical. resume calls this again so the pages pick up a newly loaded securityMode
     * and swap or camera settings.
     */
    private void setupPager() {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

            // Currently selected page, 1 is the main page
            int selectedPage = 1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // An offset of 0 means a page has settled. Returning keeps the alphas from the
                // last scroll frame; settling back on page 1 resets them in
                // onPageScrollStateChanged.
                if (positionOffset == 0) {
                    return;
                }
                // Position 0 covers the span between pages 0 and 1, where the offset rises from 0
                // at page 0 to 1 at the main page. At offset 0.25, for example, the wallpaper
                // alpha is 0.25.
                if (position == 0) {
                    if (AppFlavor.isLockerPro(context) || AppFlavor.isSlideLock(context)) {
                        if (securityMode == SecurityMode.NONE) {
                            // The wallpaper fades only with no security, so a PIN or pattern page
                            // keeps the background behind it.
                            ViewCompat.setAlpha(wallpaperView, positionOffset);
                            if (notificationDimmed) {
                                ViewCompat.setAlpha(findViewById(R.id.lockscreen_notification_dim), positionOffset);
                            }
                        }

                    } else if (AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context)) {

                    }

                    // The status bar fades with the swipe unless the hide-status-bar preference
                    // already hides it.
                    if (!PreferenceHelper.getBoolean2(context, "pref_lockscreen_hidestatusbar")) {
                        ViewCompat.setAlpha(statusBarView, positionOffset);
                    }

                } else if (position == 1) {
                    // Position 1 spans pages 1 to 2, so alpha is 1 - offset: at offset 0.25 it is
                    // 0.75. The wallpaper fades toward page 2 only when page 2 is an unlock side,
                    // because camera is disabled or directions are swapped.
                    if (AppFlavor.isSlideLock(context) || AppFlavor.isLockerPro(context)) {
                        if (securityMode == SecurityMode.NONE && (disableCameraShortcut || swapSlideDirection)) {
                            ViewCompat.setAlpha(wallpaperView, 1 - positionOffset);
                            if (notificationDimmed) {
                                ViewCompat.setAlpha(findViewById(R.id.lockscreen_notification_dim), 1 - positionOffset);
                            }
                        }

                        if (!PreferenceHelper.getBoolean2(context, "pref_lockscreen_hidestatusbar")) {
                            ViewCompat.setAlpha(statusBarView, 1 - positionOffset);
                        }

                    } else if (AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context)) {
                        // Notifier flavors fade the wallpaper toward page 2 whatever the security
                        // mode.
                        ViewCompat.setAlpha(wallpaperView, 1 - positionOffset);
                        if (notificationDimmed) {
                            ViewCompat.setAlpha(findViewById(R.id.lockscreen_notification_dim), 1 - positionOffset);
                        }
                    }
                }

                // The camera shortcut grows toward the camera side: page 0 when swapped, page 2
                // otherwise. Disabled camera, or a swipe toward the other side, keeps it hidden.
                if (position == 0) {
                    if (disableCameraShortcut) {
                        hideCameraShortcut();
                    } else if (swapSlideDirection) {
                        setCameraShortcutScale(1 - positionOffset);
                    } else {
                        hideCameraShortcut();
                    }
                } else if (position == 1) {
                    if (disableCameraShortcut) {
                        hideCameraShortcut();
                    } else if (!swapSlideDirection) {
                        setCameraShortcutScale(positionOffset);
                    } else {
                        hideCameraShortcut();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Side effects wait for the pager to settle, so a swipe that is released midway
                // and springs back triggers nothing.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (selectedPage == 0) {
                        // Disable the pager
                        if (vertical) {
                            // The pager is disabled on a side page so the security view or unlock
                            // takes over without further swipes.
                            verticalPager.setEnabled(false);
                        } else {
                            horizontalPager.setEnabled(false);
                        }

                        // On page 0, LockerPro and SlideLock unlock directly without security;
                        // with security they raise the dim behind the PIN or pattern.
                        if (AppFlavor.isLockerPro(context) || AppFlavor.isSlideLock(context)) {
                            // Unlock
                            if (securityMode == SecurityMode.NONE) {
                                unlock(true);
                            } else {
                                showNotificationDim();
                            }

                            // Launch shortcut or camera if set
                            if (swapSlideDirection && !disableCameraShortcut) {
                                if (vertical) {
                                    launchShortcutIfSet();
                                } else {
                                    launchCamera();
                                }
                            }

                        } else if (AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context)) {
                        	// Notifier pro and wp7 notifications
                            verticalPager.setCurrentItem(1, true);
                        }

                    } else if (selectedPage == 1) {
                        // Back on the main page: the pager disabled on a side page takes swipes again
                        if (vertical) {
                            verticalPager.setEnabled(true);
                        } else {
                            horizontalPager.setEnabled(true);
                        }

                        // Reset wallpaper, statusbar and camera shortcut alpha
                        ViewCompat.setAlpha(wallpaperView, 1f);
                        ViewCompat.setAlpha(statusBarView, 1f);
	                    // An empty banner list removes the dim; otherwise it returns to full
	                    // opacity after the swipe fade.
	                    if (lockscreenView.getSwipeableBannerList().getNotificationData().size() == 0) {
                            hideNotificationDim();
                        } else {
                            ViewCompat.setAlpha(findViewById(R.id.lockscreen_notification_dim), 1f);
                        }
                        hideCameraShortcut();

                        // The LockerPro unlock view resets its shortcut state whenever the user
                        // returns to the main page.
                        if (lockscreenView.getUnlockView() instanceof LockerProUnlockView) {
                            // Reset shortcut hiding
	                        ((LockerProUnlockView) lockscreenView.getUnlockView()).resetShortcut();
                        }

                    } else if (selectedPage == 2) {

                        // Disable the pager
                        if (vertical) {
                            verticalPager.setEnabled(false);
                        } else {
                            horizontalPager.setEnabled(false);
                        }

                        // Notifier flavors treat page 2 as the unlock side: unlock without
                        // security, or raise the dim with it.
                        if (AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context)) {
                            // Unlock
                            if (securityMode == SecurityMode.NONE) {
                                unlock(true);
                            } else {
                                showNotificationDim();
                            }

                        } else if (AppFlavor.isSlideLock(context ) || AppFlavor.isLockerPro(context)) {
                            // Unlock
                            if (!vertical) {
                                if (securityMode == SecurityMode.NONE) {
                                    unlock(true);
                                } else {
                                    showNotificationDim();
                                }
                            }

                            // Launch shortcut or camera if set
                            if (!swapSlideDirection && !disableCameraShortcut) {
                                if (vertical) {
                                    launchShortcutIfSet();
                                } else {
                                    launchCamera();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Called before the pager reaches idle, so onPageScrollStateChanged sees the final
                // page.
                selectedPage = position;
            }
        };

        // Fill the viewpager with 3 pages
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // Always three pages, with the main lockscreen at index 1.
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                if (position == 1) { // Main lockscreen page
                    // The main view is inserted at index 0 of the container so the side pages are
                    // added after it.
                    container.addView(lockscreenView, 0);
                    view = lockscreenView;

                } else if (position == 0 && (!swapSlideDirection || disableCameraShortcut)) { // Normal security view
                    view = getSecurityView();
                    container.addView(view);

                } else if ((position == 2 && (swapSlideDirection || disableCameraShortcut)) || vertical) { // Security view on the other side
                    view = getSecurityView();
                    container.addView(view);
                }

                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are identified by their own view object, which instantiateItem returns.
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewGroup) container).removeView((View) object);
            }
        };
        // setCurrentItem(1) without animation opens the pager directly on the main page.
        if (vertical) {
            verticalPager = (LockscreenVerticalViewPager) findViewById(R.id.lockscreen_pager_vertical);
            verticalPager.setOnPageChangeListener(pageListener);
            verticalPager.setAdapter(pagerAdapter);
            verticalPager.setCurrentItem(1);
            
        } else {
            horizontalPager = (LockscreenHorizontalViewPager) findViewById(R.id.lockscreen_pager_horizontal);
            horizontalPager.setOnPageChangeListener(pageListener);
            horizontalPager.setAdapter(pagerAdapter);
            horizontalPager.setCurrentItem(1);
        }
    }

    /**
     * With security, scrolls to the security page and defers the camera launch until unlock.
     * Without it, the camera opens at once and the caller handles unlocking.
     */
    private void launchCamera() {
        if (securityMode != SecurityMode.NONE) {
            scrollToSecurityPage(false);
            setPendingAction(new Runnable() {
                @Override
                public void run() {
	                try {
		                DeviceHelper.openCamera(context);
	                } catch (Exception e) {
		                // A failed launch removes the overlay, so the user is not left stuck
		                // behind it, and reports the error to Crashlytics and the log.
		                OverlayLockscreen.removeOverlay(context);
		                com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
		                Logger.error(TAG, e.getMessage(), e);
	                }
                }
            });
        } else {
	        try {
		        DeviceHelper.openCamera(context);
	        } catch (Exception e) {
		        OverlayLockscreen.removeOverlay(context);
		        com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
		        Logger.error(TAG, e.getMessage(), e);
	        }
        }
    }

	/**
	 * SlideLock reads the control-panel selection; other flavors read the current shortcut of the
	 * LockerPro unlock view.
	 */
	private void launchShortcutIfSet() {
        String shortcut;
        if (AppFlavor.isSlideLock(context)) {
            shortcut = selectedShortcut;
        } else {
            shortcut = ((LockerProUnlockView) lockscreenView.getUnlockView()).getCurrentShortcut();
        }

        if (!TextUtils.isEmpty(shortcut)) {
            if (securityMode != SecurityMode.NONE) {
                // true makes a vertical, unswapped pager use page 2, the side that started the
                // launch.
                scrollToSecurityPage(true);
                setPendingAction(new Runnable() {
                    @Override
                    public void run() {
                        launchShortcut();
                    }
                });
            } else {
                launchShortcut();
                // The app is launched before unlock(true) starts its fade.
                unlock(true);
            }
        } else {
            // With no shortcut set, non-SlideLock flavors send the vertical pager back to the main
            // page; SlideLock does nothing.
            if (!AppFlavor.isSlideLock(context)) {
                verticalPager.setCurrentItem(1, true);
            }
        }
    }

    /**
     * Reads the shortcut at run time, so a deferred launch uses whatever is selected when unlock
     * finally runs it.
     */
    private void launchShortcut() {
        String shortcut;
        if (AppFlavor.isSlideLock(context)) {
            shortcut = selectedShortcut;
        } else {
            shortcut = ((LockerProUnlockView) lockscreenView.getUnlockView()).getCurrentShortcut();
        }

        try {
        	DeviceHelper.launchApp(context, shortcut);
        } catch (Exception e) {
	        OverlayLockscreen.removeOverlay(context);
	        com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
	        Logger.error(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * percentage runs from 0 to 1 with the scroll offset and drives both alpha and size. Size is
     * min + max * percentage / 2: 50dp at 0, 67.5dp at 0.5 and 85dp at 1, truncated to whole
     * pixels.
     */
    private void setCameraShortcutScale(float percentage) {
        ViewCompat.setAlpha(findViewById(R.id.lockscreen_camera_shortcut_layout), percentage);

        ImageView shortcutImage = (ImageView) findViewById(R.id.lockscreen_camera_shortcut_icon);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shortcutImage.getLayoutParams();
        float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                context.getResources().getDisplayMetrics());
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        params.height = (int) (min + (max * percentage / 2));
        params.width = (int) (min + (max * percentage / 2));
        shortcutImage.setLayoutParams(params);
    }
    
    private void hideCameraShortcut() {
        // Only alpha is cleared; the icon keeps its last size until the next scroll sets it again.
        ViewCompat.setAlpha(cameraShortcutLayout, 0f);
    }

    /**
     * With callback true the whole view fades out over 200 before the unlock steps run; with false
     * they run immediately. Either way the order is vibration, onUnlocked, then pendingAction.
     */
    public void unlock(boolean callback) {
        if (callback) {
            ViewCompat.animate(this).alpha(0).setDuration(200).setListener(new ViewPropertyAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    if (hapticFeedback) {
	                    // A short haptic pulse, with the duration passed as the string "20".
	                    VibrationHelper.vibrate(context, String.valueOf(20));
                    }
                    onUnlocked();
                    // pendingAction runs after onUnlocked so deferred launches start once the host
                    // has dismissed the lockscreen.
                    if (pendingAction != null) {
                        pendingAction.run();
                    }
                }

                @Override
                public void onAnimationCancel(View view) {
                }

            }).start();

        } else {
            if (hapticFeedback) {
	            VibrationHelper.vibrate(context, String.valueOf(20));
            }
            onUnlocked();
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
        // Clearing recent apps happens at call time, not after the fade. It needs grouping off,
        // plus either clear-on-unlock or a display setting of 0.
        if (!PreferenceHelper.getBoolean2(context, "pref_group")
                && (PreferenceHelper.getBoolean2(context, "pref_lockscreen_clearonunlock") 
                    || PreferenceHelper.getInt2(context, "pref_lockscreen_display") == 0)) {
        	RecentAppsCache.clear();
        }
    }

    /**
     * Used by the deferred paths; unlock only reads it and never clears it.
     */
    private void setPendingAction(Runnable runnable) {
        pendingAction = runnable;
    }

    /**
     * Called from resume so deferred work from an earlier showing never runs on a later unlock.
     */
    private void clearPendingAction() {
        pendingAction = null;
    }

    /**
     * After adding the banner, notifications from packages set to wake the screen start pocket
     * detection, except during downtime.
     */
    public void addNotification(NotificationData entry) {
        lockscreenView.getSwipeableBannerList().addNotification(entry);
        if (PreferenceHelper.isWakeScreen(context, entry.packageName)) {
            if (!DowntimeUtils.isDowntime(context)) {
                ProximityWakeLock.startPocketDetection(context);
            }
        }
    }

    private void hideNotificationDim() {
        // Guarded by notificationDimmed, so repeated calls do not restart the fade.
        if (notificationDimmed) {
            Animation dimFadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.lockscreen_slidelock_dim_fade_out);
            dimFadeOutAnim.setFillEnabled(true);
            dimFadeOutAnim.setFillAfter(true);
            dimFadeOutAnim.setDuration(200);
            // The view is made visible before the animation so the fade can run. fillAfter keeps
            // its final state after the 200 fade.
            findViewById(R.id.lockscreen_notification_dim).setVisibility(View.VISIBLE);
            findViewById(R.id.lockscreen_notification_dim).startAnimation(dimFadeOutAnim);
            notificationDimmed = false;
        }
    }

    private void showNotificationDim() {
        // Mirror of hideNotificationDim: it fades the dim in only if it is not already shown, then
        // marks it as shown.
        if (!notificationDimmed) {
            Animation dimFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.lockscreen_slidelock_dim_fade_in);
            dimFadeInAnim.setFillEnabled(true);
            dimFadeInAnim.setFillAfter(true);
            dimFadeInAnim.setDuration(200);
            findViewById(R.id.lockscreen_notification_dim).setVisibility(View.VISIBLE);
            findViewById(R.id.lockscreen_notification_dim).startAnimation(dimFadeInAnim);
            notificationDimmed = true;
        }
    }
    
    private void addBetaLabel() {
    	// Added only when the app_beta string resource equals "true". It is a translucent white
    	// label in the bottom-right corner showing the version name, or just "Beta " if the
    	// package lookup fails.
    	if (context.getString(R.string.app_beta).equals("true")) {
    		// Container
    		RelativeLayout layout = new RelativeLayout(context);
    		
    		// Label
        	TextView betaLabel = new TextView(context);
        	betaLabel.setTextColor(Color.parseColor("#33FFFFFF"));
        	betaLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        	String version = "";
        	try {
        		version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        	}
        	betaLabel.setText("Beta " + version);

        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        	        RelativeLayout.LayoutParams.WRAP_CONTENT);
        	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	// Margins are raw pixels, not dp, so the label's spacing changes with screen density.
        	params.setMargins(10, 10, 10, 10);
        	betaLabel.setLayoutParams(params);
        	
        	layout.addView(betaLabel);
        	addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	}
    }

    public void setSecurityMode(SecurityMode securityMode) {
        // Pages already built keep their security views; the new mode shows up in new pages once
        // resume rebuilds the pager.
        this.securityMode = securityMode;
    }
    
    /**
     * Without security this unlocks. With security it scrolls to the security page, using
     * whichever pager exists for the current orientation.
     */
    public void returnToMainPage() {
        if (securityMode == SecurityMode.NONE) {
            unlock(true);

        } else if (!vertical && horizontalPager != null) {
            scrollToSecurityPage(false);

        } else if (vertical && verticalPager != null) {
            scrollToSecurityPage(false);
        }
    }

    public abstract void onUnlocked();
    
	/**
	 * Registers screen and media listeners, shows the main view, then calls resume so preferences,
	 * pager and wallpaper are loaded before the status bar refresh.
	 */
	public void start() {
		Logger.verbose(TAG, "start");

		// Screen events
		systemListener = new ScreenStateReceiver.ScreenStateListener() {

			@Override
			public void onUserPresent() {
			}

			@Override
			public void onScreenOn() {
				SlidingLockscreenView.this.onScreenOn();
			}

			@Override
			public void onScreenOff() {
				SlidingLockscreenView.this.onScreenOff();
			}

		};
		ScreenStateReceiver.addListener(systemListener);

		// Media listener
		registerMediaListener();

		lockscreenView.onShow();

		resume();

		statusBarView.refresh();
	}
	
	/**
	 * Undoes start: removes both listeners when present, hides the main view and unregisters the
	 * status bar receivers.
	 */
	public void stop() {
		Logger.verbose(TAG, "stop");
        if (systemListener != null) {
    		ScreenStateReceiver.removeListener(systemListener);
        }

		lockscreenView.onHide();
		if (mediaListener != null) {
			MusicPlayback.removeListener(mediaListener);
		}
		statusBarView.unregisterReceivers();
	}
	
	/**
	 * Sets the paused flag reported by isPaused and closes the control panel; listeners stay
	 * registered.
	 */
	public void pause() {
		paused = true;
		Logger.verbose(TAG, "pause");

		lockscreenView.hideControlPanel();
	}

	/**
	 * Resets per-showing state: restores the alpha that unlock faded to 0, drops pending work and
	 * re-enables album art. loadPreferences must run before setupPager so the rebuilt pages use
	 * the current security and direction settings.
	 */
	public void resume() {
		paused = false;
		Logger.verbose(TAG, "resume");
		musicControlStopped = false;

        loadPreferences();
        clearPendingAction();
        lockscreenView.resetLayout();
        ViewCompat.setAlpha(this, 1.0f);
        // The old adapter is first moved back to page 1; setupPager then installs a fresh adapter
        // and places it on page 1 again.
        if (vertical) {
            verticalPager.setCurrentItem(1, true);
        } else {
            horizontalPager.setCurrentItem(1, true);
        }
        setupPager();
        refreshWallpaper(true);
        statusBarView.refresh();
	}

	public void onScreenOn() {
	    Logger.verbose(TAG, "onScreenOn");
	    // Screen-on forwards to the main view's resume.
	    lockscreenView.onResume();
	}

	public void onScreenOff() {
	    Logger.verbose(TAG, "onScreenOff");
		// Screen-off scrolls the main view back to the top, so it reopens at its start.
		lockscreenView.scrollToTop();
	}

    private void loadPreferences() {
        disableCameraShortcut = PreferenceHelper.getBoolean2(context, "pref_lockscreen_disablecamera");
        swapSlideDirection = PreferenceHelper.getBoolean2(context, "pref_lockscreen_swap");
        hapticFeedback = PreferenceHelper.getBoolean2(context, "pref_sound_vibrate_haptic");

        // securityMode is refreshed here, which is why security changes take effect on the next
        // resume.
        setSecurityMode(SecurityMode.getSecurityMode(context));

        // For SlideLock the arrow mode follows the preferences, and a disabled camera takes
        // precedence over swapped directions.
        if (AppFlavor.isSlideLock(context)) {
            if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_disablecamera")) {
                final SlideLockUnlockView unlockView = (SlideLockUnlockView) lockscreenView.getUnlockView();
                unlockView.setShowArrows(2);

            } else if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_swap")) {
                final SlideLockUnlockView unlockView = (SlideLockUnlockView) lockscreenView.getUnlockView();
                unlockView.setShowArrows(1);

            } else {
                final SlideLockUnlockView unlockView = (SlideLockUnlockView) lockscreenView.getUnlockView();
                unlockView.setShowArrows(0);
            }
        }
        String unlockText = PreferenceHelper.getString2(context, "pref_lockscreen_unlock_text");
        // An empty custom unlock text keeps the unlock view's current text.
        if (!TextUtils.isEmpty(unlockText)) {
            lockscreenView.getUnlockView().setText(unlockText);
        }

        // Notification view settings
        lockscreenView.getSwipeableBannerList().setGroup(PreferenceHelper.getBoolean2(context, "pref_group"));
        lockscreenView.getSwipeableBannerList().setDisplayActions(PreferenceHelper.getSlotBoolean(context,
                1, "pref_display_actions"));
        lockscreenView.getSwipeableBannerList().setDisplaySummary(PreferenceHelper.getSlotBoolean(context,
                1, "pref_display_summary"));
        lockscreenView.getSwipeableBannerList().setMaxLines(PreferenceHelper.getSlotInt(context, 
                1, "pref_notification_maxlines"));
        lockscreenView.getSwipeableBannerList().setTheme(NotificationViewTheme.loadLockscreenTheme(context));
	}

    /**
     * These setters change state only until the next resume, where loadPreferences overwrites them
     * from preferences.
     */
    public void setDisableCameraShortcut(boolean disableCameraShortcut) {
        this.disableCameraShortcut = disableCameraShortcut;
    }

    public void setSwapSlideDirection(boolean swapSlideDirection) {
        this.swapSlideDirection = swapSlideDirection;
    }
    
    public void setHapticFeedback(boolean hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }

    /**
     * True between pause and the next resume.
     */
    public boolean isPaused() {
        return paused;
    }
}
