package se.galvilor.stoneridge.dds.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Local-only receiver for the DDS connection lost action; subclasses implement
 * onDdsConnectionLost.
 */
public abstract class DdsConnectionLostBroadcastReceiver extends BroadcastReceiver {

    /**
     * Senders must use this constant; the action string differs from the constant name.
     */
    public static final String BROADCAST_ACTION_DDS_CONNECTION_LOST = "dds_keep_alive_expired";

    /**
     * Registers the receiver with the local broadcast manager for the DDS connection lost action.
     * 
     * @param context Context.
     * @param receiver Receiver to register.
     * 
     * @see #unregisterBroadcastReceiver(Context, DdsConnectionLostBroadcastReceiver)
     */
    public static void registerBroadcastReceiver(final Context context, final DdsConnectionLostBroadcastReceiver receiver)
    {
    	// Fails fast on null here; unregister, by contrast, ignores null.
    	if (receiver == null)
        {
            throw new NullPointerException();
        }

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        final IntentFilter filter = new IntentFilter(BROADCAST_ACTION_DDS_CONNECTION_LOST);
        
        lbm.registerReceiver(receiver, filter);
    }


    /**
     * Unregisters the receiver from the local broadcast manager. Does nothing if the receiver is null.
     * 
     * @param context Context.
     * @param receiver Receiver to unregister.
     */
    public static void unregisterBroadcastReceiver(final Context context,
    											   final DdsConnectionLostBroadcastReceiver receiver)
    {
        if (receiver != null)
        {
            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.unregisterReceiver(receiver);
        }
    }
    

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // Other actions are ignored. onReceive is final, so subclasses react only through
        // onDdsConnectionLost.
        if (BROADCAST_ACTION_DDS_CONNECTION_LOST.equals(intent.getAction()))
        	onDdsConnectionLost();
    }
    
    /**
     * Override this method to take action when the DDS connection lost broadcast is received.
     */
    protected abstract void onDdsConnectionLost();
}
