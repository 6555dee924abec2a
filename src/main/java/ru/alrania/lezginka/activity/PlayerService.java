/*
 * Plays the track's stream through the static LezginkaPlayer as a foreground service, with a
 * notification that has a stop action and reopens MainActivity. onStartCommand reads the stream
 * and title extras on every command; the start action shows the notification and starts the
 * player, while the stop action stops it, leaves the foreground, clears PlayerActivity.isPlay and
 * stops the service. A call-state listener registered in onCreate and removed in onDestroy stops
 * playback while the phone rings and restarts it when the call state returns to idle. The isPlay
 * field records whether this service has the player running and guards both paths.
 */
package ru.alrania.lezginka.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import ru.alrania.lezginka.R;
import ru.alrania.lezginka.utilites.LezginkaPlayer;

public class PlayerService extends Service {
    /**
     * Static reference set to this instance on every onStartCommand, so it points at the service
     * that last received a command.
     */
    public static Context context;
    /**
     * Keys are prefixed with the simple class name, giving "PlayerService.KEY_STREAM" and
     * "PlayerService.KEY_TITLE".
     */
    public static final String KEY_STREAM = PlayerService.class.getSimpleName() + ".KEY_STREAM";
    public static final String KEY_TITLE = PlayerService.class.getSimpleName() + ".KEY_TITLE";

    String stream, title;

    NotificationManager notificationManager;
    Notification notification;
    Notification status;
    /**
     * Separate from PlayerActivity.isPlay; it prevents stopping twice on ringing and starting
     * twice on idle.
     */
    boolean isPlay = false;
    final String myLog = "LOG";
    private TelephonyManager tm;
    CallStateListener callStateListener;


    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    //Входящий звонок
                    if (isPlay) {
                        // Only stops when playing, and clears the flag so that idle can resume.
                        LezginkaPlayer.stopPlayer();
                        isPlay = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Сброс
                    if (!isPlay) {
                        // The flag is set before starting, and the player restarts with whatever
                        // stream the last onStartCommand stored.
                        isPlay = true;
                        LezginkaPlayer.startPlayer(stream, PlayerService.this);
                    }
                    break;
            }
        }


    }

    /**
     * The tap intent opens MainActivity in a fresh task, and the stop button sends the stop action
     * back to this service; both pending intents use request code 0.
     */
    private void showNotification() {
        Intent notificationIntent;
        notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("ru.alrania.lezginka.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction("ru.alrania.lezginka.action.stopforeground");
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        // Covers API 20 to 25, which build without a channel; on API 19 and lower neither branch
        // runs, so no notification is shown and startForeground is not called.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(this)
                        .setContentTitle("Играет: " + title)
                        .setContentText("Открыть список")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .addAction(R.drawable.icon_stop, "Стоп", pStopIntent)
                        .setContentIntent(contentIntent)
                        .build();
                startForeground(101,
                        notification);
            }
        }

        // From API 26, a notification must name a channel, so the channel is created before the
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                    "lezginkaID",
                    "Lezginka Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);

            // This local variable shadows the notification field, which therefore is only assigned
            // in the pre-26 branch.
            Notification notification = new NotificationCompat.Builder(this,
                    "lezginkaID")
                    .setContentTitle("Играет: " + title)
                    .setContentText("Открыть список")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId("lezginkaID")
                    .addAction(R.drawable.icon_stop, "Стоп", pStopIntent)
                    .setContentIntent(contentIntent)
                    .build();
            // Uses the same id, 101, as the other branch, so at most one such notification exists.
            startForeground(101, notification);
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here ties the listener to the service's lifetime; onDestroy passes
        // LISTEN_NONE to remove it.
        tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        tm.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        // Read on every command; the stop intents carry no extras, so they leave stream and title
        // null.
        stream = intent.getStringExtra(KEY_STREAM);
        title = intent.getStringExtra(KEY_TITLE);
        // The null checks mean an intent with no action changes nothing but the extras.
        if (intent.getAction() != null && intent.getAction().equals("ru.alrania.lezginka.action.startforeground")) {
            isPlay = true;
            showNotification();
            LezginkaPlayer.startPlayer(stream, this);
        } else if (intent.getAction() != null && intent.getAction().equals(
                "ru.alrania.lezginka.action.stopforeground")) {
            isPlay = false;
            LezginkaPlayer.stopPlayer();
            stopForeground(true);
            // Lets the activity's static flag reflect the stop even when it comes from the
            // notification button.
            PlayerActivity.isPlay = false;
            stopSelf();
        }
        // If the system kills the service, it restarts it and redelivers the last intent, so a
        // start command replays playback.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        LezginkaPlayer.stopPlayer();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
