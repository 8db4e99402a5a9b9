/*
 * Replaces Robolectric's activity shadow so that finishAffinity and finishAndRemoveTask, besides
 * their normal work, record the activity in a shared set. TvBoxProcess.followActivities takes an
 * activity out of the set when it ends it, and then finishes every activity below it.
 */
package com.vellenix.tv.host;

import android.app.Activity;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's activity shadow, noting the activities that end their whole task (finishAffinity, finishAndRemoveTask), as Android would. */
@Implements(Activity.class)
public class TaskShadow extends ShadowActivity {
    /**
     * Compared by identity; an entry stays until followActivities removes it.
     */
    static final Set<Activity> endedTask = Collections.newSetFromMap(new IdentityHashMap<>());

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        endedTask.add(realActivity);
    }

    @Implementation
    @Override
    protected void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        endedTask.add(realActivity);
    }
}
