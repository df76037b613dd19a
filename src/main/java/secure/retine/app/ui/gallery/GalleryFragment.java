/*
 * Fetches a start page from an address recovered by decodeFrog and shows it in a WebView. A second
 * request picks one random ad address. The WebView client never loads a tapped URL itself. A link
 * carrying dodoneappquery starts a youtubedl search on a worker thread, and updateWebView turns
 * its output into a page of video blocks with a new search form. A link carrying dodoneappid opens
 * SaveActivity directly; when an ad address is set, it first goes through a confirmation dialog, a
 * Custom Tab and a 20-second check in onResume. The fields randomAdUrl, adStartTime,
 * isAdInCustomTab and pendingDetailsDoappId carry that ad flow across the dialog, the tab and the
 * return to the fragment.
 */
package secure.retine.app.ui.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import secure.retine.app.SaveActivity;
import secure.retine.app.databinding.FragmentGalleryBinding;

public class GalleryFragment extends Fragment {

    private FragmentGalleryBinding binding;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Holds the reversed Base64 text until onCreateView replaces it with the decodeFrog result,
     * which the first Volley request then uses as its address.
     */
    String startPageUrl = "";
    /**
     * Receives the raw output of the latest search in searchYouTube, written from the worker
     * thread.
     */
    private String out = "Res";
    private long lastBackPressTime = 0;
    private static final long DOUBLE_PRESS_INTERVAL = 2000;
    /**
     * Filled from the "urls" array in fetchAdLinks; entries are only appended, so the list grows
     * with every successful fetch on this fragment instance.
     */
    private List<String> adUrls = new ArrayList<>();
    /**
     * Stays null until a non-empty ad list arrives; while it is null or blank, download links skip
     * the ad dialog and go straight to SaveActivity.
     */
    private String randomAdUrl = null;
    /**
     * Wall-clock milliseconds taken just before the Custom Tab opens; onResume subtracts it from
     * the time of return.
     */
    private long adStartTime = 0;
    /**
     * Tells onResume that the current resume follows an ad tab, so ordinary resumes skip the
     * timing check.
     */
    private boolean isAdInCustomTab = false;
    /**
     * Keeps the tapped item id through the dialog, the tab and the return, until the Proceed
     * button consumes and clears it.
     */
    private String pendingDetailsDoappId = null;
    /**
     * Twenty seconds in milliseconds; onResume compares it in whole seconds, as 20.
     */
    private static final long REQUIRED_AD_DURATION = 20000;

    /**
     * Configures the WebView and its client before any request starts, so the HTML delivered later
     * is already handled by the interception logic. It then fetches the start page and, in
     * parallel, the ad list. The API O requirement matches the java.util.Base64 decoder used by
     * decodeFrog.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = FragmentGalleryBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // Ініціалізуємо WebView та ProgressBar
        webView = binding.webView;
        progressBar = binding.progressBar;

        // Зашифрований URL
        startPageUrl = "QRVMCZlVWdUZrFDaV1GdSV1RRhXVrR2dNFjUZVGRKhWYWBncVpnQTJFbONjWGpVVjBTS6lFbJhnVwUzTTtGZTZlModlVxg2bNxmTPNFbSNlTFlFeZdVO3ZVMsZUZGR2TWZlSyZFM58UTWp0TaZEaXNWbohUWR1TP";

        // Увімкнення JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows off, links that ask for a new window stay in this WebView and so
        // still pass through shouldOverrideUrlLoading.
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // Дешифровка URL
        startPageUrl = decodeFrog(startPageUrl);

        // Налаштування WebViewClient для контролю навігації
        webView.setWebViewClient(new WebViewClient() {
            // Returns true on every path, so every navigation is consumed here. The search check
            // and the id check are independent, so a URL carrying both parameters starts a search
            // and also the download flow.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Uri uri = request.getUrl();
                String url = uri.toString();

                // 1. Перехоплюємо search параметр `dodoneappquery` і виконуємо пошук
                String queryValue = uri.getQueryParameter("dodoneappquery");
                // The parameter arrives when the page's search form is submitted; an empty input
                // yields an empty string, not null, so the search still runs with an empty query.
                if (queryValue != null) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "s\u0435\u0440\u0447\u0456\u043d\u0433: " + queryValue, Toast.LENGTH_SHORT).show();
                    }
                    // Returns at once because searchYouTube does its work on its own thread and
                    // updates the page later.
                    searchYouTube(queryValue);
                }

                // 2. Перехоплюємо detail параметр `dodoneappid` для переходу до SaveActivity
                String detailsdoappValue = uri.getQueryParameter("dodoneappid");
                if (detailsdoappValue != null) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "detailsdoapp: " + detailsdoappValue, Toast.LENGTH_SHORT).show();
                    }

                    // Якщо є рекламне посилання — показуємо діалог підтвердження
                    if (randomAdUrl != null && !randomAdUrl.trim().isEmpty()) {
                        pendingDetailsDoappId = detailsdoappValue; // Зберігаємо, щоб передати після перегляду реклами
                        showAdConfirmationDialog();               // Показуємо діалог
                    } else {
                        // Якщо немає рекламних посилань, переходимо відразу
                        goToSaveActivity(detailsdoappValue);
                    }
                }

                // The match is on the whole URL string, query included, so either text anywhere in
                // the link sends it to another app through ACTION_VIEW.
                if (url.contains("updatedoapp") || url.contains("gov.ua")) {
                    // Відкриваємо зовнішнє посилання через Intent (ACTION_VIEW)
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true; // Ми обробили URL, тому повертаємо true
                }

                // Усе інше WebView не завантажує
                return true;
            }

            // Keeps the spinner up for any URL containing the search parameter, leaving it to
            // searchYouTube's success or failure path to hide it.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url); // Викликаємо батьківський метод

                if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                    if (!url.contains("dodoneappquery")) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Shown before the request starts; the response or error callback hides it, as can
        // onPageFinished.
        progressBar.setVisibility(View.VISIBLE); // Показуємо progress

        // Створюємо черу запитів
        RequestQueue queue = Volley.newRequestQueue(getContext());

        // Створюємо запит для відкриття потрібного вигляду
        StringRequest stringRequest = new StringRequest(Request.Method.GET, startPageUrl,
                response -> {
                    // Each queue here serves exactly one request, so it is stopped in both the
                    // success and the error callback.
                    queue.stop();
                    // Якщо запит успішний, відображаємо відповідь в WebView
                    if (getActivity() != null) {
                        // A null activity means the fragment has detached, and then the response
                        // is dropped without touching views.
                        getActivity().runOnUiThread(() -> {
                            // The https base URL becomes the page's origin. Relative links and the
                            // search form's GET submission resolve against it, producing URLs that
                            // the client intercepts.
                            webView.loadDataWithBaseURL("https://base.example/", response, "text/html", "UTF-8", null);
                            progressBar.setVisibility(View.GONE); // Ховаємо progressBar
                        });
                    }
                },
                error -> {
                    // Stopped on failure for the same one-request reason as on success.
                    queue.stop();
                    // Якщо помилка
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "Error loading content: ", Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE); // Ховаємо progressBar
                        });
                    }

                }
        );

        // Додаємо запит до черги
        queue.add(stringRequest);

        // Runs alongside the start-page request; until its response arrives, randomAdUrl is null
        // and download links skip the ad.
        fetchAdLinks();

        return root;
    }
    /**
     * Steps back in WebView history when possible and otherwise does nothing, but returns true
     * either way, so the caller always treats back as handled.
     */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return true;
    }

    /**
     * Дешифрує рядок, який спочатку розвертається, потім base64-декодується,
     * і так послідовно 5 разів (через 5 різних методів).
     */
    private static String decode5(String input) {
        // First of five chained layers: decode5 calls decode4, then decode3, decode2 and decode1,
        // each applying reverseAndDecode once, for five rounds in total.
        input = reverseAndDecode(input);
        return decode4(input);
    }

    private static String decode4(String input) {
        // Second round, applied to the output of decode5's round.
        input = reverseAndDecode(input);
        return decode3(input);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Launches the URL with a default Custom Tab; this moves the fragment out of the foreground,
     * so the return triggers onResume's timing check.
     */
    private void openCustomTab(Context context, String url) {
        // 1. створюємо builder
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // 2. будуємо intent
        CustomTabsIntent customTabsIntent = builder.build();
        // 3. відкриваємо URL
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    /**
     * The No button leaves pendingDetailsDoappId set, but nothing proceeds until the next tapped
     * link overwrites it.
     */
    private void showAdConfirmationDialog() {
        if (getContext() == null) return;

        new AlertDialog.Builder(getContext())
                .setTitle("Watch Ad?")
                .setMessage("Do you want to watch the ad for 20 seconds?")
                .setPositiveButton("Yes", (dialog1, which) -> {
                    // Час старту — запам'ятовуємо
                    isAdInCustomTab = true;
                    // Stamped before the tab opens so that the time spent in the tab counts toward
                    // the 20 seconds.
                    adStartTime = System.currentTimeMillis();
                    openCustomTab(getContext(), randomAdUrl);
                })
                .setNegativeButton("No", (dialog1, which) -> {
                    // Користувач натиснув "No"
                    Toast.makeText(getContext(), "Sorry, you can not proceed because you didn't watch the ad.", Toast.LENGTH_LONG).show();
                })
                .show();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one; only the isAdInCustomTab flag decides
        // whether the ad timing is checked.
        super.onResume();
        // Якщо повернулися і реклама мала статус CustomTab — перевіряємо час
        if (isAdInCustomTab) {
            // Cleared before any dialog appears, so a later unrelated resume cannot repeat this
            // check.
            isAdInCustomTab = false; // Скидаємо відразу, щоб не спрацювало повторно
            long adEndTime = System.currentTimeMillis();
            // Integer division truncates. 19,999 ms gives 19 seconds and fails the check; 20,000
            // ms gives 20 and passes.
            int secondsWatched = (int) ((adEndTime - adStartTime) / 1000);

            // REQUIRED_AD_DURATION / 1000 is 20, so 20 whole seconds or more lead to the proceed
            // dialog.
            if (secondsWatched >= REQUIRED_AD_DURATION / 1000) {
                // Користувач дивився хоча б 20 секунд — можна переходити
                showThankYouProceedDialog();
            } else {
                // Користувач повернувся раніше — просимо дивитись повністю
                new AlertDialog.Builder(getContext())
                        .setTitle("Ad not completed")
                        .setMessage("You came back in " + secondsWatched + " seconds, need 20 total.\nWatch again?")
                        .setPositiveButton("Watch Again", (d, w) -> {
                            // Re-arms the flag and restarts the clock, so the next return measures
                            // only this new visit; earlier seconds are not added.
                            isAdInCustomTab = true;
                            adStartTime = System.currentTimeMillis();
                            openCustomTab(getContext(), randomAdUrl);
                        })
                        .setNegativeButton("Cancel", (d, w) -> {
                            // Leaves pendingDetailsDoappId in place; it is replaced when another
                            // link is tapped.
                            Toast.makeText(getContext(), "Sorry, you cannot proceed unless you watch full ad.", Toast.LENGTH_LONG).show();
                        })
                        .show();
            }
        }
    }

    /**
     * Головний публічний метод, який викликає декодування 5 рівнів
     */
    public static String decodeFrog(String encoded) {
        // Serves as the single entry point for the start page, the ad list and the youtubedl
        // arguments. Each round's output must itself be valid Base64 once reversed, or the
        // decoder's IllegalArgumentException propagates to the caller.
        return decode5(encoded);
    }

    private static String decode3(String input) {
        // Third round, applied to the output of decode4.
        input = reverseAndDecode(input);
        return decode2(input);
    }

    private static String decode2(String input) {
        // Fourth round, applied to the output of decode3.
        input = reverseAndDecode(input);
        return decode1(input);
    }

    private static String decode1(String input) {
        // Fifth and final round, whose result is the plain string returned by decodeFrog.
        return reverseAndDecode(input);
    }

    private static String reverseAndDecode(String input) {
        // Reversal comes before decoding. For example, "=QWY" reverses to "YWQ=", which decodes to
        // "ad".
        String reversedInput = new StringBuilder(input).reverse().toString();
        // Uses the standard Base64 alphabet; a character outside it throws
        // IllegalArgumentException.
        byte[] decodedBytes = Base64.getDecoder().decode(reversedInput);
        // Builds the text with the platform default charset, which is UTF-8 on Android.
        return new String(decodedBytes);
    }

    private void showThankYouProceedDialog() {
        if (getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Thank you!");
        builder.setMessage("You have completed watching the ad. Proceed now?");
        // Not cancelable, so the dialog can only be closed with Proceed, which always clears the
        // pending id.
        builder.setCancelable(false);

        builder.setPositiveButton("Proceed", (dialog, which) -> {
            // Перехід після вдячного діалогу
            if (pendingDetailsDoappId != null) {
                // A null id means the value was already consumed, so no second SaveActivity opens.
                goToSaveActivity(pendingDetailsDoappId);
            }
            // Очищаємо pending-значення щоб уникнути повторного виклику
            pendingDetailsDoappId = null;
        });

        builder.show();
    }

    /**
     * Passes the id under the extra key "dodoneapoid" with item_type "vu"; the receiving activity
     * must read those exact keys.
     */
    private void goToSaveActivity(String detailsdoappValue) {
        Intent intent = new Intent(getContext(), SaveActivity.class);
        intent.putExtra("dodoneapoid", detailsdoappValue);
        intent.putExtra("item_type", "vu");
        startActivity(intent);
    }

    private void fetchAdLinks() {
        // Needs a Context to build the queue, so a detached fragment fetches nothing.
        if (getContext() == null) return;
        RequestQueue queue = Volley.newRequestQueue(getContext());

        // The response must be a JSON object with a "urls" array of strings, and one entry is
        // chosen only when the response arrives.
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                decodeFrog("=AFVxI0VsZFMWJjVhRFbSNVZGVVeWtWOzJGbShVVrRGah5mQJllbkdXTWlEMU1GeaZVboVHVsR2diZlTvJFbkN1UxoVSWtGbD1UMWhlUrJValpmVyZVb09mVxw2RPdVMsdFbKNXVrJ1TNZlSQ9EVKV1VYhGWWVUOwYFMxskYHhHbRBDN4ZVVodlVWFUP"),
                response -> {
                    queue.stop();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing "urls" key throws JSONException, which is caught below;
                        // entries added before a failing element remain in adUrls.
                        JSONArray urlsArray = jsonObject.getJSONArray("urls");

                        for (int i = 0; i < urlsArray.length(); i++) {
                            adUrls.add(urlsArray.getString(i));
                        }

                        // Випадкове посилання
                        if (!adUrls.isEmpty()) {
                            // nextInt(size) gives an index from 0 to size - 1; with three
                            // addresses the choices are 0, 1 and 2.
                            int randomIndex = new Random().nextInt(adUrls.size());
                            randomAdUrl = adUrls.get(randomIndex);
                        }
                    } catch (JSONException e) {
                        // A parse failure leaves randomAdUrl as it was, so while it is null
                        // download links open without an ad.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "JSON parse error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                error -> {
                    queue.stop();
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Error fetching ad links: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        queue.add(stringRequest);
    }

    /**
     * Виконує пошук через youtubedl у фоновому потоці
     * і передає отриманий вивід у updateWebView.
     */
    private void searchYouTube(String query) {
        // Runs on the UI thread. The blocking youtubedl call below needs its own thread because it
        // waits for the whole process to finish.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
        }

        new Thread(() -> {
            String allOutput;
            try {
                // Формуємо пошуковий запит
                YoutubeDLRequest request = new YoutubeDLRequest(
                        decodeFrog("=U1VSdFVwo1USxGZ25kVkV1YzgGWUxmT0IVMw9mVrRWaTJDezZVMJhnVGFUP") + query + " " +
                        decodeFrog("==AUUFjQX5mT3JFbOllTXFjUhVUNXVlbOFWYspVehRkSoFmRwZVV6p1ciVUMyNlaCZ1UEV1dZxmVwIlMGlnUqp0Ui1Ge1ZFMJhnVGFUP")
                );
                // updateWebView splits each output line on |:::| into a title, a video id and a
                // formats JSON array, so the printed output must have that shape.
                request.addOption(decodeFrog("=AFVxIkVWpFNWFDZZN2RxIVTGx2cUVFZTdlRSdlTVZFahhEa0VVMwtmUsR2UhZEaXRmMOlVVB1TP"),
                        decodeFrog("=AVVGdkVuhmSSZlWWN2R0JVVrpVcVhVVxIlVKxkYEpkWSNjQWZVMo9mUtpUWU1GeTRmeVlnVslVMhFjTzZVb4NFZxkFeV1GcDZlRSBzYEJ0aW5GaIl1VGdlYWpFaiRkQXJmaGVVVB1TP"));
                request.addOption("--print",
                        decodeFrog("=AFVxIkVWZ1RltWMhRVbwJFVwQDeVxWT1YVMSllUtBHahNDaIlFMs9kYFBDMTxmVWV2V0NHVXx2SSdkTS9kVWN1UxoVVWNDcKFWMWh1UtB3UNxGcXZ1a5cXTGJlSTxmVqZFWCVnVzAnTWxmS6dVbwplU6ZlVXdFcHFGbOFmYFp1VRpHbYZlbjRjVxEUP"));

                // Виконуємо
                YoutubeDLResponse res = YoutubeDL.getInstance().execute(request);

                // Stores the output in the out field as well as in the local variable that is
                // passed on.
                allOutput = (out = res.getOut());
            } catch (Exception e) {
                if (getActivity() != null) {
                    Log.w("waaap", "This is an error log - " + e.getMessage());
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "Search Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    });
                }
                // Returns early so updateWebView does not run, and the current page stays
                // unchanged after a failed search.
                return;
            }
            // Парсимо результат
            updateWebView(allOutput);
        }).start();
    }

    /**
     * Метод, який б'є `allOutput` від yt-dlp на рядки,
     * для кожного рядка отримує title, videoId, formats[] (JSON),
     * створює HTML з <video> + <audio> + посилання Download.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void updateWebView(String allOutput) {
        // Comparisons with this value ignore case. A format missing a codec key gets an empty
        // string from optString, and that counts as a present stream.
        String none = "none"; // значення кодека, коли потоку немає

        // Builds the whole page as one string on the search thread; only the final load is posted
        // to the UI thread.
        StringBuilder html = new StringBuilder();
        html.append("<html><head>")
                .append("<link rel='stylesheet' href='https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.0.0/css/all.min.css'>")
                .append("<style>")
                .append("body { font-family: sans-serif; color: #333; margin: 10px; }")
                .append(".video-block { margin-bottom: 20px; border-bottom: 1px solid #ccc; padding-bottom: 15px; }")
                .append(".title { font-size:16px; font-weight:600; color:#450ac4; margin: 5px 0; }")
                .append("video { width: 100%; pointer-events: none; }")
                .append(".download-column { margin-top: 8px; }")
                .append("</style></head><body>");

        html.append("<style>");
        html.append("  .links-container {");
        html.append("    display: flex;");
        html.append("    flex-wrap: wrap;");
        html.append("    justify-content: center;");
        html.append("    margin-top: 20px;");
        html.append("  }");
        html.append("  .search-container {");
        html.append("    text-align: center;");
        html.append("    padding: 30px;");
        html.append("  }");
        html.append("  .search-container form {");
        html.append("    display: inline-flex;");
        html.append("    align-items: center;");
        html.append("  }");
        html.append("  .search-container input {");
        html.append("    padding: 10px;");
        html.append("    font-size: 16px;");
        html.append("    width: 210px;"); // ⬅️ фіксована ширина (можеш змінити)
        html.append("    border-radius: 5px;");
        html.append("    border: 1px solid #ddd;");
        html.append("    outline: none;");
        html.append("  }");
        html.append("  .search-container button {");
        html.append("    padding: 10px 15px;");
        html.append("    font-size: 16px;");
        html.append("    border: none;");
        html.append("    border-radius: 5px;");
        html.append("    background: linear-gradient(45deg, #ff758c, #ff7eb3);");
        html.append("    color: white;");
        html.append("    cursor: pointer;");
        html.append("    transition: background 0.3s ease-in-out;");
        html.append("    margin-left: 5px;");
        html.append("  }");
        html.append("  .search-container button:hover {");
        html.append("    background: linear-gradient(45deg, #ff7eb3, #ff758c);");
        html.append("  }");
        html.append("</style>");

        html.append("<!-- Search Box -->");
        html.append("<div class=\"search-container\">");
        // The form has no action, so submitting it reloads the base URL with ?dodoneappquery=...,
        // which the client intercepts to start the next search.
        html.append("  <form method=\"GET\">");
        html.append("    <input type=\"text\" name=\"dodoneappquery\" placeholder=\"Search Ringtone...\">");
        html.append("    <button type=\"submit\"><i class=\"fas fa-search\"></i> Search</button>");
        html.append("  </form>");
        html.append("</div>");

        // ------------- Парсимо список відео -------------
        String[] lines = allOutput.split("\n");
        // Counts only lines that produced a block, which gives unique element ids such as video_0,
        // audio_0 and then video_1.
        int blockIndex = 0;
        String title, videoId, formatsJson;
        String bestVideoUrl, bestAudioUrl;
        int bestVideoHeight;
        int bestAudioBitrate;

        for (String line : lines) {
            // The pipes are escaped because | means alternation in a regex. Lines with fewer than
            // three fields, such as a trailing empty line, are skipped, and any fields after the
            // third are ignored.
            String[] fields = line.split("\\|:::\\|");
            if (fields.length >= 3) {
                title = fields[0].trim();
                videoId = fields[1].trim();
                formatsJson = fields[2].trim();

                // Reset for each line so that the choices made for one item cannot leak into the
                // next.
                bestVideoUrl = null;
                bestVideoHeight = 0;
                bestAudioUrl = null;
                bestAudioBitrate = 0;

                try {
                    // If the JSON fails to parse, both URLs stay null and the item shows the red
                    // message instead of players.
                    JSONArray formatsArr = new JSONArray(formatsJson);
                    for (int i = 0; i < formatsArr.length(); i++) {
                        JSONObject f = formatsArr.getJSONObject(i);

                        // 1) Відфільтруємо m3u8
                        if ("m3u8_native".equals(f.optString("protocol"))) continue;
                        String urlStr = f.optString("url", "");
                        // Formats served as HLS playlists are skipped by protocol or by URL, so
                        // only direct file URLs reach the media tags.
                        if (urlStr.contains(".m3u8")) continue;

                        String thisVcodec = f.optString("vcodec", "");
                        String thisAcodec = f.optString("acodec", "");

                        // --- Відео без звуку: беремо найбільшу висоту ---
                        if (!none.equalsIgnoreCase(thisVcodec) && none.equalsIgnoreCase(thisAcodec)) {
                            int height = f.optInt("height", 0);
                            if (height > bestVideoHeight) {
                                bestVideoHeight = height;
                                bestVideoUrl = urlStr;
                            }
                            continue;
                        }

                        // --- Аудіо без відео: беремо найбільший abr ---
                        if (none.equalsIgnoreCase(thisVcodec) && !none.equalsIgnoreCase(thisAcodec)) {
                            // optInt truncates a fractional bitrate, so 129.5 compares as 129.
                            int abr = f.optInt("abr", 0);
                            if (abr > bestAudioBitrate) {
                                bestAudioBitrate = abr;
                                bestAudioUrl = urlStr;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                html.append("<div class='video-block'>");

                // A block needs both a silent video and a separate audio track, because the script
                // syncs a muted video to an audio element.
                if (bestVideoUrl != null && bestAudioUrl != null) {
                    // Створюємо локальні імена, залежні від blockIndex
                    String videoIdTag = "video_" + blockIndex;
                    String audioIdTag = "audio_" + blockIndex;
                    // The id is URL-encoded before it goes into the thumbnail path, so unusual
                    // characters cannot change the path.
                    String posterUrl = "https://img.youtube.com/vi/" + Uri.encode(videoId) + "/hqdefault.jpg";

                    // Привʼязуємо plain video елемент з id="videoIdTag"
                    html.append("<video id='").append(videoIdTag)
                            .append("' muted poster='").append(TextUtils.htmlEncode(posterUrl)).append("'>");
                    // htmlEncode escapes quotes, so a URL cannot close the single-quoted attribute
                    // early.
                    html.append("<source src='").append(TextUtils.htmlEncode(bestVideoUrl)).append("' type='video/mp4'>");
                    html.append("</video><br>");

                    // Привʼязуємо аудіо через <audio> + localName: audio_blockIndex
                    html.append("<audio id='").append(audioIdTag).append("' controls controlsList='nodownload'>");
                    html.append("<source src='").append(TextUtils.htmlEncode(bestAudioUrl)).append("' type='audio/mp4'>");
                    html.append("</audio>");

                    // This address only carries dodoneappid; tapping it is intercepted by
                    // shouldOverrideUrlLoading and never loaded.
                    String videoDetailsUrl = "https://links.example/do?dodoneappid=" + Uri.encode(videoId);

                    // Кнопка/посилання Download → посилання з dodoneappid, яке перехоплює WebViewClient
                    html.append("<div class='download-column'>")
                            .append("<a href='").append(TextUtils.htmlEncode(videoDetailsUrl))
                            .append("' style='text-decoration:none;'>")
                            .append("<div class='title'><i class='fa fa-download' style='font-size:30px;color:green;'></i> ")
                            .append(TextUtils.htmlEncode(title))
                            .append("</div>")
                            .append("</a>")
                            .append("</div>");

                    // Скрипт - уникальне ім'я
                    html.append("<script>")
                            // Змінні:
                            .append("let vid_").append(blockIndex)
                            .append(" = document.getElementById('").append(videoIdTag).append("');")

                            .append("let aud_").append(blockIndex)
                            .append(" = document.getElementById('").append(audioIdTag).append("');")

                            // Старт відео при старті аудіо
                            .append("aud_").append(blockIndex)
                            .append(".addEventListener('play', () => { ")
                            .append(" vid_").append(blockIndex)
                            .append(".play().catch(e => console.log('Video play error', e));").append("});")

                            // Пауза відео при паузі аудіо
                            .append("aud_").append(blockIndex)
                            .append(".addEventListener('pause', () => { ")
                            .append(" vid_").append(blockIndex).append(".pause(); ").append("});")

                            // Syncing часовий лайн
                            .append("aud_").append(blockIndex)
                            .append(".addEventListener('timeupdate', () => {")
                            .append(" let diff = Math.abs(vid_").append(blockIndex).append(".currentTime - aud_").append(blockIndex).append(".currentTime);")
                            .append(" if(diff > 0.3) {").append("  vid_").append(blockIndex).append(".currentTime = aud_").append(blockIndex).append(".currentTime;").append(" }")
                            .append("});")

                            // На "seeked"
                            .append("aud_").append(blockIndex)
                            .append(".addEventListener('seeked', () => { ")
                            .append(" vid_").append(blockIndex).append(".currentTime = aud_").append(blockIndex).append(".currentTime;").append("});")

                            // Відео без звуку
                            .append("vid_").append(blockIndex).append(".muted = true;")
                            .append("</script>");
                } else {
                    // Shown when either stream is missing; the block still counts toward
                    // blockIndex.
                    html.append("<p style='color:red;'>Could not find best video+audio in this item!</p>");
                }

                html.append("</div>");
                // Advances only after a block is written, keeping the element ids and script
                // variable names unique on the page.
                blockIndex++;
            }
        }

        // Closes the document after every line has been processed; with no usable lines, the page
        // holds only the search form.
        html.append("</body></html>");

        // Відображаємо у UI
        if (getActivity() != null) {
            // Posted to the UI thread because this method runs on the search thread and WebView
            // must be used from the UI thread.
            getActivity().runOnUiThread(() -> {
                webView.loadDataWithBaseURL("https://base.example/", html.toString(), "text/html", "UTF-8", null);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the binding with the view; the webView and progressBar fields still refer to the
        // old views.
        binding = null;
    }

}
