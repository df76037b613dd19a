/*
 * Robolectric tests for Home, the screen the app opens on. openHome serves a host folder, launches
 * and waits for the start page. The tests cover empty and real searches, the duration filter and
 * rewritten titles, and a failed search that leads to a YoutubeDL update. They also cover ad-list
 * errors, the ad gate in front of SaveActivity for an audio item, and link handling. The catalogue
 * system property swapped by one test is put back in its finally block.
 */
package secure.retine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import secure.retine.app.stubs.Device;

public class HomeFragmentTest extends AppCase {

    private void openHome(Path folder) throws Exception {
        serve(folder);
        launch();
        waitFor("the start page", () -> page().contains("dodoneappid=rt001"));
    }

    @Test
    public void withNoServerTheStartPageAndTheAdListFail() throws Exception {
        noServer();
        launch();
        // With nothing listening, the page fetch and the ad list fail separately, each with its
        // own toast.
        waitFor("the error toasts", () -> toastShown("Error loading content") && toastShown("Error fetching ad links"));
    }

    @Test
    public void anAdListFailingAfterHomeIsLeftShowsNoToast() throws Exception {
        holdingServer();
        launch();
        choose(R.id.nav_gallery);
        // Home's held request is dropped only after Gallery has replaced it, so the single toast
        // is Gallery's and Home shows none.
        dropHeld("Error fetching ad links");
        assertEquals(1, toastCount("Error fetching ad links"));
    }

    @Test
    public void searchShowsTheItemsThatPassTheFilterWithTitlesRewritten() throws Exception {
        openHome(HOST);
        Device.search(webView(), "");
        // An empty query is rejected with a toast before any search starts.
        assertEquals("Search query cannot be empty!", ShadowToast.getTextOfLatestToast());
        Device.search(webView(), "funny");
        assertTrue(toastShown("Searching: funny"));
        waitFor("the results", () -> page().contains("videoTitle"));
        String page = page();
        assertTrue(page, page.contains("<span class='videoTitle'>Funny Mobile Ringtone Audio</span>"));
        // rt002 is listed together with its best audio stream.
        assertTrue(page.contains("dodoneappid=rt002") && page.contains("media/tone-128.ogg"));
        // outside the duration filter
        assertFalse(page.contains("rt004") || page.contains("rt005"));
        assertTrue(page.contains("name=\"dodoneappquery\""));
    }

    @Test
    public void aFailedSearchTriesAnUpdateAndShowsError() throws Exception {
        Path catalogue = Files.createTempFile("catalogue", ".json");
        // The catalogue is swapped for a single entry holding only an id, a title and a duration,
        // and the test expects the search to end in the Error dialog.
        Files.writeString(catalogue, "[{\"id\": \"x1\", \"title\": \"funny\", \"duration\": 10}]");
        String given = System.getProperty("youtubedl.catalogue");
        System.setProperty("youtubedl.catalogue", catalogue.toString());
        try {
            openHome(HOST);
            Device.search(webView(), "funny");
            waitFor("the Error dialog", () -> "Error".equals(dialogTitle()));
            // After the error, a YoutubeDL update runs and reports "Initialized Successfully!".
            waitFor("the update", () -> toastShown("Initialized Successfully!"));
        } finally {
            System.setProperty("youtubedl.catalogue", given);
        }
    }

    @Test
    public void adListThatIsNotJsonGivesParseError() throws Exception {
        serve(hostWithAds("no ads today"));
        launch();
        waitFor("the parse error", () -> toastShown("JSON parse error"));
        Device.tap(webView(), "https://links.example/do?dodoneappid=rt001");
        // Unlike Gallery, Home refuses the link when the ad list could not be parsed.
        assertEquals("No Ad Url, Update App ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchingTheAdFor20SecondsOpensSaveActivityForAudio() throws Exception {
        openHome(HOST);
        waitFor("the ad list", () -> {
            Device.tap(webView(), "https://links.example/do?dodoneappid=rt002");
            return "Watch Ad?".equals(dialogTitle());
        });
        // No refuses at once; the next tap with Yes opens an ad URL that ads.json lists, in an
        // outside viewer.
        press("No");
        assertTrue(toastShown("Sorry, you can not proceed"));
        Device.tap(webView(), "https://links.example/do?dodoneappid=rt002");
        press("Yes");
        Intent ad = nextStarted();
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertTrue(Files.readString(HOST.resolve("ads.json")).contains("\"" + ad.getDataString() + "\""));
        // Returning at once counts as unfinished; Watch Again opens the same ad URL again.
        away(0);
        assertEquals("Ad not completed", dialogTitle());
        press("Watch Again");
        assertEquals(ad.getData(), nextStarted().getData());
        // Twenty seconds away is enough: the dialog thanks the user and Proceed starts
        // SaveActivity with "au" for audio.
        away(20);
        assertEquals("Thank you!", dialogTitle());
        press("Proceed");
        Intent save = nextStarted();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("rt002", save.getStringExtra("dodoneapoid"));
        assertEquals("au", save.getStringExtra("item_type"));
    }

    @Test
    public void outsideLinksOpenAViewIntentAndOthersStayBlocked() throws Exception {
        openHome(HOST);
        Device.tap(webView(), "https://links.example/about");
        // A link without the update marker stays in the app and starts no activity.
        assertNull(nextStarted());
        Device.tap(webView(), "https://links.example/app?updatedoapp=1");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://links.example/app?updatedoapp=1", view.getDataString());
    }
}
