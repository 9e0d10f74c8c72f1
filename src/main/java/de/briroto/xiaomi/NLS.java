/*
 * Rewrites notifications from one other app into this app's own notifications.
 * onNotificationPosted reads a posted notification's title and maps its exact text to a numeric
 * state. A second step maps that state to this app's title, message and at most one action button.
 * The new notification is posted on the "fvac_mihome" channel, and the source notification is then
 * canceled so that only the new one stays visible. The content tap and the buttons hand off to
 * NavMainActivity and WearReceiverService through PendingIntents, while unmatched titles return
 * early and leave the source notification untouched.
 */
package de.briroto.xiaomi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

public class NLS extends NotificationListenerService
{
    /**
     * Set in onCreate, which the system runs before any listener callback, so onNotificationPosted
     * can use it for the system service, the builder and every intent.
     */
    public Context appContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        Notification priNoti;
        String pack;

        // The try spans the whole handler, so any exception, not just a missing title or text,
        // drops the event silently and leaves the source notification posted.
        try
        {

            pack = sbn.getPackageName();

            // Only this package is handled; notifications from every other app pass through
            // untouched.
            if(pack.equals("com.xiaomi.smarthome"))
            {
                priNoti = sbn.getNotification();
                Bundle extras = priNoti.extras;
                // getCharSequence gives null for an absent key, so toString throws here and the
                // catch below ends the handling.
                String Title = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                String Text = extras.getCharSequence(Notification.EXTRA_TEXT).toString();

                // Dropped before the lookup; because cancelNotification is never reached, the
                // source notification stays as it is.
                if(Title.startsWith("Motion detected at ") || Title.endsWith("accepted your shared device"))
                {
                    return;
                }
                // -1 marks "no match" and falls to the default of the second switch. The numbers
                // are labels shared by the two switches, not an order: a message and its
                // translations get different numbers, which the second switch then groups.
                int state = -1;
                // The flags stay false unless the second switch sets one, and a notification with
                // all three false gets no button.
                String title = "", message = "";
                boolean start = false, charge = false, pause = false;
                // A String switch compares with equals, so a title matches only character for
                // character, including punctuation such as the trailing ellipsis character in one
                // case; any other wording lands in default. States 0 to 5 are set here but have no
                // case below, so those titles end in the early return too.
                switch (Title)
                {
                    //Troubleshooting notifications(Problems)
                    case "The side brush expired, replace it on time":
                        state = 45;
                    break;
                    case "Fan malfunctioned. Reboot the system.":
                        state = 44;
                        break;
                    case "The filter expired, replace it on time":
                        state = 43;
                    break;
                    case "You need to clean the sensor now":
                        state = 42;
                    break;
                    case "The charger isn't connected to the power outlet.":
                        state = 41;
                    break;
                    case "充电座未通电，请确认电源线已插好。":
                        state = 40;
                    break;
                    case "尘盒未装回，请装回尘盒或滤网。":
                        state = 38;
                    break;
                    case "Dust bin isn't installed. Make sure the dust bin and the filter are installed.":
                        state = 39;
                    break;
                    case "Please clean the dust bin":
                        state = 37;
                    break;
                    case "长时间没有倒垃圾了，请及时帮我清理尘盒哦。":
                        state = 36;
                    break;
                    case "Low battery. The vacuum will resume the cleanup later after the battery is charged.":
                        state = 35;
                    break;
                    case "电量不足，开始回充啦，补电后会继续清扫哦。":
                        state = 34;
                    break;
                    case "Bumper error. Clean and tap the bumper slightly.":
                        state = 22;
                        break;
                    case "Cliff sensor error. Wipe the cliff sensor clean and move the vacuum to a different place.":
                        state = 33;
                        break;
                    case "悬崖传感器异常，请擦拭悬崖传感器并远离悬崖后启动。":
                        state = 32;
                        break;
                    case "主刷可能缠绕异物，请取下主刷清理刷毛及轴承。":
                        state = 30;
                        break;
                    case "Looks like the main brush is blocked. Remove and clean the main brush.":
                        state = 31;
                        break;

                    //Cleaning notifications
                    case "Couldn't reach dock, returned to the starting point":
                        state = 20;
                    break;
                    case "回充失敗，未找到充電座，已返回起點。":
                        state = 19;
                    break;
                    case "回充失败，未找到充电座，已返回起点。":
                        state = 18;
                    break;
                    case "清扫完成啦，正在返回充电座。":
                        state = 23;
                    break;
                    case "Finished scheduled cleanup, going back to the dock…":
                        state = 27;
                        break;
                    case "定时清扫完成，正在返回充电座。":
                        state = 24;
                    break;
                    case "Finished zoned cleanup, going back to the dock":
                        state = 25;
                    break;
                    case "Finished cleaning. Going back to the dock.":
                        state = 26;
                    break;
                    case "定时清扫启动，我开始干活啦！":
                        state = 28;
                    break;
                    case "Starting a scheduled cleanup":
                        state = 29;
                    break;
                    case "碰撞缓冲器异常，请清理并轻拍碰撞缓冲器。":
                        state = 21;
                    break;

                    // States 6 to 17 cover the wheel, stuck and sensor messages, each in several
                    // languages, and are grouped into four outputs below.
                    case "Wheels are suspended. Move the vacuum to a different place and start the cleanup again.":
                        state = 8;
                    break;
                    case "轮子悬空，请移动到新位置启动。":
                        state = 6;
                    break;
                    case "輪子懸空，請將主機移到新位置啟動。":
                        state = 7;
                    break;
                    case "Looks like wheels are blocked by an object. Clean the wheels while rotating them, move the vacuum to a different place and start the cleanup again.":
                        state = 10;
                    break;
                    case "主轮可能卷入异物，请旋转清理主轮并移到新位置启动。":
                        state = 9;
                    break;
                    case "Looks like the vacuum is blocked or stuck. Remove the surrounding obstacles.":
                        state = 13;
                    break;
                    case "可能被卡住或者困住了，请清除周围障碍物。":
                        state = 11;
                    break;
                    case "可能被卡住或者困住了，請清除主機周圍障礙物。":
                        state = 12;
                    break;
                    case "激光测距传感器异常，请拨动激光头确认无遮挡或卡住。":
                        state = 14;
                    break;
                    case "沿墙传感器异常，请擦拭沿墙传感器。":
                        state = 15;
                    break;
                    case "Wall sensor error. Wipe the wall sensor clean.":
                        state = 16;
                    break;
                    case "Laser sensor error. Try turning the orange laser head to make sure it isn't blocked.":
                        state = 17;
                    break;

                    case "室内偏冷，注意保暖" :
                    state = 5;
                    break;

                    case "Automation notifications":
                        state = 4;
                    break;

                    case "New device found":
                        state = 1;
                    break;
                    case "Neues Gerät gefunden":
                        state = 0;
                        break;
                    case "Descubrir nuevos dispositivos":
                        state = 2;
                    break;
                    case "Найдено новое устройство":
                        state = 3;
                        break;


                    default:
                    break;


                }

                // Turns the state into display texts and picks the button: start for the wheel,
                // stuck, sensor, bumper, brush and cliff groups, charge for the dock-not-found
                // group, pause for a starting scheduled cleanup, and none for the rest. Example:
                // "Wheels are suspended. ..." gave 8, which yields the wheels_floating texts with
                // start = true. No case sets more than one flag.
                switch (state)
                {
                    case 20:
                    case 18:
                    case 19:
                        title = getString(R.string.charger_notfound_title);
                        message = getString(R.string.charger_notfound__msg);
                        charge = true;
                        break;

                    case 6:
                    case 7:
                    case 8:
                        title = getString(R.string.wheels_floating_title);
                        message = getString(R.string.wheels_floating_msg);
                        start = true;
                    break;
                    case 9:
                    case 10:
                        title = getString(R.string.wheels_stuck_title);
                        message = getString(R.string.wheels_stuck_msg);
                        start = true;
                    break;
                    case 11:
                    case 12:
                    case 13:
                        title = getString(R.string.robot_stuck_title);
                        message = getString(R.string.robot_stuck_msg);
                        start = true;
                    break;
                    case 14:
                    case 15:
                    case 17:
                    case 16:
                        title = getString(R.string.distance_title);
                        message = getString(R.string.distance_msg);
                        start = true;
                    break;
                    case 21:
                    case 22:
                        title = getString(R.string.bumper_problem_title);
                        message = getString(R.string.bumper_problem__msg);
                        start = true;
                    break;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        title = getString(R.string.cleaning_finished_title);
                        message = getString(R.string.cleaning_finished_msg);
                    break;
                    case 28:
                    case 29:
                        title = getString(R.string.cleaning_started_title);
                        message = getString(R.string.cleaning_started_msg);
                        pause = true;
                    break;
                    case 30:
                    case 31:
                        title = getString(R.string.main_brush_title);
                        message = getString(R.string.main_brush_msg);
                        start = true;
                    break;
                    case 32:
                    case 33:
                        title = getString(R.string.cliff_malfunction_title);
                        message = getString(R.string.cliff_malfunction_msg);
                        start = true;
                    break;
                    case 34:
                    case 35:
                        title = getString(R.string.out_of_battery_title);
                        message = getString(R.string.out_of_battery_msg);
                    break;
                    case 36:
                    case 37:
                        title = getString(R.string.dustbin_empty_title);
                        message = getString(R.string.dustbin_empty_msg);
                    break;
                    case 38:
                    case 39:
                        title = getString(R.string.dustbin_replace_title);
                        message = getString(R.string.dustbin_replace_msg);
                    break;
                    case 40:
                    case 41:
                        title = getString(R.string.charger_not_connected_title);
                        message = getString(R.string.charger_not_connected_msg);
                    break;
                    case 42:
                        title = getString(R.string.clean_sensor);
                        message = getString(R.string.clean_sensor_msg);
                    break;
                    case 43:
                        title = getString(R.string.replace_filter);
                        message = getString(R.string.replace_filter_msg);
                    break;
                    case 44:
                        title = getString(R.string.fan_malfunction);
                        message = getString(R.string.reboot_system);
                    break;
                    case 45:
                        title = getString(R.string.replace_sidebrush);
                        message = getString(R.string.replace_sidebrush_msg);
                        break;
                    // Reached for -1 and for 0 to 5; returning here skips the preference check,
                    // the posting and the cancel.
                    default:
                        return;
                }
                // Checked after matching, so with the "notifications" setting off the source
                // notification is neither replaced nor canceled; a missing key counts as on.
                SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                if(!sharedPreferences.getBoolean("notifications", true))
                {
                    return; //Abort if notifications are disabled
                }
                NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel id must equal the one created below, because on API 26 and later a
                // notification on a channel that does not exist is not shown.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, "fvac_mihome");
                NotificationCompat.BigTextStyle style;
                Intent notifyIntent = new Intent(appContext, NavMainActivity.class);
                // Request code 0 and the same flags, so every replacement shares one PendingIntent that
                // opens NavMainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                // The cast keeps the low 32 bits of the millisecond clock, so the value may be
                // negative. Two posts in the same millisecond get the same id, and the second
                // replaces the first; otherwise each post becomes a new entry. The value also
                // serves as the buttons' request code and is sent along as "id".
                int notID = (int) System.currentTimeMillis();
                // Set before the button branches reassign notifyIntent and pendingIntent, so the
                // tap keeps the activity as its target.
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                // The bitmap is decoded again on every post.
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.mi_robot));
                mBuilder.setContentText(message);
                style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                mBuilder.setStyle(style);
                mBuilder.setContentText(message);
                mBuilder.setContentTitle(title);
                mBuilder.setAutoCancel(true);
                // DEFAULT_ALL asks for the default sound, vibration and lights; on API 26 and
                // later the channel's settings decide instead.
                mBuilder.setDefaults(Notification.DEFAULT_ALL);

                // Button intents target WearReceiverService rather than an activity. The "action"
                // extra names the command, and "id" carries notID with it.
                if(start)
                {
                    notifyIntent = new Intent(appContext, WearReceiverService.class);
                    notifyIntent.setAction("app_start");
                    notifyIntent.putExtra("action", "app_start");
                    notifyIntent.putExtra("id", notID);
                    // Extras alone do not make PendingIntents differ: the notification's id as
                    // request code keeps buttons of different notifications apart, and the
                    // intent's action the buttons of one notification.
                    pendingIntent = PendingIntent.getService(appContext, notID, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.addAction(R.drawable.ic_play_dark, getString(R.string.main_start), pendingIntent);

                }
                // Same pattern with "app_charge", set for the dock-not-found states 18 to 20.
                if(charge)
                {
                    notifyIntent = new Intent(appContext, WearReceiverService.class);
                    notifyIntent.setAction("app_charge");
                    notifyIntent.putExtra("action", "app_charge");
                    notifyIntent.putExtra("id", notID);
                    pendingIntent = PendingIntent.getService(appContext, notID, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.addAction(R.drawable.ic_charge, getString(R.string.main_returnhome), pendingIntent);

                }
                // Same pattern with "app_pause", set for the scheduled-start states 28 and 29.
                if(pause)
                {
                    notifyIntent = new Intent(appContext, WearReceiverService.class);
                    notifyIntent.setAction("app_pause");
                    notifyIntent.putExtra("action", "app_pause");
                    notifyIntent.putExtra("id", notID);
                    pendingIntent = PendingIntent.getService(appContext, notID, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.addAction(R.drawable.ic_pause_dark, getString(R.string.main_pause), pendingIntent);
                }

                // Creating a channel whose id already exists leaves its importance and user
                // settings as they are, so this call can repeat on every post. It must run before
                // notify for the notification to appear.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel notificationChannel = new NotificationChannel("fvac_mihome",
                            "Mi Home",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                // Building and posting come before the cancel, so if build throws, the source
                // notification is kept rather than both being lost.
                mNotificationManager.notify(notID, mBuilder.build());
                // getKey exists from API 21; older versions cancel by package, tag and id instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    cancelNotification(sbn.getKey());
                }
                else
                {
                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                }
            }
        }
        catch (Exception e)
        {
            // Notifications without title or text are ignored
        }
    }

    /**
     * Removals need no handling here, including removals of the notifications posted above.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
    }

}
