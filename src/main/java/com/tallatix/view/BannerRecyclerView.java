/*
 * Shows notification banners in a RecyclerView whose rows mirror a private list of
 * NotificationEntry objects, each keyed by the notification's key or, when ungrouped, its unique
 * key. loadNotifications rebuilds that list from fired reminders and either the recent-apps cache
 * or the listener service's active notifications, then appends a music control entry. It also
 * registers for later events: removals from the notification listener service on API 18+, or
 * accessibility events on older releases. Each event passes through an AsyncTask whose
 * onPostExecute adds or removes entries on the main thread. addNotification and removeNotification
 * keep the list at 50 entries or fewer and pair every list change with the matching adapter notify
 * call. onMeasure can shrink the view to the summed height of its children.
 */
package com.tallatix.view;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.lockscreen.RecentAppsCache;
import com.tallatix.media.MusicPlayback;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderDataSource;
import com.tallatix.reminder.ReminderEntry;
import com.tallatix.service.AccessibilityService;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class BannerRecyclerView extends RecyclerView {

	/**
	 * Listener notified when notifications are added, removed or cleared.
	 */
	public interface NotificationDataListener {
		/**
		 * Fires after an add or update whenever the list then holds exactly one entry, so updating
		 * the single existing entry fires it again.
		 */
		void onFirstNotificationAdded();
		
		/**
		 * Only removeNotification fires this; removeNotificationByKey and clearNotifications do
		 * not.
		 */
		void onNotificationRemoved(NotificationData data);
		
		/**
		 * Fired by clearNotifications when nothing is kept, and by removeNotification once both
		 * the list and the queue are empty.
		 */
		void onNotificationsCleared();
		
		/**
		 * Fired for a brand-new entry and also for an update that replaces an existing entry's
		 * data.
		 */
		void onNotificationAdded(NotificationData data);
	}

	/**
	 * bindNotification crosses the directions: BannerView's left swipe arrives here as
	 * onSwipeRight, and its right swipe as onSwipeLeft.
	 */
	public interface SwipeListener {
		void onSwipeRight(NotificationData data);
		void onSwipeLeft(NotificationData data);
	}
	
	/**
	 * Every row reads straight from the notifications list, so each change to that list must be
	 * paired with the matching notify call or rows bind the wrong entry.
	 */
	private class NotificationAdapter extends RecyclerView.Adapter<BannerViewHolder> {

		@Override
		public void onBindViewHolder(BannerViewHolder holder, int pos) {
			bindBanner(holder, pos);
		}

		@Override
		public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createBannerHolder(parent, viewType);
		}
		
		public BannerViewHolder createBannerHolder(ViewGroup parent, int viewType) {
            // viewType is ignored; every holder wraps a new full-width BannerView whose height
            // follows its content.
            BannerView view = new BannerView(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new BannerViewHolder(view);
        }

        public void bindBanner(BannerViewHolder holder, int pos) {
            // pos indexes the live list, so it is valid only while the adapter has been told of
            // every insert and removal.
            final NotificationData notification = notifications.get(pos).notification;
            bindNotification(notification, holder.bannerView);
        }

		@Override
		public int getItemCount() {
			return notifications.size();
		}
	}

	private static class BannerViewHolder extends RecyclerView.ViewHolder {
	    private BannerView bannerView;

		public BannerViewHolder(BannerView itemView) {
		    super(itemView);
            bannerView = itemView;
        }
	}

    /**
     * Each callback receives the bound BannerView and the NotificationData captured when that row
     * was last bound.
     */
    public static interface ItemClickListener {

        public void onItemClick(View view, NotificationData notification);

        public void onItemLongClick(View view, NotificationData notification);

        public void onItemIconClick(View view, NotificationData notification);
    }

	public BannerRecyclerView(Context context) {
		this(context, null);
	}

	public BannerRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The adapter and layout manager are installed before any notification exists, so the list
	 * starts empty until loadNotifications or addNotification runs.
	 */
	public BannerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		
		if (debugUi) {
			setBackgroundColor(Color.parseColor("#99FF00FF"));
		}
		
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		setAdapter(new NotificationAdapter());
		setClipToPadding(false);

		setLayoutManager(new ScrollAwareLayoutManager(context));

		// The theme must be loaded before updateDivider at the end of this constructor, which
		// reads its divider fields.
		theme = NotificationViewTheme.loadTheme(context);

		setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Both settling and idle end a drag, so either state clears the flag that
				// onTouchEvent checks.
				if (newState != RecyclerView.SCROLL_STATE_DRAGGING)
					overscrolling = false;
			}
		});

		// Only removals matter here; posted notifications are ignored.
		notificationListener = new NotificationListenerService.NotificationEventListener() {
			@Override
			public void onRemoved(StatusBarNotification notification) {
				Logger.verbose(TAG, "Event received, removing notification : " + notification);
				// The task returns its argument from the background thread, and the entry is
				// removed in onPostExecute on the main thread.
				new RemoveNotificationTask().execute(notification);
			}

			@Override
			public void onPosted(StatusBarNotification notification) {
			}
		};

		accessibilityListener = new AccessibilityService.AccessibilityEventListener() {
			@Override
			public void handleEvent(AccessibilityEvent event) {
				// Accessibility events are dropped unless setHandleSystemNotifications(true) was
				// called.
				if (handleSystemNotifications) {
					Logger.verbose(TAG, "Event received, adding notification : " + event);
					new AccessibilityEventTask().execute(event);
				}
			}
		};

		updateDivider();
	}

	/**
	 * The list is always cleared first, even when the service is disabled, in which case it stays
	 * empty. Call this again to refresh.
	 */
	public void loadNotifications() {
        Logger.verbose(TAG, "loadLockscreen");
        
		// Posted and removed notifications come from the listener service on API 18 and later, and
		// from the accessibility service on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Listen for posted and removed notifications
			NotificationListenerService service = ServiceUtils.getNotificationListenerService();
			if (service != null) {
				// Once only, however often the list reloads
				service.removeListener(notificationListener);
				service.addListener(notificationListener);
			} else {
                Logger.warn(TAG, "Notification listener null, unable to register notification listener");
            }
		} else {
			if (ServiceUtils.getAccessibilityService() != null) {
				ServiceUtils.getAccessibilityService().removeListener(accessibilityListener);
				ServiceUtils.getAccessibilityService().addListener(accessibilityListener);
			} else {
                Logger.warn(TAG, "Accessibility service null, unable to register notification listener");
            }
		}
		
		// Passing false drops the music control as well. It is rebuilt below from the player's
		// current state.
		clearNotifications(false);
		
		if (ServiceUtils.isServiceEnabled(context)) {
			List<NotificationData> notifications = new ArrayList<NotificationData>();
			
			ReminderDataSource source = ReminderDataSource.getInstance(context);
			source.open();
			// Reminders are added even in grouped mode because they come from the database, not
			// from the status bar.
			List<ReminderEntry> entries = source.getByFired(true);
			source.close();
			for (ReminderEntry entry : entries)
				notifications.add(entry.getNotification());
			
			StatusBarNotification[] active = null;
    		NotificationListenerService service = ServiceUtils.getNotificationListenerService();
    		
    		// Without a listener service, or when ungrouped, the entries come from the recent-apps
    		// cache. That matches removeNotificationByKey, which removes from the cache in the
    		// same kinds of setup.
    		if (service == null || !grouped) {
    			notifications.addAll(RecentAppsCache.getApps());
    		} else {    		
    			try {
    				// On either caught error, active stays null and the list holds only reminders
    				// and the music control.
    				active = service.getActiveNotifications();
    			} catch (SecurityException e) {
    				Logger.error(TAG, e.getMessage(), e);
    				com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
    			} catch (OutOfMemoryError t) {
    				Logger.error(TAG, "OutOfMemoryError", t);
    				com.crashlytics.android.Crashlytics.getInstance().core.logException(t);
    			}
    			
    			if(active != null) {
    				for (StatusBarNotification notif : active)
    					notifications.add(NotificationData.fromStatusBarNotification(notif));
    			}
    		}
    		
			// Sort all the notifications by date
			Collections.sort(notifications, new Comparator<NotificationData>() {
				@Override
				public int compare(NotificationData lhs, NotificationData rhs) {
					// Sorts ascending by when, so the oldest entry is added first.
					return lhs.when < rhs.when ? -1 : (lhs.when == rhs.when ? 0 : 1);
				}
			});
			
			// If music is playing we'll add our local 
			// music control notification
			NotificationData musicNotification = getMusicPlaybackNotification();
			// The music entry joins after the sort, so it is added last. In vertical mode no music
			// entry exists yet when it is inserted, so it lands at index 0 and stays on top. In
			// horizontal mode it is appended at the end.
			if(musicNotification != null) {
				notifications.add(musicNotification);
			}
			
			// Adding oldest first means vertical mode ends newest on top: times 10, 20 and 30 each
			// go to index 0, giving [30, 20, 10]. Horizontal mode ends with the newest last.
			// Filtered entries never reach the list.
			for (NotificationData notification : notifications) {
				if (!NotificationFilterUtils.shouldSkipNotification(context, notification)) {
			    	addNotification(notification);
				}
			}
			
			// Jumps without animation to the first row after the rebuild.
			if (this.notifications.size() > 0) {
				scrollToPosition(0);
			}
		}	
	}
	
	/**
	 * Entries waiting for room. removeNotification moves the first one into the list each time it
	 * removes an entry.
	 */
	private List<NotificationEntry> queuedNotifications = new ArrayList<NotificationEntry>();

	/**
	 * Listeners are only added, never removed, and each event reaches them in registration order.
	 */
	private List<NotificationDataListener> dataListeners = new ArrayList<NotificationDataListener>();
	
	private SwipeListener swipeListener;
	
	private ItemClickListener itemClickListener;

    private BannerView.OnActionClickListener actionClickListener;

	private ExpandedListener expandedListener;
	
	private boolean debugUi = false;
	
	/**
	 * Passed to every banner at bind time; rows already bound keep their old value until they
	 * rebind.
	 */
	private boolean history = false;
		
	private boolean swipeRightToOpen = false;
	
	/**
	 * The task itself does no background work; it only moves the removal onto the main thread,
	 * where adapter changes must happen.
	 */
	private class RemoveNotificationTask extends AsyncTask<StatusBarNotification, Void, StatusBarNotification> {
		@Override
		protected StatusBarNotification doInBackground(StatusBarNotification... notifications) {
			return pickNotification(notifications);
		}
		
		protected StatusBarNotification pickNotification(StatusBarNotification... notifications) {
			return notifications[0];
		}
		@Override
		protected void onPostExecute(StatusBarNotification notification) {
			removeStatusBarNotification(notification);
		}
		
		protected void removeStatusBarNotification(StatusBarNotification notification) {
			super.onPostExecute(notification);
			
			NotificationData notificationData = NotificationData.fromStatusBarNotification(notification);
			// the entry's key, as addNotification made it
			String key = grouped ? notificationData.getKey() : notificationData.getUniqueKey();
			// Data listeners are not told of this removal; only the recent-apps cache may be
			// updated.
			removeNotificationByKey(key);
		}
	}
	
	/**
	 * Like RemoveNotificationTask, this only moves the work to the main thread.
	 */
	private class AccessibilityEventTask extends AsyncTask<AccessibilityEvent, Void, AccessibilityEvent> {
		@Override
		protected AccessibilityEvent doInBackground(AccessibilityEvent... notifications) {
			return pickEvent(notifications);
		}
		
		protected AccessibilityEvent pickEvent(AccessibilityEvent... notifications) {
			return notifications[0];
		}
		
		@Override
		protected void onPostExecute(AccessibilityEvent notification) {
			addAccessibilityNotification(notification);
		}
		
		protected void addAccessibilityNotification(AccessibilityEvent notification) {
			super.onPostExecute(notification);
			
			// The event may yield no notification; then nothing is added.
			NotificationData notificationData = NotificationData.fromAccessibilityEvent(notification);
		
			// Don't add skipped notification
			if (notificationData != null 
					&& !NotificationFilterUtils.shouldSkipNotification(BannerRecyclerView.this.context, notificationData)) {
				
				// Loads the data with the view's context before binding, because addNotification
				// binds it at once.
				notificationData.load(BannerRecyclerView.this.context);	
				addNotification(notificationData);
			}	
		}
	}
	
	/**
	 * The key is fixed when the entry is created, from the grouped flag in force then. Removal
	 * rebuilds the key from the current flag, so changing setGroup while entries exist can leave
	 * them unreachable by key.
	 */
	public class NotificationEntry {

		public String key;

		public NotificationData notification;
	}
	
	public void addDataListener(NotificationDataListener listener) {
		this.dataListeners.add(listener);
	}

	public void setOnSwipeListener(SwipeListener listener) {
		this.swipeListener = listener;
	}

    public void setOnClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnActionClickListener(BannerView.OnActionClickListener listener) {
        this.actionClickListener = listener;
    }

	/**
	 * Row i of the adapter is index i of this list. clearNotifications replaces the object rather
	 * than emptying it.
	 */
	private List<NotificationEntry> notifications = new ArrayList<NotificationEntry>();
	
	public boolean hasNoNotifications() {
		return notifications.isEmpty();
	}
	
	/**
	 * True keys entries by getKey, so a new notification with the same key replaces the shown one.
	 * False keys them by getUniqueKey, giving one row per notification.
	 */
	private boolean grouped = true;
	
	private boolean handleSystemNotifications = false;
	
	private NotificationListenerService.NotificationEventListener notificationListener;

	private AccessibilityService.AccessibilityEventListener accessibilityListener;

	private Context context;

	private NotificationViewTheme theme;
	
	public NotificationViewTheme getTheme() {
		return theme;
	}
	
	public void setTheme(NotificationViewTheme theme) {
		this.theme = theme;
		updateDivider();
	}
	
	/**
	 * The default 0 equals LinearLayoutManager.HORIZONTAL. The value only decides where
	 * addNotification places entries and does not change the layout manager, which is built
	 * vertical.
	 */
	private int orientation = 0;

	/**
	 * Both callbacks refresh the music control's row: the top one in vertical orientation, the
	 * last one in horizontal.
	 */
	private MusicPlayback.PlaybackListener musicListener = new MusicPlayback.PlaybackListener() {
        @Override
        public void onPlaybackStateChanged(MusicPlayback.PlayerState state) {
            NotificationEntry entry = getMusicControlNotificationData();
            if(entry != null) {
                entry.notification.actions = getMusicControlActions();
                // indexOf gives the entry's current row, which moves as other entries are added
                // above it.
                getAdapter().notifyItemChanged(notifications.indexOf(entry));
            }

        }

        @Override
        public void onMetadataChanged(MusicPlayback.TrackMetadata metadata) {
            if(metadata != null) {
                NotificationEntry entry = getMusicControlNotificationData();
                if(entry != null) {
                    NotificationData data = entry.notification;
                    // Only the existing entry's fields are changed, so its key and position stay
                    // the same.
                    data.largeIcon = metadata.getArtwork();
                    data.titleText = metadata.getTitle();
                    data.messageText = metadata.getArtist();
                    data.actions = getMusicControlActions();
                    getAdapter().notifyItemChanged(notifications.indexOf(entry));
                }
            }
        }
    };
	
	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * addNotification places entries only for LinearLayoutManager.HORIZONTAL or VERTICAL; any
	 * other value matches neither case.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The services and the player stop holding this view; loadNotifications listens again
		NotificationListenerService service = ServiceUtils.getNotificationListenerService();
		if (service != null)
			service.removeListener(notificationListener);
		if (ServiceUtils.getAccessibilityService() != null)
			ServiceUtils.getAccessibilityService().removeListener(accessibilityListener);
		MusicPlayback.removeListener(musicListener);
	}
	
	public void setHandleSystemNotifications(boolean handle) {
		this.handleSystemNotifications = handle;
	}
	
	/**
	 * Set this before loading, because keys of existing entries are not rebuilt.
	 */
	public void setGroup(boolean grouped) {
		this.grouped = grouped;
	}

	/**
	 * A new key inserts an entry; a key already in the list replaces its data and moves the row to
	 * the newest position. Both paths cap the list at 50, notify listeners and scroll to the row.
	 */
	public void addNotification(NotificationData notification) {
		if (notification == null)
			return;

		String key = notification.getKey();
		
		// In the case the notification is displayed ungrouped by app
		// we will create a key unique every time
		if (!grouped) {
			key = notification.getUniqueKey();
		}

		NotificationEntry entry = findEntryByKey(key);		
		if (entry == null) {
			// Add the new notification
			entry = new NotificationEntry();
			entry.key = key;
			entry.notification = notification;
			
			int pos = 0;
			switch (orientation) {
			case LinearLayoutManager.HORIZONTAL:
				
				// At the cap the oldest entry, at the start, makes room. With 50 entries, index 0
				// goes, leaving 49, and the append brings it back to 50 with the new row at 49.
				if (notifications.size() >= 50) {
					// Drop the first notification
					notifications.remove(0);
					getAdapter().notifyItemRemoved(0);
				}
				
				notifications.add(entry);
				// Here pos is the size after the append, so the new item's index is pos - 1, which
				// is the index inserted and scrolled to.
				pos = notifications.size();	
				
				getAdapter().notifyItemInserted(pos - 1);
				
				smoothScrollToPosition(pos - 1);
				break;
			case LinearLayoutManager.VERTICAL:
				// With 50 entries the last one, at index 49, is removed first; size is then 49,
				// which is why notifyItemRemoved receives size() rather than size() - 1.
				if (notifications.size() >= 50) {
					// Drop the last notification
					notifications.remove(notifications.size() - 1);
					getAdapter().notifyItemRemoved(notifications.size());
				}
				
				// Keep the music control on top: insert the
				// notification after it if there is one
				if(getMusicControlNotificationData() != null) {
					// Index 1 assumes the music entry sits at index 0, where loadNotifications and
					// this method put it.
					notifications.add(1, entry);
					pos = 1;
					getAdapter().notifyItemInserted(pos);
				} else {
					notifications.add(0, entry);
					pos = 0;
					getAdapter().notifyItemInserted(pos);
				}
				
				// In vertical mode pos is 0 or 1, so the list scrolls back to the top to show the
				// new row.
				smoothScrollToPosition(pos);
				
				break;
			}
		} else {
		
			// Move the updated item to its new position
			int oldPos = notifications.indexOf(entry);
			// The entry leaves the list before the cap check and reinsertion, so the new position
			// is counted without it.
			notifications.remove(entry);
			
			int pos = 0;
			// Save the new notification data
			entry.notification = notification;
			
			// Example in vertical mode without music: the entry at index 3 is removed and
			// reinserted at 0, and the adapter then moves row 3 to row 0.
			switch (orientation) {
			case LinearLayoutManager.HORIZONTAL:
				if (notifications.size() >= 50) {
					// Drop the first notification
					notifications.remove(0);
					getAdapter().notifyItemRemoved(0);
				}
				
				notifications.add(entry);
				pos = notifications.indexOf(entry);
				break;
			case LinearLayoutManager.VERTICAL:
				if (notifications.size() >= 50) {
					// Drop the last notification
					notifications.remove(notifications.size() - 1);
					getAdapter().notifyItemRemoved(notifications.size());
				}
				
				// Keep the music control on top: insert the
				// notification after it if there is one
				if(getMusicControlNotificationData() != null) {
					notifications.add(1, entry);
					pos = 1;
				} else {
					notifications.add(0, entry);
					pos = 0;
				}
				
				break;
			}
			
			// The move animates the row to its new place, and the change rebinds it because the
			// entry now holds new data.
			getAdapter().notifyItemMoved(oldPos, pos);	
			getAdapter().notifyItemChanged(pos);
			smoothScrollToPosition(pos);
		}
		
		// Listeners get the new data for updates as well as inserts.
		if (!dataListeners.isEmpty()) {
			for (NotificationDataListener listener : dataListeners)
				listener.onNotificationAdded(notification);
		}
		
		// Tested after the change, so a list that was empty, or an update to a sole entry, both
		// trigger this.
		if (!dataListeners.isEmpty() && notifications.size() == 1) {
			for (NotificationDataListener listener : dataListeners)
				listener.onFirstNotificationAdded();
		}
	}
	
	/**
	 * Returns null unless music is playing and metadata exists. Building the entry also registers
	 * musicListener, which removeNotification or detaching the view unregisters.
	 */
	private NotificationData getMusicPlaybackNotification() {
        MusicPlayback.TrackMetadata metadata = MusicPlayback.getMetadata();

        if(MusicPlayback.isPlaying() && metadata != null) {
            // The entry carries this app's own package and a null second argument, which
            // getKey-based lookups depend on.
            NotificationData notification = new NotificationData(context.getPackageName(), null);

            notification.largeIcon = metadata.getArtwork();
            notification.titleText = metadata.getTitle();
            notification.messageText = metadata.getArtist();
            notification.icon = R.drawable.ic_music;
            notification.musicControl = true;

            notification.actions = getMusicControlActions();

            // Removing before adding keeps a single registration, however often loadNotifications
            // builds the entry.
            MusicPlayback.removeListener(musicListener);
            MusicPlayback.addListener(musicListener);

            return notification;
        }

        return null;
    }

    /**
     * Play/pause is always present. Previous is added only when the player offers it, and Next
     * only when it offers it, so the array holds 1 to 3 actions in that order.
     */
    private NotificationData.ActionData[] getMusicControlActions() {
        List<NotificationData.ActionData> actionList = new ArrayList<NotificationData.ActionData>();

        if(MusicPlayback.getPlaybackState().isPreviousAvailable()) {
            NotificationData.ActionData action = new NotificationData.ActionData();
            action.title = "Previous";
            action.iconRes = R.drawable.ic_skip_previous_white_36dp;
            // All three use request code 0, but the intents differ by action, so each is a
            // separate PendingIntent; FLAG_ONE_SHOT lets each be sent once.
            action.actionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.tallatix.media.PREVIOUS"), PendingIntent.FLAG_ONE_SHOT);

            actionList.add(action);
        }

        NotificationData.ActionData action = new NotificationData.ActionData();
        action.title = "Play/pause";
        if(MusicPlayback.isPlaying()) {
            action.iconRes = R.drawable.ic_pause_white_36dp;
        } else {
            action.iconRes = R.drawable.ic_play_arrow_white_36dp;
        }
        action.actionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.tallatix.media.PLAYPAUSE"), PendingIntent.FLAG_ONE_SHOT);

        actionList.add(action);

        if(MusicPlayback.getPlaybackState().isNextAvailable()) {
            action = new NotificationData.ActionData();
            action.title = "Next";
            action.iconRes = R.drawable.ic_skip_next_white_36dp;
            action.actionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.tallatix.media.NEXT"), PendingIntent.FLAG_ONE_SHOT);

            actionList.add(action);
        }

        // Copies the list in order into an array of the same size, so Previous, Play/pause and
        // Next keep their order.
        NotificationData.ActionData[] actions = new NotificationData.ActionData[actionList.size()];
        for(int i = 0; i < actions.length; i++) {
            actions[i] = actionList.get(i);
        }

        return actions;
    }
	
	/**
	 * A divider height of 0 adds nothing. Each call with a nonzero height adds one more
	 * decoration, built for vertical lists and inset by the theme's horizontal padding.
	 */
	private void updateDivider() {
		if (theme.dividerHeight != 0) {
			ShapeDrawable mDivider = new ShapeDrawable();
			mDivider.getPaint().setColor(theme.dividerColor);
			mDivider.setIntrinsicHeight(theme.dividerHeight);
			addItemDecoration(new DividerDecoration(context, LinearLayoutManager.VERTICAL, mDivider, theme.horizontalPadding));
		}
	}
	
	/**
	 * Linear scan that returns the first entry flagged as music control, or null.
	 */
	private NotificationEntry getMusicControlNotificationData(){
		for(NotificationEntry entry : notifications) {
			if (entry.notification.musicControl) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Looks up the entry by the same key rule as addNotification, then refills one slot from the
	 * queue and tells listeners. A missing key changes nothing and notifies no one.
	 */
	public void removeNotification(NotificationData notification) {
		if (notification == null)
			return;

        // Unregisters even if no entry is found, so playback changes stop updating rows.
        if(notification.musicControl) {
            MusicPlayback.removeListener(musicListener);
        }
		
		String key = notification.getKey();
		
		if (!grouped) {
			key = notification.getUniqueKey();
		}
		
		NotificationEntry entry = findEntryByKey(key);
		if (entry != null) {
			int pos = notifications.indexOf(entry);
			notifications.remove(entry);
			getAdapter().notifyItemRemoved(pos);
			
			// The queued entry goes through addNotification, so it gets normal placement, the cap
			// and listener calls.
			if (!queuedNotifications.isEmpty()) {
				addNotification(queuedNotifications.get(0).notification);
				queuedNotifications.remove(0);
			}
			
			if (!dataListeners.isEmpty()) {
				// The emptiness test runs for each listener, after that listener has heard of the
				// removal.
				for (NotificationDataListener listener : dataListeners) {
					listener.onNotificationRemoved(notification);
					if (notifications.isEmpty() && queuedNotifications.isEmpty())
						listener.onNotificationsCleared();
				}
			}
		}
	}
	
	/**
	 * Unlike removeNotification, this does not unregister the music listener, use the queue or
	 * notify data listeners. A missing key is only logged.
	 */
	public void removeNotificationByKey(String key) {
		NotificationEntry entry = findEntryByKey(key);
		
		if (entry != null) {
			int pos = notifications.indexOf(entry);
			notifications.remove(entry);
			getAdapter().notifyItemRemoved(pos);

			// Remove the recents app from the list
			if (!DeviceHelper.isJellyBeanMr2OrLater() || !PreferenceHelper.getBoolean2(context, "pref_group")) {
				RecentAppsCache.remove(context, entry.notification);
			}
		} else {
			Logger.warn(TAG, "Failed to find notification with key : " + key);
		}
	}

	/**
	 * Only index 0 is checked for the music control, so a music entry elsewhere is dropped even
	 * when keeping is asked for.
	 */
	public void clearNotifications(boolean keepNotificationControl) {
		// Keep the music control notification
		if(!notifications.isEmpty()) {
			if(notifications.get(0).notification.musicControl && keepNotificationControl) {
				NotificationEntry music = notifications.get(0);
				// A fresh list replaces the old one, so references obtained earlier from
				// getNotificationData keep the old contents.
				notifications = new ArrayList<NotificationEntry>();
				notifications.add(music);
			}
			else {
				notifications = new ArrayList<NotificationEntry>();
			}
			
			getAdapter().notifyDataSetChanged();

			// Listeners hear of the clear only when no entry is left, so not when the music control
			// was kept.
			if (!dataListeners.isEmpty() && notifications.isEmpty()) {
				for (NotificationDataListener listener : dataListeners)
					listener.onNotificationsCleared();
			}
		}
		
		// The queue is emptied even when the list was already empty.
		if (!queuedNotifications.isEmpty()) {
			queuedNotifications.clear();
		}
	}
	
	/**
	 * With dismissReminders false this only clears the list, keeping a music control at the top.
	 * With true it also dismisses entries at their source and deletes fired reminders.
	 */
	public void dismissAll(boolean dismissReminders) {
		
		if (dismissReminders) {
			// Dismiss the notification on jb mr2 api
			if (DeviceHelper.isJellyBeanMr2OrLater() 
					&& PreferenceHelper.getBoolean2(context, "pref_group")) {
				// Status bar notifications are dismissed only when the pref_notification_sync
				// preference is on and the service exists.
				for (NotificationEntry entry : getNotificationData()) {
					NotificationListenerService service = ServiceUtils.getNotificationListenerService();
					if (service != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync")) {
						service.dismissNotification(entry.notification);
					}
				}
			} else {
				// Otherwise clear all notifications
				// from the recents cache list
				RecentAppsCache.clear();
			}
            // Reminders are removed from the database by unique key in either mode, so they do not
            // return on the next load.
            for (NotificationEntry entry : getNotificationData()) {
                NotificationData data = entry.notification;
                if(data.reminder) {
                    ReminderDataSource source = ReminderDataSource.getInstance(context);
                    source.open();
                    source.deleteReminder(data.getUniqueKey());
                    source.close();
                }
            }
		}

		// setAlpha(1f) restores full opacity to the view after the clear.
		clearNotifications(true);
		setAlpha(1f);
	}
	
	/**
	 * Linear scan returning the first entry whose key equals the argument, or null; ungrouped
	 * unique keys make duplicates unlikely.
	 */
	public NotificationEntry findEntryByKey(String key) {
		for (NotificationEntry entry : notifications)
			if (entry.key.equals(key))
				return entry;

		return null;
	}
	
	/**
	 * Passed to each banner at bind time, so changes reach only rows bound afterwards.
	 */
	private int maxLines = 5;
	
	/**
	 * When false, onMeasure still tracks height changes but uses the default measurement.
	 */
	private boolean limitHeight = false;
	
	private HeightChangeListener heightListener;
	
	/**
	 * Detects a drag that reaches the end of the list. onTouchEvent then consumes touches and lets
	 * the parent intercept.
	 */
	private class ScrollAwareLayoutManager extends LinearLayoutManager {
		public ScrollAwareLayoutManager(Context context) {
			super(context);
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			int scrolledBy = super.scrollVerticallyBy(dy, recycler, state);
			boolean dragging = BannerRecyclerView.this.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
			if (!dragging)
				return scrolledBy;

			// The scroll consumed less than was asked, so the list is at an edge. For example, dy
			// of 30 with 12 consumed leaves 18 unused and sets the flag.
			if (dy - scrolledBy != 0) {
				// Edge of the list
				overscrolling = true;
			}
			
			return scrolledBy;
		}

	}
	
	/**
	 * Zero means no height has been recorded yet, so the first measure never fires the listener.
	 */
	private int lastHeight = 0;
	
	/**
	 * Runs on every bind. Listeners are set again each time because holders are recycled, and each
	 * closure captures this row's notification.
	 */
	private void bindNotification(final NotificationData notification, final BannerView banner) {
		banner.setTheme(theme);
		banner.setMaxLines(maxLines);
		
		// The boolean passed as true here is fixed for every row, while the others come from the
		// setters.
		banner.bindNotification(notification, banner, displayActions, displaySummary, true, history);
		
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(banner, notification);
			}
		});
		
		banner.setOnExpandedListener(new BannerView.OnExpandedListener() {
			@Override
			public void onExpandedChanged(boolean expanded) {
				// Expanding dims every other visible row to half opacity over 100 ms; collapsing
				// restores them. The expanded banner itself keeps its alpha.
				if (expanded) {
					for (int i = 0; i < getLayoutManager().getChildCount(); i++) {
						if (getLayoutManager().getChildAt(i).equals(banner))
							continue;
						
						ViewCompat.animate(getLayoutManager().getChildAt(i)).alpha(0.5f)
							.setDuration(100)
							.start();	
					}
					
					if (expandedListener != null)
						expandedListener.onExpandedChanged(expanded);
				} else {
					for (int i = 0; i < getLayoutManager().getChildCount(); i++) {
						if (getLayoutManager().getChildAt(i).equals(banner))
							continue;
						
						ViewCompat.animate(getLayoutManager().getChildAt(i)).alpha(1f)
							.setDuration(100)
							.start();	
					}
					
					if (expandedListener != null)
						expandedListener.onExpandedChanged(expanded);
				}
			}
		});
		
		banner.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (itemClickListener != null)
					itemClickListener.onItemLongClick(banner, notification);
				
				return true;
			}
		});
		
		banner.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemIconClick(banner, notification);
            }
        });
		
		// Directions are forwarded crossed: BannerView's left swipe calls onSwipeRight and its
		// right swipe calls onSwipeLeft.
		banner.setOnSwipeListener(new BannerView.OnSwipeListener() {
			@Override
			public void onSwipeLeft() {
				if (swipeListener != null)
					swipeListener.onSwipeRight(notification);
			}

			@Override
			public void onSwipeRight() {
				if (swipeListener != null)
					swipeListener.onSwipeLeft(notification);
			}
		});

		banner.setOnActionClickListener(actionClickListener);
	}
	
	/**
	 * Sums the measured heights of the attached children from the last layout, then caps the total
	 * by the available height and a preference percentage of the screen height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Compute the height of this view
		int height = 0;
		// Only children currently laid out are counted, so off-screen rows add nothing.
		for (int i = 0; i < getChildCount(); i++) {
			height += getChildAt(i).getMeasuredHeight();
		}
		
		// Add top and bottom padding
		height += getPaddingBottom() + getPaddingTop();
		
		// Limit the height to the available height
		if (height > heightSize)
			height = heightSize;
		
		// Limit the height
		Resources r = context.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		
		// The preference is a percentage of screen height; with 1920 pixels and 40, the cap is
		// 768.
		int maxHeight = (int) (dm.heightPixels * (PreferenceHelper.getInt2(context, "pref_banner_maxheight") / 100f));
		if (height > maxHeight)
			height = maxHeight;
		
		// Notify listener of height changed
		if (height != 0 && lastHeight != 0 && height != lastHeight) {
			// The listener hears only real changes between two nonzero heights, such as 400 to
			// 520.
			if (heightListener != null)
				heightListener.onHeightChanged(height);
		}
		// Only remember non-zero heights
		if (height != 0)
			lastHeight = height;
		
		// A height of 0, for instance from a measure spec with size 0, falls back to the default
		// measurement even when limiting.
		if (height != 0 && limitHeight) {
			setMeasuredDimension(widthSize, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void setLimitHeight(boolean limitHeight) {
		this.limitHeight = limitHeight;
	}

	public void setOnViewResizeListener(HeightChangeListener listener) {
		this.heightListener = listener;
	}

    /**
     * Receives the new height in pixels from onMeasure.
     */
    public static interface HeightChangeListener {

        public void onHeightChanged(int height);
    }
	
	/**
	 * Set by ScrollAwareLayoutManager during a drag at the list edge. Cleared when the drag ends
	 * or the finger lifts.
	 */
	private boolean overscrolling = false;
	
	private boolean displayActions = true;
	
	private boolean displaySummary = true;
	
	public void setDebugUi(boolean debugUi) {
		this.debugUi = debugUi;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			overscrolling = false;
		}
		
		// While set, touches are consumed here without scrolling the list, and the parent may
		// intercept them.
		if (overscrolling) {
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	
	public void setOverscrolling(boolean overscrolling) {
		this.overscrolling = overscrolling;
	}
	
	/**
	 * Returns the live list, not a copy; changing it directly bypasses the adapter notifications.
	 */
	public List<NotificationEntry> getNotificationData() {
		return notifications;
	}
	
	/**
	 * Treats both swipe directions alike, so the crossed mapping in bindNotification makes no
	 * difference here.
	 */
	public abstract static class SimpleSwipeListener implements SwipeListener {
		@Override
		public void onSwipeRight(NotificationData data) {
			dismiss(data);
		}
		
		@Override
		public void onSwipeLeft(NotificationData data) {
			dismiss(data);
		}

		public abstract void dismiss(NotificationData data);
	}
	
	public void setOnBannerExpandedListener(ExpandedListener listener) {
		this.expandedListener = listener;
	}
	
	public void setDisplayActions(boolean displayActions) {
		this.displayActions = displayActions;
	}
	
	public void setDisplaySummary(boolean displaySummary) {
		this.displaySummary = displaySummary;
	}
	
	public interface ExpandedListener {
		void onExpandedChanged(boolean expanded);
	}

	private static final String TAG = "BannerRecyclerView";

	/**
	 * Adds each matching entry's number, or 1 when number is 0, and caps the total at 99. For
	 * example, numbers 3, 0 and 5 give 9. packageName must not be null.
	 */
	public int countNotifications(String packageName) {
		int cnt = 0;
			
		for (NotificationEntry e : notifications) {
			if (packageName.equals(e.notification.packageName))
				if (e.notification.number != 0)
					cnt += e.notification.number;
				else
					cnt++;
		}

		return cnt > 99 ? 99 : cnt;
	}

	public void setSwipeRightToOpen(boolean swipeRightToOpen) {
		this.swipeRightToOpen = swipeRightToOpen;
	}

	/**
	 * Takes effect only for rows bound after the call.
	 */
	public void setMaxLines(int count) {
		this.maxLines = count;
	}

	/**
	 * Existing rows keep their old value until they rebind.
	 */
	public void setHistory(boolean history) {
		this.history = history;
	}
}
