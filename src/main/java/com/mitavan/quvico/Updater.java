/*
 * Checks a remote version file on a background thread, keeps the last accepted result in a static
 * field, and later downloads the matching APK into a PackageInstaller session, verifying its
 * SHA-256 before committing it. check() must find a newer version before install() does anything,
 * because install() works only from latest. Both report progress and outcomes to the web page by
 * building small JSON objects and passing them through send(). apkUrl and open both restrict
 * traffic to https on HOST, and redirects are never followed. The time of the last check lives in
 * shared preferences and survives restarts, while latest is lost with the process.
 */
package com.mitavan.quvico;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Aggiornamento dell'app.
 *
 * Il telefono controlla (al massimo una volta ogni 30 minuti, salvo
 * richiesta esplicita) un piccolo file version.json. Solo se c'è davvero
 * una versione nuova scarica l'apk, verifica che lo SHA-256 corrisponda a
 * quello pubblicato e lo passa all'installatore di Android.
 */
final class Updater {

    static final String HOST = "updates.example";

    // Lasciandolo vuoto si spegne il controllo degli aggiornamenti.
    private static final String UPDATE_URL = "https://updates.example/download/version.json";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; the L suffixes keep the product in long arithmetic.
     */
    private static final long CHECK_EVERY_MS = 30L * 60L * 1000L;

    /**
     * Last accepted version.json, or null when nothing newer was found; set by the check thread
     * and read by install().
     */
    private static JSONObject latest;
    /**
     * True while an install thread runs, so a second tap returns early; cleared in that thread's
     * finally block.
     */
    private static volatile boolean busy;

    private Updater() {
    }

    static boolean enabled() {
        return !UPDATE_URL.isEmpty();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dose", Context.MODE_PRIVATE);
    }

    // ---- il controllo ------------------------------------------------------

    static void check(Context ctx, boolean forced) {
        if (!enabled()) {
            return;
        }
        Context app = ctx.getApplicationContext();
        SharedPreferences p = prefs(app);
        // A missing key reads as 0, so on first run now - last is far above the interval and a
        // real check happens.
        long last = p.getLong("upd_last", 0);
        long now = System.currentTimeMillis();
        // Example: last check at 10:00, unforced call at 10:20 gives 20 min < 30, so no request;
        // forced always fetches.
        if (!forced && now - last < CHECK_EVERY_MS) {
            // L'ultimo controllo è ancora fresco: basta riproporre quello
            // che aveva trovato, senza interrogare di nuovo il sito.
            if (latest != null) {
                send(available(latest));
            }
            return;
        }
        // The request runs off the calling thread because Android forbids network access on the
        // main thread.
        new Thread(() -> {
            try {
                // Caps version.json at 64 KiB; a larger body throws and counts as a failed check.
                byte[] body = get(UPDATE_URL, 64 * 1024);
                JSONObject v = new JSONObject(new String(body, "UTF-8"));
                // The timestamp is saved only after the body parsed as JSON, so a failed fetch
                // does not start the 30-minute window and the next unforced call tries again.
                prefs(app).edit().putLong("upd_last", System.currentTimeMillis()).apply();
                int vc = v.optInt("versionCode", 0);
                // 17 è il versionCode di questa build
                if (vc > 17 && apkUrl(v) != null) {
                    latest = v;
                    send(available(v));
                } else {
                    // Clearing latest stops install() from acting on an older result.
                    latest = null;
                    if (forced) {
                        // The "none" reply goes only to explicit requests, so automatic checks
                        // stay silent.
                        send(new JSONObject()
                                .put("state", "none")
                                .put("versionName", "0.5.0"));
                    }
                }
            } catch (Exception e) {
                // Any failure (network, non-200, oversize, bad JSON) is reported only when forced.
                if (forced) {
                    send(state("error", "Non riesco a controllare gli aggiornamenti: "
                            + "serve la connessione a internet."));
                }
            }
        }).start();
    }

    /**
     * Missing fields become "" or 0; if building fails the page receives an empty object.
     */
    private static JSONObject available(JSONObject v) {
        try {
            return new JSONObject()
                    .put("state", "available")
                    .put("versionName", v.optString("versionName"))
                    .put("notes", v.optString("notes"))
                    .put("size", v.optLong("size", 0));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** L'indirizzo dell'apk pubblicato, accettato solo se è https su HOST e ha uno SHA-256. */
    private static String apkUrl(JSONObject v) {
        String a = v.optString("apk", "");
        if (a.startsWith("/")) {
            a = "https://" + HOST + a;
        }
        Uri u = Uri.parse(a);
        // 64 is the length of a 32-byte SHA-256 digest written in hex.
        if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())
                || !a.endsWith(".apk") || v.optString("sha256", "").length() != 64) {
            return null;
        }
        return a;
    }

    // ---- l'installazione ---------------------------------------------------

    static void install(Activity act) {
        if (!enabled() || latest == null || busy) {
            return;
        }
        // Without the permission nothing is downloaded; the system settings page for this package
        // opens and the user must tap again afterwards.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            send(state("permission",
                    "Consenti a Quvico di installare gli aggiornamenti, poi torna "
                            + "qui e tocca di nuovo Aggiorna."));
            try {
                act.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception ignored) {
            }
            return;
        }
        // The local copy keeps the thread on one version object even if check() replaces latest
        // meanwhile.
        JSONObject v = latest;
        Context app = act.getApplicationContext();
        busy = true;
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                // The address is validated again here, since install() can run long after the
                // check.
                String url = apkUrl(v);
                if (url == null) {
                    throw new Exception("indirizzo non valido");
                }
                PackageInstaller pi = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sp.setAppPackageName(app.getPackageName());
                // From Android S the session can ask to skip the confirmation prompt, where the
                // system allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    sp.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                session = pi.openSession(pi.createSession(sp));

                HttpURLConnection c = open(url);
                // -1 when the server sends no length; openWrite then gets -1, meaning size
                // unknown.
                long len = c.getContentLengthLong();
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long written = 0;
                int lastPct = -1;
                try (InputStream in = c.getInputStream();
                     OutputStream out = session.openWrite("quvico.apk", 0, len > 0 ? len : -1)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sha.update(buf, 0, n);
                        written += n;
                        // 50 MiB = 52,428,800 bytes; exceeding it throws and the session is
                        // abandoned.
                        if (written > 50L * 1024 * 1024) {
                            throw new Exception("file troppo grande");
                        }
                        // Example: len 10,000,000, written 5,000,000 gives 50, sent once; 51 is
                        // skipped. With unknown length pct is -1 and -1 % 5 is -1, so no progress
                        // is sent.
                        int pct = len > 0 ? (int) (100 * written / len) : -1;
                        if (pct != lastPct && pct % 5 == 0) {
                            lastPct = pct;
                            send(new JSONObject().put("state", "downloading").put("pct", pct));
                        }
                    }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out);
                } finally {
                    c.disconnect();
                }
                // The hash covers exactly the bytes written to the session; comparison ignores
                // case.
                if (!hex(sha.digest()).equalsIgnoreCase(v.optString("sha256"))) {
                    throw new Exception("il file scaricato non è quello giusto");
                }

                // UpdateReceiver gets the install result; with the fixed request code 7 and
                // FLAG_UPDATE_CURRENT the same PendingIntent is reused each time.
                Intent it = new Intent(app, UpdateReceiver.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S mutability must be declared, and the installer fills status
                    // extras into this intent.
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pe = PendingIntent.getBroadcast(app, 7, it, flags);
                send(state("installing", ""));
                session.commit(pe.getIntentSender());
                session.close();
            } catch (Exception e) {
                if (session != null) {
                    try {
                        // Discards the partly written session so nothing half-downloaded remains.
                        session.abandon();
                    } catch (Exception ignored) {
                    }
                }
                send(state("error", "Aggiornamento non riuscito (" + e.getMessage()
                        + "). Riprova più tardi o scaricalo dal sito."));
            } finally {
                busy = false;
            }
        }).start();
    }

    // ---- rete --------------------------------------------------------------

    private static HttpURLConnection open(String url) throws Exception {
        Uri u = Uri.parse(url);
        // Checks independently of apkUrl, so every caller is held to https on HOST.
        if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())) {
            throw new Exception("indirizzo non valido");
        }
        // Niente redirect: si resta sull'host controllato qui sopra.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "Quvico/0.5.0");
        // getResponseCode sends the request; since redirects are off, any 3xx lands here as a
        // non-200 error.
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Neither caller gets c, so it is released here.
            c.disconnect();
            throw new Exception("risposta " + code);
        }
        return c;
    }

    private static byte[] get(String url, int max) throws Exception {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
                // Checked after each chunk, so at most max + 8192 bytes are buffered before it
                // throws.
                if (b.size() > max) {
                    throw new Exception("risposta troppo grande");
                }
            }
            return b.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff"; 32 digest bytes
            // give 64 characters.
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    // ---- rapporto verso la pagina ------------------------------------------

    static JSONObject state(String s, String msg) {
        try {
            // The page reads "state" to choose what to show and "msg" as its text.
            return new JSONObject().put("state", s).put("msg", msg);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static void send(JSONObject o) {
        // o's string form is a JSON literal; the guard calls doseUpdate only if the page has
        // defined it.
        MainActivity.evalJs("window.doseUpdate&&window.doseUpdate(" + o + ")");
    }
}
