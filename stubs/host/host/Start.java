/*
 * The app's start under Robolectric (not a test): types the -D inputs into MainActivity's form,
 * presses Connect, prints what the app did, holds for -Dhold seconds, presses Disconnect and
 * prints again.
 */
package host;

import android.app.Notification;
import android.widget.Spinner;

import com.vpnvpn.client.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final List<String> MODES = Arrays.asList("speedplus", "stunnel", "telegram");

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        ((Spinner) host.screen.get().findViewById(R.id.mode))
                .setSelection(MODES.indexOf(System.getProperty("mode", "stunnel")));
        int[] fields = {R.id.server, R.id.port, R.id.username, R.id.password, R.id.encryption,
                R.id.protocol, R.id.protocol_param, R.id.obfs, R.id.obfs_param};
        String[] names = {"server", "port", "username", "password", "encryption",
                "protocol", "protocolParam", "obfs", "obfsParam"};
        for (int i = 0; i < fields.length; i++) {
            host.type(fields[i], System.getProperty(names[i], ""));
        }
        host.press(R.id.connect);
        print("Connect", host);
        Thread.sleep(1000L * Integer.getInteger("hold", 0));
        host.press(R.id.disconnect);
        Thread.sleep(500);
        print("Disconnect", host);
        host.screen.destroy();
    }

    private static void print(String step, AppHost host) throws Exception {
        System.out.println("== after " + step + ": status line: " + host.status());
        Notification notification = host.notification();
        if (notification != null) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " / action: " + notification.actions[0].title);
        }
        for (File pid : host.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".pid"))) {
            String number = Files.readString(pid.toPath()).trim();
            System.out.println(pid.getName() + ": " + number
                    + (new File("/proc/" + number).exists() ? " (running)" : " (not running)"));
        }
    }
}
