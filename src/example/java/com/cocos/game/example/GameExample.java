package com.cocos.game.example;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cocos.game.PrivacyActivity;
import com.cocos.game.R;
import com.cocos.game.TapAdnBridge;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game, with the engine's part played here: its activity attaches itself to the bridge, and
 * its script asks for a rewarded ad once the player agreed to the privacy policy. The stand-in ad
 * is watched to its end and closed; what the bridge sent the script is printed.
 * Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** The game's activity, as the engine runs it. */
    public static final class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TapAdnBridge.attachActivity(this);
        }

        @Override
        protected void onDestroy() {
            TapAdnBridge.detachActivity(this);
            super.onDestroy();
        }
    }

    @Test
    public void playRewardedAd() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        System.out.println("Privacy screen: the player taps Agree");
        privacy.findViewById(R.id.privacy_agree).performClick();

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        View content = game.get().findViewById(android.R.id.content);
        System.out.println("Script: isConfigured() = " + TapAdnBridge.isConfigured()
                + ", hasRewardedSpaceId() = " + TapAdnBridge.hasRewardedSpaceId());
        System.out.println("Script: showRewardedVideoAd(\"farmland_plot\")");
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        await(() -> findText(content, "Close") != null);
        System.out.println("Rewarded ad on screen: \"" + ((TextView) findText(content,
                "Stand-in reward ad")).getText() + "\"; the player watches it to its end");
        advance(5000);
        findText(content, "Close").performClick();
        System.out.println("The player closes the ad");
        await(() -> !CocosJavascriptJavaBridge.scripts().isEmpty());
        System.out.println("Callback the bridge sent the script: " + CocosJavascriptJavaBridge.scripts().get(0));
        game.destroy();
    }
}
