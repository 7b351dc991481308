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
import android.support.v7.app.ActionBar;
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
import com.privavex.bowdometer_app.db.SessionWithShotsModel;
import com.privavex.bowdometer_app.db.ShotModel;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SessionDetailsActivity extends AppCompatActivity {
	private static final String TAG = "SessionDetailsActivity";

	private TextView sessionShotCountView;
	private TextView sessionToxonScaleAverageView;
	private TextView sessionToxonScaleLowView;
	private TextView sessionToxonScaleHighView;
	private TextView sessionDurationView;
	private TextView shotListHeaderView;
	ShotListAdapter shotListAdapter;
	private Toast toast;
	private ToxonLeService bleService;

	private View.OnClickListener shotsOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The tag is the ShotModel set in onBindViewHolder, so a row is only clickable once it
			// has been bound.
			ShotModel shot = (ShotModel)v.getTag();
			showShotDetails(shot.id, shot.sessionTid);
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Log.d(TAG, "onServiceConnected()");
			// Rebuilding the menu makes onCreateOptionsMenu run again, now that bleService is set.
			bleService = ((ToxonLeService.LocalBinder) iBinder).getService();
			invalidateOptionsMenu();
		}

		@Override public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onServiceDisconnected()");
			bleService = null;
			invalidateOptionsMenu();
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE.equals(action)) {
				// -1 marks a missing extra. The status value is only used to trigger a menu
				// rebuild.
				int connectionStatus = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATUS, -1);
				if (connectionStatus != -1) {
					invalidateOptionsMenu(); // Update the connected status (menu icons)
				}
			} else if (BluetoothLeService.RESPONSE_CONNECTION.equals(action)) {
				int connectionState = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATE, -1);
				if (connectionState != -1) {
					// Only success and disconnect show a toast. Any other state is ignored.
					switch (connectionState) {
						case BluetoothLeService.CONNECTION_SUCCESS: {
							showToast("Connected");
							break;
						}

						case BluetoothLeService.CONNECTION_DISCONNECTED: {
							showToast("Disconnected");
							break;
						}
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

	private Observer<SessionWithShotsModel> sessionWithShotsObserver = new Observer<SessionWithShotsModel>() {
		@Override public void onChanged(SessionWithShotsModel sessionWithShots) {
			// A null model or a model without a session shows zeros. A model without a session
			// still updates the shot list below.
			if (sessionWithShots != null && sessionWithShots.session != null) {
				// Update the views with the session supplied by this SessionWithShotsModel
				SessionModel session = sessionWithShots.session;
				sessionShotCountView.setText(String.format(Locale.getDefault(), "%d", session.shotCount));
				sessionToxonScaleAverageView.setText(String.format(Locale.getDefault(), "%.1f", session.getToxonScaleAverage()));
				sessionToxonScaleLowView.setText(String.format(Locale.getDefault(), "%.1f", sessionWithShots.getToxonScaleLow()));
				sessionToxonScaleHighView.setText(String.format(Locale.getDefault(), "%.1f", sessionWithShots.getToxonScaleHigh()));
				int duration = session.getDurationInSeconds();
				// The duration is in whole seconds and shown as h:mm:ss, for example 3725 s gives
				// 1:02:05. The hours field is not wrapped, so 90000 s gives 25:00:00.
				sessionDurationView.setText(String.format(Locale.getDefault(), "%d:%02d:%02d", (duration / 60) / 60, (duration / 60) % 60, duration % 60));
				// With no end date the header falls back to the generic label; otherwise it shows
				// the end date.
				if (session.endDate == null) {
					shotListHeaderView.setText(R.string.shot_list_header);
				} else {
					shotListHeaderView.setText(DateFormat.format("MMM d, yyyy", session.endDate));
				}
			} else {
				// No session supplied by this SessionWithShotsModel, so set all session fields to zero
				sessionShotCountView.setText(R.string.int_zero);
				sessionToxonScaleAverageView.setText(R.string.float_zero);
				sessionToxonScaleLowView.setText(R.string.float_zero);
				sessionToxonScaleHighView.setText(R.string.float_zero);
				sessionDurationView.setText(R.string.duration_zero);
				shotListHeaderView.setText(R.string.shot_list_header);
			}

			if (sessionWithShots != null) {
				// Sort the shots in descending order (this relies on ShotModel's implementation of Comparable)
				Collections.sort(sessionWithShots.shots, Collections.<ShotModel>reverseOrder());
				shotListAdapter.setShots(sessionWithShots.shots);
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_details);

		// Without a session_tid nothing below runs: no receiver, no service binding, no views and
		// no observer. onDestroy repeats this check so it only unregisters and unbinds what was
		// set up here.
		if (!getIntent().hasExtra("session_tid")) {
			Log.w(TAG, "session_tid not specified");
			return;
		}

		// The default 0 is never used because of the check above. When is_current_session is true,
		// this ID is ignored and the current session is observed instead.
		long sessionTid = getIntent().getLongExtra("session_tid", 0);
		boolean isCurrentSession = getIntent().getBooleanExtra("is_current_session", false);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(isCurrentSession ? R.string.current_session_subtitle : R.string.session_details_subtitle);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Bind to and initialize the BLE service.
		bindService(
			new Intent(SessionDetailsActivity.this, ToxonLeService.class),
			serviceConnection,
			Context.BIND_AUTO_CREATE
		);

		// The BLE request/response broadcast filter to listen for responses and updates via BroadcastReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE);
		intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION);
		intentFilter.addAction(BluetoothLeService.RESPONSE_PAIR);
		registerReceiver(broadcastReceiver, intentFilter);

		sessionShotCountView = findViewById(R.id.session_shot_count_value);
		sessionToxonScaleAverageView = findViewById(R.id.average_toxon_scale_value);
		sessionToxonScaleLowView = findViewById(R.id.low_toxon_scale_value);
		sessionToxonScaleHighView = findViewById(R.id.high_toxon_scale_value);
		sessionDurationView = findViewById(R.id.duration_value);
		shotListHeaderView = findViewById(R.id.shot_list_header);
		RecyclerView shotListView = findViewById(R.id.shot_list_view);
		shotListAdapter = new ShotListAdapter(shotsOnClickListener);
		shotListView.setAdapter(shotListAdapter);

		SessionViewModel sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
		if (isCurrentSession) {
			// Get updates for the current session
			sessionViewModel.getCurrentSessionWithShots().observe(this, sessionWithShotsObserver);
		} else {
			// Get updates for the session specified by the given session ID
			sessionViewModel.getSessionWithShots(sessionTid).observe(this, sessionWithShotsObserver);
		}
	}

	@Override protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();

		// The receiver and service are only registered when a session was specified
		if (getIntent().hasExtra("session_tid")) {
			// These two calls must stay paired with the registerReceiver and bindService calls in
			// onCreate, under the same condition.
			unregisterReceiver(broadcastReceiver);
			unbindService(serviceConnection);
		}
	}

	// Initialize the options menu
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.session_details, menu);

		// Get the connect menu item to update it appropriately based on the BLE connection information
		MenuItem item = menu.findItem(R.id.menu_item_connect);

		// The item stays hidden until the service is bound, and again after it disconnects.
		if (bleService != null) { // Make the menu item visible only if the BLE service is available
			item.setVisible(true);

			if (!bleService.isPaired()) { // Not paired, so show the connect menu item
				item.setTitle(R.string.menu_item_connect);
			} else { // Paired, so show the connection status icon
				// When paired, only the icon changes and the title keeps the value from the
				// inflated menu.
				item.setIcon(bleService.isConnected() ?
					R.drawable.ic_bluetooth_fm_color : // Connected, so set the icon to "color"
					R.drawable.ic_bluetooth_fm_black // Not connected, so set the icon to "black"
				);
			}
		} else { // Make the menu item invisible if the BLE service isn't available
			item.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.menu_item_connect:
			// The connect item and the devices item both open the device list.
			case R.id.menu_item_devices:
				showDeviceList();
				return true;

			case R.id.menu_item_settings:
				showSettings();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showShotDetails(long shotTid, long sessionTid) {
		Intent shotDetailsIntent = new Intent(this, ShotDetailsActivity.class);
		shotDetailsIntent.putExtra("shot_tid", shotTid);
		shotDetailsIntent.putExtra("session_tid", sessionTid);
		startActivity(shotDetailsIntent);
	}

	private void showDeviceList() {
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	private void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void showToast(CharSequence text) {
		// Cancelling the previous toast stops quick connect/disconnect updates from queuing up.
		if (toast != null) {
			toast.cancel(); // Cancel any current toast
		}

		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	private static class ShotListAdapter extends RecyclerView.Adapter<ShotListAdapter.ShotViewHolder> {
		private View.OnClickListener onClickListener;

		private List<ShotModel> shots;

		/**
		 * Provide a suitable constructor (depends on the kind of dataset)
		 */
		private ShotListAdapter(View.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}

		/**
		 * The adapter keeps the caller's list rather than a copy, and redraws every row.
		 */
		private void setShots(List<ShotModel> shots) {
			this.shots = shots;
			notifyDataSetChanged();
		}

		/**
		 * Return the size of your dataset (invoked by the layout manager)
		 */
		@Override
		public int getItemCount() {
			// A null list counts as empty, so onBindViewHolder is never called before setShots.
			int itemCount = 0;

			if (shots != null) {
				itemCount = shots.size();
			}

			return itemCount;
		}

		/**
		 * Create new views (invoked by the layout manager)
		 */
		@Override public ShotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.shot_list_content, parent, false);
			// One listener is shared by every row; the clicked shot is identified by the view's
			// tag.
			itemView.setOnClickListener(onClickListener);
			return new ShotViewHolder(itemView);
		}

		/**
		 * Replace the contents of a view (invoked by the layout manager)
		 */
		@Override public void onBindViewHolder(ShotViewHolder holder, int position) {
			// Get the shot model based on the position
			ShotModel shot = shots.get(position);
			holder.countView.setText(String.format(Locale.getDefault(), "%d", shot.shotId));
			holder.toxonScaleView.setText(String.format(Locale.getDefault(), "%.1f", shot.toxonScale));
			holder.timeView.setText(DateFormat.format("h:mm:ss a", shot.date));
			holder.itemView.setTag(shot);
		}

		/**
		 * Provide a reference to the views for each data item
		 * Complex data items may need more than one view per item, and
		 * you provide access to all the views for a data item in a view holder
		 */
		private static class ShotViewHolder extends RecyclerView.ViewHolder {
			private TextView countView;
			private TextView toxonScaleView;
			private TextView timeView;

			private ShotViewHolder(View itemView) {
				super(itemView);
				// This lookup searches only the row's own views, so it does not conflict with the
				// summary view of the same ID in the activity layout.
				countView = itemView.findViewById(R.id.session_shot_count_value);
				toxonScaleView = itemView.findViewById(R.id.last_toxon_scale_value);
				timeView = itemView.findViewById(R.id.time_value);
			}
		}
	}
}
