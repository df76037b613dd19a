/*
 * Drives SaveActivity against the served host folder after launching MainActivity, so YoutubeDL is
 * set up first. open() starts the activity with an item type and waits for the preview: for audio
 * the play button enabled and the video view gone, for video the video view visible. Tests cover
 * playing and saving audio, setting it as the ringtone once the write-settings grant is given,
 * sharing through the FileProvider URI, and the video preview.
 */
package secure.retine.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import secure.retine.app.stubs.Device;

/** SaveActivity as the screens start it, for item rt002. */
public class SaveActivityTest extends AppCase {
    private static final String MEDIA = "https://media.example/media/";
    private SaveActivity save;

    @Before
    public void startHost() throws Exception {
        // FileProvider keeps the roots that it found first, and each test has a storage folder of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        serve(HOST);
        launch();
        // Registers the audio URL with ShadowMediaPlayer, with a 1000 ms duration and no
        // preparation delay, so prepareAsync completes and enables the play button.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "tone-128.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void open(String itemType) {
        Intent intent = new Intent(activity, SaveActivity.class)
                .putExtra("dodoneapoid", "rt002").putExtra("item_type", itemType);
        save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        waitFor("the preview", () -> save.findViewById(itemType.equals("au") ? R.id.btnPlayPause : R.id.videoView).isEnabled()
                && save.findViewById(R.id.videoView).getVisibility() == (itemType.equals("au") ? View.GONE : View.VISIBLE));
    }

    private void click(int id) {
        save.findViewById(id).performClick();
    }

    private File saved() {
        // Same path SaveActivity builds for audio: the Ringtones folder plus the item id and the
        // ogg extension the lookup reports.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES + "/rt002.ogg");
    }

    @Test
    public void audioPlaysAndDownloadsWithTheCataloguesBytes() throws Exception {
        open("au");
        assertEquals(View.VISIBLE, save.findViewById(R.id.imageViewAudio).getVisibility());
        Button play = save.findViewById(R.id.btnPlayPause);
        click(R.id.btnPlayPause);
        // The shadow player reports playing after start, so the label flips to Pause and back to
        // Play on the second click.
        assertEquals("Pause", play.getText().toString());
        click(R.id.btnPlayPause);
        assertEquals("Play", play.getText().toString());
        click(R.id.btnDownload);
        waitFor("the download", () -> toastShown("Saved: rt002.ogg"));
        assertEquals(View.GONE, save.findViewById(R.id.progressBar).getVisibility());
        // The saved bytes must equal the host's tone-128.ogg, the best audio stream for rt002.
        assertArrayEquals(Files.readAllBytes(HOST.resolve("media/tone-128.ogg")), Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionThenSetsTheSavedFile() {
        open("au");
        // Without the grant, the press only opens the write-settings screen and saves nothing.
        Device.allowWriteSettings(save, false);
        click(R.id.btnSetRingtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(save).getNextStartedActivity().getAction());
        Device.allowWriteSettings(save, true);
        click(R.id.btnSetRingtone);
        waitFor("the ringtone", () -> toastShown("Ringtone set"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
        // The default ringtone becomes the FileProvider URI of the saved file, whose path ends in
        // the Ringtones folder.
        assertTrue(String.valueOf(ringtone), ringtone.toString().endsWith("/Ringtones/rt002.ogg"));
        assertTrue(saved().exists());
    }

    @Test
    public void shareSendsTheSavedFileToWhatsapp() {
        open("au");
        click(R.id.btnShareWhatsapp);
        // The share starts only after the download thread finishes, so the test waits for the
        // started activity.
        waitFor("the share", () -> shadowOf(save).peekNextStartedActivity() != null);
        Intent share = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content resolver gives audio/ogg for the shared URI, taken from the .ogg file name.
        assertEquals("audio/ogg", save.getContentResolver().getType(stream));
    }

    @Test
    public void videoShowsInTheVideoView() {
        open("vu");
        VideoView video = save.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // For video, the best format resolves to the 360 clip, whose URL goes straight to the
        // VideoView.
        assertEquals(MEDIA + "clip-360.mp4", shadowOf(video).getVideoURIString());
        // Set-as controls stay hidden for a video item.
        assertEquals(View.GONE, save.findViewById(R.id.btnSetRingtone).getVisibility());
    }
}
