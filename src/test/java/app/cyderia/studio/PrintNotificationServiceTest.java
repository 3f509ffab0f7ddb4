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
    public void capturesOnlyFinalResultsOfEnabledPrinterApps() throws Exception {
        post("com.prusa3d.app", "Print finished", "off.gcode");
        assertEquals(0, captured().length());

        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true,\"brands\":{\"elegoo\":false}}");
        post("com.example.notes", "Print finished", "unknown.gcode");
        post("com.qidi.link", "Print finished", "qidi.gcode");
        service.onNotificationPosted(StartApp.notification("com.bambulab.app", "Print finished", "ongoing.3mf", true));
        assertEquals(0, captured().length());

        post("com.creality.cloud", "Print cancelled", "error on cube.gcode");
        assertEquals("cancel", captured().getJSONObject(0).getString("status"));

        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true,\"captureDone\":false}");
        post("com.prusa3d.app", "Print finished", "done-off.gcode");
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true,\"captureFail\":false}");
        post("com.prusa3d.app", "Print failed", "fail-off.gcode");
        assertEquals(1, captured().length());

        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true,\"notifyCapturedPrint\":false}");
        for (int i = 0; i <= 30; i++) post("com.anycubic.app", "Print finished", "part" + i + ".gcode");
        post("com.anycubic.app", "Print finished", "part30.gcode");
        JSONArray list = captured();
        assertEquals(30, list.length());
        assertEquals("part30", list.getJSONObject(0).getString("job"));
        assertEquals("part1", list.getJSONObject(29).getString("job"));
    }

    @Test
    public void readsJobAndHoursFromText() throws Exception {
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true}");
        String[][] cases = {
                {"Print finished", "my_part.3mf", "my part", "0.0"},
                {"Print finished: Vase", "", "Vase", "0.0"},
                {"Prusa", "Print finished", "Tisk Prusa", "0.0"},
                {"Print finished", "Gear 2:35 left", "Gear 2:35 left", "2.6"},
                {"Print completed at 23:15", "", "at 23:15", "0.0"},
                {"Print finished", "Hook 95 min", "Hook 95 min", "1.6"},
        };
        for (String[] c : cases) {
            post("com.prusa3d.app", c[0], c[1]);
            JSONObject ev = captured().getJSONObject(0);
            assertEquals(c[2] + " " + c[3], ev.getString("job") + " " + ev.getDouble("hours"));
        }
    }

    @Test
    public void alertOpensAppUnlessQuietDeniedOrOff() throws Exception {
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true}");
        post("com.prusa3d.app", "Print finished", "alert.gcode");
        assertEquals(1, alerts().size());
        Notification n = alerts().get(0);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A window that wraps past midnight and holds the current minute.
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        String start = String.format(Locale.ROOT, "%02d:%02d", (now + 1439) % 1440 / 60, (now + 1439) % 60);
        String end = String.format(Locale.ROOT, "%02d:%02d", (now + 1438) % 1440 / 60, (now + 1438) % 60);
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true,\"quietEnabled\":true,\"quietStart\":\""
                + start + "\",\"quietEnd\":\"" + end + "\"}");
        post("com.prusa3d.app", "Print finished", "quiet.gcode");
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true,\"notifyCapturedPrint\":false}");
        post("com.prusa3d.app", "Print finished", "off.gcode");
        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true}");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        post("com.prusa3d.app", "Print finished", "denied.gcode");
        assertEquals(4, captured().length());
        assertEquals(1, alerts().size());
    }

    @Test
    public void storedDataKeepsItsRules() throws Exception {
        SharedPreferences sp = service.getSharedPreferences(PrintNotificationService.PREFS_NAME, Context.MODE_PRIVATE);
        PrintNotificationService.saveSyncKey(service, "  " + KEY.toLowerCase(Locale.ROOT) + " ");
        assertEquals(KEY, sp.getString(PrintNotificationService.KEY_SYNC, null));
        PrintNotificationService.saveSyncKey(service, "FC-123");
        assertNull(sp.getString(PrintNotificationService.KEY_SYNC, null));

        PrintNotificationService.savePrefs(service, "{\"captureEnabled\":true}");
        PrintNotificationService.savePrefs(service, "not json");
        PrintNotificationService.savePrefs(service, "{\"x\":\"" + "a".repeat(16384) + "\"}");
        assertEquals("{\"captureEnabled\":true}", PrintNotificationService.loadPrefs(service).toString());

        post("com.prusa3d.app", "Print finished", "one.gcode");
        post("com.prusa3d.app", "Print finished", "two.gcode");
        PrintNotificationService.dismiss(service, captured().getJSONObject(0).getString("id"));
        assertEquals("one", captured().getJSONObject(0).getString("job"));
        assertEquals(1, captured().length());
        PrintNotificationService.saveSyncKey(service, KEY);
        PrintNotificationService.clearAll(service);
        assertEquals(0, captured().length());
        assertTrue(PrintNotificationService.loadPrefs(service).getBoolean("captureEnabled"));
        assertEquals(KEY, sp.getString(PrintNotificationService.KEY_SYNC, null));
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
