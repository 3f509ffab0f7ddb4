/*
 * Listens to notifications that other apps post and keeps only those from recognised 3D-printer
 * packages, turning their text into print results. onNotificationPosted first hands each
 * notification to shareLiveStatus, which may POST a throttled live-status JSON on a background
 * thread if a sync key is stored. It then classifies a final outcome with detectStatus, extracts
 * the job name, hours and grams, stores the event through appendCaptured and may raise its own
 * alert through postAlert. Preferences, captured events and the sync key all live in one private
 * SharedPreferences file, and the public static synchronized helpers serialise access to it.
 */
package app.cyderia.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrintNotificationService extends NotificationListenerService {
    public static final String PREFS_NAME = "cyderia_notif_store";
    public static final String KEY_PREFS = "prefs_json";
    public static final String KEY_CAPTURED = "captured_json";
    public static final String KEY_SYNC = "sync_key";
    public static final String CHANNEL_ID = "cyderia_workshop_alerts";

    /**
     * The captured list holds at most this many entries, newest first; appendCaptured drops the
     * oldest ones beyond the limit.
     */
    private static final int MAX_CAPTURED = 30;
    /**
     * Window in which an event with the same brand, job and status (compared case-insensitively)
     * is treated as a repeat and rejected.
     */
    private static final long DEDUP_MS = 90_000L;
    private static final String SYNC_PRINTER_URL = "https://live.printhub.example/api/sync/printer";
    /**
     * saveSyncKey trims and uppercases the input before matching, so a lowercase key with
     * surrounding spaces is still accepted.
     */
    private static final Pattern SYNC_KEY_PATTERN = Pattern.compile("^FC-[A-Z2-7]{6}-[A-Z2-7]{6}-[A-Z2-7]{6}-[A-Z2-7]{6}$");
    /**
     * Only the integer part is captured, so "42,5 %" yields 42; up to three digits can match,
     * which is why shareLiveStatus clamps the value to 100.
     */
    private static final Pattern PERCENT_PATTERN = Pattern.compile("\\b(\\d{1,3})(?:[.,]\\d)?\\s*%");
    private static final Pattern PAUSE_PATTERN = Pattern.compile("\\b(paused|pause|pozastaven\\w*)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * This static state is shared by every listener instance in the process and is only read or
     * written under the class lock in shareLiveStatus.
     */
    private static String lastLiveSig = "";
    private static long lastLiveAt = 0L;
    /**
     * Spaces are allowed in the name, so words before a file name without punctuation become part
     * of the match: "Finished benchy.gcode" yields "Finished benchy.gcode".
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("([\\p{L}\\p{N}_\\- .]{2,80}\\.(?:gcode|bgcode|3mf|stl))", Pattern.CASE_INSENSITIVE);
    /**
     * Hours with optional minutes: "2 h 35 min" gives groups 2 and 35.
     */
    private static final Pattern TIME_HM_PATTERN = Pattern.compile("(\\d{1,3})\\s*(?:h|hod|hr|hrs)\\s*(?:(\\d{1,2})\\s*(?:m|min))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME_M_PATTERN = Pattern.compile("\\b(\\d{1,4})\\s*(?:m|min|minut)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Optional seconds are matched so the whole token is consumed, but extractHours never reads
     * them.
     */
    private static final Pattern TIME_COLON_PATTERN = Pattern.compile("\\b(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\b");
    private static final Pattern DURATION_HINT_PATTERN = Pattern.compile("(remain|left|\\beta\\b|duration|elapsed|zb[yý]v|doba|trv[aá]n)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern GRAMS_PATTERN = Pattern.compile("\\b(\\d{1,5}(?:[.,]\\d{1,2})?)\\s*g\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern DONE_PATTERN = Pattern.compile("\\b(completed|complete|finished|succeeded|success|done|printed|ready|dokon[cč]en\\w*|hotov\\w*|[uú]sp[eě][sš]n\\w*|vytiskn\\w*)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern FAIL_PATTERN = Pattern.compile("\\b(failed|fail|error|fault|stopped|clog|spaghetti|thermal|runaway|abnormal|chyba|selhal\\w*|zastaven\\w*|p\u0159eru[sš]en\\w*|preru[sš]en\\w*)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * detectStatus tries cancel, then fail, then done, so a text containing both "cancelled" and
     * "error" counts as a cancel.
     */
    private static final Pattern CANCEL_PATTERN = Pattern.compile("\\b(cancel\\w*|aborted|zru[sš]en\\w*)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Returns early on a null notification.
        if (sbn == null) return;
        String pkg = sbn.getPackageName();
        // Skipping this app's own package keeps the alerts raised by postAlert from being captured
        // again.
        if (pkg == null || pkg.equals(getPackageName())) return;

        JSONObject prefs = loadPrefs(this);
        // Capture is opt-in: missing or corrupt prefs give an empty object, so the default false
        // disables everything below.
        if (!prefs.optBoolean("captureEnabled", false)) return;

        String brand = matchBrand(pkg, prefs);
        // Null means either the package is not a known printer app or its brand toggle is off.
        if (brand == null) return;

        Notification note = sbn.getNotification();
        if (note == null) return;
        Bundle extras = note.extras;
        if (extras == null) return;

        String title = safeStr(extras.getCharSequence(Notification.EXTRA_TITLE));
        String text = safeStr(extras.getCharSequence(Notification.EXTRA_TEXT));
        String big = safeStr(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // Expanded text is preferred over the short text. This combined string is what every
        // pattern scans.
        String full = (title + " " + (big.isEmpty() ? text : big)).trim();
        // Text shorter than 4 characters after trimming is ignored.
        if (full.length() < 4) return;

        boolean ongoing = (note.flags & Notification.FLAG_ONGOING_EVENT) != 0;

        // Živý stav se sdílí PŘED výsledkovou branou níže, protože průběžné oznámení
        // „Printing… 42 %" žádný výsledek nemá.
        int progress = extras.getInt(Notification.EXTRA_PROGRESS, -1);
        // A max of 0 (the default) means the notification carries no structured progress, and
        // shareLiveStatus then falls back to percentages in the text.
        int progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
        // Live sharing does not depend on the captureDone or captureFail toggles below; it only
        // needs a stored sync key.
        shareLiveStatus(this, brand, title, big.isEmpty() ? text : big, full,
                detectStatus(full), ongoing, progress, progressMax);

        String status = detectStatus(full);
        if (status == null) return; // průběžná hláška, ne výsledek
        // Průběžné (ongoing) oznámení s „hotovo" se nezachytává — kapturuje se až finální
        // výsledek tisku.
        if (ongoing && "ok".equals(status)) return;
        // Both toggles default to true. Fail and cancel results share captureFail.
        if ("ok".equals(status) && !prefs.optBoolean("captureDone", true)) return;
        if (!"ok".equals(status) && !prefs.optBoolean("captureFail", true)) return;

        String job = extractJobName(title, big.isEmpty() ? text : big, brand);
        double hours = extractHours(full);
        double grams = extractGrams(full);

        JSONObject captured = new JSONObject();
        try {
            captured.put("id", UUID.randomUUID().toString());
            captured.put("createdAt", System.currentTimeMillis());
            captured.put("brand", brand);
            captured.put("packageName", pkg);
            captured.put("job", job);
            captured.put("status", status);
            captured.put("hours", hours);
            captured.put("grams", grams);
            // Only the title is capped at 120 characters; the raw text is stored in full.
            captured.put("rawTitle", title.length() > 120 ? title.substring(0, 120) : title);
            captured.put("rawText", big.isEmpty() ? text : big);
        } catch (Exception ignored) { return; }

        // False means a duplicate within DEDUP_MS, so a printer app that reposts the same result
        // produces one stored event and one alert.
        if (!appendCaptured(this, captured)) return;
        if (prefs.optBoolean("notifyCapturedPrint", true)) {
            String head = "ok".equals(status) ? "Dokon\u010den\u00fd tisk" : ("cancel".equals(status) ? "Zru\u0161en\u00fd tisk" : "Chyba tisku");
            // Locale.US forces a decimal point, so 2.6 hours renders as " (2.6 h)"; a value of 0
            // leaves the suffix out.
            String body = job + (hours > 0 ? String.format(Locale.US, " (%.1f h)", hours) : "")
                    + " — klepni pro zapsání do Shapekinu.";
            // The idKey "captured" makes the alert id depend on title and body, so different
            // captures do not replace each other.
            postAlert(this, head + " · " + brand, body, "captured");
        }
    }

    /**
     * Uloží klíč pro sdílení živého stavu tisku. Klíč v neplatném formátu uložený klíč smaže.
     */
    public static synchronized void saveSyncKey(Context context, String key) {
        // Null is treated as empty, which fails the pattern and so clears the stored key.
        String k = key == null ? "" : key.trim().toUpperCase(Locale.ROOT);
        SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (SYNC_KEY_PATTERN.matcher(k).matches()) ed.putString(KEY_SYNC, k);
        else ed.remove(KEY_SYNC);
        ed.apply();
    }

    /**
     * Returns null when no valid key has been saved, which disables live sharing.
     */
    private static String loadSyncKey(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_SYNC, null);
    }

    /**
     * Odešle živý stav tisku (stav, úloha, průběh, zbývající čas) na synchronizační server,
     * je-li uložen klíč. Odesílá se na vlastním vlákně, odpověď se nečte.
     *
     * Nejdřív se stav rozpozná z textu oznámení (pauza / hotovo / selhání), teprve když
     * nepadne žádné klíčové slovo, platí „běžící oznámení nebo procenta = tiskne".
     */
    private static void shareLiveStatus(Context context, String brand, String title, String body,
                                        String full, String status, boolean ongoing,
                                        int progress, int progressMax) {
        // Bez uloženého klíče se nic nesdílí.
        String syncKey = loadSyncKey(context);
        if (syncKey == null) return;

        // Pauza se hledá jen tehdy, když text neobsahuje výsledek.
        if (status == null && PAUSE_PATTERN.matcher(full).find()) status = "paused";

        // Strukturovaný průběh z oznámení má přednost před procenty v textu.
        int progressPct = -1;
        // Structured progress is converted to a rounded percentage: 3 of 7 gives round(42.857) =
        // 43.
        if (progressMax > 0 && progress >= 0) {
            progressPct = Math.round(progress * 100f / progressMax);
        }
        Matcher pm = PERCENT_PATTERN.matcher(full);
        // The text percentage is used only when the notification carried no structured progress.
        if (progressPct < 0 && pm.find()) progressPct = Math.min(100, Integer.parseInt(pm.group(1)));

        // With no keyword, an ongoing notification or any percentage counts as printing.
        if (status == null && (ongoing || progressPct >= 0)) status = "printing";
        // „Hotovo" v běžícím oznámení pod 100 % je stále tisk.
        if ("ok".equals(status) && ongoing && progressPct >= 0 && progressPct < 100) status = "printing";
        // A non-ongoing notification with no keyword and no percentage sends nothing.
        if (status == null) return;

        // Stejný stav a úlohu neposílej znovu dřív než za minutu.
        String job = extractJobName(title, body, brand);
        double hours = extractHours(full);
        long now = System.currentTimeMillis();
        // Progress is not part of the signature, so an update from 42 % to 43 % for the same job
        // within the window is not sent.
        final String sig = status + "|" + job;
        synchronized (PrintNotificationService.class) {
            // The check and the update happen under one lock, so two concurrent notifications
            // cannot both pass the throttle.
            if (sig.equals(lastLiveSig) && now - lastLiveAt < 60_000L) return;
            lastLiveSig = sig;
            lastLiveAt = now;
        }

        JSONObject state = new JSONObject();
        try {
            state.put("status", status);
            state.put("job", job);
            state.put("brand", brand);
            if (progressPct >= 0) state.put("progress", progressPct);
            // Hours from extractHours are sent as whole minutes: 2.6 becomes 156.
            if (hours > 0) state.put("remainingMin", Math.round(hours * 60.0));
            // The text sent is capped at 200 characters.
            state.put("text", full.length() > 200 ? full.substring(0, 200) : full);
            state.put("device", "Telefon");
        } catch (Exception ignored) { return; }
        // The body is encoded once so that its length matches the fixed-length streaming mode set
        // below.
        final byte[] bodyBytes = state.toString().getBytes(StandardCharsets.UTF_8);

        // Each send starts a new thread, keeping network I/O off the listener callback.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(System.getProperty("cyderia.sync.url", SYNC_PRINTER_URL)).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + syncKey);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setFixedLengthStreamingMode(bodyBytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bodyBytes);
                }
                // Reading the response code makes the request complete; the response body is never
                // read.
                conn.getResponseCode();
            } catch (Exception ignored) {
                // chyba sítě se ignoruje
            } finally {
                // The connection is disconnected in finally, whether the send succeeded or threw.
                if (conn != null) conn.disconnect();
            }
        }, "cyderia-live-status").start();
    }

    private static String safeStr(CharSequence s) {
        // Null becomes an empty string, and every run of whitespace, newlines included, collapses
        // to a single space.
        return s == null ? "" : s.toString().replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Matches by prefix on each dot-separated segment of the lowercased package name, so a segment
     * only needs to start with a needle, not equal it.
     */
    private static boolean pkgHas(String[] parts, String... needles) {
        for (String p : parts) for (String n : needles) if (p.startsWith(n)) return true;
        return false;
    }

    /**
     * Groups are checked in a fixed order and the first match decides. A disabled brand returns
     * null at once instead of trying later groups, and three vendors share the one "elegoo"
     * toggle.
     */
    private static String matchBrand(String pkg, JSONObject prefs) {
        String lower = pkg.toLowerCase(Locale.ROOT);
        String[] parts = lower.split("\\.");
        JSONObject brands = prefs.optJSONObject("brands");
        if (pkgHas(parts, "anycubic")) return isBrandEnabled(brands, "anycubic") ? "Anycubic" : null;
        if (pkgHas(parts, "bambu")) return isBrandEnabled(brands, "bambu") ? "Bambu Lab" : null;
        if (pkgHas(parts, "prusa")) return isBrandEnabled(brands, "prusa") ? "Prusa" : null;
        if (pkgHas(parts, "creality")) return isBrandEnabled(brands, "creality") ? "Creality" : null;
        if (pkgHas(parts, "elegoo", "qidi", "flashforge")) {
            if (!isBrandEnabled(brands, "elegoo")) return null;
            return pkgHas(parts, "qidi") ? "QIDI" : pkgHas(parts, "flashforge") ? "Flashforge" : "Elegoo";
        }
        // Aplikace pro OctoPrint / Moonraker se hlásí jako Klipper.
        if (pkgHas(parts, "octoapp", "octoprint", "octopi", "octoeverywhere", "mobileraker", "mainsail", "fluidd", "klipper")) {
            return isBrandEnabled(brands, "klipper") ? "Klipper" : null;
        }
        return null;
    }

    private static boolean isBrandEnabled(JSONObject brands, String brand) {
        // A missing brands object or a missing key both mean enabled.
        return brands == null || brands.optBoolean(brand, true);
    }

    /**
     * Returns "cancel", "fail", "ok", or null when the text names no outcome.
     */
    private static String detectStatus(String full) {
        if (CANCEL_PATTERN.matcher(full).find()) return "cancel";
        if (FAIL_PATTERN.matcher(full).find()) return "fail";
        if (DONE_PATTERN.matcher(full).find()) return "ok";
        return null;
    }

    /**
     * A file name is tried first: the extension is stripped and underscores become spaces, so
     * "my_part.3mf" gives "my part", capped at 90 characters. Otherwise the body, or the title
     * when the body is empty, is used without its result phrases and capped at 70. The brand
     * fallback applies when both give fewer than 2 characters.
     */
    private static String extractJobName(String title, String big, String brand) {
        String haystack = (big + " " + title);
        Matcher fm = FILE_PATTERN.matcher(haystack);
        if (fm.find()) {
            String f = fm.group(1).trim().replaceAll("\\.(?:gcode|bgcode|3mf|stl)$", "").replace('_', ' ').trim();
            if (f.length() >= 2) return f.length() > 90 ? f.substring(0, 90) : f;
        }
        // Result phrases such as "print finished:" are removed wherever they appear, together with
        // any trailing colon, dash or spaces.
        String base = (big.isEmpty() ? title : big)
                .replaceAll("(?i)\\b(print\\s+(completed|finished|succeeded|failed|cancelled)|printing\\s+finished|tisk\\s+(dokon[cč]en|hotov|selhal))\\b[:\\-– ]*", "")
                .trim();
        if (base.length() >= 2 && base.length() <= 70) return base;
        // Trimming after the cut can leave the name shorter than 70 characters.
        if (base.length() > 70) return base.substring(0, 70).trim();
        return "Tisk " + brand;
    }

    /**
     * Tries the hour form first, then the colon form, then plain minutes, and rounds to one
     * decimal; for example "1 h 30 min" gives 1.5. It returns 0 when nothing matches.
     */
    private static double extractHours(String full) {
        Matcher hm = TIME_HM_PATTERN.matcher(full);
        if (hm.find()) {
            double h = Double.parseDouble(hm.group(1));
            double mi = hm.group(2) != null ? Double.parseDouble(hm.group(2)) : 0;
            return Math.round((h + mi / 60.0) * 10.0) / 10.0;
        }
        // H:MM(:SS) jako délka tisku ("Progress: 2:35"). Vyžaduje kontextové slovo o zbývající
        // nebo celkové době; bez něj by se čas dne v textu ("Print completed at 23:15")
        // omylem vzal jako odhad v hodinách.
        Matcher cm = TIME_COLON_PATTERN.matcher(full);
        // The hint word may appear anywhere in the text; it does not have to sit next to the time.
        // "2:35 left" gives 2 + 35/60 = 2.58, which rounds to 2.6.
        if (DURATION_HINT_PATTERN.matcher(full).find() && cm.find()) {
            double x = Double.parseDouble(cm.group(1));
            double y = Double.parseDouble(cm.group(2));
            // An out-of-range pair falls through to the minutes-only form.
            if (x <= 99 && y < 60) return Math.round((x + y / 60.0) * 10.0) / 10.0;
        }
        Matcher mm = TIME_M_PATTERN.matcher(full);
        if (mm.find()) {
            double m = Double.parseDouble(mm.group(1));
            // "95 min" gives 1.58, which rounds to 1.6; values outside 1 to 6000 minutes are
            // ignored.
            if (m >= 1 && m <= 6000) return Math.round((m / 60.0) * 10.0) / 10.0;
        }
        return 0;
    }

    /**
     * Only the first grams match is used. A comma decimal is accepted, so "12,5 g" gives 12.5, and
     * values outside 1 to 10000 give 0.
     */
    private static double extractGrams(String full) {
        Matcher gm = GRAMS_PATTERN.matcher(full);
        if (gm.find()) {
            try {
                double g = Double.parseDouble(gm.group(1).replace(',', '.'));
                if (g >= 1 && g <= 10000) return Math.round(g * 10.0) / 10.0;
            } catch (NumberFormatException ignored) { /* */ }
        }
        return 0;
    }

    /**
     * Missing or unparsable JSON yields an empty object, so every optBoolean default applies.
     */
    public static synchronized JSONObject loadPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String raw = sp.getString(KEY_PREFS, null);
        if (raw != null) {
            try { return new JSONObject(raw); } catch (Exception ignored) { /* */ }
        }
        return new JSONObject();
    }

    /**
     * Null input, input over 16384 characters or invalid JSON is dropped without notice. The
     * string is stored as given, not re-serialised.
     */
    public static synchronized void savePrefs(Context context, String json) {
        if (json == null || json.length() > 16384) return;
        try { new JSONObject(json); } catch (Exception e) { return; }
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_PREFS, json).apply();
    }

    /**
     * A corrupt stored array is replaced by an empty one. The duplicate check uses the absolute
     * time difference, so an older createdAt also counts as a repeat. The new event is put first,
     * and existing entries follow up to MAX_CAPTURED.
     */
    public static synchronized boolean appendCaptured(Context context, JSONObject captured) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        JSONArray arr;
        try { arr = new JSONArray(sp.getString(KEY_CAPTURED, "[]")); } catch (Exception e) { arr = new JSONArray(); }
        long now = captured.optLong("createdAt", System.currentTimeMillis());
        String sig = captured.optString("brand") + "|" + captured.optString("job") + "|" + captured.optString("status");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject ev = arr.optJSONObject(i);
            if (ev == null) continue;
            String evSig = ev.optString("brand") + "|" + ev.optString("job") + "|" + ev.optString("status");
            if (sig.equalsIgnoreCase(evSig)
                    && Math.abs(now - ev.optLong("createdAt", 0)) < DEDUP_MS) return false;
        }
        JSONArray kept = new JSONArray();
        kept.put(captured);
        // Entries are copied as they are, including any that are not JSON objects.
        for (int i = 0; i < arr.length() && kept.length() < MAX_CAPTURED; i++) kept.put(arr.opt(i));
        sp.edit().putString(KEY_CAPTURED, kept.toString()).apply();
        return true;
    }

    /**
     * Returns the stored JSON array string, newest first, or "[]" when nothing has been captured.
     */
    public static synchronized String getCapturedJson(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_CAPTURED, "[]");
    }

    /**
     * Removes every entry with the given id and also drops entries that are not objects. If
     * parsing fails, nothing is written.
     */
    public static synchronized void dismiss(Context context, String id) {
        if (id == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(sp.getString(KEY_CAPTURED, "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ev = arr.optJSONObject(i);
                if (ev != null && !id.equals(ev.optString("id"))) kept.put(ev);
            }
            sp.edit().putString(KEY_CAPTURED, kept.toString()).apply();
        } catch (Exception ignored) { /* */ }
    }

    public static synchronized void clearAll(Context context) {
        // Only the captured list is reset; preferences and the sync key stay.
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_CAPTURED, "[]").apply();
    }

    /**
     * A window can wrap past midnight. With 22:00–07:00 (1320 and 420 minutes), 23:30 = 1410 and
     * 06:00 = 360 are both quiet. Equal start and end means no quiet time.
     */
    private static boolean inQuietHours(JSONObject prefs) {
        if (!prefs.optBoolean("quietEnabled", false)) return false;
        int start = parseMinutes(prefs.optString("quietStart", "22:00"), 22 * 60);
        int end = parseMinutes(prefs.optString("quietEnd", "07:00"), 7 * 60);
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        if (start == end) return false;
        return start < end ? (now >= start && now < end) : (now >= start || now < end);
    }

    /**
     * Any text that does not split into exactly two integer parts returns the fallback.
     */
    private static int parseMinutes(String hhmm, int fallback) {
        if (hhmm == null) return fallback;
        String[] p = hhmm.trim().split(":");
        if (p.length != 2) return fallback;
        try { return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Alerts are dropped during quiet hours, and on API 33+ also when notification permission is
     * missing. Creating the channel on every call is allowed by the platform: an existing channel
     * id is updated rather than duplicated.
     */
    public static void postAlert(Context context, String title, String body, String idKey) {
        if (title == null || body == null) return;
        // Tichá doba potlačí všechna upozornění.
        if (inQuietHours(loadPrefs(context))) return;
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Shapekin dílna a tisky", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Upozornění na dokončené tisky, nízký stav filamentu a údržbu tiskáren.");
        nm.createNotificationChannel(ch);
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // A fixed request code with FLAG_UPDATE_CURRENT makes all alerts share one PendingIntent
        // that opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 100, open, piFlags);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi);
        String seed = "captured".equals(idKey) ? idKey + "|" + title + "|" + body
                : (idKey != null ? idKey : title);
        // Masking the sign bit keeps the hash non-negative, so ids fall in 200..10199. Alerts
        // built from the same seed replace each other.
        int id = (seed.hashCode() & 0x7fffffff) % 10000 + 200;
        try { nm.notify(id, builder.build()); } catch (SecurityException ignored) { /* */ }
    }
}
