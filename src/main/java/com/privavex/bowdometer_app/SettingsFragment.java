/*
 * Shows the preference screen from R.xml.preferences and forwards clicks on six action items to
 * one listener supplied from outside. The listener is read only in onCreatePreferences, so
 * setPreferenceClickListener must be called before the fragment creates its preferences.
 */
package com.privavex.bowdometer_app;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    private Preference.OnPreferenceClickListener preferenceClickListener;

    public SettingsFragment() {
    }

    public void setPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
        this.preferenceClickListener = listener;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // Each of these keys must exist in the XML, since the result of findPreference is used
        // without a null check.
        findPreference("preference_calibrate").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("preference_backup").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("preference_restore").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("preference_bluetooth_info").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("preference_about").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("preference_feedback").setOnPreferenceClickListener(preferenceClickListener);
    }
}
