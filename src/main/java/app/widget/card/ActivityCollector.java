/*
 * Keeps a static stack of activities in push order, newest on top, and finishes them all, all but
 * one class, or all of one class. push and removeActivity keep the list in step with the
 * activities, and the other methods read the list or finish entries and drop them from it.
 */
package app.widget.card;

import android.app.Activity;

import com.heytap.widgetengine.util.WeLog;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName ActivityCollector
 */

public class ActivityCollector {

    /**
     * Shared by every method with no locking; index 0 is the oldest push and the last index is the
     * top.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void finishAll() {
        WeLog.debug("ActivityCollector", "finishAll activities = " + activities);
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared after the loop, not inside it, because removing during a for-each would throw
        // ConcurrentModificationException.
        activities.clear();
    }

    public static void finishOthers(Class clazz) {
        WeLog.debug("ActivityCollector", "finishOther..");
        // Walks from the top down so that removing index i does not shift entries still to be
        // visited; only an exact class match with clazz stays, so subclasses are finished.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() != clazz) {
                activities.remove(i);
                activity.finish();
            }
        }
    }

    public static Activity getTopActivity() {
        if(activities.size() > 0) {
            return activities.get(activities.size() -1);
        }
        // An empty stack gives null, so callers must check.
        return null;
    }

    public static void popActivity(Activity activity) {
        WeLog.debug("ActivityCollector", "start popActivity = " + activity.getClass() + ", stack size = " + activities.size());
        // Finishes every entry whose runtime class equals the argument's class, not just the given
        // instance.
        for(int i = 0; i < activities.size(); i++) {
            Activity t = activities.get(i);
            if(t.getClass() == activity.getClass()) {
                t.finish();
                activities.remove(i);
                // Steps back after a removal so the entry that slid into index i is checked; with
                // matches at 0 and 1, both are finished.
                i --;
            }
        }
        WeLog.debug("ActivityCollector", "end popActivity = " + activity.getClass() + ", stack size = " +activities.size());
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
