/*
 * The app's one screen: link the phone to the PC by its address, or see the chat that a widget
 * row or a notification was tapped on. R has no layout for it, so its few views are built here.
 */
package app.alfred.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends android.app.Activity {
    // Refresh stays silent while this screen is up.
    static boolean showing;

    // Sent from a widget row and a notification, outside any task of the app.
    static Intent chat(Context c, String id, String ai) {
        return new Intent(c, MainActivity.class).putExtra("id", id).putExtra("ai", ai)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        // Without this permission Refresh posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        EditText field = new EditText(this);
        field.setHint("PC address (host:port)");
        field.setText(Link.host(this));
        Button link = new Button(this);
        link.setText("Link");
        TextView line = new TextView(this);
        line.setText(about(getIntent().getStringExtra("id")));
        link.setOnClickListener(v -> {
            String host = field.getText().toString().trim();
            if (host.isEmpty()) {
                field.setError("Type your PC's address");
                return;
            }
            Link.saved(this).edit().putString("host", host).apply();
            Link.keepUp(this);
            Link.now(this);
            Widget.drawAll(this);
            line.setText(about(null));
        });
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(field);
        box.addView(link);
        box.addView(line);
        setContentView(box);
    }

    // The chat it was opened on, from the saved state; else whether the phone is linked.
    private String about(String id) {
        org.json.JSONObject s = Widget.state(this);
        org.json.JSONArray a = s == null || id == null ? null : s.optJSONArray("chats");
        for (int i = 0; a != null && i < a.length(); i++) {
            org.json.JSONObject n = a.optJSONObject(i);
            if (n != null && id.equals(n.optString("id"))) {
                String ai = n.optString("ai");
                return n.optString("name") + "\n" + Cosmos.NAMES[Math.max(0, Cosmos.KINDS.indexOf(ai))]
                        + " \u00b7 " + Widget.words(n);
            }
        }
        String host = Link.host(this);
        return host == null ? "Not linked to your PC" : "Linked to " + host;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
    }

    @Override
    protected void onPause() {
        showing = false;
        super.onPause();
    }
}
