/*
 * Tracks screen and unlock state from the SCREEN_ON, SCREEN_OFF and USER_PRESENT broadcasts in
 * public static flags that DeviceHelper reads, and passes each event to registered listeners. It
 * also runs one-shot task lists and optional permanent tasks: screen-off and screen-on tasks run
 * only when no call is active, unlock tasks regardless, and each one-shot list is replaced by an
 * empty list after it runs. Tasks are Thread objects, but run() is called directly, so they run
 * synchronously on the receiving thread in insertion order. Register it at runtime with
 * createIntentFilter.
 */
package com.tallatix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallatix.telephony.CallStateUtils;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenStateReceiver extends BroadcastReceiver
{

	/**
	 * Both flags start false, so until the first broadcast the helpers report the screen off and
	 * the user absent.
	 */
	public static boolean screenOn = false;
	public static boolean userPresent = false;

	/**
	 * One-shot task lists, created on first use; null and empty both mean nothing to run.
	 */
	private static List<Thread> screenOnTasks = null;
	private static List<Thread> unlockedTasks = null;
	private static List<Thread> screenOffTasks = null;
	private static Thread permanentScreenOffTask = null;
	private static Thread permanentScreenOnTask = null;

	/**
	 * Listeners are held until removeListener; each dispatch walks a copy, so a callback may add
	 * or remove listeners without breaking the loop.
	 */
	private static List<ScreenStateListener> listeners = new ArrayList<ScreenStateListener>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			screenOn = false;
			userPresent = false;

			Logger.verbose("ScreenStateReceiver", "Screen off");

			ArrayList<ScreenStateListener> clonedListeners = new ArrayList<ScreenStateReceiver.ScreenStateListener>(listeners);
			for (ScreenStateListener l : clonedListeners)
			{
				l.onScreenOff();
			}

			// During a call the listeners above still run, but queued and permanent tasks are held
			// back and the one-shot list is kept for a later screen-off without a call.
			boolean hasCall = CallStateUtils.isInCall(context);

			if (!hasCall)
			{
				if (screenOffTasks != null && !screenOffTasks.isEmpty())
				{
					Logger.verbose("ScreenStateReceiver", "Running screen off tasks");

					Iterator<Thread> it = screenOffTasks.iterator();
					while (it.hasNext())
					{
						Thread task = it.next();
						task.run();
					}
					// Replaced only after every task returns; a task that throws ends the loop and
					// leaves the list as it was.
					screenOffTasks = new ArrayList<Thread>();
				}

				if (permanentScreenOffTask != null)
				{
					Logger.verbose("ScreenStateReceiver", "Running permanent screen off task");
					permanentScreenOffTask.run();
				}
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			screenOn = true;
			Logger.verbose("ScreenStateReceiver", "Screen on");

			ArrayList<ScreenStateListener> clonedListeners = new ArrayList<ScreenStateReceiver.ScreenStateListener>(listeners);
			for (ScreenStateListener l : clonedListeners)
			{
				l.onScreenOn();
			}

			boolean hasCall = CallStateUtils.isInCall(context);

			if (!hasCall)
			{
				if (screenOnTasks != null && !screenOnTasks.isEmpty())
				{
					Logger.verbose("ScreenStateReceiver", "Running screen on tasks");

					Iterator<Thread> it = screenOnTasks.iterator();
					while (it.hasNext())
					{
						Thread task = it.next();
						task.run();
					}
					screenOnTasks = new ArrayList<Thread>();
				}

				if (permanentScreenOnTask != null)
				{
					Logger.verbose("ScreenStateReceiver", "Running permanenet screen on task");
					permanentScreenOnTask.run();
				}

			}

		}
		else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
		{
			screenOn = true;
			userPresent = true;

			Logger.verbose("ScreenStateReceiver", "User present");

			ArrayList<ScreenStateListener> clonedListeners = new ArrayList<ScreenStateReceiver.ScreenStateListener>(listeners);
			for (ScreenStateListener l : clonedListeners)
			{
				l.onUserPresent();
			}

			// Unlock tasks run whatever the call state.
			if (unlockedTasks != null && !unlockedTasks.isEmpty())
			{
				Logger.verbose("ScreenStateReceiver", "Running screen unlocked tasks");

				Iterator<Thread> it = unlockedTasks.iterator();
				while (it.hasNext())
				{
					Thread task = it.next();
					task.run();
				}
				unlockedTasks = new ArrayList<Thread>();
			}

		}
	}

	/**
	 * KeyguardHelper queues its wake-lock release here; the task runs once, on the next screen-off
	 * without an active call.
	 */
	public static void addScreenOffTask(Thread task)
	{
		if (screenOffTasks == null) screenOffTasks = new ArrayList<Thread>();

		Logger.verbose("ScreenStateReceiver", "Adding new screen off task");
		screenOffTasks.add(task);
	}

	/**
	 * Replaces any earlier permanent task, and null turns it off; unlike queued tasks it runs on
	 * every qualifying screen-off.
	 */
	public static void setPermanentScreenOffTask(Thread task)
	{
		Logger.verbose("ScreenStateReceiver", "Setting permanent screen off task");
		permanentScreenOffTask = task;
	}

	public static IntentFilter createIntentFilter()
	{
		// Register for intent action broadcasts from the framework:
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		return filter;
	}

	public interface ScreenStateListener
	{
		public void onScreenOn();

		public void onScreenOff();

		public void onUserPresent();
	}

	public static void addListener(ScreenStateListener l)
	{
		listeners.add(l);
	}

	public static void removeListener(ScreenStateListener l)
	{
		listeners.remove(l);
	}
}
