/*
 * Stand-in for the YoutubeDL library's response (com.yausername.youtubedl_android); see YoutubeDL.java.
 */
package com.yausername.youtubedl_android;

public class YoutubeDLResponse {
    private final String out;

    YoutubeDLResponse(String out) {
        this.out = out;
    }

    public String getOut() {
        return out;
    }
}
