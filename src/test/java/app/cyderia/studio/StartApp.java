/*
 * Starts the app the way Android and its user do, here under Robolectric; the README's start
 * command runs it (surefire's default test names leave it out). It launches MainActivity, types
 * -Dprefs and -DsyncKey into the screen and presses their save buttons, grants the notification
 * permission, hands PrintNotificationService each line of -Dnotifications (package|title|text),
 * waits for the live-status threads, resumes the screen and prints its texts and the alerts.
 */
package app.cyderia.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        type(screen.get(), "Nastavení jako JSON", System.getProperty("prefs"), "Uložit nastavení");
        type(screen.get(), "Klíč pro sdílení", System.getProperty("syncKey"), "Uložit klíč");

        PrintNotificationService service = Robolectric.buildService(PrintNotificationService.class).create().get();
        String file = System.getProperty("notifications");
        for (String line : file == null ? List.<String>of() : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split("\\|", 3);
            if (f.length == 3) service.onNotificationPosted(notification(f[0], f[1], f[2], false));
        }
        awaitLiveStatus();

        screen.pause().resume();
        for (TextView v : texts(screen.get().getWindow().getDecorView())) {
            String text = v.getText().toString();
            System.out.println("[obrazovka] " + (text.isEmpty() ? "(" + v.getHint() + ")" : text));
        }
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("[upozornění] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                    + service.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        }
    }

    static void awaitLiveStatus() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("cyderia-live-status".equals(t.getName())) t.join();
        }
    }

    /** A notification as a printer app posts it. */
    static StatusBarNotification notification(String pkg, String title, String text, boolean ongoing) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        if (ongoing) n.flags |= Notification.FLAG_ONGOING_EVENT;
        return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    /** Every text on the screen, fields and buttons included, top to bottom. */
    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Presses the first button with this label. */
    static void press(MainActivity screen, String label) {
        for (TextView v : texts(screen.getWindow().getDecorView())) {
            if (label.contentEquals(v.getText()) && v.performClick()) return;
        }
    }

    /** Types the text into the field whose hint starts so, then presses the button; no text, nothing. */
    static void type(MainActivity screen, String hint, String text, String button) {
        if (text == null) return;
        for (TextView v : texts(screen.getWindow().getDecorView())) {
            if (v.getHint() != null && v.getHint().toString().startsWith(hint)) v.setText(text);
        }
        press(screen, button);
    }
}
