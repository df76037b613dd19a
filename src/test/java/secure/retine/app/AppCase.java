package secure.retine.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import secure.retine.app.stubs.Device;
import secure.retine.app.stubs.WebHost;

/** Starts the app as its launcher would, with the web host stand-in serving stubs/host or another folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected static final Path HOST = Paths.get(System.getProperty("webhost.folder"));

    protected WebHost host;
    private ServerSocket holdingSocket;
    private final CountDownLatch held = new CountDownLatch(1);
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Opens a drawer item. */
    protected void choose(int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void serve(Path folder) throws Exception {
        host = new WebHost(folder);
    }

    /** Points the proxy settings at a port where nothing listens. */
    protected static void noServer() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** Points the proxy settings at a port that holds each connection, unanswered, until dropHeld(). */
    protected void holdingServer() throws IOException {
        holdingSocket = new ServerSocket(0);
        System.setProperty("https.proxyPort", String.valueOf(holdingSocket.getLocalPort()));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = holdingSocket.accept();
                    new Thread(() -> {
                        try (socket) {
                            held.await();
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
    }

    /** Drops the held connections and those to come, and waits a second for the app's answers to them. */
    protected void dropHeld(String shownToast) throws InterruptedException {
        held.countDown();
        waitFor(shownToast, () -> toastShown(shownToast));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A copy of stubs/host whose ads.json says text. */
    protected static Path hostWithAds(String text) throws IOException {
        Path folder = Files.createTempDirectory("host");
        Files.copy(HOST.resolve("index.html"), folder.resolve("index.html"));
        Files.writeString(folder.resolve("ads.json"), text);
        return folder;
    }

    @After
    public void stopHost() throws IOException {
        if (host != null) host.close();
        if (holdingSocket != null) holdingSocket.close();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
    }

    protected WebView webView() {
        return shown().getView().findViewById(R.id.webView);
    }

    /** The HTML that the shown screen's WebView was last given. */
    protected String page() {
        return shadowOf(webView()).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    protected static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Presses the open dialog's button that has text. */
    protected static void press(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The next activity that the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Leaves the app for some seconds, as when a custom tab opens, and comes back. */
    protected void away(int seconds) throws InterruptedException {
        controller.pause().stop();
        Thread.sleep(seconds * 1000L);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        assertTrue("waited for " + what, Device.waitFor(done, 15000));
    }

    protected static boolean toastShown(String start) {
        return toastCount(start) > 0;
    }

    protected static long toastCount(String start) {
        return Device.toasts().stream().filter(text -> text.startsWith(start)).count();
    }
}
