/*
 * Runs the app under Robolectric and drives MainActivity, PlayerActivity and PlayerService through
 * their shadows. Most tests begin by tapping the second track, which yields the intent that opens
 * the player. The player then starts the service, and the test captures that intent to build the
 * service directly. Network state is set by replacing the active network before the activity
 * starts or before a connectivity broadcast is sent. The shared static player is released after
 * every test.
 */
package ru.alrania.lezginka.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.alrania.lezginka.R;
import ru.alrania.lezginka.utilites.LezginkaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String URL = "http://media.example/for_apps_files/lezginka/audio/2.mp3";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The player and view are static, so they outlive each test; clearing both keeps one test's
     * playback from leaking into the next.
     */
    @After
    public void stopPlayer() {
        LezginkaPlayer.stopPlayer();
        LezginkaPlayer.playerView = null;
    }

    Intent tapSecondTrack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 1 and id 1 select the second row, which is track 2. The started intent is only
        // recorded, not launched.
        main.getListView().performItemClick(null, 1, 1);
        return shadowOf(main).getNextStartedActivity();
    }

    PlayerActivity open() {
        return Robolectric.buildActivity(PlayerActivity.class, tapSecondTrack()).setup().get();
    }

    /**
     * A negative type removes the active network entirely. Any other value installs a connected
     * network of that type.
     */
    void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    ServiceController<PlayerService> startService() {
        open();
        // Builds the service from the exact intent PlayerActivity started, then runs
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void tappingATrackOpensItsPlayer() {
        Intent i = tapSecondTrack();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("id", 0));
        assertEquals("Лезгинка 2", i.getStringExtra("title"));
        assertEquals("2", i.getStringExtra("audio"));
        assertEquals("2", i.getStringExtra("img"));
    }

    @Test
    public void onlinePlayerShowsTheTrackAndStartsTheStream() throws Exception {
        PlayerActivity a = open();
        assertEquals("Лезгинка 2", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
        ImageView cover = a.findViewById(R.id.imgLezginka);
        // Polls up to 100 times at 50 ms each, about 5 s, until the cover is set. The main looper
        // must be idled on each pass so the callback that sets the image can run.
        for (int k = 0; k < 100 && cover.getDrawable() == null; k++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The drawable must be a RoundedDrawable whose source bitmap has the expected top-left
        // colour, which shows the image itself was loaded and not just some placeholder.
        assertEquals(0xFFF9A825, ((RoundedDrawable) cover.getDrawable()).getSourceBitmap().getPixel(0, 0));
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), s.getComponent().getClassName());
        assertEquals("ru.alrania.lezginka.action.startforeground", s.getAction());
        assertEquals(URL, s.getStringExtra(PlayerService.KEY_STREAM));
        assertEquals("Лезгинка 2", s.getStringExtra(PlayerService.KEY_TITLE));
        // While playing, the play button is hidden and the pause button is shown.
        assertEquals(View.GONE, a.findViewById(R.id.exo_play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exo_pause).getVisibility());
    }

    @Test
    public void bannerLoadsAnAd() {
        assertNotNull(((AdView) open().findViewById(R.id.adView)).request);
    }

    @Test
    public void pauseStopsTheServiceAndPlayStartsItAgain() {
        PlayerActivity a = open();
        // Drops the start recorded by open(), so the next check sees only the start caused by
        // tapping play.
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.exo_pause).performClick();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PlayerActivity.isPlay);
        assertEquals(View.VISIBLE, a.findViewById(R.id.exo_play).getVisibility());
        a.findViewById(R.id.exo_play).performClick();
        assertEquals(URL, shadowOf(app).getNextStartedService().getStringExtra(PlayerService.KEY_STREAM));
        assertTrue(PlayerActivity.isPlay);
        assertEquals(View.GONE, a.findViewById(R.id.exo_play).getVisibility());
    }

    @Test
    public void offlinePlayerOnlyTellsThereIsNoInternet() {
        network(-1);
        PlayerActivity a = open();
        assertEquals("Нет подключения к интернету!", ShadowToast.getTextOfLatestToast());
        // With no network, tapping play must start no service at all.
        a.findViewById(R.id.exo_play).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void upArrowAndBroadcastCloseThePlayer() {
        PlayerActivity a = open();
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(a.isFinishing());
        a = open();
        // The idle is needed to deliver the broadcast; once delivered, the broadcast must finish
        // the player just as the up arrow did.
        app.sendBroadcast(new Intent("MAYBE_ACTION_LEZGINKA"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkChangesRecordTheStatus() throws Exception {
        PlayerActivity a = open();
        // internetStatus is private, so it is read through reflection.
        java.lang.reflect.Field status = PlayerActivity.class.getDeclaredField("internetStatus");
        status.setAccessible(true);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        String[] expected = {"Wi-Fi", "Мобильная сеть", "Нет подключения к интернету!"};
        for (int i = 0; i < 3; i++) {
            network(types[i]);
            // After each broadcast and idle, the field must hold the text NetworkUtil gives for
            // the network just installed.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], status.get(a));
        }
    }

    @Test
    public void startActionPlaysInTheForeground() {
        PlayerService s = startService().get();
        // Checks the foreground notification: its id is 101, its title is "Играет: " followed by
        // the track title, its first action is "Стоп", and tapping it opens MainActivity.
        assertEquals(101, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Играет: Лезгинка 2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Стоп", n.actions[0].title);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(URL, LezginkaPlayer.player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The service's player must be attached to the shared view that the activity set.
        assertSame(LezginkaPlayer.player, LezginkaPlayer.playerView.getPlayer());
    }

    @Test
    public void stopActionEndsPlaybackAndTheService() throws Exception {
        ServiceController<PlayerService> c = startService();
        // The thread is captured before stopping, because the stop clears the player field;
        // joining it for up to 5 s checks that release really ended playback.
        Thread playback = LezginkaPlayer.player.getPlaybackLooper().getThread();
        // Set to true first, so the assertion below proves the stop action clears it.
        PlayerActivity.isPlay = true;
        // A second start command, with start id 2, carries the stop action to the running service.
        c.withIntent(new Intent(app, PlayerService.class).setAction("ru.alrania.lezginka.action.stopforeground")).startCommand(0, 2);
        assertNull(LezginkaPlayer.player);
        playback.join(5000);
        assertFalse(playback.isAlive());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        assertFalse(PlayerActivity.isPlay);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void callsPauseAndResumeTheStream() {
        ServiceController<PlayerService> c = startService();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must release the player, and returning to idle must restart the same URL.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(LezginkaPlayer.player);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(URL, LezginkaPlayer.player.getCurrentMediaItem().playbackProperties.uri.toString());
        c.destroy();
        assertNull(LezginkaPlayer.player);
        // Once the service is destroyed, a finished call must no longer start playback again.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(LezginkaPlayer.player);
    }
}
