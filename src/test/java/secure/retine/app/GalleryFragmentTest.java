/*
 * Robolectric tests for the gallery screen, reached through the drawer after the app opens on
 * Home. They serve the host folder, or a copy with a different ads.json, then drive the gallery
 * WebView through Device. They cover failing and held ad-list requests, search results, ad-gated
 * links that start SaveActivity for a video item, and outside links. Home loads first and fetches
 * its own ad list, so several tests wait for Home's toast before switching and count toasts from
 * both screens.
 */
package secure.retine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Path;

import org.junit.Test;

import secure.retine.app.stubs.Device;

public class GalleryFragmentTest extends AppCase {

    /** Opens Gallery once Home has had its answers, so that Home's toasts are counted. */
    private void openGallery(String homeToast) {
        launch();
        // Waiting for Home's toast first means Home's request has finished, so a later count of
        // two is one toast from each screen.
        if (homeToast != null) waitFor("Home's " + homeToast, () -> toastShown(homeToast));
        choose(R.id.nav_gallery);
    }

    private void openGallery(Path folder, String homeToast) throws Exception {
        serve(folder);
        openGallery(homeToast);
        // The rt001 link showing up in the page marks the start page as loaded.
        waitFor("the start page", () -> page().contains("dodoneappid=rt001"));
    }

    @Test
    public void withNoServerTheStartPageFails() throws Exception {
        noServer();
        openGallery("Error fetching ad links");
        // Two ad-list errors are expected: one from Home before the switch and one from Gallery.
        waitFor("the error toasts", () -> toastShown("Error loading content: ") && toastCount("Error fetching ad links") == 2);
    }

    @Test
    public void anAdListFailingAfterGalleryIsLeftShowsNoToast() throws Exception {
        holdingServer();
        launch();
        choose(R.id.nav_gallery);
        choose(R.id.nav_home);
        // Both screens' requests hang until dropped; Gallery is left before that, so the single
        // toast comes from the Home screen shown again and Gallery's stays silent.
        dropHeld("Error fetching ad links");
        assertEquals(1, toastCount("Error fetching ad links"));
    }

    @Test
    public void searchShowsEachItemsBestVideoAndBestAudio() throws Exception {
        openGallery(HOST, null);
        Device.search(webView(), "rain funny");
        waitFor("the results", () -> page().contains("video-block"));
        String page = page();
        // rt001: the greatest height that isn't m3u8, the greatest abr; rt003 has no video-only format
        assertTrue(page, page.contains("<source src='https://media.example/media/clip-480.mp4' type='video/mp4'>"));
        assertTrue(page.contains("<source src='https://media.example/media/tone-128.ogg' type='audio/mp4'>"));
        assertTrue(page.contains("Funny WhatsApp Status Video</div>"));
        assertTrue(page.contains("Could not find best video+audio in this item!"));
    }

    @Test
    public void withNoAdListTheLinkOpensSaveActivityForVideo() throws Exception {
        // With an ads.json that is not JSON, both screens report a parse error, and the next line
        // waits until both have.
        openGallery(hostWithAds("no ads today"), "JSON parse error");
        waitFor("the parse error", () -> toastCount("JSON parse error") == 2);
        // Even with no usable ad list, Gallery opens SaveActivity directly, where Home refuses
        // with its "No Ad Url" toast.
        Device.tap(webView(), "https://links.example/do?dodoneappid=rt001");
        assertTrue(toastShown("detailsdoapp: rt001"));
        Intent save = nextStarted();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("rt001", save.getStringExtra("dodoneapoid"));
        // "vu" is the item type SaveActivity reads as video.
        assertEquals("vu", save.getStringExtra("item_type"));
    }

    @Test
    public void withAnAdListWatchingTheAdFor20SecondsOpensSaveActivity() throws Exception {
        openGallery(HOST, null);
        // The tap is retried until the ad list has loaded and the tap brings up the prompt.
        waitFor("the ad list", () -> {
            Device.tap(webView(), "https://links.example/do?dodoneappid=rt002");
            return "Watch Ad?".equals(dialogTitle());
        });
        press("Yes");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // Coming back after one second counts as an unfinished ad; Cancel then refuses to go on.
        away(1);
        assertEquals("Ad not completed", dialogTitle());
        press("Cancel");
        assertTrue(toastShown("Sorry, you cannot proceed"));
        Device.tap(webView(), "https://links.example/do?dodoneappid=rt002");
        press("Yes");
        nextStarted();
        // Twenty seconds away meets the watch time, so Proceed starts SaveActivity.
        away(20);
        press("Proceed");
        Intent save = nextStarted();
        assertEquals("rt002", save.getStringExtra("dodoneapoid"));
        assertEquals("vu", save.getStringExtra("item_type"));
    }

    @Test
    public void outsideLinksOpenAViewIntent() throws Exception {
        openGallery(HOST, null);
        Device.tap(webView(), "https://links.example/app?updatedoapp=1");
        assertEquals("https://links.example/app?updatedoapp=1", nextStarted().getDataString());
        Device.tap(webView(), "https://links.example/about");
        // A link without the update marker starts no activity.
        assertEquals(null, nextStarted());
    }
}
