/*
 * Home-screen widget with three buttons: home, clean and spot. onUpdate binds each button to a
 * broadcast back to this provider that carries the button's own action. onReceive turns that
 * action into an "action" extra for WearReceiverService, sends it as a PendingIntent, and then
 * rebinds every instance of the widget.
 */
package de.briroto.xiaomi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Random;

public class RCWidget extends AppWidgetProvider {

    /**
     * Every button uses request code 0, and the differing actions keep the PendingIntents
     * distinct, since intent matching counts actions but not extras.
     */
    public final PendingIntent createActionIntent(Context context, String action)
    {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public final void refreshWidgets(Context context)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Looks up every placed instance of this provider and reruns onUpdate for them.
        onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName())));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class handles the standard widget broadcasts; their actions reach default here
        // and return without a refresh.
        super.onReceive(context, intent);
        Intent mIntent;
        PendingIntent startPendingIntent;
        switch (intent.getAction())
        {
            case "de.briroto.xiaomi.widget.HOME":
                Intent chargeNotifyIntent = new Intent(context, WearReceiverService.class);
                chargeNotifyIntent.putExtra("action", "app_charge");
                // A varied request code keeps this PendingIntent apart from others to the same
                // service with different extras; should it match an earlier one, FLAG_UPDATE_CURRENT
                // puts this action in its place. Unlike the notification buttons, no "id" extra is
                // sent.
                PendingIntent chargePendingIntent = PendingIntent.getService(context, new Random().nextInt(150) * 37, chargeNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try
                {
                    chargePendingIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
                break;
            case "de.briroto.xiaomi.widget.CLEAN":
                mIntent = new Intent(context, WearReceiverService.class);
                mIntent.putExtra("action", "app_start");
                // Same as HOME but with "app_start". A draw of 4 gives request code 148, and the
                // possible codes are the multiples of 37 from 0 to 5513.
                startPendingIntent = PendingIntent.getService(context, new Random().nextInt(150) * 37, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try
                {
                    startPendingIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
                break;
            case "de.briroto.xiaomi.widget.SPOT":
                mIntent = new Intent(context, WearReceiverService.class);
                // "app_spot" is the one command not offered by the notification buttons.
                mIntent.putExtra("action", "app_spot");
                startPendingIntent = PendingIntent.getService(context, new Random().nextInt(150) * 37, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try
                {
                    startPendingIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }
        // Reached only after one of the three commands, and it rebinds every instance.
        refreshWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        RemoteViews remoteViews;
        int i;
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The loop returns when i reaches the length, so an empty id array returns at once.
        for(i = 0; ; i++)
        {
            if (i >= appWidgetIds.length)
            {
                return;
            }
            // A new RemoteViews per widget carries all three click bindings, and updateAppWidget
            // replaces that widget's whole view with it.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.rcwidget);
            remoteViews.setOnClickPendingIntent(R.id.HomeImageView, createActionIntent(context, "de.briroto.xiaomi.widget.HOME"));
            remoteViews.setOnClickPendingIntent(R.id.CleanImageView, createActionIntent(context, "de.briroto.xiaomi.widget.CLEAN"));
            remoteViews.setOnClickPendingIntent(R.id.SpotImageView, createActionIntent(context, "de.briroto.xiaomi.widget.SPOT"));
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
    }
}
