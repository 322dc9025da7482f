/*
 * Hosts the notification list in a vertical pager of two pages, where the second page is an empty
 * target: swiping onto it clears the list, or reports the swipe when clearing is turned off.
 * orientation sets the layout: 1 puts the list on page 0 and 2 puts it on page 1. setupAdapter
 * rebuilds the pages, the starting page and the page-change listener from that value. The pager is
 * switched on when the list gets its first notification and off once it is cleared, while scroll
 * progress fades the list and is forwarded to an optional ScrollListener.
 */
package com.tallatix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.R;
import com.tallatix.NotificationData;
import com.tallatix.lockscreen.RecentAppsCache;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderDataSource;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.Logger;

@SuppressWarnings("deprecation")
public class SwipeableBannerList extends ToggleVerticalViewPager {
	private Context context;
	/**
	 * When false, reaching the dismiss page calls swipeListener instead of clearNotifications.
	 */
	private boolean clearOnSwipe = true;
	// 1 = swipe up to dismiss, 2 = swipe down to dismiss
	private int orientation = 2;
	public SwipeListener swipeListener;
	public ClearListener clearListener;
	private ScrollListener scrollListener;
	/**
	 * Number of pages the adapter reports; setSinglePage switches it between 1 and 2.
	 */
	private int pageCount = 2;
	private BannerRecyclerView recyclerView;
	/**
	 * When true, clearNotifications also dismisses system notifications and deletes stored
	 * reminders, not only the on-screen list.
	 */
	private boolean clearSystemNotifications = false;

	public SwipeableBannerList(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// Read the XML attributes
		TypedArray ta = context
				.obtainStyledAttributes(attrs, R.styleable.SwipeableBannerList);
		// Only the orientation attribute is read. When it is absent, the field keeps its default
		// of 2, and any string other than the two accepted values throws IllegalArgumentException.
		int n = ta.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case R.styleable.SwipeableBannerList_orientation:
				String orientation = ta.getString(attr);
				if(orientation.equals("swipe_down_to_dismiss")) {
					this.orientation = 2;
				} else if(orientation.equals("swipe_up_to_dismiss")) {
					this.orientation = 1;
				}
				else {
					throw new IllegalArgumentException("Invalid orientation");
				}
				break;
			}
		}
		ta.recycle();

		recyclerView = (BannerRecyclerView) LayoutInflater.from(context).inflate(R.layout.view_bannerrecyclerview_with_scrollbars, null);
		recyclerView.setLimitHeight(false);
		// The pager is switched on with the first notification and off when the list reports it
		// was cleared.
		recyclerView.addDataListener(new BannerRecyclerView.NotificationDataListener() {
			@Override
			public void onNotificationAdded(NotificationData data) {
				
			}

			@Override
			public void onFirstNotificationAdded() {
				setEnabled(true);
			}

			@Override
			public void onNotificationRemoved(NotificationData data) {
			}

			@Override
			public void onNotificationsCleared() {
				setEnabled(false);
			}			
		});
		
		setupAdapter(orientation);
	}	
	
	private void setupAdapter(final int orientation) {		
		// Generate the pages
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewGroup) container).removeView((View) object);
			}

			@Override
			public int getCount() {
				return pageCount;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ViewGroup.LayoutParams matchall = new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				Object object = null;
				// Only the page that holds the list gets a view. It is added at index 0, which is
				// why getChildAt(0) is cast to BannerRecyclerView when scrolling stops, while the
				// dismiss page adds nothing and returns null.
				switch (orientation) {
				case 1:
					if (position == 0) {
						container.addView(recyclerView, 0, matchall);
						object = recyclerView;
					}
					break;
				case 2:
					if (position == 1) {
						container.addView(recyclerView, 0, matchall);
						object = recyclerView;
					}
					break;
				default:
					break;
				}
				return object;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		};

		setAdapter(adapter);
		
		// Make sure to first set the adapter then the current item
		if (orientation == 2) {
			setCurrentItem(1);
		} else {
			setCurrentItem(0);
		}
		
		OnPageChangeListener listener = new OnPageChangeListener() {
			// Starts from the item set just above, which is why setCurrentItem has to run before
			// this listener is built.
			int currentPage = getCurrentItem();

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Fades the list as it leaves its page. With orientation 2 the list is page 1 and,
				// between the two pages, position is 0, so alpha equals the offset: at offset 0.25
				// the list shows at alpha 0.25. With orientation 1, alpha is 1 - 2 * offset and
				// reaches 0 halfway, at offset 0.5.
				if (positionOffset != 0) {
					switch (orientation) {
					case 1:
						if (position == 0) {
							recyclerView.setAlpha(1 - 2 * positionOffset);
						} else if (position == 1) {
							recyclerView.setAlpha(positionOffset);
						}
						break;
					case 2:
						if (position == 1) {
							recyclerView.setAlpha(1 - 2 * positionOffset);
						} else if (position == 0) {
							recyclerView.setAlpha(positionOffset);
						}
						break;
					default:
						break;
					}
				}
				if (scrollListener != null)
					scrollListener.onScrolled(position, positionOffset,
							positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
					// Acts only once scrolling settles. Landing on the dismiss page clears the
					// list or reports the swipe, and landing back on the list page restores full
					// alpha after a partial drag.
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						if(getChildCount() != 0)
							((BannerRecyclerView) getChildAt(0)).setOverscrolling(false);
						
						switch (orientation) {
						case 1:
							if (currentPage == 1) {
								Logger.verbose("SwipeableBannerList", "Main pager scrolled, clearing the notification list");
								if (clearOnSwipe)
									clearNotifications();
								else if(swipeListener != null)
									swipeListener.onSwipe();
							} else if (currentPage == 0) {
								// reset the list visibility
								recyclerView.setAlpha(1);
							}
							break;
						case 2:
							if (currentPage == 0) {
								Logger.verbose("SwipeableBannerList", "Main pager scrolled, clearing the notification list");
								if (clearOnSwipe)
									clearNotifications();
								else if(swipeListener != null)
									swipeListener.onSwipe();
							} else if (currentPage == 1) {
								// reset the list visibility
								recyclerView.setAlpha(1);
							}
							break;
						}
					}
				if (scrollListener != null)
					scrollListener.onScrollStateChanged(state, currentPage);
			}
		};
		setOnPageChangeListener(listener);
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public void clearNotifications() {
		// Jumps back to the list's page without animation before clearing, so the pager rests on
		// the list again.
		if(orientation == 2) {
			setCurrentItem(1, false);
		}
		else {
			setCurrentItem(0, false);
		}
		
		if(clearSystemNotifications) {
			// Below Jelly Bean MR2, or with grouping off, only RecentAppsCache is cleared.
			// Otherwise each listed notification is dismissed through NotificationListenerService,
			// but only when that service is available and notification sync is on.
			if(!DeviceHelper.isJellyBeanMr2OrLater() || !PreferenceHelper.getBoolean2(context, "pref_group")) {
				RecentAppsCache.clear();
			}
			else {
				for(final BannerRecyclerView.NotificationEntry entry : recyclerView.getNotificationData()) {
					NotificationListenerService nls = ServiceUtils.getNotificationListenerService();
					if(nls != null &&
							PreferenceHelper.getBoolean2(context,
                                    "pref_notification_sync")) {
						nls.dismissNotification(entry.notification);
					}
				}
			}
			
			// Walks the entries before clearNotifications(true) is called below, deleting the
			// stored reminder for each entry flagged as one and opening and closing the data
			// source for each.
			for (final BannerRecyclerView.NotificationEntry entry : recyclerView.getNotificationData()) {
				NotificationData data = entry.notification;
				if (data.reminder) {
					ReminderDataSource db = ReminderDataSource.getInstance(context);
					db.open();
					db.deleteReminder(data.getUniqueKey());
					db.close();
				}
			}
		}
		recyclerView.clearNotifications(true);
		// Resets any alpha left by a swipe fade, then notifies the clear listener.
		recyclerView.setAlpha(1f);
		if (clearListener != null) {
			clearListener.onClear();
		}
	}
	
	public void setSinglePage(boolean single) {
		// One page without the swipe-to-dismiss page, else two. Rebuilding the adapter picks up
		// the new count.
		pageCount = single ? 1 : 2;
		setupAdapter(orientation);
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		// Detaching the old adapter first drops its pages; any orientation other than 1 or 2
		// leaves both pages without the list.
		setAdapter(null);
		setupAdapter(orientation);
	}
	
	public BannerRecyclerView getBannerRecyclerView() {
		return this.recyclerView;
	}
	
	/**
	 * An interface to receive callbacks when the notification list is cleared
	 */
	public interface ClearListener {
		public void onClear();
	}

	/**
	 * An interface to receive callbacks when the notification list is scrolled
	 */
	public interface ScrollListener {
		public void onScrolled(int page, float offset, int offsetPixel);

		public void onScrollStateChanged(int state, int page);
	}

	public interface SwipeListener {
		public void onSwipe();
	}
	
	public void setOnClearListener(ClearListener listener) {
		clearListener = listener;
	}

	public void setOnScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setClearSystemNotifications(boolean clearSystemNotifications) {
		this.clearSystemNotifications = clearSystemNotifications;
	}
	
	public void setClearOnSwipe(boolean b) {
		this.clearOnSwipe = b;
	}
	
	public void setOnSwipeListener(SwipeListener listener) {
		this.swipeListener = listener;
	}
}
