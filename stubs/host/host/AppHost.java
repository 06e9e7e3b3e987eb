/*
 * Robolectric stand-in for Android's part in running the app: it points nativeLibraryDir at
 * stubs/bin, opens MainActivity, and starts and binds the services that the activity asks for.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rensavio.MainActivity;
import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.ProxyVPNService;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class AppHost {
    public static final File BIN = new File("stubs/bin").getAbsoluteFile();

    public final Application app = RuntimeEnvironment.getApplication();
    public final ProxyVPNService vpn;
    public final ActivityController<MainActivity> screen;
    private ServiceController<DigitalResistanceService> telegram;

    public AppHost() {
        app.getApplicationInfo().nativeLibraryDir = BIN.getPath();
        vpn = Robolectric.buildService(ProxyVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ProxyVPNService.class), vpn.onBind(new Intent()));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(app).clearStartedServices(); // the bind, already carried out
    }

    public void type(int id, String text) {
        ((TextView) screen.get().findViewById(id)).setText(text);
    }

    /** Clicks the view, then carries out the service starts that the click asked for. */
    public void press(int id) {
        screen.get().findViewById(id).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen.get()).getNextStartedActivityForResult();
        if (consent != null) {
            // The user accepts the system's VPN dialog.
            shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(ProxyVPNService.class.getName())) {
                // Every start gets flags 0 and startId 1, where Android numbers a service's starts
                // upward.
                vpn.onStartCommand(intent, 0, 1);
                continue;
            }
            if (telegram == null) {
                telegram = Robolectric.buildService(DigitalResistanceService.class).create();
            }
            telegram.withIntent(intent).startCommand(0, 1);
            if (shadowOf(telegram.get()).isStoppedBySelf()) {
                // Android destroys a service that stopped itself, and its foreground notification goes.
                app.getSystemService(NotificationManager.class).cancelAll();
                telegram.destroy();
                telegram = null;
            }
        }
        idle();
    }

    public String status() {
        return ((TextView) screen.get().findViewById(com.vpnvpn.client.R.id.status)).getText().toString();
    }

    public Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().findFirst().orElse(null);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
