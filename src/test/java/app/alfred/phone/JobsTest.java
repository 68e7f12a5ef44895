/*
 * Drives the app's jobs end to end under Robolectric. Each test seeds the shared preferences,
 * through link or through the screen, places a widget with Start.place and runs pending jobs with
 * Start.jobs. It then reads the widget rows, the pending job ids and the posted notifications. A
 * loopback HttpServer is started before each test and stopped after it, answering /state with the
 * body field. Job id 1 is Link's periodic refresh and id 2 its one-off refresh.
 */
package app.alfred.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// One test a job of shared/PROJECT.md, through the app's classes as Android joins them, with the
// PC served from loopback; then which chat changes notify.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    // Two kinds with two accounts each, so the next button shows.
    static final String STATE = "{\"accounts\":[{\"kind\":\"claude\"},{\"kind\":\"claude\"},"
            + "{\"kind\":\"codex\"},{\"kind\":\"codex\"}],\"chats\":["
            + "{\"id\":\"w\",\"name\":\"Build\",\"ai\":\"claude\",\"state\":\"working\",\"open\":true},"
            + "{\"id\":\"a\",\"name\":\"Plan\",\"ai\":\"codex\",\"state\":\"asking\",\"open\":true},"
            + "{\"id\":\"x\",\"name\":\"Old\",\"ai\":\"gemini\",\"state\":\"done\",\"open\":false}]}";

    /**
     * Preferences, the job scheduler and the notification manager are all reached through this one
     * Robolectric application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer pc;
    /**
     * Volatile because the server's handler thread reads this field while the test thread changes
     * it between fetches.
     */
    volatile String body; // what the PC answers; null answers 403

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and host() reads it back, so no fixed port can
        // clash.
        pc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pc.createContext("/state", x -> {
            byte[] b = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 403 with no body; a 200 declares the exact byte count.
            x.sendResponseHeaders(b == null ? 403 : 200, b == null ? -1 : b.length);
            if (b != null) {
                x.getResponseBody().write(b);
            }
            x.close();
        });
        pc.start();
    }

    @After
    public void stop() {
        pc.stop(0);
        // The flag is static, so a test that sets it would otherwise silence notifications in
        // every later test.
        MainActivity.showing = false;
    }

    String host() {
        return "127.0.0.1:" + pc.getAddress().getPort();
    }

    void link(String state) {
        // commit writes synchronously, so the values are in place before the widget or a job reads
        // them; a null state removes the key, leaving the phone linked with nothing saved.
        Link.saved(app).edit().putString("host", host()).putString("state", state).commit();
    }

    List<Integer> jobs() {
        List<Integer> ids = new ArrayList<>();
        for (JobInfo j : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            ids.add(j.getId());
        }
        // Sorted so the comparisons don't depend on the order the scheduler lists jobs in.
        ids.sort(null);
        return ids;
    }

    void tap(int id, int view) {
        Start.view(id).findViewById(view).performClick();
        // Runs the work the click posted to the main looper, so its effects are done before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkSavesTheAddressAndSchedulesRefreshes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A blank address trims to empty, so the field shows an error and nothing is saved or
        // scheduled.
        Start.link(a, " ");
        assertNotNull(((EditText) Start.box(a).getChildAt(0)).getError());
        assertNull(Link.host(app));
        assertEquals(List.of(), jobs());
        Start.link(a, host());
        assertEquals(host(), Link.host(app));
        assertEquals(List.of(1, 2), jobs());
        // Job 1 is the periodic one, at 15 minutes.
        assertEquals(15 * 60 * 1000L,
                app.getSystemService(JobScheduler.class).getPendingJob(1).getIntervalMillis());
    }

    @Test
    public void widgetShowsTheState() {
        link(STATE);
        int id = Start.place(320, 600);
        // The asking chat Plan sorts above the working chat Build, and the closed chat Old makes
        // the third row.
        assertEquals(Arrays.asList("Plan: Needs you", "Build: Working"), Start.rows(id).subList(0, 2));
        assertEquals(3, Start.rows(id).size());
        assertEquals(View.VISIBLE, Start.view(id).findViewById(R.id.refresh).getVisibility());
        // Two accounts each of claude and codex make two kinds qualify, so there is something to
        // turn to.
        assertEquals(View.VISIBLE, Start.view(id).findViewById(R.id.next).getVisibility());
        // Not linked: no refresh button, and one kind leaves nothing to turn to.
        Link.saved(app).edit().remove("host").putString("state", "{}").commit();
        Widget.drawAll(app);
        assertEquals(List.of(), Start.rows(id));
        assertEquals(View.GONE, Start.view(id).findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, Start.view(id).findViewById(R.id.next).getVisibility());
    }

    @Test
    public void nextTurnsTheSun() {
        link(STATE);
        int id = Start.place(320, 600);
        tap(id, R.id.next);
        // One tap moves the hero from claude to codex and saves it under "hero".
        assertEquals("codex", Link.saved(app).getString("hero", null));
    }

    @Test
    public void refreshSchedulesAFetchNow() {
        link(STATE);
        int id = Start.place(320, 600);
        // Placing a linked widget schedules both jobs; clearing them leaves only what the tap
        // schedules.
        app.getSystemService(JobScheduler.class).cancelAll();
        tap(id, R.id.refresh);
        assertEquals(List.of(2), jobs());
    }

    @Test
    public void placingKeepsUpOnlyOnceLinked() {
        // Unlinked, placing schedules nothing; once a host is saved, placing schedules both jobs.
        Start.place(320, 600);
        assertEquals(List.of(), jobs());
        link(null);
        Start.place(320, 600);
        assertEquals(List.of(1, 2), jobs());
    }

    @Test
    public void refreshSavesForgetsOrMarksAway() throws Exception {
        body = STATE;
        link(null);
        // Set first so the test shows a successful fetch clearing it.
        Link.saved(app).edit().putBoolean("away", true).commit();
        int id = Start.place(320, 600);
        Start.jobs();
        // Compared through org.json's own serialisation, since the saved state is the
        // re-serialised response rather than the raw body.
        assertEquals(new JSONObject(STATE).toString(), Link.saved(app).getString("state", null));
        assertTrue(Link.saved(app).getLong("at", 0) > 0);
        assertEquals(false, Link.saved(app).getBoolean("away", true));
        assertEquals(3, Start.rows(id).size());
        // The PC no longer knows this phone.
        body = null;
        Start.jobs();
        assertNull(Widget.state(app));
        assertNull(Link.host(app));
        assertEquals(List.of(), Start.rows(id));
        // The PC can't be reached.
        link(STATE);
        pc.stop(0);
        Start.jobs();
        assertTrue(Link.saved(app).getBoolean("away", false));
        // The saved state still draws its three rows while the phone is marked away.
        assertEquals(3, Start.rows(id).size());
    }

    // A state of open chats, from pairs of id (also the name) and state.
    static String chats(String... c) throws Exception {
        // Each pair becomes one open chat, so chats("a", "working") yields a single chat with id
        // and name "a"; an odd count fails on c[i + 1].
        JSONArray a = new JSONArray();
        for (int i = 0; i < c.length; i += 2) {
            a.put(new JSONObject().put("id", c[i]).put("name", c[i]).put("open", true)
                    .put("state", c[i + 1]));
        }
        return new JSONObject().put("chats", a).toString();
    }

    @Test
    public void chatChangesNotify() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        link(null);
        // link saves values but schedules nothing, so this gives Start.jobs a job to run.
        Link.keepUp(app);
        // The first fetch has nothing to compare with.
        body = chats("a", "working", "b", "working", "c", "done", "d", "asking", "e", "working");
        Start.jobs();
        assertEquals(List.of(), Start.told());
        body = chats("a", "done", "b", "out", "c", "asking", "d", "asking", "e", "working");
        Start.jobs();
        // Only changed chats notify: a went working to done, b working to out and c done to
        // asking, while d and e kept their states.
        assertEquals(List.of("a: Finished", "b: Out of usage", "c: Needs your answer"), Start.told());
        // Fetched by tag "a", the chat's id, and notification id 1.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("a", 1);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a", open.getStringExtra("id"));
    }

    @Test
    public void noNotificationWhileShowingOrWithoutPermission() throws Exception {
        link(chats("a", "working"));
        Link.keepUp(app);
        body = chats("a", "asking");
        Start.jobs();
        // Without the notification permission the change from working to asking posts nothing.
        assertEquals(List.of(), Start.told());
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Resets a to working so the next fetch sees a change again, which then stays silent only
        // because the screen is marked as showing.
        link(chats("a", "working"));
        MainActivity.showing = true;
        Start.jobs();
        assertEquals(List.of(), Start.told());
    }

    @Test
    public void tappingARowOpensThatChat() {
        link(STATE);
        int id = Start.place(320, 600);
        // Child 1 is Build, the working chat, because the asking chat Plan takes child 0.
        View row = ((android.view.ViewGroup) Start.view(id).findViewById(R.id.rows)).getChildAt(1);
        row.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("w", i.getStringExtra("id"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The screen opened by the row's intent shows the chat's name, then its kind's display
        // name and its words.
        assertEquals("Build\nClaude \u00b7 Working",
                ((TextView) Start.box(a).getChildAt(2)).getText().toString());
    }

    @Test
    public void tappingThePictureOpensTheApp() {
        int id = Start.place(320, 600);
        // Even with no link, tapping the picture starts MainActivity.
        tap(id, R.id.cosmos);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
