/*
 * Stand-in for NotificationType of the old Umeng feedback SDK, which no registry serves: how a new
 * reply from the developer would be announced.
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
