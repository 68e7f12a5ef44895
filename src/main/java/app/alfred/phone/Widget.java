/*
 * Builds the home-screen widget from the saved state JSON. draw reads each widget's size options
 * and puts open chats, ordered by state, before closed chats. It then decides how many rows fit,
 * renders the cosmos bitmap through Cosmos.draw, and adds one clickable row per chat. drawAll
 * repeats this for every placed copy, and Refresh calls it after each fetch. onReceive handles the
 * two custom broadcasts that draw wires to the next and refresh buttons. onUpdate redraws, and
 * once a host is linked it schedules refreshes and fetches at once.
 */
package app.alfred.phone;

// The home-screen widget: the cosmos image with the open chats, followed by
// recently closed ones, as tappable rows beneath it.
public class Widget extends android.appwidget.AppWidgetProvider {
    private static final String REFRESH = "app.alfred.phone.REFRESH";
    private static final String NEXT = "app.alfred.phone.NEXT";

    /**
     * A missing key yields an empty string, which JSONObject rejects, so the method returns null.
     * Callers treat null as having no chats.
     */
    static org.json.JSONObject state(android.content.Context c) {
        try {
            return new org.json.JSONObject(Link.saved(c).getString("state", ""));
        } catch (Exception e) {
            return null;
        }
    }

    // Handles the widget's refresh and next-provider buttons.
    @Override
    public void onReceive(android.content.Context c, android.content.Intent i) {
        // These actions are only set on the explicit intents built in draw. Any other action falls
        // through to the normal AppWidgetProvider dispatch.
        if (REFRESH.equals(i.getAction())) {
            Link.now(c);
            return;
        }
        if (NEXT.equals(i.getAction())) {
            // Step the cosmos to the next provider and redraw at once --
            // a local change, no fetch.
            Cosmos.turn(c, state(c));
            drawAll(c);
            return;
        }
        super.onReceive(c, i);
    }

    @Override
    public void onUpdate(android.content.Context c, android.appwidget.AppWidgetManager am,
                         int[] ids) {
        // Each id is drawn from the current saved state before any new fetch completes.
        for (int id : ids) {
            draw(c, am, id);
        }
        // Once a host is linked, keep refreshing and fetch now.
        if (Link.host(c) != null) {
            Link.keepUp(c);
            Link.now(c);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(android.content.Context c, android.appwidget.AppWidgetManager am,
                                          int id, android.os.Bundle newOptions) {
        // A resize changes the size options that draw reads, so only this copy is redrawn.
        draw(c, am, id);
    }

    // Draw every placed copy.
    static void drawAll(android.content.Context c) {
        android.appwidget.AppWidgetManager am =
                android.appwidget.AppWidgetManager.getInstance(c);
        int[] ids = am.getAppWidgetIds(new android.content.ComponentName(
                c, Widget.class));
        for (int id : ids) {
            draw(c, am, id);
        }
    }

    /**
     * Working uses the accent colour from Cosmos, and each known state has its own fixed colour.
     * Any other state, including an empty one, gets the default grey.
     */
    static int colour(android.content.Context c, String state) {
        switch (state) {
            case "working":
                return Cosmos.accent(c);
            case "asking":
                return 0xFFE0A06C;
            case "done":
                return 0xFF82D3AE;
            case "out":
                return 0xFFD78C56;
            default:
                return 0xFF6A6C75;
        }
    }

    // Status text: the state of an open chat, or how long ago a closed
    // one was last active.
    static String words(org.json.JSONObject n) {
        // Closed chats show their age from the "at" millisecond timestamp. For example, 90 minutes
        // gives "1h ago" and 3000 minutes gives "2d ago". A future timestamp is clamped to "Now".
        if (!n.optBoolean("open")) {
            long mins = Math.max(0, (System.currentTimeMillis()
                    - n.optLong("at")) / 60000);
            return mins < 1 ? "Now" : mins < 60 ? mins + "m ago"
                    : mins < 1440 ? mins / 60 + "h ago" : mins / 1440 + "d ago";
        }
        switch (n.optString("state")) {
            case "asking":
                return "Needs you";
            case "working":
                // A positive "mins" value adds a running time, such as "Working 12m".
                return n.optInt("mins") > 0 ? "Working "
                        + n.optInt("mins") + "m" : "Working";
            case "out":
                return "Out of usage";
            case "done":
                return "Done";
            default:
                return "Closed";
        }
    }

    // Open chats ordered by state: asking, working, out, done.
    static java.util.List<org.json.JSONObject> chats(org.json.JSONObject s) {
        java.util.List<org.json.JSONObject> result = new java.util.ArrayList<>();
        org.json.JSONArray all = s == null ? null : s.optJSONArray("chats");
        // The outer loop fixes the order by class, and the inner loop keeps the array's order
        // within a class. Closed chats and chats in other states are left out. A null state gives
        // an empty list.
        String[] classes = {"asking", "working", "out", "done"};
        for (String want : classes) {
            for (int j = 0; all != null && j < all.length(); j++) {
                org.json.JSONObject n = all.optJSONObject(j);
                if (n != null && n.optBoolean("open") && want.equals(n.optString("state"))) {
                    result.add(n);
                }
            }
        }
        return result;
    }

    static void draw(android.content.Context c, android.appwidget.AppWidgetManager am, int id) {
        // Size the card from the widget options for the current orientation.
        android.os.Bundle opts = am.getAppWidgetOptions(id);
        boolean land = c.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Sizes are in dp. Landscape reads the maximum width and minimum height, and portrait
        // reads the reverse.
        int rawWidth = opts.getInt(land
                ? android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                : android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int rawHeight = opts.getInt(land
                ? android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // A missing value reads as 0. Anything below 60 falls back to 320 by 240.
        int avail = rawWidth < 60 ? 320 : rawWidth;      // 0 = size unknown yet
        int availH = rawHeight < 60 ? 240 : rawHeight;
        org.json.JSONObject s = state(c);

        // Open chats first, then closed ones, up to 20 rows.
        java.util.List<org.json.JSONObject> sorted = chats(s);
        // The loop stops adding closed chats at 20 rows. Open chats already in the list are never
        // trimmed.
        java.util.List<org.json.JSONObject> shown = new java.util.ArrayList<>(sorted);
        org.json.JSONArray all = s == null ? null : s.optJSONArray("chats");
        for (int j = 0; all != null && j < all.length() && shown.size() < 20; j++) {
            org.json.JSONObject n = all.optJSONObject(j);
            if (n != null && !n.optBoolean("open")) {
                shown.add(n);
            }
        }
        float density = c.getResources().getDisplayMetrics().density;
        // How many chat rows fit, and the height of the strip they take below the orbit.
        int slots = 0, strip = 0;
        // Below 200 dp wide there are no rows and no strip. When short, 240 to 299 tall fits one
        // open chat with strip 68, and shorter fits none. When tall, at 600 the target is
        // round(216) = 216, the strip is 600-44-216-134 = 206, and the slots are (206-10)/58 = 3.
        // At 400 the target is clamped to 200, the strip is 22, and no slots fit.
        if (avail >= 200) {
            if (availH < 300) {
                slots = Math.min(sorted.size(), availH < 240 ? 0 : 1);
                strip = slots > 0 ? slots * 58 + 10 : 0;
            } else {
                int orbitTarget = Math.max(200, Math.min(280, Math.round(availH * 0.36f)));
                strip = Math.max(0, availH - 44 - orbitTarget - 134);
                slots = Math.min(shown.size(), Math.min(8, Math.max(0, (strip - 10) / 58)));
            }
        }
        android.widget.RemoteViews views = new android.widget.RemoteViews(
                c.getPackageName(), R.layout.widget);
        views.setImageViewBitmap(R.id.cosmos,
                Cosmos.draw(c, avail, availH, strip, s, sorted));
        // The top padding pushes the rows below the cosmos into the strip. The dp values are
        // scaled by the display density.
        int edgePx = Math.round(8 * density);
        views.setViewPadding(R.id.rows, edgePx, Math.round((availH - strip + 6) * density),
                edgePx, Math.round(6 * density));
        // Clearing first stops repeated draws from stacking rows.
        views.removeAllViews(R.id.rows);
        // slots never exceeds the list size, so subList stays in range. The short branch caps by
        // sorted, which is a prefix of shown.
        for (org.json.JSONObject n : shown.subList(0, slots)) {
            android.widget.RemoteViews row = new android.widget.RemoteViews(
                    c.getPackageName(), R.layout.row);
            row.setTextViewText(R.id.name, n.optString("name"));
            row.setTextViewText(R.id.doing, words(n));
            // The row shows the logo of the chat's AI.
            String ai = n.optString("ai");
            // An unknown AI gets index -1, which is clamped to 0, so it takes the first name and
            // the claude logo.
            int k = Math.max(0, Cosmos.KINDS.indexOf(ai));
            row.setContentDescription(R.id.logo, Cosmos.NAMES[k]);
            row.setImageViewResource(R.id.logo, ai.equals("codex")
                    ? R.drawable.codex : ai.equals("gemini")
                    ? R.drawable.gemini : R.drawable.claude);
            if (ai.equals("codex")) {
                row.setInt(R.id.logo, "setColorFilter", 0xFFF2F2F4);
            }
            // Open rows show a state dot; closed rows hide it and fade the logo.
            if (n.optBoolean("open")) {
                row.setInt(R.id.dot, "setColorFilter", colour(c, n.optString("state")));
            } else {
                row.setViewVisibility(R.id.dot, android.view.View.GONE);
                row.setInt(R.id.logo, "setImageAlpha", 150);
            }
            // A chat waiting for an answer shows its status in the asking colour.
            if ("asking".equals(n.optString("state"))) {
                row.setTextColor(R.id.doing, colour(c, "asking"));
            }
            // Tapping a row opens that chat.
            row.setOnClickPendingIntent(R.id.row, android.app.PendingIntent.getActivity(
                    c, n.optString("id").hashCode(),
                    MainActivity.chat(c, n.optString("id"), n.optString("ai")),
                    android.app.PendingIntent.FLAG_IMMUTABLE
                            | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            // Each row's tap intent uses the hash of the chat id as its request code, so different
            // chats keep separate intents under FLAG_UPDATE_CURRENT.
            views.addView(R.id.rows, row);
        }
        // The refresh button shows once a host is linked.
        views.setViewVisibility(R.id.refresh, Link.host(c) == null
                ? android.view.View.GONE : android.view.View.VISIBLE);
        // The next button needs room and at least two providers to turn between.
        views.setViewVisibility(R.id.next, avail >= 200 && availH >= 170 && Cosmos.kinds(s).size() > 1
                ? android.view.View.VISIBLE : android.view.View.GONE);
        // These are explicit broadcasts to this class carrying the NEXT and REFRESH actions that
        // onReceive checks.
        views.setOnClickPendingIntent(R.id.next, android.app.PendingIntent.getBroadcast(
                c, 2, new android.content.Intent(NEXT, null, c, Widget.class),
                android.app.PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.refresh, android.app.PendingIntent.getBroadcast(
                c, 0, new android.content.Intent(REFRESH, null, c, Widget.class),
                android.app.PendingIntent.FLAG_IMMUTABLE));
        // Tapping the cosmos opens the app.
        views.setOnClickPendingIntent(R.id.cosmos, android.app.PendingIntent.getActivity(
                c, 1, new android.content.Intent(c, MainActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_IMMUTABLE));
        // This replaces the whole content of this widget copy, so every view must be set on each
        // draw.
        am.updateAppWidget(id, views);
    }
}
