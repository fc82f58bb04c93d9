package com.ralnorio.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ralnorio.R;
import com.ralnorio.core.Prefer;

/** The MRP settings screen (R.xml.preferences_new); Prefer reloads them when it closes. */
public class EmuPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_new);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Prefer.init(this);
    }
}
