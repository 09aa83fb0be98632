/*
 * Stand-in for ExoPlayer's MediaItem, which no reachable registry serves: it only holds the URI.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {

    private final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
