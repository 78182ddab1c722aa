package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The game's consent screen: the privacy policy and an "agree" button. Agreeing records consent
 * for the app and closes the screen.
 */
public class PrivacyActivity extends Activity {

    private static final String PREFS = "tapadn_privacy";
    private static final String KEY_CONSENT = "consent";

    public static boolean hasPrivacyConsent(Activity activity) {
        return activity != null
                && activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONSENT, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.privacy_agree).setOnClickListener(view -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_CONSENT, true).apply();
            finish();
        });
    }
}
