/*
 * Collects the form, starts the service the chosen mode needs, and shows that service's events on
 * the status line. Telegram mode goes straight to DigitalResistanceService. The other modes first
 * pass VpnService.prepare and the consent dialog, and only a RESULT_OK answer starts
 * ProxyVPNService. Connect and Disconnect each send an intent built fresh from the current form,
 * so the target service is picked by the mode selected at the moment of the press. The activity
 * binds to ProxyVPNService for its whole lifetime only to register itself as the callback, and it
 * unregisters before unbinding in onDestroy.
 */
package com.rensavio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import callback.ServiceCallback;

import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.ProxyVPNService;
import com.vpnvpn.client.R;

/**
 * <h1> MainActivity </h1>
 * The form: mode, server and credentials, Connect and Disconnect, and the status line that shows
 * the events of ProxyVPNService.
 */
public class MainActivity extends Activity implements ServiceCallback {
    // Positions in the mode spinner (R.array.modes).
    private static final int MODE_SPEEDPLUS = 0;
    /**
     * Position 1 has no constant: any position other than 0 and 2 sends CONNECT_STUNNEL to
     * ProxyVPNService.
     */
    private static final int MODE_TELEGRAM = 2;
    /**
     * Request code that onActivityResult matches to pick out the consent dialog's answer.
     */
    private static final int VPN_REQUEST = 1;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy.
     */
    private ProxyVPNService mService;
    private TextView mStatus;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the binder comes from ProxyVPNService's own onBind; events
            // reach the status line only once this bind completes.
            mService = ((ProxyVPNService.VpnBinder) binder).getService();
            mService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStatus = findViewById(R.id.status);
        findViewById(R.id.connect).setOnClickListener(v -> connect());
        findViewById(R.id.disconnect).setOnClickListener(v -> startService(serviceIntent("DISCONNECT")));
        // BIND_AUTO_CREATE creates the service if needed, so the callback is registered even
        // before the first Connect.
        bindService(new Intent(this, ProxyVPNService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The null check covers a bind that never completed; unregistering before unbinding keeps
        // later events off this destroyed activity.
        if (mService != null) {
            mService.unregisterCallback();
            mService = null;
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    private void connect() {
        if (mode() == MODE_TELEGRAM) {
            startService(serviceIntent("CONNECT"));
            return;
        }
        // The VPN modes need the user's consent first.
        Intent consent = VpnService.prepare(this);
        // prepare returns null when consent was already given.
        if (consent != null) {
            startActivityForResult(consent, VPN_REQUEST);
        } else {
            // Calling onActivityResult directly reuses the same path as an answered dialog.
            onActivityResult(VPN_REQUEST, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog, or any other result, starts nothing.
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) {
            startService(serviceIntent("CONNECT"));
        }
    }

    /**
     * The intent for the chosen mode's service, with the extras that the services read.
     */
    private Intent serviceIntent(String event) {
        Class<?> service = mode() == MODE_TELEGRAM ? DigitalResistanceService.class : ProxyVPNService.class;
        Intent intent = new Intent(this, service);
        intent.putExtra("EVENT_KEY", event);
        // Position 0 gives CONNECT_SPEEDPLUS and every other position gives CONNECT_STUNNEL, so
        // the Telegram intent also carries CONNECT_STUNNEL but goes to DigitalResistanceService.
        intent.putExtra("MODE_KEY", mode() == MODE_SPEEDPLUS ? "CONNECT_SPEEDPLUS" : "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", text(R.id.server));
        try {
            // A blank or non-numeric port, such as "" or "84a", leaves REMOTE_PORT out of the
            // intent altogether.
            intent.putExtra("REMOTE_PORT", Integer.parseInt(text(R.id.port)));
        } catch (NumberFormatException ignored) {
        }
        intent.putExtra("LOCAL_USERNAME", text(R.id.username));
        intent.putExtra("LOCAL_PASSWORD", text(R.id.password));
        // The one password field feeds both the local and the remote password.
        intent.putExtra("REMOTE_PASSWORD", text(R.id.password));
        intent.putExtra("REMOTE_ENCRYPTION", text(R.id.encryption));
        intent.putExtra("REMOTE_PROTOCOL", text(R.id.protocol));
        intent.putExtra("REMOTE_PROTOCOL_PARAM", text(R.id.protocol_param));
        intent.putExtra("REMOTE_OBFS", text(R.id.obfs));
        intent.putExtra("REMOTE_OBFS_PARAM", text(R.id.obfs_param));
        return intent;
    }

    private int mode() {
        // Read at each call, so every intent uses the selection current at the press.
        return ((Spinner) findViewById(R.id.mode)).getSelectedItemPosition();
    }

    private String text(int id) {
        // Trimmed, so " 8388 " still parses as port 8388.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onServiceEvent(String event) {
        // Touches the view directly, so the service has to call this on the main thread.
        mStatus.setText(event);
    }
}
