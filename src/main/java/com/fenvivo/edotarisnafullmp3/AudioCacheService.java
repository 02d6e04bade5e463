/*
 * Runs as an Android service that keeps an audio cache map and drives three helper services
 * through intents: FileDownloader fetches audio into cache paths, AudioCacheSaver writes the map
 * to a file, and AudioCacheLoader reads one back. Each helper reports through broadcasts caught by
 * one of three inner receivers registered in onCreate. Those receivers update item states in the
 * map and re-send the outcome under AudioCache.broadcast actions. The CacheConnectionHolder
 * methods forward to the current map, which a finished load replaces and onDestroy clears, and
 * return empty values when there is none. Saving and loading share the saving flag, the
 * in-progress filenames and queuedLoadName, so a load asked for during a save starts only after
 * the saver reports back.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts both as a started service that handles intent actions in onStartCommand and as a
 * CacheConnectionHolder that bound clients reach through onBind.
 */
public class AudioCacheService extends Service
    implements
        CacheConnectionHolder
{
    /**
     * Current map behind every delegate method. It is set in the constructor, swapped for the
     * parcel received on LOADED, and set to null in onDestroy; after that, the null checks in the
     * delegates return empty results.
     */
    CacheConnectionHolder cache;

    //Booleans to hold the processing state of the saving/loading for the cache
    private boolean loading, saving;
    //filename currently being saved/loaded
    private String savingFileName, loadingFileName;
    //filename of the file that has been loaded for the cache
    String loadedFileName = "";

    //filename of the file awaiting being loaded after the cache has been saved
    String queuedLoadName = "";

    private final Handler handler = new Handler();

    /**
     * Single external observer. The map's own listener, attached in onCreate and again on LOADED,
     * passes each status change on to it after broadcasting STATUS_CHANGE.
     */
    private CacheListener listener;

    /**
     * Each receiver stays null until onCreate registers it and goes back to null in onDestroy, so
     * the null checks in both methods avoid registering twice or unregistering a receiver that was
     * never registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;



    /**
     * Builds a fresh map so the delegates work even before onCreate; onCreate keeps it unless it
     * is null or the shared EMPTY instance.
     */
    public AudioCacheService()
    {
        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String filename)
    {
        // Without a map, callers get CacheItem.empty() rather than null.
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String filename)
    {
        // With no map, every filename reports as neither contained nor cached.
        return cache != null && cache.contains(filename);
    }

    @Override
    public final boolean isCached(String filename)
    {
        return cache != null && cache.isCached(filename);
    }

    @Override
    public final CacheItem.CacheState getStatus(String filename)
    {
        // NONE stands in for the state of any filename while there is no map.
        return cache != null ? cache.getStatus(filename) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final String getFilePath(String filename)
    {
        return cache != null ? cache.getFilePath(filename) : "";
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String filename, int progress)
    {
        // Setters are dropped without notice when the map is gone, for example after onDestroy.
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public final void setItemStatus(String filename, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setItemStatus(filename, progress, status);
    }

    @Override
    public final void setStatus(String filename, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public final void setFilePath(String filename, String filePath)
    {
        if (cache != null)
            cache.setFilePath(filename, filePath);
    }

    @Override
    public final void setDownloaded(String filename, boolean downloaded)
    {
        if (cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    @Override
    public final String getTempPath(String toPath)
    {
        return cache != null ? cache.getTempPath(toPath) : "";
    }

    @Override
    public final String generatePath(String fromUri)
    {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map parceled into the intent. A null or empty name, a
     * missing map, or a repeat request for the file already being saved is ignored. Asking for a
     * different file while a save runs starts a second save and replaces savingFileName, so the
     * first save's result no longer matches in AudioCacheSaverReceiver and is ignored.
     */
    final void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0
            && cache != null)
        {
            if (!filename.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.AUDIO_CACHE",
                                ((AudioCacheMap)cache));
                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILENAME",
                                filename);

                // While saving is true, loadCache only queues loads; a SAVED, CANCELLED or ERROR
                // broadcast for this filename clears it.
                saving = true;
                savingFileName = filename;

                startService(intent);
            }
        }
    }

    /**
     * Generic failure broadcast: FILE is empty and no ERROR_MESSAGE is set, so receivers cannot
     * tell which item failed. It is used for loader and saver errors and for downloader errors
     * that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * Sends STATUS_CHANGE with the state's enum name as a plain string, so receivers need
     * CacheState.valueOf to get the value back; the map listener calls this for each change it
     * reports.
     */
    final void broadcastStatus(String filename, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.STATUS_CHANGE"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.STATUS",
                        status.name());
        intent
                .putExtra("com.fenvivo.edotarisnafullmp3.extra.FILE", filename);

        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Attempts to download a file to the cache, first checking if the cache
     * already contains a file matching <var>uri</var>.
     *
     * Unless <var>overwrite</var> is true, an already cached and existing
     * file is not downloaded again but reported as already in the cache.
     *
     *
     * @param uri       the Uri of the audio file
     * @param overwrite true if an already existing file should be
     *                     automatically overwritten.
     * @param autoPlay  true if the file should be played automatically
     *                     after it is downloaded.
     *
     * @return true if the process started, false if not
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoPlay)
    {
        if (cache == null)
            return false;

        if (uri != null && uri.length() > 0)
        {
            // A download is needed when overwrite is set, when the uri is not marked cached, or
            // when it is marked cached but its file no longer exists. For example, a cached uri
            // whose file was deleted from disk takes this branch even with overwrite false.
            if (overwrite || !cache.isCached(uri)
                || !(new File(cache.getFilePath(uri))).exists())
            {
                //check the download policy first
                if (DownloadPolicy.isAllowed())
                {
                    // QUEUED is set before the downloader starts; the downloader's DOWNLOADING and
                    // DOWNLOADED broadcasts then move the item on through FileDownloaderReceiver.
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                    File f = new File(cache.getDirectory());
                    // Creates the cache directory and any missing parents before the downloader
                    // writes into it.
                    f.mkdirs();

                    // The generated path is stored on the item first and then read back for
                    // TO_PATH, so the item and the downloader agree on the destination.
                    String toPath = cache.generatePath(uri);
                    cache.setFilePath(uri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI",
                                    uri);
                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.TO_PATH",
                                    cache.getFilePath(uri));
                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.ACCEPT_HEADER",
                                    "audio/*");
                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY",
                                    autoPlay);
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether a download is started at all.
                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.OVERWRITE",
                                    false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");

                    intent.putStringArrayListExtra(
                        "com.fenvivo.edotarisnafullmp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                    );

                    // Returns true once the download service is asked to start; the result arrives
                    // later through FileDownloaderReceiver.
                    startService(intent);

                    return true;
                }
            }
            else
            {
                // Cached and present on disk: the item is marked READY, and ALREADY_IN_CACHE
                // carries the stored path and autoPlay. Listeners can then act as they would on
                // DOWNLOADED without a new download.
                cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(
                    "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
                );
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI",
                                uri);
                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.TO_PATH",
                                cache.getFilePath(uri));
                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY",
                                autoPlay);
                sendBroadcast(intent);

                return true;
            }
        }

        // Reached for a null or empty uri and when DownloadPolicy refuses a needed download; in
        // both cases no state changes.
        return false;
    }

    /**
     * Deletes the cached file of <var>uri</var>, if it is in the cache.
     *
     * @return true if the Uri is cached and the deletion was handled
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (cache == null
            || uri == null || uri.length() <= 0)
        {
            return false;
        }

        //check the download policy first
        if (DownloadPolicy.isAllowed())
        {
            // Only items marked cached are handled; an uncached uri returns false even when the
            // policy allows it.
            if (cache.isCached(uri))
            {
                final String path = cache.getFilePath(uri);
                // With an empty stored path the method still returns true but changes nothing.
                if (path != null && path.length() > 0)
                {
                    File f = new File(path);
                    if (f.exists())
                    {
                        // FileDeleter reports back in onResult, so this method returns true
                        // without waiting for onResult. The map and the DELETED or ERROR broadcast
                        // are updated only from the callback.
                        FileDeleter del = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    // The item is kept in the map and marked not downloaded and
                                    // READY, rather than removed.
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);

                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    AudioCacheService.this
                                        .broadcastDeleteError(uri, path);
                                }
                            }
                        });
                        del.execute(path);
                    }
                    else
                    {
                        // A file already missing from disk gets the same state reset, but no
                        // DELETED broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Reports a failed deletion under the general ERROR action, with a localized message naming
     * the path and the uri in FILE.
     */
    final void broadcastDeleteError(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
            "com.fenvivo.edotarisnafullmp3.extra.ERROR_MESSAGE",
            getString(R.string.unable_to_delete_file, filePath)
        );
        intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILE",
                        uri);

        sendBroadcast(intent);
    }

    /**
     * DELETED reuses the FROM_URI and TO_PATH extras of the download broadcasts for the uri and
     * the removed path.
     */
    final void broadcastDeleted(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.DELETED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI",
                        uri);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.TO_PATH",
                        filePath);
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. While a save is running the
     * load waits in queuedLoadName until the save ends. The loaded map arrives in a LOADED
     * broadcast and replaces cache there.
     */
    final void loadCache(String filename)
    {
        if (    filename == null
            || filename.length() <= 0
            || cache == null
            )
        {
            return;
        }
        // A load during a save only records the name, and a later request overwrites it, so only
        // the most recent file waits. AudioCacheSaverReceiver calls back here when the save ends.
        if (saving)
            queuedLoadName = filename;
        else if (!filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this,
                                       AudioCacheLoader.class);

            intent.putExtra(
                "com.fenvivo.edotarisnafullmp3.extra.FILENAME",
                filename);

            // Setting loadingFileName lets AudioCacheLoaderReceiver drop the results of any
            // earlier load that this request replaced.
            loading = true;
            loadingFileName = filename;

            startService(intent);
            //not waiting if we have already started this action.
            if (filename.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * Shared by the loader and saver receivers, so the CANCELLED broadcast carries only FILENAME
     * and does not say which operation was cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.CANCELLED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILENAME", filename);

        AudioCacheService.this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Replaces a missing map or the AudioCacheMap.EMPTY instance with a new one before the
        // listener is attached.
        if (cache == null
            || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }

        // Turns each status change the map reports into a STATUS_CHANGE broadcast, then hands it
        // to the external listener if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String filename,
                                        final CacheItem.CacheState status)
            {
                AudioCacheService.this.broadcastStatus(filename, status);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this
                        .listener.onStatusChanged(filename, status);
            }
        });

        //Let's set up the receivers and filters
        if (downloaderReceiver == null)
        {
            // Covers the four downloader outcomes that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter(
                "com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.DOWNLOADING"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.CANCELLED"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.SAVED"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.CANCELLED"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // saving and savingFileName start cleared together with the receiver that clears them
            // again after each save.
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);

                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.LOADED"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.CANCELLED"
            );
            filter.addAction(
                "com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // loading and loadingFileName start cleared together with the receiver that clears
            // them after each load.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Tiramisu on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps do not reach it. Older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so results from helpers still running are no longer handled
        // by this instance.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Saves the map to the file it was last loaded from. If no load has finished,
        // loadedFileName is empty and saveCache does nothing. The saver receiver is already
        // unregistered, so this save's result is not handled here.
        saveCache(loadedFileName);

        // Detaching the listener before dropping the map stops further STATUS_CHANGE broadcasts
        // from it. Once cache is null, every delegate returns its empty value.
        if (cache != null)
            cache.setListener(null);

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the
        // service, and any other action falls through untouched.
        String action = intent.getAction();

        if (action.equals("com.fenvivo.edotarisnafullmp3.AudioCache.action.START"))
        {
            //nothing to do on start
        }
        else if (action.equals(
                "com.fenvivo.edotarisnafullmp3.AudioCache.action.SAVE_CACHE"
                )
            )
        {
            String filename = intent.getStringExtra(
                                            "com.fenvivo.edotarisnafullmp3.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME is
            // missing or empty, so by default both work on one file.
            if (    filename == null
                    || filename.length() == 0
                )
            {
                filename =
                    "com.fenvivo.edotarisnafullmp3_cache.dat";
            }

            saveCache(filename);
        }
        else if (action.equals(
            "com.fenvivo.edotarisnafullmp3.AudioCache.action.LOAD_CACHE"
            )
        )
        {
            String filename = intent.getStringExtra(
                                            "com.fenvivo.edotarisnafullmp3.extra.FILENAME");
            if (    filename == null
                    || filename.length() == 0
               )
            {
                filename =
                        "com.fenvivo.edotarisnafullmp3_cache.dat";
            }

            loadCache(filename);
        }
        else if (action.equals(
            "com.fenvivo.edotarisnafullmp3.AudioCache.action.SET_ITEM"
            )
        )
        {
            //nothing to do for this action
        }
        else if (action.equals(
            "com.fenvivo.edotarisnafullmp3.AudioCache.action.DOWNLOAD"
            )
        )
        {
            // Missing OVERWRITE and AUTOPLAY extras default to false; a missing FROM_URI makes
            // download return false without any effect.
            download(intent.getStringExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.FROM_URI"
                            ),
                     intent.getBooleanExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.OVERWRITE",
                                false
                            ),
                     intent.getBooleanExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY",
                                false
                            )
                    );
        }
        else if (action.equals(
            "com.fenvivo.edotarisnafullmp3.AudioCache.action.DELETE"
            )
        )
        {
            String uri = intent.getStringExtra(
                                    "com.fenvivo.edotarisnafullmp3.extra.FROM_URI"
                                );

            // The result is not used; outcomes reach clients only through the DELETED and ERROR
            // broadcasts.
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless more start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Maps downloader broadcasts onto item states and re-sends DOWNLOADING, DOWNLOADED and ERROR
     * under AudioCache actions. Events for uris the current map does not contain are ignored; this
     * includes a download whose uri is missing from a map that replaced the old one through a
     * load.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent
                                .getStringExtra(
                                        "com.fenvivo.edotarisnafullmp3.extra.FROM_URI"
                                );
                if (uri != null && uri.length() > 0)
                {
                    // cache is read without a null check; this receiver is unregistered in
                    // onDestroy before cache is set to null.
                    if (AudioCacheService.this.cache.contains(uri))
                    {
                        String toPath = intent
                                .getStringExtra(
                                        "com.fenvivo.edotarisnafullmp3.extra.TO_PATH"
                                );

                        // The TO_PATH from the downloader is passed on as received rather than
                        // read from the map.
                        AudioCacheService.this
                                .cache.setStatus(
                                                    uri,
                                                    CacheItem
                                                        .CacheState
                                                            .DOWNLOADING
                                                );
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.DOWNLOADING"
                        );
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.FROM_URI",
                                uri);
                        broadcast.putExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.TO_PATH",
                                toPath);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent
                                .getStringExtra(
                                        "com.fenvivo.edotarisnafullmp3.extra.FROM_URI"
                                );
                if (uri != null && uri.length() > 0)
                {
                    if (AudioCacheService.this.cache.contains(uri))
                    {
                        String toPath = intent
                                .getStringExtra(
                                        "com.fenvivo.edotarisnafullmp3.extra.TO_PATH"
                                );

                        // downloaded is set before the status, so the item is already marked
                        // downloaded when the DOWNLOADED state is reported.
                        AudioCacheService.this.cache.setDownloaded(uri, true);
                        AudioCacheService.this
                                .cache.setStatus(
                                                    uri,
                                                    CacheItem
                                                        .CacheState
                                                            .DOWNLOADED
                                                );

                        // autoPlay goes from download to the downloader and comes back in this
                        // extra, so the DOWNLOADED broadcast carries the original request's
                        // choice.
                        boolean autoPlay = intent.getBooleanExtra(
                                                    "com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY",
                                                    false
                                                  );

                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.DOWNLOADED"
                        );
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.FROM_URI",
                                uri);
                        broadcast.putExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.TO_PATH",
                                toPath);
                        broadcast.putExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY",
                                autoPlay);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download only updates the item state and sends no AudioCache
                // broadcast of its own.
                String uri = intent
                        .getStringExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.FROM_URI"
                        );
                if (uri != null && uri.length() > 0)
                {
                    if (AudioCacheService.this.cache.contains(uri))
                    {
                        AudioCacheService.this
                               .cache.setStatus(
                                                    uri,
                                                    CacheItem.
                                                        CacheState.
                                                            CANCELLED
                                               );
                    }
                }
            }
            else if ("com.fenvivo.edotarisnafullmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent
                        .getStringExtra(
                                "com.fenvivo.edotarisnafullmp3.extra.FROM_URI"
                        );
                if (uri != null && uri.length() > 0)
                {
                    if (AudioCacheService.this.cache.contains(uri))
                    {
                        AudioCacheService.this.cache.setStatus(
                                uri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra(
                                                "com.fenvivo.edotarisnafullmp3.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent in the ERROR_MESSAGE extra of
                        // the ERROR broadcast, with FILE holding the uri. Without a message, the
                        // generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0)
                        {
                            Intent error = new Intent();
                            error.setAction(
                                    "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.ERROR"
                            );
                            error.addCategory(Intent.CATEGORY_DEFAULT);

                            error.putExtra("com.fenvivo.edotarisnafullmp3.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILE", uri);

                            AudioCacheService.this.sendBroadcast(error);
                        }
                        else
                            AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
    /**
     * BroadcastReceiver to catch the loaded broadcast from
     * AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each result is acted on only when FILENAME equals loadingFileName. Results of a
            // replaced or unknown load are ignored and leave the loading state untouched.
            if (     "com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.fenvivo.edotarisnafullmp3.extra.FILENAME"
                );

                if (filename != null && filename.equals(loadingFileName))
                {
                    loadedFileName = filename;

                    // The loaded map replaces the current one outright, so changes in the old map
                    // that were never saved are discarded.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.fenvivo.edotarisnafullmp3.extra.AUDIO_CACHE"
                    );

                    // Clears a queued request for this same file, since the load it asked for has
                    // just completed.
                    if (filename.equals(queuedLoadName))
                    {
                        queuedLoadName = "";
                    }
                    // Attaches the same forwarding listener that onCreate uses, so the new map's
                    // status changes are broadcast and passed on like the old map's.
                    cache.setListener(
                            new CacheListener()
                            {
                                @Override
                                public void onStatusChanged(final String filename,
                                                            final CacheItem.CacheState status)
                                {
                                    AudioCacheService.this.broadcastStatus(filename, status);
                                    if (AudioCacheService.this.listener != null)
                                        AudioCacheService.this
                                                .listener.onStatusChanged(filename, status);
                                }
                            }
                    );
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.LOADED"
                    );
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(
                            "com.fenvivo.edotarisnafullmp3.extra.FILENAME",
                            filename
                    );

                    AudioCacheService.this.sendBroadcast(broadcast);

                    // The loading state is cleared only after the LOADED broadcast is sent; the
                    // cancel and error branches clear it the same way.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if (     "com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.CANCELLED"
                            .equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.fenvivo.edotarisnafullmp3.extra.FILENAME"
                );

                if (filename != null && filename.equals(loadingFileName))
                {
                    AudioCacheService.this.broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ( "com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.ERROR"
                            .equals(action)
                    )
            {
                String filename = intent.getStringExtra(
                        "com.fenvivo.edotarisnafullmp3.extra.FILENAME"
                );

                if (filename != null && filename.equals(loadingFileName))
                {
                    // Loader errors use the generic error broadcast, which does not include the
                    // filename.
                    AudioCacheService.this.broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * BroadcastReceiver to catch the saved broadcast from
     * AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //saved
            if (     "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(
                                        "com.fenvivo.edotarisnafullmp3.extra.FILENAME"
                );

                // Only the save tracked in savingFileName is acted on; a save replaced by a later
                // saveCache call is ignored.
                if (filename != null && filename.equals(savingFileName))
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.SAVED"
                    );
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(
                            "com.fenvivo.edotarisnafullmp3.extra.FILENAME",
                            filename
                    );

                    AudioCacheService.this.sendBroadcast(broadcast);

                    // Every outcome, success or not, ends the save and then starts the load
                    // waiting in queuedLoadName; for example, a LOAD_CACHE that arrived mid-save
                    // runs here right after SAVED.
                    saving = false;
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        // saving is already false, so loadCache starts the loader instead of
                        // queuing again. Clearing queuedLoadName afterwards covers the case where
                        // loadCache skipped because that file was already loading.
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if (     "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(
                                        "com.fenvivo.edotarisnafullmp3.extra.FILENAME"
                );

                if (filename != null && filename.equals(savingFileName))
                {
                    // A cancelled save still releases any queued load.
                    AudioCacheService.this.broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ( "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.ERROR".equals(action)
                    )
            {
                String filename = intent.getStringExtra(
                                            "com.fenvivo.edotarisnafullmp3.extra.FILENAME"
                );

                if (filename != null && filename.equals(savingFileName))
                {
                    // Save errors are reported through the generic error broadcast, which does not
                    // include the filename.
                    AudioCacheService.this.broadcastError();

                    saving = false;
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }
}
