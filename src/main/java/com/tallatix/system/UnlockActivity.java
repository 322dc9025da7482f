package com.tallatix.system;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * Started by KeyguardHelper.disableKeyguard on JELLY_BEAN and later, it asks its window to dismiss
 * the keyguard, then polls on a background AsyncTask every 100 ms until the keyguard is gone or
 * the screen turns off, and finishes itself either way. Transitions are suppressed on create,
 * resume and finish so the activity shows no animation.
 */
public class UnlockActivity extends Activity
{
	private UnlockTask unlockTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		overridePendingTransition(0, 0);

		super.onCreate(savedInstanceState);
		// FLAG_DISMISS_KEYGUARD removes a non-secure keyguard directly; a secure one still asks
		// the user to authenticate.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		unlockTask = new UnlockTask();
		unlockTask.execute();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		overridePendingTransition(0, 0);
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(0, 0);
	}

	private class UnlockTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return waitUntilUnlocked(params);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			finishUnlock(result);
		}

		// Polls until the keyguard is gone; gives up when the screen turns off
		protected Boolean waitUntilUnlocked(Void... params)
		{
			boolean unlocked = false;
			KeyguardManager km;
			while (true)
			{
				km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if (km.inKeyguardRestrictedInputMode())
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					if (pm.isScreenOn())
					{
						continue;
					}
					break;
				}
				else
				{
					unlocked = true;
					break;
				}
			}
			return unlocked;
		}

		/**
		 * Runs on the main thread after polling ends; the activity finishes whatever the result.
		 */
		protected void finishUnlock(Boolean result)
		{
			finish();
			if (result)
			{
			}
		}
	}

}
