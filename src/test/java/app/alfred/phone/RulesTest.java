/*
 * Checks the rules the widget and notifications rest on by calling Cosmos and Widget directly on
 * hand-built JSON. Only the hero and row tests touch saved preferences. RulesTest reuses
 * JobsTest.chats for open chats and Start to place widgets and read their rows.
 */
package app.alfred.phone;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules the jobs rest on: which suns show, the picture's colours and times, the chats' order
// and words, and how many rows fit.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a state holding one account for each kind given, in order.
     */
    static JSONObject accounts(String... kinds) throws Exception {
        JSONArray a = new JSONArray();
        for (String k : kinds) {
            a.put(new JSONObject().put("kind", k));
        }
        return new JSONObject().put("accounts", a);
    }

    @Test
    public void twoOfAKindBeatSingles() throws Exception {
        // Two claude accounts make claude the only kind shown; the single gemini is dropped.
        assertEquals(List.of("claude"), Cosmos.kinds(accounts("gemini", "claude", "claude")));
        // With no kind doubled, each single kind shows, and the expected order differs from the
        // array order.
        assertEquals(List.of("claude", "codex", "gemini"),
                Cosmos.kinds(accounts("gemini", "codex", "claude")));
        assertEquals(List.of(), Cosmos.kinds(null));
    }

    @Test
    public void turnCyclesTheHero() throws Exception {
        JSONObject s = accounts("claude", "codex", "gemini");
        List<String> kinds = Cosmos.kinds(s);
        List<String> seen = new ArrayList<>();
        // Four turns over three kinds wrap back to the first.
        for (int i = 0; i < 4; i++) {
            seen.add(Cosmos.hero(app, kinds));
            Cosmos.turn(app, s);
        }
        assertEquals(List.of("claude", "codex", "gemini", "claude"), seen);
        // A saved kind that no longer qualifies falls back to the first; one kind doesn't turn.
        Link.saved(app).edit().putString("hero", "gemini").commit();
        // The saved gemini is not among the kinds given, so the first kind is returned.
        assertEquals("codex", Cosmos.hero(app, List.of("codex")));
        Cosmos.turn(app, accounts("codex"));
        // With one kind, turning leaves the saved hero as it was.
        assertEquals("gemini", Link.saved(app).getString("hero", null));
    }

    @Test
    public void accentFallsBackToTheDefault() throws Exception {
        assertEquals(0xFF112233, Cosmos.accent(new JSONObject("{\"colour\":\"#112233\"}")));
        // Only a six-digit colour is accepted; an eight-digit one falls back to the default, as a
        // null account does.
        assertEquals(0xFFDE7356, Cosmos.accent(new JSONObject("{\"colour\":\"#FF112233\"}")));
        assertEquals(0xFFDE7356, Cosmos.accent((JSONObject) null));
    }

    @Test
    public void leftReadsInMinutesHoursAndDays() {
        long now = System.currentTimeMillis(), m = 60000;
        // A time already past still reads 1m.
        assertEquals("1m", Cosmos.left(now - m));
        // The extra half minute keeps the delay before the call from dropping a minute; 1500
        // minutes is 25 hours, hence 1d 1h.
        assertEquals("30m", Cosmos.left(now + 30 * m + m / 2));
        assertEquals("1h 30m", Cosmos.left(now + 90 * m + m / 2));
        assertEquals("1d 1h", Cosmos.left(now + 1500 * m + m / 2));
    }

    @Test
    public void openChatsGoByStateThenArrayOrder() throws Exception {
        JSONObject s = new JSONObject(JobsTest.chats("d", "done", "o", "out", "w1", "working",
                "a", "asking", "w2", "working"));
        s.getJSONArray("chats").put(new JSONObject().put("id", "c").put("state", "asking"));
        List<String> ids = new ArrayList<>();
        for (JSONObject n : Widget.chats(s)) {
            ids.add(n.optString("id"));
        }
        // Asking comes first, then working, out and done, with equal states keeping array order;
        // chat c has no open flag and is left out.
        assertEquals(List.of("a", "w1", "w2", "o", "d"), ids);
        assertEquals(List.of(), Widget.chats(null));
    }

    @Test
    public void wordsTellStateOrAge() throws Exception {
        long now = System.currentTimeMillis();
        // Chats with an open flag read by state, and one with no state reads Closed; the others
        // read their age from at, rounded down, so 3000 minutes (50 hours) reads 2d ago.
        String[][] cases = {
                {"{\"open\":true,\"state\":\"asking\"}", "Needs you"},
                {"{\"open\":true,\"state\":\"working\",\"mins\":12}", "Working 12m"},
                {"{\"open\":true,\"state\":\"out\"}", "Out of usage"},
                {"{\"open\":true,\"state\":\"done\"}", "Done"},
                {"{\"open\":true}", "Closed"},
                {"{\"at\":" + (now + 60000) + "}", "Now"},
                {"{\"at\":" + (now - 5 * 60000) + "}", "5m ago"},
                {"{\"at\":" + (now - 90 * 60000) + "}", "1h ago"},
                {"{\"at\":" + (now - 3000 * 60000) + "}", "2d ago"}};
        for (String[] c : cases) {
            assertEquals(c[1], Widget.words(new JSONObject(c[0])));
        }
    }

    @Test
    public void rowsThatFit() throws Exception {
        // One open chat and two closed ones.
        JSONObject s = new JSONObject(JobsTest.chats("a", "asking"));
        // Two empty objects count as two closed chats.
        s.getJSONArray("chats").put(new JSONObject()).put(new JSONObject());
        Link.saved(app).edit().putString("state", s.toString()).commit();
        // Each triple is width and height in dp, then the rows expected; at 320 by 260 one row
        // fits.
        int[][] sizes = {{150, 600, 0}, {320, 200, 0}, {320, 260, 1}, {320, 400, 0}, {320, 600, 3}};
        for (int[] z : sizes) {
            // The message names the size, so a failure shows which one broke.
            assertEquals(z[0] + "x" + z[1], z[2], Start.rows(Start.place(z[0], z[1])).size());
        }
    }
}
