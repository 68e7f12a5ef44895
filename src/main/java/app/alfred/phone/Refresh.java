/*
 * Runs as a scheduled job that does its work on a new thread. The thread fetches state with
 * Link.ask, saves it under "state" with a timestamp in "at", and clears "away". It then lets tell
 * compare the old and new chat lists. If the host is no longer linked, the saved state is removed;
 * any other failure sets "away". In every case the widgets are redrawn from the shared preferences
 * that Widget.state reads, and jobFinished is called.
 */
package app.alfred.phone;

import android.os.Build;

// Refreshes the saved state in the background, redraws the widgets and
// notifies when an open chat starts asking, finishes or runs out of usage.
public class Refresh extends android.app.job.JobService {
    /**
     * Returning true keeps the job alive after this method returns. The thread must end it by
     * calling jobFinished.
     */
    @Override
    public boolean onStartJob(android.app.job.JobParameters p) {
        new Thread(() -> {
            android.content.Context c = getApplicationContext();
            android.content.SharedPreferences sp = Link.saved(c);
            try {
                org.json.JSONObject next = Link.ask(c);
                // The previous state is read before it is overwritten, so tell can compare against
                // what was last saved.
                String old = sp.getString("state", null);
                sp.edit().putString("state", next.toString())
                        .putLong("at", System.currentTimeMillis())
                        .putBoolean("away", false).apply();
                // No notifications are sent on the first fetch, when there is nothing to compare,
                // or while the app's screen is showing.
                if (old != null && !MainActivity.showing) {
                    tell(c, new org.json.JSONObject(old).optJSONArray("chats"),
                            next.optJSONArray("chats"));
                }
            } catch (Link.NotLinked e) {
                sp.edit().remove("state").remove("at").apply();
            } catch (Exception e) {
                sp.edit().putBoolean("away", true).apply();
            }
            Widget.drawAll(c);
            // Passing false asks for no reschedule, even after a failure.
            jobFinished(p, false);
        }).start();
        return true;
    }

    // Compares the previous and current chat lists and notifies about each
    // open chat whose state changed in a way worth telling.
    private static void tell(android.content.Context c, org.json.JSONArray old,
                             org.json.JSONArray now) {
        // A missing "chats" array on either side means there is nothing to compare.
        if (old == null || now == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;  // without the post permission a notification does nothing
        }
        android.app.NotificationManager nm = c.getSystemService(
                android.app.NotificationManager.class);
        // Creating a channel that already exists keeps the existing one, so this runs on every
        // call.
        nm.createNotificationChannel(new android.app.NotificationChannel(
                "chats", "Chats",
                android.app.NotificationManager.IMPORTANCE_DEFAULT));
        for (int i = 0; i < now.length(); i++) {
            org.json.JSONObject n = now.optJSONObject(i);
            if (n == null || !n.optBoolean("open")) {
                continue;
            }
            String id = n.optString("id");
            // An old entry matches when it has the same id or the same "was" key. If nothing
            // matches, was stays empty, so an asking chat still notifies but done and out do not.
            String key = n.optString("was", id);
            String state = n.optString("state");
            String was = "";
            for (int j = 0; j < old.length(); j++) {
                org.json.JSONObject o = old.optJSONObject(j);
                if (o != null && (o.optString("id").equals(id)
                        || o.optString("was").equals(key))) {
                    was = o.optString("state");
                    break;
                }
            }
            String msg = null;
            // Only these transitions notify: into asking from any other state, working to done,
            // and working to out. For example, asking then asking again is silent, and working
            // then working is silent.
            if (state.equals("asking") && !was.equals("asking")) {
                msg = "Needs your answer";
            } else if (was.equals("working") && state.equals("done")) {
                msg = "Finished";
            } else if (was.equals("working") && state.equals("out")) {
                msg = "Out of usage";
            }
            if (msg == null) {
                continue;
            }
            // Tapping opens Alfred on this chat.
            android.app.PendingIntent tap = android.app.PendingIntent.getActivity(
                    c, key.hashCode(), MainActivity.chat(
                            c, id, n.optString("ai")),
                    android.app.PendingIntent.FLAG_IMMUTABLE
                            | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // Tagging by key with a fixed id means a new notification for the same chat replaces
            // the earlier one. The tap intent's request code is key.hashCode(), so with
            // FLAG_UPDATE_CURRENT each chat keeps its own intent.
            nm.notify(key, 1, new android.app.Notification.Builder(c, "chats")
                    .setSmallIcon(R.drawable.alert)
                    .setColor(Cosmos.accent(c))
                    .setLargeIcon(android.graphics.drawable.Icon.createWithResource(
                            c, R.drawable.alfred))
                    .setContentTitle(n.optString("name"))
                    .setContentText(msg)
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                    .build());
        }
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters p) {
        // Returning false means a stopped job is not rescheduled; the worker thread is not
        // interrupted here.
        return false;
    }
}
