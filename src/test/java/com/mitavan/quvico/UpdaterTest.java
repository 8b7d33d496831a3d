package com.mitavan.quvico;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import example.updates.UpdateSite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App updates, asked for by the page, against the stand-in of the update site. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private UpdateSite site;
    private ActivityController<MainActivity> screen;
    private WebView web;
    private MainActivity.Bridge page;
    /** The page's last script that the test has looked at. */
    private String seen;

    @Before public void start() throws Exception {
        // The app's clock starts now; a check made just now keeps the app from checking on its own.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("dose", Context.MODE_PRIVATE).edit().putLong("upd_last", System.currentTimeMillis()).commit();
        site = new UpdateSite(dir.getRoot());
        new File(dir.getRoot(), "download").mkdir();
    }

    @After public void stop() {
        site.stop();
    }

    private void launch() {
        screen = MainActivityTest.launch();
        web = MainActivityTest.web(screen);
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
        // What an earlier test's check left in Updater is repeated on opening: not looked at.
        seen = shadowOf(web).getLastEvaluatedJavascript();
    }

    private void publish(int versionCode, String apk, String sha256) throws Exception {
        JSONObject v = new JSONObject().put("versionCode", versionCode).put("versionName", "0.6.0")
                .put("notes", "Novità").put("size", APK.length).put("apk", apk).put("sha256", sha256);
        Files.write(new File(dir.getRoot(), "download/version.json").toPath(), v.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir.getRoot(), "download/quvico.apk").toPath(), APK);
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Runs the UI thread until the page gets the given state; returns the states it got. */
    private List<JSONObject> pageGets(String state) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != seen) {
                seen = js;
                got.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)));
                if (state.equals(last(got).getString("state"))) return got;
            }
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(getMainLooper()).runOneTask();
        }
        throw new AssertionError("the page never got " + state + ", only " + got);
    }

    private JSONObject checked() throws Exception {
        page.checkUpdate();
        return last(pageGets("available"));
    }

    @Test public void checkOnRequestOffersANewerVersion() throws Exception {
        publish(18, "/download/quvico.apk", sha256(APK));
        launch();
        JSONObject v = checked();
        assertEquals("0.6.0", v.getString("versionName"));
        assertEquals("Novità", v.getString("notes"));
        assertEquals(APK.length, v.getLong("size"));
    }

    @Test public void checkOnRequestReportsNoUpdateAndErrors() throws Exception {
        publish(17, "/download/quvico.apk", sha256(APK));
        launch();
        page.checkUpdate();
        assertEquals("0.5.0", last(pageGets("none")).getString("versionName"));

        new File(dir.getRoot(), "download/version.json").delete();
        page.checkUpdate();
        String offline = "Non riesco a controllare gli aggiornamenti: serve la connessione a internet.";
        assertEquals(offline, last(pageGets("error")).getString("msg"));

        site.stop();
        page.checkUpdate();
        assertEquals(offline, last(pageGets("error")).getString("msg"));
    }

    @Test public void apkOnlyFromHttpsOnTheSiteWithAHash() throws Exception {
        launch();
        String[][] refused = {
                {"https://elsewhere.example/download/quvico.apk", sha256(APK)},
                {"http://updates.example/download/quvico.apk", sha256(APK)},
                {"/download/quvico.zip", sha256(APK)},
                {"/download/quvico.apk", ""},
        };
        for (String[] apk : refused) {
            publish(18, apk[0], apk[1]);
            page.checkUpdate();
            pageGets("none");
        }
    }

    @Test public void checkOnItsOwnAtMostEveryHalfHour() throws Exception {
        publish(18, "/download/quvico.apk", sha256(APK));
        launch();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 31 * 60_000L);
        screen.pause().resume();
        assertEquals("0.6.0", last(pageGets("available")).getString("versionName"));
        assertEquals(1, site.requests.get());

        screen.pause().resume();
        assertEquals("0.6.0", last(pageGets("available")).getString("versionName"));
        assertEquals(1, site.requests.get());
    }

    @Test public void installWithoutLeaveAsksForIt() throws Exception {
        publish(18, "/download/quvico.apk", sha256(APK));
        launch();
        checked();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        page.installUpdate();
        pageGets("permission");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mitavan.quvico", settings.getDataString());
    }

    @Test public void installDownloadsChecksAndCommits() throws Exception {
        publish(18, "/download/quvico.apk", sha256(APK));
        launch();
        checked();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        int asked = site.requests.get();
        page.installUpdate();
        page.installUpdate();
        List<JSONObject> got = pageGets("installing");
        assertEquals("downloading", got.get(0).getString("state"));
        assertEquals(100, got.get(0).getInt("pct"));
        assertEquals(asked + 1, site.requests.get());
        // Robolectric's installer answers the commit without a status: UpdateReceiver reports a failure.
        assertEquals("Aggiornamento non riuscito.", last(pageGets("error")).getString("msg"));
    }

    @Test public void downloadWithAnotherHashIsAbandoned() throws Exception {
        publish(18, "/download/quvico.apk", sha256("another apk".getBytes(StandardCharsets.UTF_8)));
        launch();
        checked();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        page.installUpdate();
        assertTrue(last(pageGets("error")).getString("msg").contains("il file scaricato non è quello giusto"));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void installerAnswersReachThePage() throws Exception {
        launch();
        assertEquals("done", installerSays(PackageInstaller.STATUS_SUCCESS, null).getString("state"));
        assertEquals("cancelled", installerSays(PackageInstaller.STATUS_FAILURE_ABORTED, null).getString("state"));
        assertEquals("Aggiornamento non riuscito (spazio esaurito).",
                installerSays(PackageInstaller.STATUS_FAILURE_STORAGE, "spazio esaurito").getString("msg"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    private JSONObject installerSays(int status, String message) throws Exception {
        new UpdateReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        shadowOf(getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private static JSONObject last(List<JSONObject> got) {
        return got.get(got.size() - 1);
    }
}
