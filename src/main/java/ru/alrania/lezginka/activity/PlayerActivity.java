/*
 * Shows one lezginka track's picture and title, builds its stream address from the launching
 * intent's extras, and starts or stops PlayerService to play it. The play and pause buttons share
 * one spot, and startPlayerService and stopPlayerService swap which one is visible. The static
 * isPlay flag is shared with PlayerService, which clears it when it handles the stop action. A
 * broadcast carrying MAYBE_ACTION closes this screen, and a connectivity check through NetworkUtil
 * gates every start of playback.
 */
package ru.alrania.lezginka.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.makeramen.roundedimageview.RoundedImageView;

import ru.alrania.lezginka.R;
import ru.alrania.lezginka.utilites.LezginkaPlayer;
import ru.alrania.lezginka.utilites.NetworkUtil;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Only one of these two buttons is meant to be visible at a time; the start and stop methods
     * hide one and show the other.
     */
    private ImageButton exo_play, exo_pause;
    private RoundedImageView lezginkaImg;
    private TextView txtTitle;
    private String title, img;
    private String audio;
    private int id;
    /**
     * Static, so it outlives this instance: set true on start, false on stop here, and also
     * cleared by PlayerService when it receives the stop action.
     */
    static boolean isPlay;
 /**
  * Action string that br filters on; any broadcast with this action finishes the activity.
  */
 private String MAYBE_ACTION = "MAYBE_ACTION_LEZGINKA";


    BroadcastReceiver br;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ActionBar ac = getSupportActionBar();
        ac.setHomeButtonEnabled(true);
        ac.setDisplayHomeAsUpEnabled(true);

        // All four extras are read from the launching intent; if it carries no extras bundle,
        // getExtras() returns null and these calls throw NullPointerException.
        id = this.getIntent().getExtras().getInt("id");
        title = this.getIntent().getExtras().getString("title");
        audio = this.getIntent().getExtras().getString("audio");
        img = this.getIntent().getExtras().getString("img");
        // The plain audio name becomes a full mp3 address: for a name "abc", audio is the fixed
        // base path followed by "abc.mp3", and this full value is what the service receives.
        audio = "http://media.example/for_apps_files/lezginka/audio/" + audio + ".mp3";
        Log.d("DDDDDDDDDDD", audio);
        // LezginkaPlayer.playerView is a static field, so the layout view assigned on the next
        // line replaces this new instance and is the one left shared with LezginkaPlayer.
        LezginkaPlayer.playerView = new SimpleExoPlayerView(this);
        LezginkaPlayer.playerView = findViewById(R.id.player);
        lezginkaImg = findViewById(R.id.imgLezginka);
        txtTitle = findViewById(R.id.txtTitle);
        // The picture comes from the app's assets, at images/<img>.jpg.
        Glide.with(this).load(Uri.parse("file:///android_asset/images/" + img + ".jpg")).into(lezginkaImg);
        txtTitle.setText(title);

        exo_pause = findViewById(R.id.exo_pause);
        exo_play = findViewById(R.id.exo_play);

        // Closes this screen when the matching broadcast arrives
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlayerActivity.this.finish();
            }
        };
        final IntentFilter mIntentFilter = new IntentFilter(MAYBE_ACTION);
// Registered once here and unregistered in onDestroy, so the receiver lives for the whole activity
// lifetime.
this.registerReceiver(br, mIntentFilter);

        // A status of 0 is treated as offline: playback is not started and a short toast is shown
        // instead.
        if (NetworkUtil.getConnectivityStatus(PlayerActivity.this) != 0) {
            startPlayerService();
        } else {
            Toast.makeText(this, "Нет подключения к интернету!", Toast.LENGTH_SHORT).show();
        }

        exo_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayerService();
            }
        });

        exo_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, tapping play does nothing, with no message.
                if (NetworkUtil.getConnectivityStatus(PlayerActivity.this) != 0) {

                    startPlayerService();
                }
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Sends the start action plus stream and title extras; PlayerService.onStartCommand matches
     * this exact action string to show its notification and begin playback.
     */
    public void startPlayerService() {
        Intent i = new Intent(this, PlayerService.class);
        i.putExtra(PlayerService.KEY_STREAM, audio);
        i.putExtra(PlayerService.KEY_TITLE, title);
        i.setAction("ru.alrania.lezginka.action.startforeground");
        startService(i);

        isPlay = true;

        if (exo_play.getVisibility() == View.VISIBLE) {
            exo_play.setVisibility(View.GONE);
            exo_pause.setVisibility(View.VISIBLE);
        }

    }

    /**
     * stopService destroys the service rather than delivering this intent to onStartCommand, so
     * playback ends through PlayerService.onDestroy, which stops the player.
     */
    private void stopPlayerService() {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction("ru.alrania.lezginka.action.stopforeground");
        stopService(i);

        isPlay = false;
        if (exo_pause.getVisibility() == View.VISIBLE) {
            exo_pause.setVisibility(View.GONE);
            exo_play.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each connectivity or Wi-Fi state broadcast replaces internetStatus with the current status
     * text from NetworkUtil.
     */
    private BroadcastReceiver NetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            internetStatus = NetworkUtil.getConnectivityStatusString(context);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver instance is used for both the general connectivity action and the Wi-Fi
        // state action.
        registerReceiver(NetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(NetworkChangeReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (NetworkChangeReceiver != null)
            unregisterReceiver(NetworkChangeReceiver);
        // Pairs with the registration of br in onCreate.
        unregisterReceiver(br);
    }

    /**
     * Starts empty until the first network broadcast arrives.
     */
    private String internetStatus = "";
}
