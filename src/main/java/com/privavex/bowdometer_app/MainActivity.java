/*
 * Acts as a launch router. It observes the current session from SessionViewModel, and when a value
 * arrives it starts SessionListActivity and finishes itself. Meanwhile it makes sure at least one
 * user row exists by inserting an empty UserModel on a background thread when the user list is
 * empty.
 */
package com.privavex.bowdometer_app;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.privavex.bowdometer_app.db.SessionModel;
import com.privavex.bowdometer_app.db.SessionViewModel;
import com.privavex.bowdometer_app.db.UserModel;
import com.privavex.bowdometer_app.db.UserViewModel;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        SessionViewModel sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
        // Observation is tied to this activity's lifecycle. Any delivered value, including null,
        // opens the list activity.
        sessionViewModel.getCurrentSession().observe(this, currentSessionObserver);

        UserViewModel userViewModel = ViewModelProviders.of(this).get(UserViewModel.class);
        new CreateEmptyUserAsyncTask(userViewModel).execute();
    }

    private Observer<SessionModel> currentSessionObserver = new Observer<SessionModel>() {
        @Override
        public void onChanged(SessionModel session) {
            Intent intent = new Intent(MainActivity.this, SessionListActivity.class);
            // With a session, its id and a current-session flag are passed on; with null, the list
            // opens without extras.
            if (session != null) {
                intent.putExtra("session_tid", session.id);
                intent.putExtra("is_current_session", true);
            }
            startActivity(intent);
            finish();
        }
    };

    private static class CreateEmptyUserAsyncTask
            extends AsyncTask<Void, Void, Void> {

        private UserViewModel userViewModel;

        CreateEmptyUserAsyncTask(UserViewModel userViewModel) {
            this.userViewModel = userViewModel;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<UserModel> userModels = userViewModel.getAll();
            // A null or empty list both lead to the insert; when users already exist, nothing is
            // done.
            if (userModels == null || userModels.size() <= 0) {
                Log.i(TAG, "Creating empty placeholder user");
                UserModel emptyUser = new UserModel();
                userViewModel.insert(emptyUser);
            }
            return null;
        }
    }
}
