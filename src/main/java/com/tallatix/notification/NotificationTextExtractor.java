/*
 * Fills the text fields of a NotificationData for display. The extras bundle is copied first. Only
 * when the title, big title, message and message lines are all still empty does it inflate the
 * posting app's RemoteViews and scrape their TextViews. In that case the largest text becomes the
 * title and the remaining texts become message lines. Every stored text is capped at 500
 * characters plus an ellipsis.
 */
package com.tallatix.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tallatix.NotificationData;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public final class NotificationTextExtractor
{
	/**
	 * Extract text from the notification.
	 */
	@SuppressLint("InlinedApi")
	public void extract(Context context, NotificationData notification) {

		Bundle extras = notification.extras;
		if (extras != null) {
			copyExtras(notification, extras);
		}
		
		if (TextUtils.isEmpty(notification.titleText) &&
				TextUtils.isEmpty(notification.titleBigText) &&
				TextUtils.isEmpty(notification.messageText) &&
				notification.messageTextLines == null) {
			extractFromRemoteViews(context, notification);
		}
	}

	/**
	 * Try to copy all known strings, if successful we don't have to use the RemoteViews
	 */
	private void copyExtras(@NonNull NotificationData notification, @NonNull Bundle extras) {
		try {
			// Each key is read whether present or not, so a missing key leaves null in its field.
			notification.titleBigText = trunc(extras.getCharSequence("android.title.big"));
			notification.titleText = trunc(extras.getCharSequence("android.title"));
			notification.infoText = trunc(extras.getCharSequence("android.infoText"));
			notification.subText = trunc(extras.getCharSequence("android.subText"));
			notification.summaryText = trunc(extras.getCharSequence("android.summaryText"));

			notification.messageText = trunc(extras.getCharSequence("android.text"));
			notification.bigText = trunc(extras.getCharSequence("android.bigText"));

			CharSequence[] textLines = extras.getCharSequenceArray("android.textLines");

			if (textLines != null) {
				ArrayList<CharSequence> list = new ArrayList<>();

				// Empty lines are dropped; messageTextLines is set only if at least one line
				// remains, and otherwise keeps its earlier value.
				for (CharSequence t : textLines) {
					if (!TextUtils.isEmpty(t)) {
						t = trunc(t);
						list.add(t);
					}
				}
				if (list.size() > 0) {
					notification.messageTextLines = list.toArray(new CharSequence[list.size()]);
				}
			}
		} catch (OutOfMemoryError ex) {
			Crashlytics.getInstance().core.logException(ex);
		}
	}

	private CharSequence trunc(CharSequence text) {
		if (text == null) {
			return null;
		} else if (text.length() > 500) {
			// A 600-character text becomes its first 500 characters plus "...", 503 in all.
			// Concatenation turns it into a String, so any styling spans are lost.
			return text.subSequence(0, 500) + "...";
		} else {
			return text;
		}
	}

	/**
	 * Extract text from a RemoteViews
	 */
	private void extractFromRemoteViews(@NonNull Context context, @NonNull NotificationData notification)
    {
		ViewGroup localView;
		
		try {
			RemoteViews remote;
			// The expanded view is preferred when there is one on Jelly Bean and later; otherwise
			// the standard content view is used.
			if (DeviceHelper.isJellyBeanOrLater() && notification.bigContentView != null) {
				remote = notification.bigContentView;
			} else {
				remote = notification.contentView;
			}
			
			Context remoteContext;
			try {
				// The layout belongs to the posting app, so it is inflated with that app's package
				// context so that its resource ids resolve.
				remoteContext = context.createPackageContext(notification.packageName, Context.CONTEXT_RESTRICTED);
				
			} catch (PackageManager.NameNotFoundException e) {
				Logger.warn("Extractor", "Failed to create notification's context");
				return;
			}
			
			LayoutInflater remoteInflater = (LayoutInflater) remoteContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			localView = (ViewGroup) remoteInflater.inflate(remote.getLayoutId(), null);
			// reapply runs the recorded actions on the inflated tree, so the TextViews hold the
			// notification's actual texts.
			remote.reapply(remoteContext, localView);
		} catch (Exception e) {
			// Any failure while inflating leaves the notification's text fields untouched.
			Logger.verbose("Extractor", "RemoteView error : " + e.getMessage());
			return;
		}
		
		ViewCollector<TextView> textCollector = new ViewCollector<>(TextView.class);
		ArrayList<TextView> textViews = textCollector.collectViews(localView);
		// Filters run in this order; removeClickableTexts drops every clickable or hidden view.
		removeClickableTexts(textViews);
		removeSubtexts(context, textViews);
		removeActionTexts(notification.actions, textViews);
		
		CharSequence[] textLines;
		
		if (textViews.size() != 0) {

			// The title is taken out before the message lines are built, so it never appears in
			// both. The list is known to be non-empty here, so the title is never null.
			TextView title = findLargestTextView(textViews);
			textViews.remove(title);
			notification.titleText = trunc(title.getText());
			
			if (textViews.size() != 0) {
				textLines = new CharSequence[textViews.size()];
				for (int i = 0; i < textLines.length; i++) {
					textLines[i] = trunc(textViews.get(i).getText());
					Logger.info("Extractor", "Extracted text " + textLines[i]);
				}

				// trunc returns null only for null text, so only views without text are dropped
				// here.
				List<CharSequence> list = new ArrayList<>();
				for (CharSequence t : textLines) {
					if (t != null) {
						list.add(t);
					}
				}
				
				notification.messageTextLines = list.toArray(new CharSequence[list.size()]);
			}
		}
	}

	/**
	 * When sizes are equal, the earlier view in collection order wins, because the comparison is
	 * strict.
	 */
	private TextView findLargestTextView(ArrayList<TextView> textViews) {
		TextView title = null;
		
		for (TextView view : textViews) {
			if (title == null) {
				title = view;
			} else if (view.getTextSize() > title.getTextSize()) {
				title = view;
			}
		}
		
		return title;
	}

	/**
	 * For each action, the list is scanned from the end, and at most one view whose text equals
	 * the action's title is removed. This drops action labels that were rendered as text.
	 */
	private void removeActionTexts(Object[] actions, ArrayList<TextView> textViews) {
		if (actions != null) {
			for (Object action : actions) {

				for (int i = textViews.size() - 1; i >= 0; i--) {
					CharSequence actionText = textViews.get(i).getText();
					
					if (actionText != null && (actionText.equals(((NotificationData.ActionData) action).title))) {
						Logger.info("Extractor", "Removing action text : " + actionText);
						textViews.remove(i);
						break;
					}
				}
			}
		}
	}

	private void removeClickableTexts(ArrayList<TextView> textViews) {
		for (int i = textViews.size() - 1; i >= 0; i--) {
			TextView v = textViews.get(i);
			if (v.isClickable() || v.getVisibility() != View.VISIBLE) {
				Logger.info("Extractor", "Removing clickable text : " + v.getText());
				textViews.remove(i);		
			}
		}
	}

	private void removeSubtexts(Context context, ArrayList<TextView> textViews) {
		//Check number against guessed subtext font size
		float subtextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());

		for (int i = textViews.size() - 1; i >= 0; i--) {
			TextView v = textViews.get(i);
			String text = v.getText().toString();
			// Removes blank texts; clock-like texts such as "9:05" or "9:05 PM"; and plain
			// integers such as "3" or "42", but not "007", when their size is exactly 12sp
			// converted to pixels, as for a count badge.
			if (text.matches("^(\\s*|)$") || //Remove empty texts
					text.matches("^\\d{1,2}:\\d{1,2}(\\s?\\w{2}|)$") || //Remove timestamp
					(text.matches("^(0|[1-9][0-9]*)$") && v.getTextSize() == subtextSize)) { //Remove subtexts		
						Logger.info("Extractor", "Removing subtext : " + v.getText());
						textViews.remove(i);
			}
		}
	}

	/**
	 * Get all views by walking the view tree
	 *
	 * @param <T>
	 */
	private static class ViewCollector<T extends View> {
		/**
		 * Results build up across the recursive calls, so each instance collects one tree; extract
		 * creates a new one each time.
		 */
		private final ArrayList<T> _selected = new ArrayList<T>();
		private final Class<T> _selector;

		public ViewCollector(Class<T> selectorClass) {
			_selector = selectorClass;
		}

		public ArrayList<T> collectViews(ViewGroup root) {
			int childs = root.getChildCount();
			for (int i = 0; i < childs; i++) {
				View view = root.getChildAt(i);
				if (view == null) {
					continue;
				}
				// isAssignableFrom also accepts subclasses, such as buttons, which are TextViews.
				// A matching view is not searched further, so only groups that don't match are
				// descended into.
				if (_selector.isAssignableFrom(view.getClass())) {
					_selected.add((T) view);
				} else if (view instanceof ViewGroup) {
					collectViews((ViewGroup) view);
				}
			}
			return _selected;
		}
	}
}
