package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ReceiverCompat
{
    /** API 33 and later: the receiver takes the system's broadcasts, so it is exported. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
