package app.cyderia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static List<String> screen(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (TextView v : StartApp.texts(activity.getWindow().getDecorView())) out.add(v.getText().toString());
        return out;
    }

    private static List<String> brands(Context context) throws Exception {
        JSONArray arr = new JSONArray(PrintNotificationService.getCapturedJson(context));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i).getString("brand"));
        return out;
    }

    @Test
    public void screenSavesSettingsAndShowsDismissesAndClearsPrints() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(screen(activity).contains("Zatím žádné zachycené tisky."));

        StartApp.type(activity, "Nastavení jako JSON", "{\"captureEnabled\":true}", "Uložit nastavení");
        StartApp.type(activity, "Nastavení jako JSON", "{broken", "Uložit nastavení");
        assertTrue(screen(activity).contains("{\"captureEnabled\":true}"));
        StartApp.type(activity, "Klíč pro sdílení", "fc-abcdef-ghijkl-mnopqr-stuvwx", "Uložit klíč");
        assertEquals("FC-ABCDEF-GHIJKL-MNOPQR-STUVWX", activity.getSharedPreferences(PrintNotificationService.PREFS_NAME,
                Context.MODE_PRIVATE).getString(PrintNotificationService.KEY_SYNC, null));
        assertTrue(screen(activity).contains("Klíč je uložen, živý stav se sdílí."));
        // Cleared, so that the prints below send nothing to the real sync server.
        PrintNotificationService.saveSyncKey(activity, null);

        PrintNotificationService service = Robolectric.buildService(PrintNotificationService.class).create().get();
        service.onNotificationPosted(StartApp.notification("com.prusa3d.app", "Print finished", "benchy.gcode 2 h 30 g", false));
        service.onNotificationPosted(StartApp.notification("com.bambulab.app", "Print failed", "cube.3mf", false));
        controller.pause().resume();
        assertTrue(screen(activity).contains("Prusa · benchy · dokončeno · 2.0 h · 30.0 g"));
        assertTrue(screen(activity).contains("Bambu Lab · cube · selhalo"));

        StartApp.press(activity, "Skrýt");
        assertEquals(List.of("Prusa"), brands(activity));
        StartApp.press(activity, "Smazat vše");
        assertEquals(List.of(), brands(activity));
        assertTrue(screen(activity).contains("Zatím žádné zachycené tisky."));
    }
}
