/*
 * Stand-in for the phone: Robolectric is the Android host. It starts the web host stand-in and MainActivity,
 * then reads a user's actions from standard input until "quit" or the input ends, and after each prints what
 * the screen shows. Actions: tap N|URL, search WORDS, press TEXT, menu ITEM, back, away N, open, quit.
 * It does the device's part alone (decoders for the catalogue's media, the user allowing system settings).
 */
package secure.retine.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import secure.retine.app.MainActivity;
import secure.retine.app.R;
import secure.retine.app.SaveActivity;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final Pattern LINK = Pattern.compile("(?is)<a\\s[^>]*href=['\"]([^'\"]*)['\"][^>]*>(.*?)</a>");

    private ActivityController<MainActivity> main;
    private ActivityController<SaveActivity> save;
    private Intent saveIntent;
    private final List<String> links = new ArrayList<>();
    private int toastsSeen;
    private Dialog dialogSeen;

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Phone.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void session() throws Exception {
        JSONArray catalogue = new JSONArray(Files.readString(Paths.get(System.getProperty("youtubedl.catalogue"))));
        for (int i = 0; i < catalogue.length(); i++) {
            JSONArray formats = catalogue.getJSONObject(i).getJSONArray("formats");
            for (int j = 0; j < formats.length(); j++) {
                // Every format URL in the catalogue is registered as playable media lasting 1000
                // ms that prepares at once, whatever the file holds, so playback never needs a
                // real decoder.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(formats.getJSONObject(j).getString("url")),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        try (WebHost host = new WebHost(Paths.get(System.getProperty("webhost.folder")))) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.isBlank()) continue;
                try {
                    act(line.trim().split("\\s+", 2));
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                if (main.get().isFinishing()) {
                    System.out.println("The app closed.");
                    return;
                }
                show();
            }
        }
    }

    private Activity front() {
        return save != null ? save.get() : main.get();
    }

    private WebView webView() {
        return main.get().findViewById(R.id.nav_host_fragment_content_main).findViewById(R.id.webView);
    }

    private void act(String[] action) throws InterruptedException {
        String arg = action.length > 1 ? action[1] : "";
        switch (action[0]) {
            case "tap":
                Device.tap(webView(), arg.matches("\\d+") ? links.get(Integer.parseInt(arg) - 1) : arg);
                break;
            case "search":
                Device.search(webView(), arg);
                break;
            case "press":
                press(arg);
                break;
            case "menu":
                NavigationView nav = main.get().findViewById(R.id.nav_view);
                for (int i = 0; i < nav.getMenu().size(); i++) {
                    if (nav.getMenu().getItem(i).getTitle().toString().equalsIgnoreCase(arg)) {
                        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
                    }
                }
                break;
            case "back":
                if (save != null) {
                    // Back on the save screen destroys it and resumes the main screen directly,
                    // without running SaveActivity's own back handling as a phone would.
                    save.pause().stop().destroy();
                    save = null;
                    main.restart().resume();
                } else {
                    main.get().onBackPressed();
                }
                break;
            case "away":
                ActivityController<?> shown = save != null ? save : main;
                shown.pause().stop();
                // Leaving the app is imitated by pausing and stopping the shown activity for N
                // real seconds and then restarting it; no other app comes to the front.
                Thread.sleep(Long.parseLong(arg) * 1000);
                shown.restart().resume();
                break;
            case "open":
                if (saveIntent == null) throw new IllegalStateException("the app started no SaveActivity");
                main.pause().stop();
                save = Robolectric.buildActivity(SaveActivity.class, saveIntent).setup();
                saveIntent = null;
                break;
            default:
                System.out.println("? tap N|URL, search WORDS, press TEXT, menu ITEM, back, away N, open, quit");
        }
        // answers come through the main looper: wait a little, then while something shows progress
        Device.waitFor(() -> false, 700);
        Device.waitFor(() -> !busy(), 20000);
    }

    private boolean busy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProgressBar bar = front().findViewById(R.id.progressBar);
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing() || bar != null && bar.isShown();
    }

    /** The open alert dialog's shown buttons; none when no alert dialog is open. */
    private static List<Button> dialogButtons() {
        List<Button> buttons = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown()) buttons.add(button);
            }
        }
        return buttons;
    }

    private void press(String text) {
        for (Button button : dialogButtons()) {
            if (text.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        View view = find(front().getWindow().getDecorView(), text);
        if (view == null) throw new IllegalArgumentException("nothing shown says " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void show() {
        StringBuilder out = new StringBuilder("\n=== ");
        if (save != null) {
            out.append("Save screen\n");
            saveState(out);
        } else {
            out.append(main.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main)
                    .getClass().getSimpleName().replace("Fragment", "")).append(" screen\n");
            WebView web = webView();
            out.append(shadowOf(web).getLastLoadDataWithBaseURL() == null ? "(empty page)"
                    : page(shadowOf(web).getLastLoadDataWithBaseURL().data)).append('\n');
            if (((View) web.getParent()).findViewById(R.id.progressBar).isShown()) out.append("(progress bar shows)\n");
        }
        List<String> toasts = Device.toasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) out.append("Toast: ").append(toasts.get(toastsSeen)).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
                    .append(shadowOf((AlertDialog) dialog).getMessage());
            for (Button button : dialogButtons()) out.append(" [").append(button.getText()).append(']');
            out.append('\n');
        }
        for (Activity activity : new Activity[]{main.get(), save == null ? null : save.get()}) {
            for (Intent intent; activity != null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                out.append("Started: ").append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                        .append(intent.getPackage() == null ? "" : " to " + intent.getPackage())
                        .append(intent.getDataString() == null ? "" : " " + intent.getDataString())
                        .append(intent.getExtras() == null ? "" : " " + intent.getExtras()).append('\n');
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SaveActivity.class.getName())) {
                    saveIntent = intent;
                    out.append("(\"open\" shows it)\n");
                }
                if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                    // The imitated user always grants the write-settings permission as soon as
                    // that settings screen is asked for, where a real user could refuse or leave
                    // it.
                    Device.allowWriteSettings(activity, true);
                    out.append("(the user allows modifying system settings)\n");
                }
            }
        }
        System.out.print(out);
        System.out.flush();
    }

    private void saveState(StringBuilder out) {
        SaveActivity activity = save.get();
        VideoView video = activity.findViewById(R.id.videoView);
        if (video.isShown() && shadowOf(video).getOnPreparedListener() != null && !activity.findViewById(R.id.btnPlayPause).isEnabled()) {
            // The prepared listener is fired by hand with a null MediaPlayer, where a real
            // VideoView passes its player, and only while the play button is still disabled.
            shadowOf(video).getOnPreparedListener().onPrepared(null); // the device's decoder is ready
        }
        if (video.isShown()) out.append("Video: ").append(shadowOf(video).getVideoURIString()).append('\n');
        if (activity.findViewById(R.id.imageViewAudio).isShown()) out.append("Audio image shows\n");
        for (int id : new int[]{R.id.btnPlayPause, R.id.btnDownload, R.id.tvSetAs, R.id.btnSetRingtone,
                R.id.btnSetNotification, R.id.btnSetAlarm, R.id.btnShareWhatsapp}) {
            TextView view = activity.findViewById(id);
            if (view.isShown()) out.append("[").append(view.getText()).append(view.isEnabled() ? "" : " (disabled)").append("] ");
        }
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        out.append(bar.isShown() ? "\nProgress: " + bar.getProgress() + "%" : "").append('\n');
    }

    /** The page as text, its links numbered. */
    private String page(String html) {
        links.clear();
        Matcher link = LINK.matcher(html.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", " "));
        StringBuffer text = new StringBuffer();
        while (link.find()) {
            links.add(link.group(1).replace("&amp;", "&"));
            String words = link.group(2).replaceAll("<[^>]*>", " ").trim();
            link.appendReplacement(text, Matcher.quoteReplacement(" [" + links.size() + "] " + (words.isEmpty() ? link.group(1) : words) + " "));
        }
        link.appendTail(text);
        return text.toString()
                .replaceAll("(?i)<input[^>]*name=['\"]([^'\"]*)['\"][^>]*>", " [search box: $1] ")
                .replaceAll("(?i)<source\\s[^>]*src=['\"]([^'\"]*)['\"][^>]*>", " (media $1) ")
                .replaceAll("(?i)<(br|p|div|hr|h\\d|form)\\b[^>]*>", "\n").replaceAll("<[^>]*>", " ")
                .replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
    }
}
