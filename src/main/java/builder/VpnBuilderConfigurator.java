/*
 * Hands a VPN builder a pending intent that opens MainActivity.
 */
package builder;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;

import com.rensavio.MainActivity;

public class VpnBuilderConfigurator {
    /**
     * Gives the builder the intent that the system's VPN dialog uses to open the app.
     */
    public static void configure(VpnService service, VpnService.Builder builder) {
        Intent intent = new Intent(service, MainActivity.class);
        // FLAG_IMMUTABLE stops the receiver from changing the intent; recent Android releases
        // reject a PendingIntent that names neither FLAG_IMMUTABLE nor FLAG_MUTABLE.
        builder.setConfigureIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
