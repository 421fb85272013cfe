/*
 * Shows the opening animation as the whole content of a launch activity, then starts the game's
 * main activity. onCreate pins the current orientation and reads a no-sound flag from a string
 * resource, which decides whether the sound menu is shown. It then builds an OpeningAnimation
 * whose completion callback stores the music choice, starts the activity named by the g_class_name
 * string and finishes this one. The lifecycle callbacks pass pause and resume on to the
 * animation's frame timer and release the animation on destroy.
 */
package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;

public class GameOpenActivity extends Activity {

    private OpeningAnimation openingAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pins the orientation the device has now, so the screen size the animation measures in
        // its constructor holds for the whole run.
        lockOrientation();
        if (getIntent() == null) {
            return;
        }

        ResourceUtils.init(this);
        boolean soundEnabled = true;
        // A missing or empty value keeps sound on; "true" turns it off, and any other text parses
        // as false and also keeps it on.
        String noSound = ResourceUtils.getStringByName("gc_billing_is_no_sound");
        if (!TextUtils.isEmpty(noSound)) {
            soundEnabled = !Boolean.parseBoolean(noSound);
        }

        openingAnimation = new OpeningAnimation(this, soundEnabled, Utils
                .isSmallScale(), new GameInterface.AnimationCompleteCallback() {
            @Override
            public void onAnimationCompleted(boolean musicOn) {
                BillingApi.setMusicOn(musicOn);
                String className = ResourceUtils.getStringByName("g_class_name");
                Intent mainActivity = new Intent();
                // The target class name comes from a string resource and is resolved inside this
                // app's own package.
                mainActivity.setClassName(getPackageName(), className);
                GameOpenActivity.this.startActivity(mainActivity);
                GameOpenActivity.this.finish();
            }
        });

        setContentView(openingAnimation);
    }

    private void lockOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // For an undefined orientation, the current request is applied again, which leaves it
            // unchanged.
            setRequestedOrientation(getRequestedOrientation());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (openingAnimation != null) {
            openingAnimation.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (openingAnimation != null) {
            openingAnimation.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroySplash releases the bitmaps, the music player and the frame timer; the field is
        // cleared so later lifecycle calls skip the animation.
        if (openingAnimation != null) {
            openingAnimation.destroySplash();
            openingAnimation = null;
        }
    }

}
