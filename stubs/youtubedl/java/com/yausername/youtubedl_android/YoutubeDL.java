/*
 * Stand-in for the YoutubeDL library (com.yausername.youtubedl_android). The real library runs a Python build
 * of yt-dlp made for Android devices and asks a video site that this machine can't reach. This one reads a
 * request as yt-dlp would (a search URL or an item's id, --match-filter, -f, --print, -o) and answers it from
 * a catalogue file, the video site's stand-in, named by the system property youtubedl.catalogue.
 */
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeDL {

    /**
     * Only _STABLE is declared here; the library also offers nightly and master channels.
     */
    public enum UpdateChannel { _STABLE }

    /**
     * Only ALREADY_UP_TO_DATE exists here; the library also reports DONE after an update.
     */
    public enum UpdateStatus { ALREADY_UP_TO_DATE }

    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final Pattern SEARCH = Pattern.compile("ytsearch(\\d*|all):(.*)", Pattern.DOTALL);
    private static final Pattern COMPARISON =
            Pattern.compile("\\s*(\\w+)\\s*(!?(?:<=|>=|<|>|\\^=|\\$=|\\*=|~=|=))(\\?)?\\s*(.*?)\\s*");
    private static final Pattern PRESENCE = Pattern.compile("\\s*(!?)(\\w+)\\s*");
    private static final Pattern SELECTOR = Pattern.compile("(\\w+\\*?)((?:\\[[^\\]]*\\])*)");
    private static final Pattern FIELD = Pattern.compile("%\\((\\w+)\\)[-#+ 0-9.]*([sdfj])|%%");

    private JSONArray catalogue;

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike the library, which unpacks its Python and yt-dlp files into the app's storage, this
     * ignores appContext and only loads the catalogue; a missing property or an unreadable or
     * malformed file throws YoutubeDLException.
     */
    public synchronized void init(Context appContext) throws YoutubeDLException {
        String path = System.getProperty("youtubedl.catalogue");
        if (path == null) {
            throw new YoutubeDLException("no catalogue: the system property youtubedl.catalogue is not set");
        }
        try {
            catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new YoutubeDLException("unable to read the catalogue " + path, e);
        }
    }

    /**
     * Never downloads anything: it only checks that init ran and then reports ALREADY_UP_TO_DATE
     * whatever the channel.
     */
    public UpdateStatus updateYoutubeDL(Context appContext, UpdateChannel updateChannel) throws YoutubeDLException {
        catalogue();
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request) throws YoutubeDLException {
        return execute(request, null, null);
    }

    /**
     * processId is ignored, where the library keeps the running process under that id so it can be
     * stopped; no process starts here, and any option other than the four below throws.
     */
    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
                                     Function3<Float, Long, String, Unit> callback) throws YoutubeDLException {
        String filter = null, selector = "best", template = null, output = null;
        for (Map.Entry<String, String> option : request.options.entrySet()) {
            switch (option.getKey()) {
                case "--match-filter": case "--match-filters": filter = option.getValue(); break;
                case "-f": case "--format": selector = option.getValue(); break;
                case "--print": case "-O": template = option.getValue(); break;
                case "-o": case "--output": output = option.getValue(); break;
                default: throw new YoutubeDLException("no such option: " + option.getKey());
            }
        }
        Matcher search = SEARCH.matcher(request.url);
        List<JSONObject> items = search.matches() ? search(search.group(2), search.group(1)) : List.of(item(request.url));
        StringBuilder out = new StringBuilder();
        try {
            for (JSONObject item : items) {
                if (filter != null && !matchesAll(item, filter.split("(?<!\\\\)&"))) {
                    continue;
                }
                JSONObject format = select(item.getJSONArray("formats"), selector);
                if (format == null) {
                    if (search.matches()) continue;
                    throw new YoutubeDLException("Requested format is not available: " + selector);
                }
                JSONObject fields = new JSONObject(item.toString());
                for (Iterator<String> keys = format.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, format.get(key));
                }
                if (template != null) {
                    String line = render(template.matches("\\w+") ? "%(" + template + ")s" : template, fields);
                    out.append(line).append('\n');
                    if (callback != null) callback.invoke(0f, -1L, line);
                }
                // --print here never stops a download: with -o also set, each item is both printed
                // and saved, whereas yt-dlp's --print implies --simulate.
                if (output != null) {
                    download(format.getString("url"), new File(render(output, fields)), callback);
                }
            }
        } catch (JSONException e) {
            throw new YoutubeDLException("bad catalogue entry", e);
        }
        return new YoutubeDLResponse(out.toString());
    }

    private synchronized JSONArray catalogue() throws YoutubeDLException {
        if (catalogue == null) throw new YoutubeDLException("YoutubeDL is not initialized");
        return catalogue;
    }

    /** The catalogue's items that share words with the query, most words shared first, at most count of them. */
    private List<JSONObject> search(String query, String count) throws YoutubeDLException {
        JSONArray all = catalogue();
        List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).split("\\W+"));
        List<JSONObject> found = new ArrayList<>();
        Map<JSONObject, Integer> scores = new IdentityHashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            int score = 0;
            for (String word : item.optString("title").toLowerCase(Locale.ROOT).split("\\W+")) {
                if (!word.isEmpty() && words.contains(word)) score++;
            }
            if (score > 0) {
                found.add(item);
                scores.put(item, score);
            }
        }
        found.sort(Comparator.comparingInt((JSONObject item) -> -scores.get(item)));
        int limit = count.equals("all") ? found.size() : count.isEmpty() ? 1 : Integer.parseInt(count);
        return found.subList(0, Math.min(limit, found.size()));
    }

    /** The item that a URL or a bare id names. */
    private JSONObject item(String url) throws YoutubeDLException {
        JSONArray all = catalogue();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            String id = item.optString("id");
            if (url.equals(id) || url.endsWith("=" + id) || url.endsWith("/" + id)) return item;
        }
        throw new YoutubeDLException("Unsupported URL: " + url);
    }

    private static boolean matchesAll(JSONObject fields, String[] conditions) throws YoutubeDLException {
        for (String condition : conditions) {
            if (!matches(fields, condition.replace("\\&", "&"))) return false;
        }
        return true;
    }

    /** One condition of yt-dlp's --match-filter or of a format's [...] filter. */
    private static boolean matches(JSONObject fields, String condition) throws YoutubeDLException {
        Matcher presence = PRESENCE.matcher(condition);
        if (presence.matches()) {
            Object value = fields.opt(presence.group(2));
            boolean truthy = value != null && value != JSONObject.NULL && !Boolean.FALSE.equals(value)
                    && !"".equals(value) && !(value instanceof Number && ((Number) value).doubleValue() == 0);
            return truthy != presence.group(1).equals("!");
        }
        Matcher m = COMPARISON.matcher(condition);
        if (!m.matches()) throw new YoutubeDLException("Invalid filter specification: " + condition);
        Object actual = fields.opt(m.group(1));
        if (actual == null || actual == JSONObject.NULL) return m.group(3) != null;
        boolean negate = m.group(2).startsWith("!");
        String op = negate ? m.group(2).substring(1) : m.group(2);
        String expected = m.group(4).replaceAll("^(['\"])(.*)\\1$", "$2");
        boolean result;
        // Only plain numbers are compared as numbers; yt-dlp also reads values with size suffixes
        // such as 10M, which here fall to the text operators, where < and > throw.
        if (actual instanceof Number && expected.matches("-?[0-9.]+")) {
            int c = Double.compare(((Number) actual).doubleValue(), Double.parseDouble(expected));
            result = op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0
                    : op.equals(">=") ? c >= 0 : op.equals("=") && c == 0;
        } else {
            String text = String.valueOf(actual);
            switch (op) {
                case "=": result = text.equals(expected); break;
                case "^=": result = text.startsWith(expected); break;
                case "$=": result = text.endsWith(expected); break;
                case "*=": result = text.contains(expected); break;
                case "~=": result = Pattern.compile(expected).matcher(text).find(); break;
                default: throw new YoutubeDLException("Invalid filter specification: " + condition);
            }
        }
        return result != negate;
    }

    /** The format that a selector such as "bestaudio[ext=m4a]/best" picks, or null. */
    private static JSONObject select(JSONArray formats, String selector) throws YoutubeDLException, JSONException {
        for (String alternative : selector.split("/")) {
            Matcher m = SELECTOR.matcher(alternative.trim());
            if (!m.matches()) throw new YoutubeDLException("Invalid format specification " + selector);
            String name = m.group(1);
            String[] filters = m.group(2).isEmpty() ? new String[0]
                    : m.group(2).substring(1, m.group(2).length() - 1).split("\\]\\[");
            boolean worst = name.startsWith("w");
            String kind = name.replaceFirst("^(best|worst|b|w)", "");
            String rank = kind.startsWith("a") ? "abr" : "height";
            JSONObject chosen = null;
            for (int i = 0; i < formats.length(); i++) {
                JSONObject f = formats.getJSONObject(i);
                boolean video = !"none".equals(f.optString("vcodec", "none"));
                boolean audio = !"none".equals(f.optString("acodec", "none"));
                boolean fits;
                switch (kind) {
                    case "": fits = video && audio; break;
                    case "video": case "v": fits = video && !audio; break;
                    case "v*": fits = video; break;
                    case "audio": case "a": fits = audio && !video; break;
                    case "a*": fits = audio; break;
                    default: fits = name.equals(f.optString("format_id"));
                }
                if (!fits || !matchesAll(f, filters)) continue;
                // Formats rank only by height, or by abr for audio kinds, with a missing value
                // counting as 0 and the first of equal ones kept; yt-dlp's default order weighs
                // many more fields.
                double better = chosen == null ? 1 : f.optDouble(rank, 0) - chosen.optDouble(rank, 0);
                if (worst ? chosen == null || better < 0 : better > 0) chosen = f;
            }
            if (chosen != null) return chosen;
        }
        return null;
    }

    /** yt-dlp's output template: %(field)s, %(field)d, %(field)f, %(field)j; a missing field gives NA. */
    private static String render(String template, JSONObject fields) {
        Matcher m = FIELD.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String text;
            if (m.group().equals("%%")) {
                text = "%";
            } else {
                Object value = fields.opt(m.group(1));
                if (value == null || value == JSONObject.NULL) {
                    text = "NA";
                } else if (m.group(2).equals("j")) {
                    text = value instanceof String ? JSONObject.quote((String) value) : value.toString();
                } else if (m.group(2).equals("d") && value instanceof Number) {
                    text = String.valueOf(((Number) value).longValue());
                } else {
                    text = value.toString();
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void download(String url, File file, Function3<Float, Long, String, Unit> callback)
            throws YoutubeDLException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try {
            URLConnection connection = new URL(url).openConnection();
            long size = connection.getContentLengthLong();
            long start = System.currentTimeMillis();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (callback != null && size > 0) {
                        float progress = 100f * done / size;
                        long elapsed = System.currentTimeMillis() - start;
                        long eta = done == 0 ? -1 : elapsed * (size - done) / done / 1000;
                        // Progress lines give the size in bytes rather than in yt-dlp's units such
                        // as MiB, and come only when the server sends a content length.
                        callback.invoke(progress, eta, String.format(Locale.ROOT, "[download] %5.1f%% of %d bytes", progress, size));
                    }
                }
            }
        } catch (IOException e) {
            throw new YoutubeDLException("unable to download " + url + ": " + e.getMessage(), e);
        }
    }
}
