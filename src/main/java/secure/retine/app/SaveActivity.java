/*
 * Previews one media item, named by the dodoneapoid extra, and lets the user save it, set it as a
 * ringtone, notification or alarm sound, or share it. A worker thread first asks YoutubeDL for the
 * chosen format's extension and direct URL. showPreview stores the extension and streams the URL,
 * through a MediaPlayer for audio or the VideoView for video. download() fetches the same format
 * into shared storage and keeps the result in savedFile, which setAs and shareToWhatsapp reach
 * through savedUri(). Fields are only written on the UI thread, since worker threads post back
 * with runOnUiThread.
 */
package secure.retine.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;

import kotlin.Unit;

public class SaveActivity extends AppCompatActivity {

    private String itemId;
    /**
     * True only when item_type is "au"; any other value, or a missing extra, is treated as video.
     */
    private boolean audio;
    /**
     * youtube-dl format selector shared by the preview lookup and the download, so both fetch the
     * same stream.
     */
    private String format;
    /**
     * Null until the preview lookup answers; download() will not start while it is null.
     */
    private String mediaExt;
    /**
     * Null until a download succeeds; once set, later download calls go straight to their
     * follow-up action.
     */
    private File savedFile;
    /**
     * Created only for audio items and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private VideoView videoView;
    private Button btnPlayPause;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        itemId = getIntent().getStringExtra("dodoneapoid");
        audio = "au".equals(getIntent().getStringExtra("item_type"));
        format = audio ? "bestaudio" : "best";

        videoView = findViewById(R.id.videoView);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        progressBar = findViewById(R.id.progressBar);
        // Kept disabled until a player reports prepared, so togglePlay never runs before a stream
        // is ready.
        btnPlayPause.setEnabled(false);
        btnPlayPause.setOnClickListener(v -> togglePlay());
        findViewById(R.id.btnDownload).setOnClickListener(v -> download(null));
        findViewById(R.id.btnSetRingtone).setOnClickListener(v -> setAs(RingtoneManager.TYPE_RINGTONE, "Ringtone"));
        findViewById(R.id.btnSetNotification).setOnClickListener(v -> setAs(RingtoneManager.TYPE_NOTIFICATION, "Notification sound"));
        findViewById(R.id.btnSetAlarm).setOnClickListener(v -> setAs(RingtoneManager.TYPE_ALARM, "Alarm sound"));
        // Sharing needs a file to point at, so it saves first and shares from download's
        // completion callback.
        findViewById(R.id.btnShareWhatsapp).setOnClickListener(v -> download(this::shareToWhatsapp));
        // The set-as label and buttons only apply to audio; GONE, unlike INVISIBLE, also frees
        // their space.
        int setAsVisibility = audio ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.tvSetAs, R.id.btnSetRingtone, R.id.btnSetNotification, R.id.btnSetAlarm}) {
            findViewById(id).setVisibility(setAsVisibility);
        }

        // ask YoutubeDL for the item's format: its extension and URL
        new Thread(() -> {
            try {
                YoutubeDLRequest request = new YoutubeDLRequest(itemId);
                request.addOption("-f", format);
                // The print template makes the output the extension, a space, then the URL;
                // splitting with limit 2 keeps any later spaces inside the URL part.
                request.addOption("--print", "%(ext)s %(url)s");
                String[] info = YoutubeDL.getInstance().execute(request).getOut().trim().split(" ", 2);
                runOnUiThread(() -> showPreview(info[0], info[1]));
            } catch (Exception e) {
                // After a failed lookup mediaExt stays null, so download keeps replying that the
                // item is still loading.
                runOnUiThread(() -> Toast.makeText(this, "Could not load the item: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void showPreview(String ext, String url) {
        mediaExt = ext;
        if (audio) {
            findViewById(R.id.imageViewAudio).setVisibility(View.VISIBLE);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(mp -> btnPlayPause.setEnabled(true));
                mediaPlayer.setOnCompletionListener(mp -> btnPlayPause.setText("Play"));
                // prepareAsync returns at once and the prepared listener enables the button later,
                // so the UI thread never blocks while buffering.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Toast.makeText(this, "Can't play: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(mp -> btnPlayPause.setEnabled(true));
            videoView.setOnCompletionListener(mp -> btnPlayPause.setText("Play"));
            // VideoView prepares the stream after the URI is set and then calls the prepared
            // listener set above.
            videoView.setVideoURI(Uri.parse(url));
        }
    }

    private void togglePlay() {
        // Reads the player's live state rather than the button label, so a completed item starts
        // again on the next press.
        boolean playing = audio ? mediaPlayer.isPlaying() : videoView.isPlaying();
        if (playing) {
            if (audio) mediaPlayer.pause(); else videoView.pause();
            btnPlayPause.setText("Play");
        } else {
            if (audio) mediaPlayer.start(); else videoView.start();
            btnPlayPause.setText("Pause");
        }
    }

    /** Saves the item into shared storage for its kind, unless it is saved already, then runs next. */
    private void download(Runnable next) {
        // A repeated press reuses the file saved earlier instead of fetching it again.
        if (savedFile != null) {
            if (next != null) next.run();
            return;
        }
        if (mediaExt == null) {
            Toast.makeText(this, "Still loading, try again", Toast.LENGTH_SHORT).show();
            return;
        }
        // Audio goes under Ringtones, video under Movies, named from the item id and the extension
        // the lookup gave; item rt002 with ext ogg becomes Ringtones/rt002.ogg.
        File dir = new File(Environment.getExternalStorageDirectory(), audio ? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_MOVIES);
        File file = new File(dir, itemId + "." + mediaExt);
        // Reset before showing, so a retry after a failure starts the bar from zero.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                YoutubeDLRequest request = new YoutubeDLRequest(itemId);
                request.addOption("-f", format);
                request.addOption("-o", file.getAbsolutePath());
                // The id "save_" plus the item id names this run inside YoutubeDL; progress comes
                // as a float percentage and is rounded for the bar, so 42.6 shows as 43.
                YoutubeDL.getInstance().execute(request, "save_" + itemId, (progress, eta, line) -> {
                    runOnUiThread(() -> progressBar.setProgress(Math.round(progress)));
                    // The callback is a Kotlin function type, so it has to return Unit.INSTANCE.
                    return Unit.INSTANCE;
                });
                runOnUiThread(() -> {
                    // Assigned on the UI thread, the same thread that reads it in download and
                    // savedUri.
                    savedFile = file;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Saved: " + file.getName(), Toast.LENGTH_SHORT).show();
                    if (next != null) next.run();
                });
            } catch (Exception e) {
                // savedFile stays null here, so the next press runs the whole download again.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private Uri savedUri() {
        // The authority is the package name plus ".files"; FileProvider throws
        // IllegalArgumentException when the file lies outside that provider's configured roots.
        return FileProvider.getUriForFile(this, getPackageName() + ".files", savedFile);
    }

    private void setAs(int type, String name) {
        // Changing a default sound needs the write-settings grant, which the user can only give on
        // the system settings screen, so they are sent there and must press again afterwards.
        if (!Settings.System.canWrite(this)) {
            Toast.makeText(this, "Allow modifying system settings, then try again", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        // The default is set only after the file exists, because its URI is built from savedFile.
        download(() -> {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, savedUri());
            Toast.makeText(this, name + " set", Toast.LENGTH_SHORT).show();
        });
    }

    private void shareToWhatsapp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(audio ? "audio/*" : "video/*");
        // Naming one package means no chooser appears; when that package is not installed,
        // startActivity throws ActivityNotFoundException.
        share.setPackage("com.whatsapp");
        share.putExtra(Intent.EXTRA_STREAM, savedUri());
        // Without this grant the receiving app could not read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null for video items and when the preview lookup failed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
