/*
 * Drives the launcher screen Second_Song_Maker end to end under Robolectric. Each test launches it
 * with the JVM's HTTP proxy aimed at a loopback server, types a name, taps Next, then waits for a
 * toast or a started activity. A SongSite shared by the class serves working pages and spoken
 * songs, while siteWithPage builds extra servers that answer a chosen page to force failures.
 * Checks cover the blank-name and offline toasts, the saved song file, the two ad log lines, the
 * player intent, and that the latest dialog ends closed.
 */
package com.dallelix.birthdaysongwithname;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import songsite.SongSite;

@RunWith(RobolectricTestRunner.class)
public class SecondSongMakerTest {
    /**
     * One server for the whole class, started once before any test and stopped after all of them.
     */
    private static HttpServer site;

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through
        // getAddress().getPort().
        site = SongSite.start(0);
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    // Starts the launcher activity that the manifest names, with the app's requests sent to proxyPort.
    private static Second_Song_Maker launch(int proxyPort) {
        // These properties are JVM-wide and never cleared, so each launch overrides the last; the
        // app's plain http requests then go to this port with their URL unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest names no launcher, which would
        // throw here; the next line pins the launcher to Second_Song_Maker.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Second_Song_Maker.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Second_Song_Maker.class, intent).setup().get();
    }

    /**
     * Types the name and taps Next, the one user action every flow test starts from.
     */
    private static void next(Second_Song_Maker activity, String name) {
        activity.edtName.setText(name);
        activity.txtNext.performClick();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of about 100 ms, roughly 30 seconds; running out does not fail here,
        // so the caller's asserts report the timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Running the main looper's queued tasks lets results posted from background work
            // reach the activity, while the sleep gives that work time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    // A site whose play_song.php answers html and whose other links are missing (404).
    private static HttpServer siteWithPage(String html) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            // Every path gets the same body, but only /play_song.php answers 200, so the page is
            // found and any link it holds, such as song.php, comes back 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/play_song.php") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Requires a dialog to have been shown and then closed, because getLatestDialog() would be
     * null otherwise and isShowing() would throw; it also requires that no activity was started.
     */
    private static void failsWith(int proxyPort, String toast) throws InterruptedException {
        Second_Song_Maker activity = launch(proxyPort);
        next(activity, "Anna");
        // Waits for any toast, so the first toast the failure path shows is the one compared.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startOpensTheScreenAndBackLeavesIt() {
        Second_Song_Maker activity = launch(site.getAddress().getPort());
        assertTrue(activity.edtName.isShown());
        assertEquals("Next", activity.txtNext.getText().toString());
        // isFinishing() turns true once finish() has been called, so Back must end this screen.
        activity.imgBack.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankNameAsksForFirstNameAndSendsNothing() {
        Second_Song_Maker activity = launch(site.getAddress().getPort());
        // Two spaces count as blank, so the name must be rejected before any dialog opens or
        // request is sent.
        next(activity, "  ");
        assertEquals("Please Type First Name !", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineAsksForConnection() {
        Second_Song_Maker activity = launch(site.getAddress().getPort());
        // Robolectric then reports no active network, which makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        next(activity, "Anna");
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nameMakesSongThenAdThenPlayer() throws Exception {
        // The second name has an accent and a space, so it must survive URL encoding and decoding
        // and still work as a file name.
        nameMakesSong("Anna");
        nameMakesSong("José María");
    }

    private static void nameMakesSong(String name) throws Exception {
        // Clears the previous call's logs; otherwise the second name would see four ad log lines
        // instead of two.
        ShadowLog.clear();
        Second_Song_Maker activity = launch(site.getAddress().getPort());
        next(activity, name);
        // A one-slot array lets the lambda keep the intent, because getNextStartedActivity removes
        // it from Robolectric's queue and can hand it out only once.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // The expected file sits in BirthdaySong under external storage, named exactly as typed,
        // e.g. BirthdaySong/Anna.mp3.
        File song = new File(Environment.getExternalStorageDirectory(), "BirthdaySong/" + name + ".mp3");
        assertNotNull(started[0]);
        assertEquals(PlaySongActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(song.toString(), started[0].getStringExtra("audiopath"));
        assertTrue(started[0].getBooleanExtra("isfrommain", false));
        // SongSite.song runs espeak-ng again, so this byte comparison relies on it giving
        // identical output for the same text.
        assertArrayEquals(SongSite.song(name), Files.readAllBytes(song.toPath()));
        // The InterstitialAd class in use logs once on show and once on close, so two lines mean
        // exactly one ad cycle.
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableSiteClosesDialogAndSaysError() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once yields a port that, unless something else takes it,
        // refuses connections, so the app's request fails at the proxy.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        failsWith(closedPort, "Error");
    }

    @Test
    public void pageWithoutSongSaysNameNotFound() throws Exception {
        // The page has no audio#html5player element, and the test expects that to end in the
        // name-not-found toast.
        failsWith(siteWithPage("<html><body>No song</body></html>").getAddress().getPort(),
                "Sorry name not found.. Please try other name!!");
    }

    @Test
    public void missingSongSaysErrorAndOpensNoPlayer() throws Exception {
        // The link goes through the same proxy back to this server, whose song.php answers 404, so
        // the download fails after the page succeeded.
        failsWith(siteWithPage("<audio id=\"html5player\" src=\"http://www.1happybirthday.com/song.php\"></audio>")
                .getAddress().getPort(), "Error");
    }
}
