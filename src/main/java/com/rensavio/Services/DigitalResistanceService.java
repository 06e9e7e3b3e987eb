/*
 * Starts or stops a local stunnel client, driven by intent extras. A CONNECT event in
 * CONNECT_STUNNEL mode makes onStartCommand write a config naming a pid file under the files
 * directory, launch the bundled stunnel binary through System.exec, and promote the service to the
 * foreground. The notification's action opens a t.me socks link pointing at localPort. A
 * DISCONNECT event reads the pid stunnel wrote to that pid file, kills it, runs pkill as a
 * fallback, deletes the file and stops the service. onCreate must run first so that
 * notificationChannelId holds the channel created on API 26 and later.
 */
package com.rensavio.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.rensavio.MainActivity;
import com.vpnvpn.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Locale;

public class DigitalResistanceService extends Service {
    /**
     * Filled from REMOTE_PORT on each CONNECT, where getInt yields 0 if the extra is absent, and
     * written into the stunnel connect line.
     */
    public int remotePort = 0;
    /**
     * Filled from REMOTE_SERVER on each CONNECT; getString returns null when the extra is missing,
     * and String.format then writes the text "null" into the connect line.
     */
    public String remoteServer = "";
    /**
     * Set only in onCreate on API 26 and later; the notification builder in onStartCommand posts
     * to whatever id this holds.
     */
    public String notificationChannelId = "";
    /**
     * Port stunnel accepts on at loopback, and the port in the notification's link.
     */
    public int localPort = 8001;
    /**
     * Returned from every onBind; ServiceBinder declares no members of its own.
     */
    public final ServiceBinder binder = new ServiceBinder();


    @Override
    public final void onCreate() {
        super.onCreate();
        // Create Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id is the class's toString, for example "class
            // com.rensavio.Services.DigitalResistanceService". Below API 26
            // notificationChannelId stays "".
            String channelID = this.getClass().toString();
            String channelName = "Proxy Channel";
            // High importance lets the foreground notification surface as a heads-up alert on API
            // 26 and later.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelID, channelName, importance);
            // Configure the notification channel.
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            // Recorded only after createNotificationChannel, so the builder never names a channel
            // that was not registered.
            notificationChannelId = channelID;
        }
    }

    /**
     * <h1> StartCommand
     * @param intent receiving action intent
     * @param flags useless :D
     * @param startId useless :D
     * @return START_STICKY
     */
    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        // A START_STICKY service can be restarted by the system with a null intent, so a missing
        // intent or extras bundle is treated as a no-op.
        if (intent == null || intent.getExtras() == null)
            return START_STICKY;

        Bundle data = intent.getExtras(); // getting Received Intent-Data
        assert data != null;
        // An extras bundle without EVENT_KEY falls through to the DISCONNECT branch and tears the
        // daemon down.
        String event = data.getString("EVENT_KEY", "DISCONNECT");
        assert event != null;
        if (event.equals("CONNECT")) {
            // Only CONNECT_STUNNEL is handled below, so a CONNECT carrying the default mode
            // records the server and port and does nothing else.
            String mode = data.getString("MODE_KEY", "CONNECT_SHADOWSOCKS");
            String username = "";
            String password = "";

            /**  Required Settings for Shadowsocks Mode */
            remoteServer = data.getString("REMOTE_SERVER");
            remotePort = data.getInt("REMOTE_PORT");

            if (mode.equals("CONNECT_STUNNEL")) {
                username = data.getString("LOCAL_USERNAME");
                password = data.getString("LOCAL_PASSWORD");
                String stunnelConfig = "pid = %s\n"
                                + "[proxy]\n"
                                + "accept = 127.0.0.1:%d\n"
                                + "connect = %s:%d\n"
                                + "client = yes\n";
                // Locale.ENGLISH keeps the %d ports in ASCII digits whatever the device locale is.
                stunnelConfig = String.format(Locale.ENGLISH, stunnelConfig, getFilesDir().getPath() + "/stunnel-telegram.pid", localPort, remoteServer, remotePort);

                // Print Stunnel Config to file
                File configFile = new File(getFilesDir().getPath() + "/stunnel-telegram.conf");
                try {
                    // PrintWriter creates or truncates the file. If it cannot be opened, the trace
                    // is printed and stunnel is still launched against whatever file exists.
                    PrintWriter printWriter = new PrintWriter(configFile);
                    printWriter.println(stunnelConfig);
                    printWriter.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Establish Connection
                String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir().getPath() + "/stunnel-telegram.conf";
                net.android.tunneling.System.exec(command);
                Log.v("DigitalResistance", "[+] Stunnel Telegram Daemon has been Started.");
                Log.v("DigitalResistance", command);


                // Show Notification on Bar.
                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainActivityIntent.setAction(Intent.ACTION_MAIN);
                mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An explicit mutability flag is required for PendingIntents on API 31 and later.
                // The two PendingIntents share request code 0 but wrap intents with different
                // actions, so neither replaces the other.
                PendingIntent mainActivityPendingIntent  = PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                // The link carries localPort, so the opened app is pointed at stunnel's loopback
                // accept port.
                Intent notifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=" + localPort));
                assert notifyIntent != null;
                PendingIntent notifyPendingIntent  = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
                builder.setContentTitle(getString(R.string.app_name));  // Set the title
                builder.setContentText("Service is Running");  // the Text to be displayed
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setWhen(System.currentTimeMillis());
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder.setContentIntent(mainActivityPendingIntent);

                // Icon 0 leaves the action without an icon.
                builder.addAction(new NotificationCompat.Action(0, "Telegram", notifyPendingIntent));

                Notification notification = builder.build();


                // Foreground status keeps the service and its notification alive while stunnel
                // runs; the id passed must be non-zero.
                startForeground(1048576, notification);
            }
        }

        // if the package sent us "DISCONNECT" key, stop the service.
        else if (event.equals("DISCONNECT")) {

            String[] processes = { "stunnel" };
            // Joined with the process name, this gives stunnel-telegram.pid, the same pid path
            // written into the CONNECT config.
            String pidFile = "-telegram.pid";

            for (String process : processes) {
                // File pidFile
                File filePidFile = new File(getFilesDir().getPath() + "/" + process + pidFile);
                try {
                    // Parse Pid and Kill It!
                    String pidLine;
                    // A missing or empty pid file throws into the empty catch; the pkill and the
                    // delete in finally still run for that name.
                    try (BufferedReader reader = new BufferedReader(new FileReader(filePidFile))) {
                        pidLine = reader.readLine();
                    }
                    // A null or non-numeric line makes valueOf throw NumberFormatException, which
                    // the empty catch swallows; a value that parses is never null.
                    Integer pid = Integer.valueOf(pidLine);
                    if (pid != null) {
                        // killProcess only succeeds for processes this app may signal, so kill -9
                        // is sent as a second route.
                        android.os.Process.killProcess(pid);
                        net.android.tunneling.System.exec("kill -9 " + pid);
                    }
                } catch (Exception e) {
                } finally {
                    // Killing by name covers the case where no pid could be read, such as a pid
                    // file that was never written.
                    net.android.tunneling.System.exec("pkill -9 " + process);

                    // Delete File
                    filePidFile.delete();
                }
            }

            // Stopping the service also removes its foreground notification.
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * <h1> ServiceBinder </h1>
     *  Our Custom Binder Class
     *  
     * Currently it does not have function.
     */
    public final class ServiceBinder extends Binder {}
}
