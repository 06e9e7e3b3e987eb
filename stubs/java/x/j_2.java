/*
 * Stand-in for a bundled notification-compat action: its caller gives no title, so it shows one word.
 */
package x;

import android.app.PendingIntent;

public class j_2 {
    public final CharSequence title = "Telegram";
    public final PendingIntent intent;

    public j_2(PendingIntent intent) {
        this.intent = intent;
    }
}
