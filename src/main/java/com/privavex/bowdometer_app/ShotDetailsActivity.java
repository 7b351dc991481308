/*
 * Shows one recorded shot together with its session's shot count and its average, lowest and
 * highest toxon scale, and lets the user step to a neighbouring shot. onCreate looks up the shot
 * either by shot_tid or by shot_id plus direction. It subscribes observers to SessionViewModel
 * LiveData that fill the text views and enable the up and down buttons. Stepping starts a fresh
 * instance of this activity and finishes the current one, so onCreate runs the lookup again each
 * time. The activity also binds ToxonLeService and listens for BluetoothLeService broadcasts,
 * rebuilding the options menu so the connect item follows the bound, paired and connected state.
 */
package com.privavex.bowdometer_app;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privavex.bowdometer_app.db.SessionModel;
import com.privavex.bowdometer_app.db.SessionViewModel;
import com.privavex.bowdometer_app.db.ShotModel;
import com.privavex.bowdometer_app.db.ShotWithSessionModel;

import java.util.Locale;

public class ShotDetailsActivity extends AppCompatActivity {

    private static final String TAG = "ShotDetailsActivity";

    private FloatingActionButton upButton;
    private FloatingActionButton downButton;

    private TextView shotIdView;
    private TextView shotCountView;
    private TextView toxonScaleView;
    private TextView toxonScaleHighView;
    private TextView toxonScaleLowView;
    private TextView toxonScaleAverageView;
    private TextView orientationView;
    private TextView timeView;
    private TextView dateView;

    /**
     * Latest value delivered by shotWithSessionObserver, possibly null; fabListener reads its shot
     * id and session tid to build the next intent.
     */
    private ShotWithSessionModel shotWithSession;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onCreateOptionsMenu hides
     * the connect item while it is null.
     */
    private ToxonLeService bleService;

    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shot_details);

        // session_tid, with either shot_tid or both shot_id and direction, must be present.
        // Otherwise the screen is left empty: no service bind, no receiver, no observers.
        if (!getIntent().hasExtra("session_tid") ||
                (!getIntent().hasExtra("shot_tid") &&
                (!getIntent().hasExtra("shot_id") ||
                !getIntent().hasExtra("direction")))) {
            Log.w(TAG, "shot_tid and/or shot_id/direction/session_tid not specified");
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.shot_details_subtitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Intent bleServiceIntent = new Intent(this, ToxonLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the binding is
        // released in onDestroy.
        bindService(bleServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE);
        filter.addAction(BluetoothLeService.RESPONSE_CONNECTION);
        filter.addAction(BluetoothLeService.RESPONSE_PAIR);
        // The receiver stays registered until onDestroy, so it also receives broadcasts while the
        // activity is in the background.
        registerReceiver(broadcastReceiver, filter);

        shotIdView = findViewById(R.id.session_id_value);
        shotCountView = findViewById(R.id.session_shot_count_value);
        toxonScaleView =  findViewById(R.id.last_toxon_scale_value);
        toxonScaleAverageView = findViewById(R.id.average_toxon_scale_value);
        toxonScaleLowView = findViewById(R.id.low_toxon_scale_value);
        toxonScaleHighView = findViewById(R.id.high_toxon_scale_value);
        orientationView = findViewById(R.id.orientation_value);
        timeView = findViewById(R.id.time_value);
        dateView = findViewById(R.id.date_value);

        upButton = findViewById(R.id.up_fab);
        upButton.setOnClickListener(fabListener);
        // Both buttons start disabled and faded until the shot observer has a shot id and a
        // session count to compare.
        updateButton(upButton, false);

        downButton = findViewById(R.id.down_fab);
        downButton.setOnClickListener(fabListener);
        updateButton(downButton, false);

        // The view model is scoped to this activity, and LiveData observed with this as owner
        // stops delivering once the activity is destroyed, so the observers are never removed by
        // hand.
        final SessionViewModel model = ViewModelProviders.of(this).get(SessionViewModel.class);

        // When shot_tid is present it wins, even if shot_id and direction are also supplied.
        if (getIntent().hasExtra("shot_tid")) {
            final long shotTid = getIntent().getLongExtra("shot_tid", 0);
            final long sessionTid = getIntent().getLongExtra("session_tid", 0);
            model.getShotWithSession(shotTid).observe(this, shotWithSessionObserver);
            model.getLowestToxonScale(sessionTid).observe(this, lowestToxonScaleObserver);
            model.getHighestToxonScale(sessionTid).observe(this, highestToxonScaleObserver);
        } else {
            // The check at the top guarantees that shot_id and direction exist here, so the 0
            // defaults are not used.
            final int shotId = getIntent().getIntExtra("shot_id", 0);
            final int direction = getIntent().getIntExtra("direction", 0);
            final long sessionTid = getIntent().getLongExtra("session_tid", 0);
            model.getShotWithSession(shotId, direction, sessionTid).observe(this, shotWithSessionObserver);
            model.getLowestToxonScale(sessionTid).observe(this, lowestToxonScaleObserver);
            model.getHighestToxonScale(sessionTid).observe(this, highestToxonScaleObserver);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // shotIdView is only set once the extras check has passed and the receiver and service
        // are registered and bound.
        if (shotIdView != null) {
            unregisterReceiver(broadcastReceiver);
            unbindService(serviceConnection);
        }
    }

    /**
     * Buttons are enabled only inside shotWithSessionObserver, after it has stored
     * shotWithSession. The listener passes +1 for up and -1 for down, and the view model query
     * resolves the neighbour.
     */
    private View.OnClickListener fabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == upButton) {
                showShotDetails(shotWithSession.shot.shotId, 1, shotWithSession.shot.sessionTid);
            } else if (v == downButton) {
                showShotDetails(shotWithSession.shot.shotId, -1, shotWithSession.shot.sessionTid);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            // The cast expects the service's LocalBinder. invalidateOptionsMenu makes
            // onCreateOptionsMenu run again, so the connect item becomes visible.
            bleService = ((ToxonLeService.LocalBinder) service).getService();
            invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            // Android calls this when the service's process goes away, not on unbindService.
            // Clearing the field hides the connect item on the next menu rebuild.
            bleService = null;
            invalidateOptionsMenu();
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE.equals(action)) {
                // -1 is the default for a missing extra, and such broadcasts are ignored. Any
                // other status value only triggers a menu refresh; the value itself is not used.
                int connectionStatus = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATUS, -1);
                if (connectionStatus != -1) {
                    invalidateOptionsMenu();
                }
            } else if (BluetoothLeService.RESPONSE_CONNECTION.equals(action)) {
                int connectionState = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATE, -1);
                if (connectionState != -1) {
                    // Only success and disconnect produce a toast. Any other state is silently ignored.
                    switch (connectionState) {
                        case BluetoothLeService.CONNECTION_SUCCESS:
                            showToast("Connected");
                            break;
                        case BluetoothLeService.CONNECTION_DISCONNECTED:
                            showToast("Disconnected");
                            break;
                    }
                }
            } else if (BluetoothLeService.RESPONSE_PAIR.equals(action)) {
                int pairState = intent.getIntExtra(BluetoothLeService.EXTRA_PAIR_STATE, -1);
                if (pairState != -1) {
                    invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * A disabled button stays on screen at 20% opacity instead of being hidden.
     */
    private void updateButton(FloatingActionButton button, boolean enable) {
        button.setEnabled(enable);
        button.setAlpha(enable ? 1f : 0.2f);
    }

    private Observer<ShotWithSessionModel> shotWithSessionObserver = new Observer<ShotWithSessionModel>() {
        @Override
        public void onChanged(@Nullable final ShotWithSessionModel shotWithSessionModel) {
            // Stored even when null, so fabListener always works from the value last delivered.
            shotWithSession = shotWithSessionModel;

            // These 0 defaults disable both buttons when the shot or session is missing: 0 < 0 and
            // 0 > 1 are both false.
            int shotId = 0;
            int shotCount = 0;

            if (shotWithSessionModel != null && shotWithSessionModel.shot != null) {
                final ShotModel shot = shotWithSessionModel.shot;
                shotId = shot.shotId;

                shotIdView.setText(String.format(Locale.getDefault(), "%d", shot.shotId));
                toxonScaleView.setText(String.format(Locale.getDefault(), "%.1f", shot.toxonScale));
                // An orientationZ of exactly 0 is treated as absent, and only two angles are
                // shown. Angles are stored in radians and converted to degrees, so an orientationX
                // of Math.PI / 2 shows as "90.000°".
                if (shot.orientationZ == 0) {
                    orientationView.setText(String.format(Locale.getDefault(),
                            "%.03f°, %.03f°",
                            shot.orientationX * 180 / Math.PI,
                            shot.orientationY * 180 / Math.PI));
                } else {
                    orientationView.setText(String.format(Locale.getDefault(),
                            "%.03f°, %.03f°, %.03f°",
                            shot.orientationX * 180 / Math.PI,
                            shot.orientationY * 180 / Math.PI,
                            shot.orientationZ * 180 / Math.PI));
                }
                // "h:mm:ss a" gives 12-hour time with an AM/PM marker, such as 3:07:09 PM.
                final CharSequence time = DateFormat.format("h:mm:ss a", shot.date);
                timeView.setText(time);
                final CharSequence date = DateFormat.format("MMM d, yyyy", shot.date);
                dateView.setText(date);
            } else {
                shotIdView.setText(R.string.int_zero);
                toxonScaleView.setText(R.string.float_zero);
                // The orientation falls back to the same int_zero resource as the shot id.
                orientationView.setText(R.string.int_zero);
                timeView.setText(R.string.time_zero);
                dateView.setText(R.string.date_zero);
            }

            if (shotWithSessionModel != null &&
                    shotWithSessionModel.session != null &&
                    shotWithSessionModel.session.size() > 0) {
                // Only the first session in the list is used for the count and the average.
                final SessionModel session = shotWithSessionModel.session.get(0);
                shotCount = session.shotCount;
                shotCountView.setText(String.format(Locale.getDefault(), "%d", session.shotCount));
                toxonScaleAverageView.setText(String.format(Locale.getDefault(), "%.1f", session.getToxonScaleAverage()));
            } else {
                shotCountView.setText(R.string.int_zero);
                toxonScaleAverageView.setText(R.string.float_zero);
            }

            // Example: shot 3 of a 5-shot session enables both buttons, shot 5 disables up, shot 1
            // disables down, and a single-shot session disables both.
            updateButton(upButton, shotId < shotCount);
            updateButton(downButton, shotId > 1);
        }
    };

    /**
     * Lowest and highest come from separate session-wide queries keyed by session_tid, not from
     * shotWithSession, so they can arrive before or after the shot itself; null shows float_zero.
     */
    private Observer<Float> lowestToxonScaleObserver = new Observer<Float>() {
        @Override
        public void onChanged(@Nullable Float value) {
            if (value == null) {
                toxonScaleLowView.setText(R.string.float_zero);
            } else {
                toxonScaleLowView.setText(String.format(Locale.getDefault(), "%.1f", value));
            }
        }
    };

    private Observer<Float> highestToxonScaleObserver = new Observer<Float>() {
        @Override
        public void onChanged(@Nullable Float value) {
            if (value == null) {
                toxonScaleHighView.setText(R.string.float_zero);
            } else {
                toxonScaleHighView.setText(String.format(Locale.getDefault(), "%.1f", value));
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is rebuilt on every invalidateOptionsMenu call, which comes from service connection
        // changes and from the connection-status and pair broadcasts.
        getMenuInflater().inflate(R.menu.shot_details, menu);

        MenuItem item = menu.findItem(R.id.menu_item_connect);
        if (bleService != null) {
            item.setVisible(true);

            // An unpaired service shows a text title. A paired one keeps the inflated title and
            // gets an icon whose colour shows whether it is connected.
            if (!bleService.isPaired()) {
                item.setTitle(R.string.menu_item_connect);
            } else {
                item.setIcon(bleService.isConnected() ? R.drawable.ic_bluetooth_fm_color
                        : R.drawable.ic_bluetooth_fm_black);
            }
        } else {
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow acts like back instead of navigating to a fixed
                // parent.
                onBackPressed();
                return true;

            case R.id.menu_item_connect:
            // The connect item and the devices item both open the same device list.
            case R.id.menu_item_devices:
                showDeviceList();
                return true;

            case R.id.menu_item_settings:
                showSettings();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The intent carries no shot_tid, so the new instance's onCreate takes the shot_id and
     * direction branch. finish() keeps repeated stepping from piling instances onto the back
     * stack.
     */
    private void showShotDetails(int shotId, int direction, long sessionTid) {
        final Intent intent = new Intent(this, ShotDetailsActivity.class);
        intent.putExtra("shot_id", shotId);
        intent.putExtra("direction", direction);
        intent.putExtra("session_tid", sessionTid);
        startActivity(intent);
        finish();
    }

    private void showDeviceList() {
        final Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
    }

    private void showSettings() {
        final Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Cancelling the previous toast keeps quick connect and disconnect messages from queuing one
     * after another.
     */
    private void showToast(CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
