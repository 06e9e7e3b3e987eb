/*
 * Stand-in for the bundled notification-compat builder's processor: fills a real
 * Notification.Builder (field a) from x.k_2, and keeps the extras in field c.
 */
package x;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

public class l {
    public final Notification.Builder a;
    public final Bundle c = new Bundle();

    @SuppressWarnings("deprecation")
    public l(k_2 compat) {
        a = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(compat.context, compat.channelId)
                : new Notification.Builder(compat.context);
        a.setContentTitle(compat.e)
                .setContentText(compat.f)
                .setContentIntent(compat.g)
                .setSmallIcon(compat.n.icon)
                .setWhen(compat.n.when)
                .setPriority(compat.h)
                .setVisibility(compat.k);
        for (j_2 action : compat.b) {
            a.addAction(new Notification.Action.Builder(0, action.title, action.intent).build());
        }
    }
}
