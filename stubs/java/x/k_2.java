/*
 * Stand-in for the notification-compat builder that the app bundles under a minified name:
 * it holds what the caller sets, and x.l turns it into a real Notification.
 */
package x;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

public class k_2 {
    public final Context context;
    public final String channelId;
    public final ArrayList<j_2> b = new ArrayList<>();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int h;
    public int k;
    public final Notification n = new Notification();

    public k_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence a(CharSequence text) {
        return text;
    }
}
