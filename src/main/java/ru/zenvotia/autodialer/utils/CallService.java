/*
 * Foreground service kept alive while dialing, holding an ongoing notification with ID 1 whose tap
 * opens ForCloseOrContinueCallActivity. startCallService stores the preferences in a static field
 * and starts the service while serviceRunning is false. onCreate posts the foreground
 * notification, and onStartCommand attaches the CallStateMonitor singleton to call-state changes,
 * registers a refresh receiver and starts a repeating timer. Each refresh broadcast rewrites the
 * notification and bumps a counter; the timer posts a reminder when a started timer saw no refresh
 * during a whole cycle. onDestroy undoes the registrations.
 */
package ru.zenvotia.autodialer.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ru.zenvotia.autodialer.ForCloseOrContinueCallActivity;
import ru.zenvotia.autodialer.R;

import helpers.CallStateMonitor;
import helpers.DialerController;
import helpers.Logger;

import androidx.core.app.NotificationCompat;

public class CallService extends Service {

    BroadcastReceiver notificationReceiver;
    /**
     * Static so the static start helper can see it. It turns true once the foreground notification
     * is posted and false on stop or destroy.
     */
    static Boolean serviceRunning = Boolean.FALSE;
    static String actionStopService = "ACTION_STOP_FOREGROUND_SERVICE";
    static String actionStartService = "ACTION_START_SERVICE";
    /**
     * Static so the static stopCallService can cancel it without a service instance.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Set by startCallService before the service starts, so onStartCommand and onDestroy hand the
     * same preferences to CallStateMonitor.
     */
    static SharedPreferences preferences;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Counts refresh broadcasts; lastCounter holds its value at the previous timer finish, and
     * comparing the two detects a silent cycle.
     */
    private int counter = 0;
    /**
     * Copied from each refresh broadcast; while false, the timer keeps both counters at zero and
     * posts no reminder.
     */
    private boolean timerStarted = false;
    int lastCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26+ startForeground must follow startForegroundService promptly, so the
        // notification is posted as soon as the service is created.
        setUpForeground(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
        // The call-state listener registered in onStartCommand stops with the service.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
            tm.listen(CallStateMonitor.getInstance(getApplicationContext(), preferences), PhoneStateListener.LISTEN_NONE);
        // Each unregister is guarded because unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        try {
            if (notificationReceiver != null)
                unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            Logger.error("BBB_14 e:" + e);
        }
        try {
            if (refreshReceiver != null)
                unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            Logger.error("BBB_14 e:" + e);
        }
        // Removes the ongoing notification by the same ID 1 used by startForeground and the
        // refresh updates.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
        // Cleared so the next startCallService starts the service again.
        serviceRunning = Boolean.FALSE;
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("GGH_8 CallService onReceive receiverRefreshNotification action="+intent.getAction());
            String action = intent.getAction();
            // The message extra becomes the title and remainsCallsCount the body line, with the
            // string "null" counted as absent; "12" becomes the remains-calls label followed by ":
            // 12".
            if (action != null && action.equalsIgnoreCase("ACTION_REFRESH_TIMER_IN_NOTIFICATION_PANEL")) {
                String mess = intent.getStringExtra("message");
                String mess2 = intent.getStringExtra("remainsCallsCount");
                Logger.log("DRM_3 mess2=" + mess2);
                if (mess2 !=null && !mess2.equalsIgnoreCase("null")) mess2 = getString(R.string.remains_calls) + ": " + mess2;
                else mess2 = "";
                boolean timerStarted = intent.getBooleanExtra("timerStarted", false);
                CallService.this.timerStarted = timerStarted;
                // Each refresh bumps counter, which lets the timer tell that updates are still
                // arriving.
                CallService.this.counter++;
                Notification notification = buildNotification(context, mess, mess2);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(1, notification);
            }

        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startTimer(Context context) {

        // Restarts itself on finish; shows a reminder when no refresh arrived during a whole cycle
        countDownTimer = new CountDownTimer(3300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger.log("DRM_2 Service timer sec="+millisUntilFinished / 1000);
            }
            @Override
            public void onFinish() {
                Logger.log("DRM_2 Service timer finished timerStarted="+timerStarted);
                Logger.log("DRM_2 Service timer finished counter="+counter);
                Logger.log("DRM_2 Service timer finished count1="+lastCounter);
                if (timerStarted) {
                    // Example: refreshes bring counter to 4 by one finish, so lastCounter becomes
                    // 4; if none arrive before the next finish, 4 equals 4 and the reminder
                    // replaces the notification text.
                    if (counter == lastCounter) {
                        Notification notification;
                        notification = buildNotification(context, getString(R.string.open_dialer_to_continue_or_stop_dialing), "");
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(1, notification);
                    }
                    lastCounter = counter;
                } else {
                    // With no started timer, both counters go back to zero so a later start
                    // compares from a clean count.
                    counter = 0;
                    lastCounter = 0;
                }

                if (countDownTimer!=null) countDownTimer.start();
            }
        }.start();
    }

    private void createNotificationChannel(Context context) {
        // Channels exist only from API 26; below that, the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must equal the channel id used in buildNotification so that notifications land on
            // this channel.
            String id = "DefaultAppCallService";
            CharSequence name = "DefaultAppCallService Channel";
            // Low importance keeps the ongoing notification quiet; sound is also cleared and
            // vibration set to a single zero step.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name,
                    importance);
            try {
                channel.setSound(null, null);
                channel.setVibrationPattern(new long[]{0});
                channel.enableVibration(true);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) notificationManager.createNotificationChannel(channel);


        }
    }

    private Notification buildNotification(Context context, String title, String text) {

        Notification notification;

        // Every notification's tap opens this activity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent.
        Intent _intent = new Intent(this, ForCloseOrContinueCallActivity.class);
        _intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        PendingIntent pending;
        // FLAG_IMMUTABLE exists from API 23, and from API 31 a mutability flag is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pending = PendingIntent.getActivity(context, 0, _intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pending = PendingIntent.getActivity(context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String m = text;

        String messTitle = title;
        String notificationBody;

        String NOTIFICATION_CHANNEL_ID = "DefaultAppCallService";

        String mess1,mess2;
        mess1 = "\n";
        mess2 = text;
        // The literal "null" suppresses the body line; any other text, even empty, is appended
        // after a newline.
        if (!text.equalsIgnoreCase("null")) {
            m = mess1 + mess2;
        } else {
            m = "";
        }

        notificationBody = messTitle + m;

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // Ongoing and alert-once, so repeated notify calls with ID 1 update the text in place
        // without sound or vibration.
        notification = notificationBuilder.setSmallIcon(R.drawable.ic_action_phone_outgoing)
                .setPriority(1)
                .setCategory(Notification.CATEGORY_CALL)
                .setSound(null)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pending)
                .setContentTitle(messTitle)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationBody))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(new long[1])
                .build();

        return notification;
    }



    private void setUpForeground(Context context) {

        createNotificationChannel(context);
        startForegroundNotification(context);
    }

    private void startForegroundNotification(Context context) {

        // Starts with an empty title and body; refresh broadcasts fill them in later.
        Notification notification = buildNotification(context, "","");
        startForeground(1, notification);
        serviceRunning = Boolean.TRUE;
    }



    /**
     * Delegates to the CallStateMonitor singleton built from the given preferences.
     */
    public static Boolean isCallActive(Context context, SharedPreferences preferences) {
        CallStateMonitor callStateMonitor = CallStateMonitor.getInstance(context, preferences);
        return callStateMonitor.isCallActive();
    }


    /**
     * The preferences are stored even when the service is already running; only the start itself
     * is skipped while serviceRunning is true.
     */
    public static void startCallService(Context context, SharedPreferences preferences) {
        CallService.preferences = preferences;
        if (!serviceRunning) {
            // From API 26 a background app may only start it as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, CallService.class);
                serviceIntent.setAction(actionStartService);
                context.startForegroundService(serviceIntent);
            } else {
                Intent serviceIntent = new Intent(context, CallService.class);
                serviceIntent.setAction(actionStartService);
                context.startService(serviceIntent);
            }

        }
    }


    /**
     * Cancels the timer and, when asked, ends the active call through DialerController.
     * stopService does not deliver its intent to onStartCommand; it destroys the service, so the
     * listener, receivers and notification are released in onDestroy.
     */
    public static void stopCallService(Context context, SharedPreferences preferences, boolean withEndCall) {
        Logger.log("DEY_ stopCallService");
        cancelTimer();
        if (withEndCall) {
            Logger.log("DEY_ here2");
            DialerController.endCall(context);
        }

        CallStateMonitor callStateMonitor = CallStateMonitor.getInstance(context, preferences);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
        if (tm != null && callStateMonitor == null) CallStateMonitor.getInstance(context, preferences);

        Intent serviceIntent = new Intent(context, CallService.class);
        serviceIntent.setAction(actionStopService);
        context.stopService(serviceIntent);


    }

    /**
     * Reached when a start command carries the stop action; stopSelf leads to onDestroy, which
     * does the remaining cleanup.
     */
    private void stopForegroundCall() {
        stopForeground(true);
        stopSelf();
        cancelTimer();
        serviceRunning = Boolean.FALSE;
    }

    private static void cancelTimer() {
        if (countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Runs on every start request. The call-state listener is attached only for the start action,
     * while the receiver registration and timer start follow for any intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        if (intent != null && intent.getAction()!= null) {
            if (intent.getAction().equals(actionStopService)) {
                stopForegroundCall();
            } else if (intent.getAction().equals(actionStartService)) {
                CallStateMonitor callStateMonitor = CallStateMonitor.getInstance(context, preferences);
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (tm != null)
                    tm.listen(
                            callStateMonitor == null ? CallStateMonitor.getInstance(context, preferences) : callStateMonitor,
                            PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        registerReceiver(refreshReceiver, new IntentFilter("ACTION_REFRESH_TIMER_IN_NOTIFICATION_PANEL"));

        startTimer(context);


        // If the system kills the service, it is not recreated and stays down until
        // startCallService runs again.
        return START_NOT_STICKY;
    }

}
