package app.cyderia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintNotificationServiceTest {
    private static final String KEY = "FC-ABCDEF-GHIJKL-MNOPQR-STUVWX";
    private PrintNotificationService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PrintNotificationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    private void post(String pkg, String title, String text) {
        service.onNotificationPosted(StartApp.notification(pkg, title, text, false));
    }

    private JSONArray captured() throws Exception {
        return new JSONArray(PrintNotificationService.getCapturedJson(service));
    }

    private List<Notification> alerts() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void capturesPrintResultFromPrinterApp() throws Exception {
        ServiceInfo bound = service.getPackageManager().resolveService(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(service.getPackageName()), 0).serviceInfo;
        assertEquals(PrintNotificationService.class.getName() + " " + android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
                bound.name + " " + bound.permission);
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true}");
        post("com.prusa3d.app", "Print finished", "benchy.gcode 1 h 30 min 12,5 g");
        JSONObject ev = captured().getJSONObject(0);
        assertEquals("Prusa|benchy|ok", ev.getString("brand") + "|" + ev.getString("job") + "|" + ev.getString("status"));
        assertEquals(1.5, ev.getDouble("hours"), 0);
        assertEquals(12.5, ev.getDouble("grams"), 0);
    }

    @Test
    public void sharesLiveStatusWithBearerKeyThrottled() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/sync/printer", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (received) {
                received.add(ex.getRequestHeaders().getFirst("Authorization") + "\n" + body);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("cyderia.sync.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/sync/printer");
        try {
            PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true}");
            post("com.prusa3d.app", "Printing", "nokey.gcode 42 %");
            PrintNotificationService.saveSyncKey(service, KEY);
            StatusBarNotification sbn = StartApp.notification("com.prusa3d.app", "Printing", "live.gcode", true);
            sbn.getNotification().extras.putInt(Notification.EXTRA_PROGRESS, 3);
            sbn.getNotification().extras.putInt(Notification.EXTRA_PROGRESS_MAX, 7);
            service.onNotificationPosted(sbn);
            StartApp.awaitLiveStatus();
            service.onNotificationPosted(sbn);
            post("com.prusa3d.app", "Tisk pozastaven", "pause.gcode");
            StartApp.awaitLiveStatus();
        } finally {
            System.clearProperty("cyderia.sync.url");
            server.stop(0);
        }
        assertEquals(2, received.size());
        String[] first = received.get(0).split("\n");
        assertEquals("Bearer " + KEY, first[0]);
        JSONObject live = new JSONObject(first[1]);
        assertEquals("printing 43 live", live.getString("status") + " " + live.getInt("progress") + " " + live.getString("job"));
        assertEquals("paused", new JSONObject(received.get(1).split("\n")[1]).getString("status"));
    }
}
