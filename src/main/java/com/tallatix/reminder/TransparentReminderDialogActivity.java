package com.tallatix.reminder;

/**
 * Adds nothing to ReminderActivity2; exists as a distinct activity class under its own name.
 */
public class TransparentReminderDialogActivity extends ReminderActivity2 {
	
}
