/*
 * The phone's link to the PC: where its address and the fetched state are kept, the scheduling of
 * the Refresh job, and the one request that fetches the PC's state.
 */
package app.alfred.phone;

// Static members only, like Cosmos.
final class Link {
    /** The PC no longer knows this phone (or it was never linked); the host is forgotten. */
    static final class NotLinked extends Exception {
    }

    // Job ids: the periodic refresh and the one-off refresh must not replace each other.
    private static final int KEEP = 1, NOW = 2;

    // One preferences file holds state, at, away, hero and host.
    static android.content.SharedPreferences saved(android.content.Context c) {
        return c.getSharedPreferences("alfred", android.content.Context.MODE_PRIVATE);
    }

    // The PC's address as host:port, or null when the phone is not linked.
    static String host(android.content.Context c) {
        return saved(c).getString("host", null);
    }

    // Refresh every 15 minutes, the shortest period JobScheduler allows.
    static void keepUp(android.content.Context c) {
        schedule(c, new android.app.job.JobInfo.Builder(KEEP, service(c))
                .setPeriodic(15 * 60 * 1000L));
    }

    // Refresh once, at once.
    static void now(android.content.Context c) {
        schedule(c, new android.app.job.JobInfo.Builder(NOW, service(c))
                .setOverrideDeadline(0));
    }

    private static android.content.ComponentName service(android.content.Context c) {
        return new android.content.ComponentName(c, Refresh.class);
    }

    private static void schedule(android.content.Context c, android.app.job.JobInfo.Builder b) {
        c.getSystemService(android.app.job.JobScheduler.class).schedule(
                b.setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY).build());
    }

    // Fetches the PC's state. A 403 means the PC has dropped this phone, so the host is forgotten
    // and the widget asks to link again; any other failure throws as it comes.
    static org.json.JSONObject ask(android.content.Context c) throws Exception {
        String host = host(c);
        if (host == null) {
            throw new NotLinked();
        }
        java.net.HttpURLConnection h = (java.net.HttpURLConnection)
                new java.net.URL("http://" + host + "/state").openConnection();
        h.setConnectTimeout(10000);
        h.setReadTimeout(10000);
        try {
            int code = h.getResponseCode();
            if (code == 403) {
                saved(c).edit().remove("host").apply();
                throw new NotLinked();
            }
            if (code != 200) {
                throw new java.io.IOException("HTTP " + code);
            }
            try (java.io.InputStream in = h.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(),
                        java.nio.charset.StandardCharsets.UTF_8));
            }
        } finally {
            h.disconnect();
        }
    }
}
