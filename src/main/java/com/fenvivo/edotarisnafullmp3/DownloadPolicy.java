/*
 * A fixed gate for downloads that callers can query without a Context; isAllowed reads no state.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * The app's download setting. The app has no settings screen, so downloads are always on.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    public static boolean isAllowed() {
        return true;
    }
}
