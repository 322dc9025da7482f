package com.tallatix.reminder;

/**
 * Adds nothing to ReminderDialogActivity; exists as a distinct activity class under its own name.
 */
public class WallpaperReminderDialogActivity extends ReminderDialogActivity {
	
}
