/*
 * Inflates the swipeable banner list layout into this RelativeLayout and keeps references to its
 * clear icon, cleared icon and clear container views.
 */
package com.tallatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallatix.R;

public class SwipeableBannerListIndicator extends RelativeLayout {
	private Context context;
	private ImageView clearedIcon;
	private RelativeLayout clearContainer;	
	private View clearIcon;

	public SwipeableBannerListIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater.from(context).inflate(
				R.layout.view_swipeable_banner_list, this);
		
		// Each lookup gives null if the inflated layout lacks that id.
		clearIcon = findViewById(R.id.lockscreen_clear_icon);
		clearedIcon = (ImageView) findViewById(R.id.lockscreen_cleared_icon);
		clearContainer = (RelativeLayout) findViewById(R.id.lockscreen_clear_container);
	}
}
