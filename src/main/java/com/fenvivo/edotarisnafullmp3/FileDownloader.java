/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports the outcome
 * through broadcasts. onStartCommand runs on the main thread for every intent before it is queued.
 * So a CANCEL whose URI matches currentUri sets the volatile cancelled flag, which the worker's
 * copy loop checks. onHandleIntent resets both fields when each download starts and clears
 * currentUri in finally. Bytes flow from the HTTP connection into a temp file, which replaces
 * TO_PATH only after a full copy that was not cancelled; every failure deletes the temp file and
 * sends ERROR.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra FROM_URI over HTTP(S) to extra TO_PATH, one intent at a time, writing to the
 * cache's temp path for TO_PATH and renaming it when complete. Broadcasts DOWNLOADING when it
 * starts, then DOWNLOADED (AUTOPLAY passed back), ERROR (ERROR_MESSAGE) or CANCELLED. CANCEL with the FROM_URI
 * being downloaded takes effect in onStartCommand on the main thread, so it reaches the download
 * in flight.
 */
public class FileDownloader extends IntentService {

    /**
     * Only this action is handled specially; an intent with any other action, or none, is treated
     * as a download request.
     */
    static final String ACTION_CANCEL = "com.fenvivo.edotarisnafullmp3.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, DOWNLOADED, ERROR or CANCELLED, and
     * every extra key is EXTRA plus a name such as FROM_URI.
     */
    private static final String BROADCAST = "com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.fenvivo.edotarisnafullmp3.extra.";

    /** The URI the worker is downloading, null between downloads. */
    private volatile String currentUri;
    /** Set by CANCEL for currentUri; the copy loop stops on it. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL for a URI that is only queued, not in flight, matches nothing here, so that
        // queued download still runs later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A CANCEL without FROM_URI does nothing, and between downloads currentUri is null, so
            // equals is false.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // super queues the intent, so CANCEL also reaches onHandleIntent later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Queued CANCEL intents reach here too, after the flag has already been set in
        // onStartCommand, and are dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The flag is reset before currentUri is published, so a flag left set by an earlier
        // download cannot stop this one.
        cancelled = false;
        currentUri = fromUri;
        // The temp File is built before the try so the catch can delete it whatever step fails.
        File temp = new File(AudioCacheMap.EMPTY.getTempPath(toPath));
        HttpURLConnection connection = null;
        try {
            sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));

            // A null or malformed fromUri throws MalformedURLException, which is an IOException,
            // so it ends as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status other than 200 becomes an IOException,
            // so a 404 is broadcast with ERROR_MESSAGE "java.io.IOException: HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Content-Type may carry parameters ("text/html; charset=utf-8"): compare the type only.
            String type = connection.getContentType();
            // Example: a Content-Type of "Text/HTML; charset=utf-8" is reduced to "text/html"
            // before the lookup, so the refused list must hold lower-case types to match.
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            // Both streams are closed when this block ends, before the cancel check below, so the
            // temp file is closed before it is deleted or renamed.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                // cancelled is checked before each read, so a cancel stops the copy within one 16
                // KiB buffer; a read already blocked still waits until it returns.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // A cancel that arrives after the last read still ends here as CANCELLED rather than
            // DOWNLOADED.
            if (cancelled) {
                temp.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            File target = new File(toPath);
            // An existing file at toPath is removed first because File.renameTo can fail when the
            // target already exists.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot move " + temp + " to " + toPath);
            }
            // AUTOPLAY is echoed from the request, false when it was absent, and TO_PATH tells the
            // receiver where the file now is.
            sendBroadcast(broadcast("DOWNLOADED", fromUri)
                    .putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException e) {
            // Deleting a temp file that was never created just returns false.
            temp.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every path, so a CANCEL that arrives after this download ends matches
            // nothing.
            currentUri = null;
        }
    }

    /** A FileDownloader broadcast with category DEFAULT and extra FROM_URI. */
    private static Intent broadcast(String name, String fromUri) {
        // Receivers must list CATEGORY_DEFAULT in their filter, because every category on an
        // intent has to appear in the filter that matches it.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra(EXTRA + "FROM_URI", fromUri);
    }
}
