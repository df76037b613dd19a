/*
 * Tests that the app opens on Home, that the drawer switches between the two screens, and that
 * back presses go to whichever screen is shown. The back tests point the proxy at a closed port so
 * no page loads, then push two history entries through Robolectric's WebView shadow and walk back
 * through them.
 */
package secure.retine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import secure.retine.app.ui.gallery.GalleryFragment;
import secure.retine.app.ui.home.HomeFragment;

public class MainActivityTest extends AppCase {

    @Test
    public void opensOnHomeAndTheDrawerSwitchesScreens() throws Exception {
        serve(HOST);
        launch();
        assertTrue(shown() instanceof HomeFragment);
        choose(R.id.nav_gallery);
        assertTrue(shown() instanceof GalleryFragment);
        // Gallery's page is awaited before switching back, so its load has finished first.
        waitFor("the Gallery page", () -> page().contains("dodoneappid"));
        choose(R.id.nav_home);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void backOnHomeGoesBackInThePageThenAsksThenCloses() throws Exception {
        noServer();
        launch();
        WebView web = webView();
        shadowOf(web).pushEntryToHistory("https://ringtone-host.example/one");
        shadowOf(web).pushEntryToHistory("https://ringtone-host.example/two");
        activity.onBackPressed();
        // The first back press moves the WebView one entry back instead of leaving the screen.
        assertEquals("https://ringtone-host.example/one", web.getOriginalUrl());
        activity.onBackPressed();
        // With no history left, Home asks for a second press with a toast rather than finishing;
        // the third press closes the activity.
        assertEquals("press again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnGalleryGoesBackInThePage() throws Exception {
        noServer();
        launch();
        // Home's ad-list error is awaited first, so its request has ended before Gallery is shown.
        waitFor("Home's ad list error", () -> toastShown("Error fetching ad links"));
        choose(R.id.nav_gallery);
        WebView web = webView();
        shadowOf(web).pushEntryToHistory("https://base.example/one");
        shadowOf(web).pushEntryToHistory("https://base.example/two");
        activity.onBackPressed();
        assertEquals("https://base.example/one", web.getOriginalUrl());
        activity.onBackPressed();
        // On Gallery, a back press at the first history entry leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
