/*
 * The start: runs the phone's part in its host, Robolectric, against the PC at -Dhost. It links
 * the app as a user would, places the widget, then runs the jobs the app scheduled -Drounds
 * times, 10 s apart, printing the widget's rows and any notification, and saving the widget's
 * picture to target/widget.png. Run by the README with `mvn -q test -Dtest=Start`; the plain test
 * run skips it, as its name is not a test's.
 */
package app.alfred.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        link(a.get(), System.getProperty("host", "127.0.0.1:8765"));
        // The user then leaves the screen for the home screen, where the widget is.
        a.pause().stop();
        int id = place(Integer.getInteger("width", 320), Integer.getInteger("height", 480));
        for (int r = Integer.getInteger("rounds", 1); r > 0; r--) {
            jobs();
            System.out.println("Widget rows:");
            for (String row : rows(id)) {
                System.out.println("  " + row);
            }
            for (String n : told()) {
                System.out.println("Notification: " + n);
            }
            ImageView sky = view(id).findViewById(R.id.cosmos);
            try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
                ((BitmapDrawable) sky.getDrawable()).getBitmap()
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture saved to target/widget.png");
            if (r > 1) {
                Thread.sleep(10000);
            }
        }
    }

    // Types the address into the screen's field and taps Link; the screen's views have no ids.
    static void link(MainActivity a, String host) {
        ((TextView) box(a).getChildAt(0)).setText(host);
        box(a).getChildAt(1).performClick();
    }

    // The screen's views: the address field, the Link button and the line.
    static ViewGroup box(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Places the widget, then sizes it as a launcher does, in dp.
    static int place(int width, int height) {
        AppWidgetManager am = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(am).createWidget(Widget.class, R.layout.widget);
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        am.updateAppWidgetOptions(id, o);
        return id;
    }

    static View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(id);
    }

    // Each row of the widget as "name: status".
    static List<String> rows(int id) {
        List<String> out = new ArrayList<>();
        ViewGroup rows = view(id).findViewById(R.id.rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.doing)).getText());
        }
        return out;
    }

    // Each notification posted as "title: text", sorted.
    static List<String> told() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        out.sort(null);
        return out;
    }

    // Runs each job the app scheduled, as JobScheduler would, and waits for it to finish; a
    // one-off job is gone once it has run.
    static void jobs() throws Exception {
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo j : js.getAllPendingJobs()) {
            Refresh r = Robolectric.setupService(Refresh.class);
            r.onStartJob(new JobParameters(null, null, j.getId(), new PersistableBundle(), null,
                    null, 0, false, false, false, null, null, null));
            while (!shadowOf(r).getIsJobFinished()) {
                Thread.sleep(20);
            }
            if (!j.isPeriodic()) {
                js.cancel(j.getId());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
