/*
 * Draws a picture of one provider kind's accounts from a JSON state object, as a sun for the
 * active account and planets for the rest of that kind. draw is the entry point. It calls kinds
 * and hero to pick the kind, removes the sun's account from that kind's list and lays the others
 * out on an ellipse whose phase drifts with the clock. It then paints drawSky, the back planets,
 * the sun and the front planets in that order. Captions and either card (tall layout) or head
 * (shorter layout) follow. The featured kind is kept under "hero" in Link.saved preferences, which
 * turn advances and hero reads back.
 */
package app.alfred.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cosmos sky: the active account of one provider kind is the sun, with
 * its session and week meters as rings; the other accounts of that kind
 * orbit it as planets. Planets and the sun are drawn by depth, so a planet
 * passing "behind" goes under the sun and one in front goes over it.
 *
 * Everything is rendered into a bitmap at the requested size.
 */
final class Cosmos {

    /**
     * KINDS and NAMES are parallel by index: draw looks up a label with
     * NAMES[KINDS.indexOf(hero)], so both must keep the same order and length.
     */
    static final List<String> KINDS = Arrays.asList("claude", "codex", "gemini");
    static final String[] NAMES = {"Claude", "ChatGPT", "Gemini"};

    /** The state's accent colour, or a warm default when it is missing or
     *  not a #RRGGBB value. */
    static int accent(JSONObject s) {
        try {
            String hex = s == null ? "" : s.optString("colour");
            // Only a hash followed by exactly six hex digits is parsed, so eight-digit or named
            // colours, like a null state, fall through to the default.
            if (hex.matches("#[0-9a-fA-F]{6}")) return Color.parseColor(hex);
        } catch (Exception ignored) { }
        return 0xFFDE7356;
    }

    static int accent(Context c) { return accent(Widget.state(c)); }

    // ─── which kinds are worth a sun ────────────────────────────────

    /**
     * Returns a new list of account objects whose "kind" matches, in array order. A null state, a
     * missing array or non-object entries contribute nothing. Callers such as draw may remove
     * items from it.
     */
    static List<JSONObject> mine(JSONObject s, String kind) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray accounts = s == null ? null : s.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a != null && kind.equals(a.optString("kind"))) out.add(a);
        }
        return out;
    }

    /** The kinds that deserve a sun — those with ≥2 accounts if any, else
     *  every kind with at least one. Empty when there are no accounts. */
    static List<String> kinds(JSONObject s) {
        // Example: two claude accounts and one gemini give several [claude] and singles [claude,
        // gemini], so only claude is returned. With one of each kind, several stays empty and
        // all three are returned, in KINDS order.
        List<String> several = new ArrayList<>();
        List<String> singles = new ArrayList<>();
        for (String k : KINDS) {
            int n = mine(s, k).size();
            if (n > 1) several.add(k);
            if (n > 0) singles.add(k);
        }
        return several.isEmpty() ? singles : several;
    }

    /** The sun the cosmos shows: the saved kind if it's still in the sky,
     *  else the first of the suns-worth-showing. */
    static String hero(Context c, List<String> kinds) {
        // A saved kind that no longer qualifies, or none at all, falls back to the first
        // qualifying kind. An empty list yields "claude", so callers always get a key from KINDS.
        String saved = Link.saved(c).getString("hero", "");
        if (kinds.contains(saved)) return saved;
        return kinds.isEmpty() ? "claude" : kinds.get(0);
    }

    /** Step to the next sun in the sky (cycles; with fewer than two suns
     *  there is nothing to turn to). */
    static void turn(Context c, JSONObject s) {
        List<String> kinds = kinds(s);
        if (kinds.size() < 2) return;
        // Example: kinds [claude, codex, gemini] with hero gemini gives i = 2, and (2 + 1) % 3 = 0
        // saves claude. apply writes asynchronously, and the next draw reads the new value through
        // hero.
        int i = kinds.indexOf(hero(c, kinds));
        Link.saved(c).edit().putString("hero", kinds.get((i + 1) % kinds.size())).apply();
    }

    // ─── the render ─────────────────────────────────────────────────

    /** Draw the sky at the requested size, rasterized at the display
     *  density but capped at 1400 px on the longer side. */
    static Bitmap draw(Context c, int reqW, int reqH, int pad, JSONObject s,
                       List<JSONObject> chats) {
        float density = c.getResources().getDisplayMetrics().density;
        // The cap only applies when it is below the density. Example: density 3 and a 600x300
        // request give min(3, 2.33) = 2.33 and a 1400x700 bitmap. After canvas.scale, all later
        // coordinates are in request units.
        float scale = Math.min(density, 1400f / Math.max(reqW, reqH));
        int w = Math.round(reqW * scale), h = Math.round(reqH * scale);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.scale(scale, scale);

        // the system
        List<String> kinds = kinds(s);
        String hero = hero(c, kinds);
        List<JSONObject> worlds = mine(s, hero);
        JSONObject mine = null;
        // The sun is the first account flagged active, else the first of the kind. Removing it
        // leaves only the other accounts as planets. With no accounts mine stays null, and
        // removing null leaves the empty list unchanged.
        for (JSONObject m : worlds) if (m.optBoolean("active")) { mine = m; break; }
        if (mine == null && !worlds.isEmpty()) mine = worlds.get(0);
        worlds.remove(mine);

        // compact = no title and no captions; tall = the card slab below the
        // sky; pad > 0 leaves a strip at the bottom under a hairline.
        boolean compact = reqW < 200 || reqH < 170;
        // The "away" flag fades the sun's logo and switches the status text to the unreachable
        // wording.
        boolean offline = Link.saved(c).getBoolean("away", false);
        boolean tall = !compact && reqH >= 300;
        float card = tall ? 134f : 0;                     // the usage slab
        float titleH = compact ? 0 : (tall ? 44 : 46);
        // Example: reqH 400 and pad 0 is tall, so card 134, titleH 44 and sky 400 - 44 - 134 =
        // 222. The centre then sits at cy = 44 + 111 = 155.
        float sky = reqH - pad - titleH - card;
        float cx = reqW / 2f;
        float cy = titleH + sky / 2f;

        // sun radius — room for the corona and its two meter rings
        float sun = tall ? Math.min(0.2f * sky, 0.12f * reqW)
                         : Math.min(0.25f * sky, 0.16f * reqW);
        // The result is clamped to 22..54 when tall and 22..72 otherwise. Example: sky 222 and
        // reqW 360 give min(44.4, 43.2) = 43.2, which the clamp keeps.
        sun = Math.max(22f, Math.min(sun, tall ? 54f : 72f));

        // star field
        drawSky(canvas, reqW, reqH, cx, cy, sun, accent(s));

        // the ellipse the planets tumble on
        float ax = Math.min(reqW * (tall ? 0.34f : 0.40f), 230f);
        // ay is at least three quarters of the sun radius and at most half of ax. Example (tall,
        // reqW 360, sun 43.2): ax = 122.4 and ay = max(32.4, min(57.7, 61.2)) = 57.7.
        float ay = Math.max(sun * 0.75f, Math.min(sky * (tall ? 0.26f : 0.3f), ax * 0.5f));

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!worlds.isEmpty()) {
            // three hairlines of tumble path — texture, not track
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            // A 0.1 dash with round caps paints dots 5.5 apart. The loop runs for k = 0.94, 1.00
            // and 1.06 before passing 1.08.
            p.setStrokeWidth(1.3f); p.setPathEffect(new DashPathEffect(new float[]{0.1f, 5.5f}, 0));
            p.setColor(0x885D7A74);
            for (float k = 0.94f; k < 1.08f; k += 0.06f)
                canvas.drawOval(cx - ax * k, cy - ay * k, cx + ax * k, cy + ay * k, p);
        }

        // the tumble — uniform angular slots from a slowly drifting phase, so
        // neighbours never touch; the 3D read is the size scaling below
        // ("near" planets larger)
        List<Planet> planets = new ArrayList<>();
        // Elapsed minutes / 240 turns, so the whole orbit makes one revolution every 240 minutes
        // and planets move between renders.
        double phase = (System.currentTimeMillis() / 60000.0) * Math.PI * 2 / 240.0;
        for (int i = 0, n = worlds.size(); i < n; i++) {
            Planet pl = new Planet();
            pl.account = worlds.get(i);
            // Slots are spaced 2π/n apart from the shared phase. sin gives the depth and vertical
            // offset, so a planet lower on screen is nearer the front.
            double a = phase + i * Math.PI * 2 / n;
            pl.depth = Math.sin(a); // +1 = front (lower orbit), -1 = back
            pl.x = cx + (float) Math.cos(a) * ax;
            pl.y = cy + (float) pl.depth * ay;
            pl.active = pl.account.optBoolean("active");
            pl.ready = pl.account.optBoolean("ready");
            // Base size is the smallest of 0.42×sun and 19 (15 when more than six planets), with a
            // floor of 9. It is then scaled by 0.78 at the back to 1.06 at the front. Example: sun
            // 43.2 gives base 18.1, so 19.2 in front and 14.1 behind.
            pl.radius = Math.max(9f, Math.min(sun * 0.42f, n > 6 ? 15f : 19f)) * (float) (pl.depth * 0.14 + 0.92);
            // An empty or malformed "tint" makes parseColor throw, so the fallback colour is used.
            try { pl.tint = Color.parseColor(pl.account.optString("tint")); }
            catch (Exception e) { pl.tint = 0xFFA8CCFF; }
            planets.add(pl);
        }
        // Sorting by ascending depth is the painter's order. Back planets go under the sun's rings
        // and logo, and front ones (depth 0 counts as front) go over them.
        Collections.sort(planets, (a, b) -> Double.compare(a.depth, b.depth));
        for (Planet pl : planets) if (pl.depth < 0) planet(canvas, pl); // back planets first…
        sun(c, canvas, cx, cy, sun, mine, offline);
        for (Planet pl : planets) if (pl.depth >= 0) planet(canvas, pl); // …front planets over the corona

        // Compact sizes skip all text: no captions, title, card or head.
        if (!compact) {
            float bottom = titleH + sky;
            names(canvas, planets, reqW, titleH, bottom, cx, cy, sun);
            // Non-tall layouts call head at the top instead, with worlds passed as null, so head
            // leaves out reset times and its accounts summary line.
            if (tall) {
                // the usage slab below the sky
                Paint slab = new Paint();
                slab.setColor(0xFF131416); canvas.drawRect(0, bottom, reqW, reqH, slab);
                slab.setColor(0x22FFFFFF); canvas.drawRect(0, bottom, reqW, bottom + 0.8f, slab);
                // The kind's name is used as the title only when more than one kind qualifies.
                title(c, canvas, kinds.size() > 1 ? NAMES[KINDS.indexOf(hero)] : "Your AI system");
                canvas.save();
                canvas.translate(0, bottom + 18);
                // card gets the full list for the kind (the sun included, since worlds had it
                // removed), translated 18 units below the sky. A null state is passed as the fresh
                // flag.
                card(c, canvas, reqW, mine, hero, mine(s, hero), offline, s == null);
                canvas.restore();
            } else head(c, canvas, reqW, mine, kinds.size() > 1 ? NAMES[KINDS.indexOf(hero)] : null,
                    chats, offline, s == null, null);
        }
        // The hairline is inset 16 on each side and sits at the top of the bottom padding strip.
        if (pad > 0) { // hairline above the bottom padding
            Paint line = new Paint();
            line.setColor(0x22FFFFFF);
            canvas.drawRect(16, reqH - pad, reqW - 16, reqH - pad + 0.8f, line);
        }
        return bmp;
    }

    // ─── layers ─────────────────────────────────────────────────────

    private static void drawSky(Canvas canvas, int w, int h, float cx, float cy,
                                float sun, int accent) {
        canvas.drawColor(0xFF0F1013);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // deterministic stars (fixed seed, stable between renders)
        glow(canvas, p, w * 0.1f, h * 0.05f, w * 0.6f, 0x55281A42); // a faint nebula off-axis
        // Keeps the accent's RGB but forces alpha 0x48 for the bloom around the sun.
        glow(canvas, p, cx, cy, sun * 3.4f, 0x48000000 | (accent & 0x00FFFFFF)); // the accent bloom
        // A fixed seed reproduces the same stars at the same size on every render. The count is
        // one per 1500 square units, e.g. 96 for 360x400, with alpha 40..169.
        Random rnd = new Random(7);
        int stars = (w * h) / 1500;
        for (int i = 0; i < stars; i++) {
            int a = 40 + rnd.nextInt(130);
            p.setColor((a << 24) | 0x00E6ECFF);
            float x = rnd.nextFloat() * w, y = rnd.nextFloat() * h;
            canvas.drawCircle(x, y, 0.35f + rnd.nextFloat() * 0.6f, p);
        }
    }

    private static void glow(Canvas canvas, Paint p, float x, float y, float r, int color) {
        p.setColor(Color.WHITE);
        // The gradient fades from the colour to the same RGB at zero alpha. The paint is set to
        // opaque white so its own alpha does not scale the shader. The shader is cleared
        // afterwards so later draws with p are unaffected.
        p.setShader(new RadialGradient(x, y, r, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, r, p);
        p.setShader(null);
    }

    private static void sun(Context c, Canvas canvas, float cx, float cy, float r,
                            JSONObject a, boolean offline) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        // two concentric usage meters around the body: session (live) + week
        float stroke = Math.max(2.6f, r * 0.085f);
        p.setStrokeWidth(stroke);
        String[] win = {"session", "week"};
        int[] tint = {accent(c), 0xFFB6A6F3};
        for (int i = 0; i < 2; i++) {
            float ring = r - i * (stroke * 1.55f);
            RectF oval = new RectF(cx - ring, cy - ring, cx + ring, cy + ring);
            p.setColor(0x26FFFFFF);
            canvas.drawOval(oval, p);
            JSONObject w = a == null ? null : a.optJSONObject(win[i]);
            // pct is capped at 100. The arc starts at 12 o'clock and sweeps pct × 3.6 degrees
            // clockwise, so 25 gives 90° and 100 a full circle. Zero or a missing window draws
            // only the track.
            float pct = w == null ? 0 : (float) Math.min(100, w.optDouble("pct", 0));
            p.setColor(tint[i]);
            if (pct > 0) canvas.drawArc(oval, -90f, pct * 3.6f, false, p);
        }
        // the provider mark as the centre
        logo(c, canvas, a == null ? "" : a.optString("kind"), cx, cy, r * 0.46f, offline);
    }

    private static void logo(Context c, Canvas canvas, String kind, float cx, float cy,
                             float size, boolean faded) {
        // Any other kind, including the empty string used by title, maps to the alfred drawable.
        int res = kind.equals("claude") ? R.drawable.claude
                : kind.equals("codex") ? R.drawable.codex
                : kind.equals("gemini") ? R.drawable.gemini
                : R.drawable.alfred;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false; // decode without density scaling
        Bitmap bmp = BitmapFactory.decodeResource(c.getResources(), res, opt);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the codex mark's shape alpha but paints it in one fixed colour.
        if (kind.equals("codex")) bp.setColorFilter(
                new PorterDuffColorFilter(0xFFF2F2F4, PorterDuff.Mode.SRC_IN));
        // Faded logos draw at alpha 110 of 255.
        if (faded) bp.setAlpha(110);
        if (bmp != null) canvas.drawBitmap(bmp, null,
                new RectF(cx - size, cy - size, cx + size, cy + size), bp);
    }

    private static void title(Context c, Canvas canvas, String text) {
        // The kind-less app mark at the top left, with the title text starting right of it at x
        // 52.
        logo(c, canvas, "", 30, 24, 13, false);
        Paint p = text(15f, Color.WHITE, true);
        canvas.drawText(text, 52, 29, p);
    }

    /** The tall layout's usage slab — account name, a status line, and the
     *  session and week meters with their reset times. */
    private static void card(Context c, Canvas canvas, float w, JSONObject mine, String hero,
                             List<JSONObject> worlds, boolean offline, boolean fresh) {
        TextPaint ink = text(15f, Color.WHITE, true), dim = text(12f, 0xFFB4B6BD, false);
        logo(c, canvas, hero, 29, 26, 12, offline);
        // The label prefers "email", falls back to "name", and is ellipsized to leave 140 units of
        // room.
        String name = mine == null ? "Your AI system" : mine.optString("email", mine.optString("name"));
        canvas.drawText(TextUtils.ellipsize(name, ink, w - 140, TextUtils.TruncateAt.END).toString(), 50, 25, ink);
        String status;
        int dotColour = 0; // a leading status dot colour, 0 = none
        // With no state yet, the text depends on whether a host is linked and whether the link is
        // away. When offline with data, the time of the last save under "at" is shown.
        if (fresh) { status = Link.host(c) == null ? "Open Alfred to link this phone" : offline ? "Can\u2019t reach your PC" : "Getting the latest\u2026"; }
        else if (offline) { status = "Can\u2019t reach your PC \u00b7 as of " + DateFormat.getTimeFormat(c).format(new Date(Link.saved(c).getLong("at", 0))); dim.setColor(0xFFE0A06C); }
        else {
            dotColour = 0xFFE0A06C;
            int others = 0, ready = 0;
            // Others are counted by reference against the sun account. Example: three accounts of
            // the kind, two others of which one is ready, gives "1 of 2 others ready".
            for (JSONObject o : worlds) if (o != mine) { others++; if (o.optBoolean("ready")) ready++; }
            status = others > 0 ? ready + " of " + others + (others == 1 ? " other" : " others") + " ready"
                    : mine != null && mine.optBoolean("ready") ? "Ready" : "At its limit";
            // The dot takes the second colour when any other account is ready, or when the sun has
            // no peers and is itself ready. Otherwise it keeps the first colour.
            if (ready > 0 || (others == 0 && mine != null && mine.optBoolean("ready"))) dotColour = 0xFF82D3AE;
        }
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textIndent = 50;
        if (dotColour != 0) { dot.setColor(dotColour); canvas.drawCircle(54, 40, 3.5f, dot); textIndent = 63; }
        canvas.drawText(TextUtils.ellipsize(status, dim, w - 150, TextUtils.TruncateAt.END).toString(), textIndent, 44, dim);
        // The meters are skipped when there is no account or no data yet.
        if (mine == null || fresh) return;

        // the meters, side by side
        boolean spent = mine.optJSONObject("week") != null && mine.optJSONObject("week").optDouble("pct") >= 100;
        String[][] windows = {{"session", "5h"}, {"week", "7d"}};
        int[] tints = {accent(c), 0xFFB6A6F3};
        // Two lanes split the width minus 32 margin and an 18 gap. Example: w 360 gives cardW 328
        // and lane 155.
        float cardW = w - 32, gap = 18, lane = (cardW - gap) / 2;
        for (int i = 0; i < 2; i++) {
            JSONObject win = "session".equals(windows[i][0]) && spent ? null : mine.optJSONObject(windows[i][0]);
            float colX = 16 + i * (lane + gap);
            Paint label = text(12f, 0xFFA9ABB3, false), num = text(12f, Color.WHITE, true);
            canvas.drawText(windows[i][1], colX, 76, label);
            String pct = win == null ? "–" : Math.round(win.optDouble("pct", 0)) + "%";
            float numW = num.measureText(pct);
            // The bar starts 22 in from the column, after the "5h"/"7d" label, and ends 8 before
            // the right-aligned percentage.
            float barX = colX + 22, barW = lane - 22 - numW - 8;
            Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
            track.setColor(0x24FFFFFF);
            canvas.drawRoundRect(new RectF(barX, 70, barX + barW, 74.5f), 3, 3, track);
            if (win != null && win.optDouble("pct", 0) > 0) {
                // The fill switches to a separate colour at 100% or more and is capped at the full
                // bar width.
                track.setColor(win.optDouble("pct") >= 100 ? 0xFFF07B78 : tints[i]);
                canvas.drawRoundRect(new RectF(barX, 70, barX + barW * (float) Math.min(1, win.optDouble("pct") / 100), 74.5f), 3, 3, track);
            }
            canvas.drawText(pct, colX + lane - numW, 76, num);
            // Empty when the reset time is absent (optLong gives 0) or already past.
            String resets = win == null ? "Unavailable" : win.optLong("reset") > System.currentTimeMillis() ? "Resets in " + left(win.optLong("reset")) : "";
            canvas.drawText(resets, colX, 94, label);
        }
    }

    /**
     * Per-planet layout that draw computes and both planet and names read. depth is in -1..1.
     */
    private static final class Planet {
        JSONObject account; float x, y, radius; int tint; double depth; boolean active, ready;
    }

    private static void planet(Canvas canvas, Planet pl) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ready = solid rim; not ready = dulled, dashed rim
        int ring = pl.ready ? pl.tint : dull(pl.tint);
        if (pl.active) { // the active account gets a soft halo in its tint
            // ANDing with 0x66FFFFFF keeps the tint's RGB and lowers an opaque alpha to 0x66 for
            // the blurred halo.
            p.setColor(pl.tint & 0x66FFFFFF);
            p.setMaskFilter(new BlurMaskFilter(pl.radius * 0.5f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(pl.x, pl.y, pl.radius * 1.3f, p);
            p.setMaskFilter(null);
        }
        // the dark body
        p.setColor(0xFF1D1E27); canvas.drawCircle(pl.x, pl.y, pl.radius, p);
        // what's left, filled bottom-up — with no "left" value, a full disc
        // when ready and an empty one otherwise
        double pct = pl.account.isNull("left") ? (pl.ready ? 100 : 0) : pl.account.optDouble("left", 0);
        canvas.save();
        Path disc = new Path(); disc.addCircle(pl.x, pl.y, pl.radius, Path.Direction.CW);
        canvas.clipPath(disc);
        // The fill uses the rim colour at alpha 0xA6.
        p.setColor(0xA6FFFFFF & ring);
        canvas.drawRect(pl.x - pl.radius, pl.y + pl.radius - (float) pct / 100 * pl.radius * 2,
                pl.x + pl.radius, pl.y + pl.radius, p);
        // a dim surface shading so the disc carries 3D
        p.setColor(Color.WHITE); p.setShader(new RadialGradient(pl.x - pl.radius * 0.36f, pl.y - pl.radius * 0.48f,
                pl.radius * 1.1f, 0x50FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(pl.x, pl.y, pl.radius, p); p.setShader(null);
        canvas.restore();
        // the rim
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(ring);
        // Only non-ready planets get the dashed rim. A ready planet draws a solid stroke.
        if (!pl.ready) p.setPathEffect(new DashPathEffect(new float[]{2.6f, 2.2f}, 0));
        canvas.drawCircle(pl.x, pl.y, pl.radius, p);
        Paint letter = text(pl.radius * 0.85f, Color.WHITE, true);
        letter.setTextAlign(Paint.Align.CENTER);
        String n = pl.account.optString("name");
        // The first character of the name, upper-cased, or "?" when the name is empty.
        canvas.drawText(n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase(), pl.x,
                pl.y + pl.radius * 0.3f, letter);
    }

    private static int dull(int c) { // a desaturated rim for planets that aren't ready
        // Each channel becomes one third of itself plus two thirds of the channel average, with
        // alpha forced opaque. Example: 0xFFFF0000 gives gray 85, so r = (255 + 170) / 3 = 141 and
        // g = b = 56.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int gray = (r + g + b) / 3;
        int s = gray * 2;
        return 0xFF000000 | (((r + s) / 3) << 16) | (((g + s) / 3) << 8) | ((b + s) / 3);
    }

    private static TextPaint text(float px, int color, boolean medium) {
        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // The medium flag picks the "sans-serif-medium" family. The shadow on every text paint
        // lets text read over stars without a background box.
        t.setTextSize(px); t.setColor(color); t.setTypeface(Typeface.create("sans-serif" + (medium ? "-medium" : ""), Typeface.NORMAL));
        t.setShadowLayer(2.5f, 0, 0.6f, Color.BLACK); // legibility without a box
        return t;
    }

    /** Name and note captions for the planets, placed below or above each
     *  one where they clear the sun, the planets and earlier captions. */
    private static void names(Canvas canvas, List<Planet> planets, float w, float minY,
                              float maxY, float cx, float cy, float sun) {
        // The sun's box and every planet's box are reserved first, so captions cannot land on a
        // body.
        List<RectF> taken = new ArrayList<>();
        taken.add(new RectF(cx - sun, cy - sun, cx + sun, cy + sun));
        for (Planet pl : planets) taken.add(new RectF(pl.x - pl.radius, pl.y - pl.radius, pl.x + pl.radius, pl.y + pl.radius));
        List<Planet> order = new ArrayList<>(planets);
        // The active planet is placed first, then planets from front to back. Earlier captions
        // take the free spots.
        Collections.sort(order, (a, b) -> a.active != b.active ? (a.active ? -1 : 1) : Double.compare(b.depth, a.depth));
        for (Planet pl : order) {
            TextPaint nameP = text(10.5f, Color.WHITE, true), noteP = text(9.5f, pl.active ? 0xFF8FC1F7 : 0xFFC9C3CC, false);
            String name = TextUtils.ellipsize(pl.account.optString("name"), nameP, 84, TextUtils.TruncateAt.END).toString();
            String note = pl.account.optString("note");
            float wText = Math.max(nameP.measureText(name), noteP.measureText(note));
            // The caption centre is clamped so the text stays at least 6 units inside both edges.
            float cxPill = Math.max(wText / 2 + 6, Math.min(w - wText / 2 - 6, pl.x));
            // Each caption box is 24 tall. The above position starts 27 over the planet's top,
            // leaving a 3-unit gap like the one below.
            float top = pl.y + pl.radius + 3, above = pl.y - pl.radius - 27;
            // the front of the orbit reads under; the back over
            float[] cands = pl.depth >= 0 ? new float[]{top, above} : new float[]{above, top};
            for (float t : cands) {
                RectF box = new RectF(cxPill - wText / 2, t, cxPill + wText / 2, t + 24);
                // A box that pokes past the title line (4 of slack) or the sky bottom (2), or
                // overlaps anything placed, is rejected. If both positions fail, the planet gets
                // no caption.
                if (box.top < minY - 4 || box.bottom > maxY - 2 || hits(box, taken)) continue;
                taken.add(box);
                nameP.setTextAlign(Paint.Align.CENTER); noteP.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(name, cxPill, t + 10, nameP);
                canvas.drawText(note, cxPill, t + 21, noteP);
                break;
            }
        }
    }

    private static boolean hits(RectF box, List<RectF> taken) {
        // RectF.intersects needs real overlap, so boxes that only share an edge do not count as
        // hits.
        for (RectF t : taken) if (RectF.intersects(box, t)) return true;
        return false;
    }

    static String left(long resetAt) { // time until resetAt as a short duration, at least 1m
        // Whole minutes are truncated and floored at 1, so a past time reads "1m". Example: 90
        // gives "1h 30m", and 1500 gives "1d 1h".
        long m = Math.max(1, (resetAt - System.currentTimeMillis()) / 60000);
        return m < 60 ? m + "m" : m >= 1440 ? (m / 1440) + "d " + ((m % 1440) / 60) + "h" : (m / 60) + "h " + (m % 60) + "m";
    }

    private static void head(Context c, Canvas canvas, float w, JSONObject mine, String label,
                             List<JSONObject> chats, boolean offline, boolean fresh, List<JSONObject> worlds) {
        TextPaint ink = text(14.5f, Color.WHITE, true), dim = text(11.5f, 0xFFB4B6BD, false);
        // With an account, the heading is its name, prefixed by the kind label when one is given.
        // Without one, it is the kind label or a generic heading.
        String heading = mine == null
                ? (label == null ? "Your AI system" : label)
                : (label == null ? "" : label + " \u00b7 ") + mine.optString("name");
        String sub;
        if (fresh) { sub = Link.host(c) == null ? "Open Alfred to link this phone" : offline ? "Can\u2019t reach your PC" : "Getting the latest\u2026"; }
        else if (offline) { sub = "Can\u2019t reach your PC \u00b7 as of " + DateFormat.getTimeFormat(c).format(new Date(Link.saved(c).getLong("at", 0))); dim.setColor(0xFFE0A06C); }
        else {
            StringBuilder line = new StringBuilder();
            String[][] windows = {{"session", "5 h"}, {"week", "7 d"}};
            for (String[] win : windows) {
                JSONObject window = mine == null ? null : mine.optJSONObject(win[0]);
                if (window == null) continue;
                // Each window present adds "5 h 40% used"-style text, separated by a middle dot.
                // Missing windows are skipped.
                line.append(line.length() > 0 ? " \u00b7 " : "").append(win[1]).append(' ')
                        .append(Math.round(window.optDouble("pct", 0))).append("% used");
                // reset times are only listed when a worlds list is given
                if (worlds != null && window.optLong("reset") > System.currentTimeMillis())
                    line.append(", resets ").append(left(window.optLong("reset")));
            }
            int asking = 0, working = 0;
            // These counts cover every open chat passed in, not just the hero kind's. Any "asking"
            // chat takes precedence over "working" in the prefix.
            for (JSONObject a : chats) { if ("asking".equals(a.optString("state"))) asking++; if ("working".equals(a.optString("state"))) working++; }
            if (asking > 0) { line.insert(0, asking + (asking == 1 ? " needs you" : " need you") + (line.length() > 0 ? " \u00b7 " : "")); dim.setColor(0xFFE0A06C); }
            else if (working > 0) line.insert(0, working + " working" + (line.length() > 0 ? " \u00b7 " : ""));
            // When no window or activity text was built, the line reads "Ready".
            sub = line.length() > 0 ? line.toString() : "Ready";
        }
        // leave room on the right, more of it when a kind name is shown
        float right = w - (label == null ? 64 : 104);
        canvas.drawText(TextUtils.ellipsize(heading, ink, right, TextUtils.TruncateAt.END).toString(), 16, 24, ink);
        canvas.drawText(TextUtils.ellipsize(sub, dim, right, TextUtils.TruncateAt.END).toString(), 16, 40, dim);

        // The summary needs a worlds list with more than one account and current data.
        if (worlds != null && !fresh && !offline && worlds.size() > 1) { // one summary line for all the accounts
            int ready = 0; long soonest = 0;
            for (JSONObject a : worlds) {
                if (a.optBoolean("ready")) { ready++; continue; }
                if (a.optBoolean("expired")) continue;
                JSONObject week = a.optJSONObject("week"), session = a.optJSONObject("session");
                // Ready accounts are counted, and expired ones are skipped. The others come back
                // at the week's reset when the week is spent, otherwise at the session's reset,
                // and the earliest future time wins. Example: resets in 30 and 90 minutes give
                // "next back in 30m".
                long at = week != null && week.optDouble("pct") >= 100 ? week.optLong("reset")
                    : session == null ? 0 : session.optLong("reset");
                if (at > System.currentTimeMillis() && (soonest == 0 || at < soonest)) soonest = at;
            }
            String line = ready + " of " + worlds.size() + " accounts ready" + (soonest > 0 ? " \u00b7 next back in " + left(soonest) : "");
            TextPaint d = text(11.5f, ready > 0 ? 0xFF82D3AE : 0xFFE0A06C, false);
            canvas.drawText(TextUtils.ellipsize(line, d, w - 32, TextUtils.TruncateAt.END).toString(), 16, 56, d);
        }
    }
}
