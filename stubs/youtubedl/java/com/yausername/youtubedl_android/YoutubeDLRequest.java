/*
 * Stand-in for the YoutubeDL library's request (com.yausername.youtubedl_android): a URL and yt-dlp's options;
 * see YoutubeDL.java.
 */
package com.yausername.youtubedl_android;

import java.util.LinkedHashMap;
import java.util.Map;

public class YoutubeDLRequest {
    final String url;
    final Map<String, String> options = new LinkedHashMap<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.put(option, argument);
        return this;
    }
}
