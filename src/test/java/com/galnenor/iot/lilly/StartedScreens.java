/*
 * Filters Robolectric's record of started activities down to one activity class. Each method takes
 * intents off the activity's shadow queue until one names the class, and the ones it passes over
 * are removed too, so a later call never sees them again. Both return null once the queue runs
 * empty.
 */
package com.galnenor.iot.lilly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

/**
 * The screens the app started, as Robolectric records them: every start, plain or for a result,
 * lands in both of its lists, and each list hands out the newest first. So the screen a test
 * waits for is taken by its class, and those started before it are passed over.
 */
public final class StartedScreens {

    private StartedScreens() {
    }

    /** The screen of this class that was started, or null while none has been. */
    public static Intent next(Activity from, Class<? extends Activity> screen) {
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (isScreen(started, screen)) return started;
        }
        return null;
    }

    /** The screen of this class that was started for a result, or null while none has been. */
    public static ShadowActivity.IntentForResult nextForResult(Activity from, Class<? extends Activity> screen) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (isScreen(started.intent, screen)) return started;
        }
        return null;
    }

    private static boolean isScreen(Intent intent, Class<? extends Activity> screen) {
        // An intent without a component never matches; the comparison uses binary names, so a
        // nested activity class matches by its name with $.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
    }
}
