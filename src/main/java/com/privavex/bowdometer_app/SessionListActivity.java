/*
 * Shows the current session's summary and a list of earlier sessions, both fed by LiveData from a
 * SessionViewModel, and lets the user open a session, view a details dialog, or reset the session
 * on the device. onCreate binds ToxonLeService and registers a broadcast receiver. The service
 * connection and the broadcasts both feed updateNewSessionButton and invalidateOptionsMenu, so the
 * floating button and the connect menu item follow connection, pairing and shot-info state. The
 * activity is the click and long-click listener for the current-session view, the button and every
 * list row, and it tells rows apart by the Long tag the adapter stores on each one.
 */
package com.privavex.bowdometer_app;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.privavex.bowdometer_app.db.SessionModel;
import com.privavex.bowdometer_app.db.SessionViewModel;

import java.util.List;
import java.util.Locale;

public class SessionListActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "SessionListActivity";

    /**
     * Kept so showToast can cancel a toast that is still showing before it shows the next one.
     */
    private Toast toast;
    private View currentSessionView;
    private TextView currentSessionDateView;
    private TextView currentSessionShotCountView;
    private TextView currentSessionDurationView;
    private TextView currentSessionToxonScaleAverageView;
    private FloatingActionButton newSessionButton;

    /**
     * Latest value from the current-session LiveData. It is null until the first emission or when
     * there is no current session, and the click handlers read it.
     */
    private SessionModel currentSession;
    private SessionListAdapter previousSessionsListAdapter;

    /**
     * Set only while bound: null before onServiceConnected and after onServiceDisconnected, so
     * every use checks it first.
     */
    private ToxonLeService bleService;


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            // The cast assumes the binder is ToxonLeService.LocalBinder; any other binder would
            // throw ClassCastException here.
            bleService = ((ToxonLeService.LocalBinder) service).getService();
            updateNewSessionButton();

            // Makes onCreateOptionsMenu run again so the connect item becomes visible now that
            // bleService is set.
            invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected()");
            bleService = null;
            // Rebuilding the menu with bleService null hides the connect item again.
            invalidateOptionsMenu();
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE.equals(action)) {
                // -1 marks a missing extra, so only a real status rebuilds the menu. The other
                // branches use the same convention.
                int connectionStatus = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATUS, -1);
                if (connectionStatus != -1) {
                    invalidateOptionsMenu();
                }
            } else if (BluetoothLeService.RESPONSE_CONNECTION.equals(action)) {
                int state = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATE, -1);
                if (state != -1) {
                    // States other than success and disconnect show no toast, but they still refresh
                    // the button below.
                    switch (state) {
                        case BluetoothLeService.CONNECTION_SUCCESS:
                            showToast("Connected");
                            break;
                        case BluetoothLeService.CONNECTION_DISCONNECTED:
                            showToast("Disconnected");
                            break;
                    }

                    updateNewSessionButton();
                }
            } else if (BluetoothLeService.RESPONSE_PAIR.equals(action)) {
                int pairState = intent.getIntExtra(BluetoothLeService.EXTRA_PAIR_STATE, -1);
                if (pairState != -1) {
                    invalidateOptionsMenu();
                }
            } else if (ToxonLeService.RESPONSE_SERVICE.equals(action)) {
                int serviceState = intent.getIntExtra(ToxonLeService.EXTRA_SERVICE, -1);
                // Of all services, only the shot service refreshes the button.
                if (serviceState == ToxonLeService.SERVICE_TOXON_SHOT) {
                    updateNewSessionButton();
                }
            } else if (ToxonLeService.RESPONSE_NOTIFICATION.equals(action)) {
                int characteristic = intent.getIntExtra(ToxonLeService.EXTRA_CHARACTERISTIC_NOTIFICATION, -1);
                // Of all characteristics, only shot info refreshes the button.
                if (characteristic == ToxonLeService.NOTIFICATION_SHOT_INFO) {
                    updateNewSessionButton();
                }
            }
        }
    };

    private Observer<SessionModel> currentSessionObserver = new Observer<SessionModel>() {
        @Override
        public void onChanged(SessionModel sessionModel) {
            currentSession = sessionModel;

            // A null session resets all four fields to their zero strings instead of leaving the
            // previous session's values on screen.
            if (sessionModel == null) {
                currentSessionDateView.setText("");
                currentSessionShotCountView.setText(R.string.int_zero);
                currentSessionToxonScaleAverageView.setText(R.string.float_zero);
                currentSessionDurationView.setText(R.string.duration_zero);
            } else {
                // date
                CharSequence dateText = "";
                if (sessionModel.endDate != null) {
                    // Only the end date is shown. A session without an end date shows an empty
                    // date.
                    dateText = DateFormat.format("MMM d, yyyy", sessionModel.endDate);
                }
                currentSessionDateView.setText(dateText);

                // shot count
                currentSessionShotCountView.setText(String.format(Locale.getDefault(), "%d", sessionModel.shotCount));

                // average toxon scale
                currentSessionToxonScaleAverageView.setText(String.format(Locale.getDefault(), "%.1f", sessionModel.getToxonScaleAverage()));

                // duration
                int totalSeconds = sessionModel.getDurationInSeconds();
                // Example: 3725 seconds gives 3725/60/60 = 1, (3725/60)%60 = 62%60 = 2 and 3725%60
                // = 5, shown as "1:02:05". Hours do not wrap, so 90000 seconds shows as
                // "25:00:00".
                currentSessionDurationView.setText(String.format(
                        Locale.getDefault(),
                        "%d:%02d:%02d",
                        totalSeconds / 60 / 60,
                        (totalSeconds / 60) % 60,
                        totalSeconds % 60));
            }
        }
    };

    private Observer<List<SessionModel>> previousSessionsObserver = new Observer<List<SessionModel>>() {
        @Override
        public void onChanged(List<SessionModel> sessionModels) {
            // The adapter replaces its whole list. A null list shows zero rows through
            // getItemCount.
            previousSessionsListAdapter.setSessions(sessionModels);
        }
    };

    /**
     * Enables the button only when every condition holds: bound, connected, shot service present,
     * hasResetSession set, shot info present and valid, and sessionShotCount above zero. Any
     * failure disables it and fades it to 20% alpha. The conditions are ordered so that
     * short-circuiting guards each dereference with the null check before it.
     */
    private void updateNewSessionButton() {
        if (bleService == null || !bleService.isConnected() ||
                bleService.toxonShotService == null ||
                !bleService.toxonShotService.hasResetSession ||
                bleService.toxonShotService.shotInfo == null || !bleService.toxonShotService.shotInfo.sessionShotCountValid || bleService.toxonShotService.shotInfo.sessionShotCount <= 0) {

            newSessionButton.setEnabled(false);
            newSessionButton.setAlpha(0.2f);
        } else {
            newSessionButton.setEnabled(true);
            newSessionButton.setAlpha(1.0f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_list);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.session_list_subtitle);
        }

        // bind services
        Intent bleServiceIntent = new Intent(this, ToxonLeService.class);
        // The connection is asynchronous, so bleService stays null after this call until
        // onServiceConnected runs.
        bindService(bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE);
        filter.addAction(BluetoothLeService.RESPONSE_CONNECTION);
        filter.addAction(BluetoothLeService.RESPONSE_PAIR);
        filter.addAction(ToxonLeService.RESPONSE_SERVICE);
        filter.addAction(ToxonLeService.RESPONSE_NOTIFICATION);
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // activity's whole lifetime, including while it is in the background.
        registerReceiver(broadcastReceiver, filter);

        // current session layout
        currentSessionView = findViewById(R.id.current_session);
        currentSessionView.setOnClickListener(this);
        currentSessionView.setOnLongClickListener(this);
        currentSessionDateView = findViewById(R.id.date_value);
        currentSessionShotCountView = findViewById(R.id.session_shot_count_value);
        currentSessionToxonScaleAverageView = findViewById(R.id.average_toxon_scale_value);
        currentSessionDurationView = findViewById(R.id.duration_value);

        // previous sessions
        RecyclerView previousSessionsListView = findViewById(R.id.session_list_view);
        // The activity is passed as both the click and the long-click listener for every row.
        previousSessionsListAdapter = new SessionListAdapter(this, this);
        previousSessionsListView.setAdapter(previousSessionsListAdapter);

        // new session button
        newSessionButton = findViewById(R.id.new_session_fab);
        newSessionButton.setOnClickListener(this);

        // sessions data live data feed
        final SessionViewModel sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
        // Both observers are tied to this activity's lifecycle. LiveData delivers the latest value
        // once the activity is started and stops after it is destroyed.
        sessionViewModel.getCurrentSession().observe(this, currentSessionObserver);
        sessionViewModel.getPreviousSessions().observe(this, previousSessionsObserver);

        // handle intent parameters
        if (getIntent().hasExtra("session_tid")) {
            // Open Session Details view
            long sessionTid = getIntent().getLongExtra("session_tid", 0L);
            // A caller can start this activity with session_tid to forward straight to the details
            // screen. hasExtra has already confirmed the id is present, so its 0 default is not
            // used, while is_current_session falls back to false.
            boolean isCurrentSession = getIntent().getBooleanExtra("is_current_session", false);
            showSessionDetails(sessionTid, isCurrentSession);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // release broadcast receiver
        unregisterReceiver(broadcastReceiver);

        // release bound services
        unbindService(serviceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.session_list, menu);

        // Rebuilt on every invalidateOptionsMenu. The item is visible only while bound. When
        // unpaired it gets the connect title; when paired its icon is colored if connected and
        // black if not.
        MenuItem connectionMenuItem = menu.findItem(R.id.menu_item_connect);
        if (bleService != null) {
            connectionMenuItem.setVisible(true);

            if (!bleService.isPaired()) {
                connectionMenuItem.setTitle(R.string.menu_item_connect);
            }
            else {
                connectionMenuItem.setIcon(bleService.isConnected() ? R.drawable.ic_bluetooth_fm_color : R.drawable.ic_bluetooth_fm_black);
            }
        }
        else {
            connectionMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_item_connect:
            // Both the connect item and the devices item open the device list.
            case R.id.menu_item_devices:
                showDeviceList();
                return true;
            case R.id.menu_item_settings:
                showSettings();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity. Any view that is neither the button nor the
        // current-session view is treated as a list row.
        if (view == newSessionButton) {
            showNewSessionDialog();
        }
        else if (view == currentSessionView) {
            // A tap before the current session has loaded does nothing.
            if (currentSession != null) {
                showSessionDetails(currentSession.id, true);
            }
        }
        else {
            // The tag is the session id set in onBindViewHolder. It is unboxed to long on the
            // call, so a row without a tag would throw NullPointerException.
            Long sessionTid = (Long) view.getTag();
            showSessionDetails(sessionTid, false);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == currentSessionView) {
            // currentSession may still be null; showSessionDetailsDialog ignores null.
            showSessionDetailsDialog(currentSession);
        }
        else {
            Long sessionTid = (Long) view.getTag();
            // Looks the id up in the adapter's current list. If the list no longer contains it,
            // null comes back and no dialog appears.
            showSessionDetailsDialog(previousSessionsListAdapter.getSession(sessionTid));
        }

        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    /**
     * The reset is sent only if the service and its shot service exist when Yes is tapped.
     * Otherwise confirming does nothing and shows no message.
     */
    private void showNewSessionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset_session_dialog_title);
        builder.setMessage(R.string.reset_session_dialog_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // call ToxonShotService to reset session
                if (bleService != null &&
                        bleService.toxonShotService != null) {
                    bleService.toxonShotService.resetSession();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSessionDetails(long sessionTid, boolean isCurrentSession) {
        Intent intent = new Intent(this, SessionDetailsActivity.class);
        // Uses the same extra keys that onCreate reads, so this activity could forward to the
        // details screen in the same way.
        intent.putExtra("session_tid", sessionTid);
        intent.putExtra("is_current_session", isCurrentSession);
        startActivity(intent);
    }

    private void showSessionDetailsDialog(SessionModel session) {
        // Shows raw identifiers and timestamps. A null session shows no dialog, and a missing date
        // shows "<null>".
        if (session != null) {
            // date
            String startDateText = "<null>";
            if (session.startDate != null) {
                startDateText = (String) DateFormat.format("yyyy/MM/dd hh:mm:ss", session.startDate);
            }

            String endDateText = "<null>";
            if (session.endDate != null) {
                endDateText = (String) DateFormat.format("yyyy/MM/dd hh:mm:ss", session.endDate);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Session Details");
            // %16x prints deviceId in hexadecimal, right-aligned with spaces to at least 16
            // characters.
            builder.setMessage(
                    "Tid: " + session.id + "\n" +
                            "Id: " + session.sessionId + "\n" +
                            "Device: " + String.format(Locale.getDefault(), "%16x", session.deviceId) + "\n" +
                            "Start: " + startDateText + "\n" +
                            "End: " + endDateText);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showDeviceList() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void showToast(CharSequence message) {
        // Cancelling first stops quick connect/disconnect messages from queuing one after another.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Holds the list given by setSessions and binds one row per session. It is static, so it
     * reaches the activity only through the two listeners it receives.
     */
    private static class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.SessionViewHolder> {

        private View.OnClickListener onClickListener;
        private View.OnLongClickListener onLongClickListener;
        private List<SessionModel> sessions;

        private SessionListAdapter(View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            this.onClickListener = onClickListener;
            this.onLongClickListener = onLongClickListener;
        }

        @Override
        public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            View sessionView = layoutInflater.inflate(R.layout.session_list_content, parent, false);
            // Listeners are set once per created view rather than on every bind, because holders
            // are recycled and keep them.
            sessionView.setOnClickListener(onClickListener);
            sessionView.setOnLongClickListener(onLongClickListener);
            return new SessionViewHolder(sessionView);
        }

        @Override
        public void onBindViewHolder(final SessionViewHolder holder, int position) {
            // get session for the holder
            SessionModel session = sessions.get(position);

            // shot count
            holder.shotCountView.setText(String.format(Locale.getDefault(), "%d", session.shotCount));

            // date
            CharSequence dateText = "";
            if (session.endDate != null) {
                // Rows use the full month name, while the current-session header uses the short
                // one.
                dateText = DateFormat.format("MMMM d, yyyy", session.endDate);
            }
            holder.dateView.setText(dateText);

            // Set on every bind, so a recycled row always carries the id of the session it now
            // shows. onClick and onLongClick read this tag.
            holder.itemView.setTag(session.id);
        }

        @Override
        public int getItemCount() {
            // The list is null before the first emission. Returning 0 then keeps onBindViewHolder
            // from indexing into a null list.
            if (sessions != null) {
                return sessions.size();
            }
            else {
                return 0;
            }
        }

        private void setSessions(List<SessionModel> sessions) {
            this.sessions = sessions;
            // Redraws every row with no diffing between the old and new lists.
            notifyDataSetChanged();
        }

        /**
         * Linear scan by tid. Returns null when there is no list or no session with that tid.
         */
        SessionModel getSession(long sessionTid) {
            if (sessions != null) {
                for (SessionModel session : sessions) {
                    if (sessionTid == session.id) {
                        return session;
                    }
                }
            }

            return null;
        }

        private static class SessionViewHolder extends  RecyclerView.ViewHolder {

            private TextView shotCountView;
            private TextView dateView;

            /**
             * Looks up the same view ids as the current-session layout, but only inside this row's
             * view.
             */
            private SessionViewHolder(View view) {
                super(view);

                shotCountView = view.findViewById(R.id.session_shot_count_value);
                dateView = view.findViewById(R.id.date_value);
            }
        }
    }

}
