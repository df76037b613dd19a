package secure.retine.app.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import secure.retine.app.SaveActivity;
import secure.retine.app.databinding.FragmentHomeBinding;

public class HomeFragment extends Fragment {

    private FragmentHomeBinding binding;
    private WebView webView;
    private ProgressBar progressBar;
    String startPageUrl = "";
    private String out = "Res";
    int progressSteps = 0;
    private static final long DOUBLE_PRESS_INTERVAL = 2000;
    private long lastBackPressTime = 0;

    // Ad related
    private List<String> adUrls = new ArrayList<>();
    private String randomAdUrl = null;

    // We'll store timestamp when we open the ad link
    private static final long REQUIRED_AD_DURATION = 20000; // 20s
    private long adStartTime = 0;
    private boolean isAdInCustomTab = false;

    // We'll store the doapp ID we want to proceed to if user watches the ad
    private String pendingDetailsDoappId = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        HomeViewModel homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);

        binding = FragmentHomeBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        startPageUrl=decodeFrog("QRVMCZlVWdUYtpUYjdUNSV1RRhXVrR2dNFjUZVGRKhWYWBncVpnQTJFbONjWGpVVjBTS6lFbJhnVwUzTTtGZTZlModlVxg2bNxmTPNFbSNlTFlFeZdVO3ZVMsZUZGR2TWZlSyZFM58UTWp0TaZEaXNWbohUWR1TP");

        // Setup WebView + Progress
        webView = binding.webView;
        progressBar = binding.progressBar;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();

                // If we have 'dodoneappquery' param => do a YouTube search
                String queryValue = uri.getQueryParameter("dodoneappquery");
                if (queryValue != null) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Searching: " + queryValue, Toast.LENGTH_SHORT).show();
                    }
                    searchYouTube(queryValue);
                }

                String detailsdoappValue = uri.getQueryParameter("dodoneappid");
                if (detailsdoappValue != null && getContext() != null) {
                    // Confirm if we can watch ad
                    if (randomAdUrl != null && !randomAdUrl.trim().isEmpty()) {
                        // store the doapp ID
                        pendingDetailsDoappId = detailsdoappValue;
                        // show ad confirm
                        showAdConfirmationDialog();
                    } else {
                        // no ad => no direct open
                        Toast.makeText(getContext(), "No Ad Url, Update App ", Toast.LENGTH_SHORT).show();
                    }
                }


                // "updatedoapp", "gov.ua", etc => open normal Intent
                if (url.contains("updatedoapp") || url.contains("gov.ua")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }

                // otherwise block the navigation
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide progress if not searching
                if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                    if (!url.contains("dodoneappquery")) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Start by showing progress
        progressBar.setVisibility(View.VISIBLE);

        // Load the start page
        RequestQueue queue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                startPageUrl,
                response -> {
                    queue.stop();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            webView.loadDataWithBaseURL(
                                    "https://ringtone-host.example/",
                                    response,
                                    "text/html",
                                    "UTF-8",
                                    null
                            );
                            progressBar.setVisibility(View.GONE);
                        });
                    }
                },
                error -> {
                    queue.stop();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "Error loading content", Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        });
                    }
                }
        );
        queue.add(stringRequest);

        // Fetch random ad link from server
        fetchAdLinks();

        return root;
    }

    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime < DOUBLE_PRESS_INTERVAL) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getContext(), "press again", Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            }
            return true;
        }
    }

    private void openCustomTab(Context context, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }


    /**
     * Show dialog: "Watch Ad?" => YES / NO
     */
    private void showAdConfirmationDialog() {
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("Watch Ad?")
                .setMessage("Do you want to watch the ad for 20 seconds?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // launch the ad link
                    isAdInCustomTab = true;
                    adStartTime = System.currentTimeMillis();
                    openCustomTab(getContext(), randomAdUrl);
                })
                .setNegativeButton("No", (dialog, which) -> {
                    Toast.makeText(getContext(), "Sorry, you can not proceed because you didn't watch the ad.", Toast.LENGTH_LONG).show();
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if we returned from Ad

        if (isAdInCustomTab) {
            isAdInCustomTab = false;
            long endTime = System.currentTimeMillis();
            long durationSec = (endTime - adStartTime) / 1000;

            if (durationSec >= (REQUIRED_AD_DURATION / 1000)) {
                // ad completed => show "Thank you!" + PROCEED
                showThankYouProceedDialog();
            } else {
                // not completed
                new AlertDialog.Builder(getContext())
                        .setTitle("Ad not completed")
                        .setMessage("You came back in " + durationSec + " seconds, need 20 total.\nWatch again?")
                        .setPositiveButton("Watch Again", (d, w) -> {
                            isAdInCustomTab = true;
                            adStartTime = System.currentTimeMillis();
                            openCustomTab(getContext(), randomAdUrl);
                        })
                        .setNegativeButton("Cancel", (d, w) -> {
                            Toast.makeText(getContext(), "Sorry, you cannot proceed unless you watch full ad.", Toast.LENGTH_LONG).show();
                        })
                        .show();
            }
        }
    }

    /**
     * Show "Thank you!" dialog => PROCEED button
     * if user clicks "Proceed", then we open SaveActivity with dodoneapoid
     */
    private void showThankYouProceedDialog() {
        if (getContext() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Thank you!");
        builder.setMessage("You have completed watching the ad. Proceed now?");
        builder.setCancelable(false);
        builder.setPositiveButton("Proceed", (dialog, which) -> {
            // open SaveActivity with doapp ID
            if (pendingDetailsDoappId != null && getContext() != null) {
                Intent intent = new Intent(getContext(), SaveActivity.class);
                intent.putExtra("dodoneapoid", pendingDetailsDoappId);
                intent.putExtra("item_type","au");
                startActivity(intent);
            }
            pendingDetailsDoappId = null;
        });
        builder.show();
    }

    /**
     * Fetch ad links from the ad URL API
     */
    private void fetchAdLinks() {
        if (getContext() == null) return;
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String adLinksApiUrl=decodeFrog("=AFVxI0VsZFMWJjVhRFbSNVZGVVeWtWOzJGbShVVrRGah5mQJllbkdXTWlEMU1GeaZVboVHVsR2diZlTvJFbkN1UxoVSWtGbD1UMWhlUrJValpmVyZVb09mVxw2RPdVMsdFbKNXVrJ1TNZlSQ9EVKV1VYhGWWVUOwYFMxskYHhHbRBDN4ZVVodlVWFUP");
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                adLinksApiUrl,
                response -> {
                    queue.stop();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        JSONArray urlsArray = jsonResponse.getJSONArray("urls");
                        for (int i = 0; i < urlsArray.length(); i++) {
                            adUrls.add(urlsArray.getString(i));
                        }
                        // randomly select an ad
                        if (!adUrls.isEmpty()) {
                            int randomIndex = new Random().nextInt(adUrls.size());
                            randomAdUrl = adUrls.get(randomIndex);
                        }
                    } catch (JSONException e) {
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
                }
        );
        queue.add(stringRequest);
    }

    // Older search variant
    private void searchYouTubeOl(String query) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
        }
        new Thread(() -> {
            try {
                YoutubeDLRequest request =
                        new YoutubeDLRequest(query);
                request.addOption("--mf", "dur > 2 & d< 60");
                request.addOption("-f", "bea");
                request.addOption("--p", "%(t)s |do|do9| %(i)s |do|do9| %(u)s");

                YoutubeDLResponse response = YoutubeDL.getInstance().execute(request);
                out = response.getOut();
            } catch (Exception e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                            Toast.makeText(getContext(), "Search Failed: " + e.getMessage(), Toast.LENGTH_LONG).show()
                    );
                }
                return;
            }
            updateWebView(out);
        }).start();
    }
    public static String decodeFrog(String input){
        return (decode5(input));
    }
    private static String decode3(String input){
        String reversed=new StringBuilder(input).reverse().toString();
        String decoded= new String(Base64.getDecoder().decode(reversed));
        return decode2(decoded);
    }
    private static String decode2(String input){
        String reversed=new StringBuilder(input).reverse().toString();
        String decoded= new String(Base64.getDecoder().decode(reversed));
        return decode1(decoded);
    }
    private static String decode1(String input){
        String reversed=new StringBuilder(input).reverse().toString();
        return new String(Base64.getDecoder().decode(reversed));
    }

    public void searchYouTube(String query) {
        if (query.isEmpty()) {
            Toast.makeText(getActivity(), "Search query cannot be empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        progressSteps=0;
        String processId = "process_" + UUID.randomUUID().toString();

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Connecting...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();

        YoutubeDLRequest request =
                new YoutubeDLRequest(decodeFrog("=U1VSdFVwo1USxGZ25kVkV1YzgGWUxmT0IVMw9mVrRWaTJDezZVMJhnVGFUP")+ query+" status video shorts");
        request.addOption(decodeFrog("=AFVxIkVWpFNWFDZZN2RxIVTGx2cUVFZTdlRSdlTVZFahhEa0VVMwtmUsR2UhZEaXRmMOlVVB1TP"), decodeFrog("=AVVGdkVuhmSSZlWWN2R0JVVrpVcVhVVxIlVKxkYEpkWSNjQWZVMo9mUtpUWU1GeTRmeVlnVslVMhFjTzZVb4NFZxkFeV1GcDZlRSBzYEJ0aW5GaIl1VGdlYWpFaiRkQXJmaGVVVB1TP"));
        request.addOption("-f", "bestaudio");
        request.addOption("--print", decodeFrog("=AFVxI1VuJ1bTZkSh5UVkl2VFVzVVpmQPdlRWdlTWZVaUFjSHlVVstmYHZUdW1GcWVGRohEVslUMSJjS4RVbxMlUyg2VWFDazFGbaNVUuBHaNVEbIV1MkNnVxwmNZJTMsdlaGhkWEJkTWxmS6dVbwplU6ZlVXdFcHFGbOFmYFp1VRpHbYZlbjRjVxEUP"));

        Function3<Float, Long, String, Unit> callback = new Function3<Float, Long, String, Unit>() {
            @Override
            public Unit invoke(Float aFloat, Long aLong, String line) {
                Activity activity = getActivity();

                if (activity != null && progressDialog.isShowing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressSteps++;
                            progressDialog.setProgress(progressSteps * 10);
                            progressDialog.setMessage("S\u0435\u042f\u0447\u0456\u043d\u0433g...");
                        }
                    });
                }
                return Unit.INSTANCE;
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    YoutubeDLResponse response = YoutubeDL.getInstance().execute(request, processId, callback);
                    String result = response.getOut();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                updateWebView(result);
                            }
                        });
                    }

                } catch (Exception e) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            YoutubeDL.getInstance().updateYoutubeDL(getActivity(), YoutubeDL.UpdateChannel._STABLE);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity, "Initialized Successfully!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } catch (YoutubeDLException youtubeDLException) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity, "Failed to initialize!", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                });
                                executor.shutdown();
                                progressDialog.dismiss();
                                new AlertDialog.Builder(activity).setTitle("Error")
                                        .setMessage("Error")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private static String decode5(String input){
        String reversed= new StringBuilder(input).reverse().toString();
        String decoded=new String(Base64.getDecoder().decode(reversed));
        return decode4(decoded);
    }
    private static String decode4(String input){
        String reversed= new StringBuilder(input).reverse().toString();
        String decoded=new String(Base64.getDecoder().decode(reversed));
        return decode3(decoded);
    }

    private void updateWebView(String out) {
        StringBuilder htmlContent = new StringBuilder("");

        htmlContent.append("<link rel='preconnect' href='https://fonts.googleapis.com'>");
        htmlContent.append("<link rel='preconnect' href='https://fonts.gstatic.com' crossorigin>");
        htmlContent.append("<link href='https://fonts.googleapis.com/css2?family=Ubuntu:wght@300;400;500;700&display=swap' rel='stylesheet'>");
        htmlContent.append("<link rel='stylesheet' href='https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.0.0/css/all.min.css'>");

        htmlContent.append("<style>");
        htmlContent.append("body { font-family: 'Ubuntu', sans-serif; font-weight: 300; margin: 15px; color: #333; }");
        htmlContent.append(".itemlink { display: flex; align-items: center; justify-content: space-between; margin: 15px 0; }");

        htmlContent.append(".play-column {}");
        htmlContent.append(".title-column { flex: 1; margin: 0 15px; }");
        htmlContent.append(".download-column {}");

        htmlContent.append(".playButton { width: 50px; height: 50px; border: none; border-radius: 50%; font-size: 22px; cursor: pointer;");
        htmlContent.append("  color: white; box-shadow: 2px 2px 5px rgba(0, 0, 0, 0.2); transition: all 0.3s ease;");
        htmlContent.append("  outline: none; text-align: center; font-family: 'Ubuntu', sans-serif; }");

        htmlContent.append(".playButton.pause { background-color: brown; }");
        htmlContent.append(".playButton:hover { filter: brightness(90%); }");
        htmlContent.append(".videoTitle { font-size: 18px; color: #450ac4; font-weight: 300; }");
        htmlContent.append("</style></head><body>");

        htmlContent.append("<script>");
        htmlContent.append("var currentAudio = null, currentButton = null;");
        htmlContent.append("function toggleAudio(audioId, buttonId) {");
        htmlContent.append("  var audio = document.getElementById(audioId);");
        htmlContent.append("  var button = document.getElementById(buttonId);");
        htmlContent.append("  if (currentAudio && currentAudio !== audio) { ");
        htmlContent.append("      currentAudio.pause(); ");
        htmlContent.append("      currentButton.classList.remove('pause'); ");
        htmlContent.append("      currentButton.innerHTML = '<i class=\"fa fa-play\"></i>'; ");
        htmlContent.append("  }");
        htmlContent.append("  if (audio.paused) { ");
        htmlContent.append("      audio.play(); ");
        htmlContent.append("      button.innerHTML = '<i class=\"fa fa-pause\"></i>'; ");
        htmlContent.append("      button.classList.add('pause'); ");
        htmlContent.append("      currentAudio = audio; ");
        htmlContent.append("      currentButton = button; ");
        htmlContent.append("  } else { ");
        htmlContent.append("      audio.pause(); ");
        htmlContent.append("      button.innerHTML = '<i class=\"fa fa-play\"></i>'; ");
        htmlContent.append("      button.classList.remove('pause'); ");
        htmlContent.append("  }");
        htmlContent.append("}");
        htmlContent.append("</script>");

        String[] gradients = {
                "linear-gradient(45deg, #FF5F6D, #FFC371)",
                "linear-gradient(45deg, #36D1DC, #5B86E5)",
                "linear-gradient(45deg, #8E2DE2, #4A00E0)",
                "linear-gradient(45deg, #FDC830, #F37335)",
                "linear-gradient(45deg, #1D976C, #93F9B9)",
                "linear-gradient(45deg, #FF512F, #DD2476)",
                "linear-gradient(45deg, #DA22FF, #9733EE)",
                "linear-gradient(45deg, #00c6ff, #0072ff)",
                "linear-gradient(45deg, #F7971E, #FFD200)",
                "linear-gradient(45deg, #43C6AC, #191654)"
        };

        Pattern pattern = Pattern.compile("(.+?) \\|do\\|do9\\| (.+?) \\|do\\|do9\\| (.+)");
        Matcher matcher = pattern.matcher(out);

        int count = 0;
        htmlContent.append("<style>");
        // Container for ads and links
        htmlContent.append("  .links-container {");
        htmlContent.append("    display: flex;");
        htmlContent.append("    flex-wrap: wrap;");
        htmlContent.append("    justify-content: center;");
        htmlContent.append("    margin-top: 20px;");
        htmlContent.append("  }");
        // Styles for search container
        htmlContent.append("  .search-container {");
        htmlContent.append("    text-align: center;");
        htmlContent.append("    padding: 30px;");
        htmlContent.append("  }");
        htmlContent.append("  .search-container form {");
        htmlContent.append("    display: inline-flex;");
        htmlContent.append("    align-items: center;");
        htmlContent.append("  }");
        htmlContent.append("  .search-container input {");
        htmlContent.append("    padding: 10px;");
        htmlContent.append("    font-size: 16px;");
        htmlContent.append("    width: 210px;");
        htmlContent.append("    border-radius: 5px;");
        htmlContent.append("    border: 1px solid #ddd;");
        htmlContent.append("    outline: none;");
        htmlContent.append("  }");
        htmlContent.append("  .search-container button {");
        htmlContent.append("    padding: 10px 15px;");
        htmlContent.append("    font-size: 16px;");
        htmlContent.append("    border: none;");
        htmlContent.append("    border-radius: 5px;");
        htmlContent.append("    background: linear-gradient(45deg, #ff758c, #ff7eb3);");
        htmlContent.append("    color: white;");
        htmlContent.append("    cursor: pointer;");
        htmlContent.append("    transition: background 0.3s ease-in-out;");
        htmlContent.append("    margin-left: 5px;");
        htmlContent.append("  }");
        htmlContent.append("  .search-container button:hover {");
        htmlContent.append("    background: linear-gradient(45deg, #ff7eb3, #ff758c);");
        htmlContent.append("  }");
        htmlContent.append("</style>");

        htmlContent.append("<!-- Search Box -->");
        htmlContent.append("<div class=\"search-container\">");
        htmlContent.append("  <form method=\"GET\">");
        htmlContent.append("    <input type=\"text\" name=\"dodoneappquery\" placeholder=\"Search Ringtone...\">");
        htmlContent.append("    <button type=\"submit\"><i class=\"fas fa-search\"></i> Search</button>");
        htmlContent.append("  </form>");
        htmlContent.append("</div>");

        while (matcher.find()) {
            String title = matcher.group(1).replaceAll("(?i)WhatsApp", "Mobile").replaceAll("(?i)Status", "Ringtone").replaceAll("(?i)Video", "Audio").replaceAll("(?i)short", "Audio");
            // Escape remote text before inserting it into the page
            title = TextUtils.htmlEncode(title);
            String videoId = matcher.group(2);
            String audioUrl = TextUtils.htmlEncode(matcher.group(3));
            String audioId = "audio" + count;
            String buttonId = "button" + count;
            String gradientStyle = gradients[count % gradients.length];
            String audioDetailsUrl="https://ringtone-host.example/do?dodoneappid="+Uri.encode(videoId);
            htmlContent.append("<div class='itemlink'>");
            htmlContent.append("<div class='play-column'>");
            htmlContent.append("<button class='playButton' id='").append(buttonId).append("' ")
                    .append("style='background: ").append(gradientStyle).append("; ' ")
                    .append("onclick=\"toggleAudio('").append(audioId).append("', '").append(buttonId).append("')\">")
                    .append("<i class='fa fa-play'></i></button>");
            htmlContent.append("</div>");

            htmlContent.append("<a href='").append(audioDetailsUrl).append("' style='text-decoration:none;'>");
            htmlContent.append("<div class='title-column'>")
                    .append("<span class='videoTitle'>").append(title).append("</span>")
                    .append("</div>");
            htmlContent.append("</a>");

            htmlContent.append("<div class='download-column'>")
                    .append("<a href='").append(audioDetailsUrl).append("' style='text-decoration:none;'>")
                    .append("<i class='fa fa-download'></i>")
                    .append("</a>")
                    .append("</div>");

            htmlContent.append("<audio id='").append(audioId).append("' style='display:none;'>")
                    .append("<source src='").append(audioUrl).append("' type='audio/mpeg'>")
                    .append("</audio>");

            htmlContent.append("</div><hr>");

            count++;
        }

        htmlContent.append("</body></html>");

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                webView.loadDataWithBaseURL(
                        "https://ringtone-host.example/",
                        htmlContent.toString(),
                        "text/html",
                        "UTF-8",
                        null
                );
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
