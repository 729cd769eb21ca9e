/*
 * Lists the three event types that get notification channels.
 */
package com.e1c.mobile.google;

public abstract class NotificationChannelTypes
{
	public final static int[] channelTypes = { 1, 2, 3 };
}
