/*
 * Hosts a full-screen window that can be shown over the lock screen and, on creation, sets the
 * flag asking the keyguard to be dismissed. With the boolean extra "dismiss" set, it inflates a
 * layout whose done button finishes the activity, and only in that mode does applyImmersiveMode
 * hide the navigation bar. applyImmersiveMode runs on every focus change and every resume. A
 * static field lets other code reach the most recently created instance.
 */
package com.tallatix.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.tallatix.R;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.KeyguardHelper;

@SuppressLint("NewApi")
public class ImmersiveActivity extends Activity {

	private Context context;
	/**
	 * Set in onCreate; getInstance returns null until the first onCreate has run.
	 */
	private static ImmersiveActivity instance = null;
	private boolean dismissMode = false;

	public static ImmersiveActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		// Phones are locked to portrait; tablets keep the default orientation.
		if (!DeviceHelper.isTablet(context))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		dismissMode = getIntent().getBooleanExtra("dismiss", false);
		// Without the extra, onCreate sets no content view.
		if (dismissMode) {
			setContentView(R.layout.activity_immersive_dismiss);
			Button done = (Button) findViewById(R.id.done);
			done.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		if (DeviceHelper.isLollipopOrLater()) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		applyImmersiveMode(context);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passing zero for both resource ids turns off the window transition, as finish also does,
		// so showing and leaving the activity are both instant.
		overridePendingTransition(0, 0);
		applyImmersiveMode(context);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	public void applyImmersiveMode(Context context) {
		int uiOptions = 0;
		// All three conditions must hold. Otherwise uiOptions stays 0, and the call below clears
		// any system UI flags set earlier.
		if (dismissMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DeviceHelper.hasSoftwareNavigation(context)) {
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		if (KeyguardHelper.isKeyguardSecure(context))
			findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);
	}
}
