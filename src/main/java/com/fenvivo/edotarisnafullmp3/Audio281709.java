/*
 * Runs an audio playlist screen: it builds a Playlist from bundled resource arrays or loads a
 * saved one through a playlist manager service, shows it in a RecyclerView, and drives a bound
 * AudioService by sending start-service intents while reading playback state back from it.
 * Receivers registered in onStart and removed in onStop feed playback changes, playlist load and
 * expand results, and cache events back into the controls and the list. A bound AudioCacheService
 * and a background CacheSyncTask reconcile cache entries with the files on storage and with what
 * the service is playing. Track context menus lead to ringtone setting, sharing, a track info
 * dialog and cache actions; ringtone setting passes the pending request through permission dialogs
 * and results in pendingType and pendingItemId. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the UI playlist and the service's playlist.
 */
package com.fenvivo.edotarisnafullmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the adapter's track-tap and long-press listener and as the click listener for every
 * transport button, so all user input on the list and controls arrives in this one activity.
 */
public class Audio281709 extends AndromoActivity implements PlaylistAdapter.OnTrackSelectedListener, View.OnClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean sEnabled = true;

    /**
     * Position of this class within the activity_000_classes string array, found once in onCreate;
     * it stays -1 when the class is not listed, and is passed to ActivityNames.get to build the
     * fallback share text.
     */
    int activityIndex = -1;

    /**
     * Ringtone request held across the rationale dialog, the system permission request and the
     * write-settings screen: 1, 2 and 3 select ringtone, notification and alarm. Both this and
     * pendingItemId go back to -1 whenever the request completes, is refused or is cancelled.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to; read back in
     * onRequestPermissionsResult because the permission callback carries only the request code.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast object reused by showToast, so a new shuffle or repeat message replaces the text
     * of the one on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state; this starting value holds only until applyThemeColors,
     * called at the end of onCreate, replaces it with the toolbar theme's text color or a swatch
     * color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it by dimming activeColor through the toolbar theme, or leaves it equal to activeColor when
     * no toolbar theme is set.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrack binds again only when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind call still in flight, so onStart does not issue a second bindService before the
     * first connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * These four switches decide which context menu entries onTrackContextMenu adds and which
     * selections onContextItemSelected acts on; the ringtone entry additionally needs a device
     * with telephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;

    private Playlist playlist;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can still point
     * at the service after onStop has unbound; most uses check isPlaylistActive before sending
     * commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    protected LinearLayoutManager layoutManager;

    /**
     * Bound cache service, set when cacheConnection connects; download, delete and rewind actions
     * call it directly when present and fall back to start-service intents when it is null.
     */
    private AudioCacheService cacheService;
    private CacheConnectionHolder cacheConnectionHolder;
    /**
     * The most recent cache check started by startCacheSync; onStop cancels it so it stops
     * touching the activity.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The refresh action item, held only while needRefresh keeps it in the menu; it is null before
     * onCreateOptionsMenu runs, in which case startRefreshIndicator records progressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Toolbar background color from the swatch callback, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * True while the track info dialog (id 2) is on screen; saved in the instance state so a
     * recreated activity knows the dialog was up and loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These text fields are what onPrepareDialog places into the info dialog; showTrackInfo fills
     * them, and they are saved and restored across recreation so the dialog can be rebuilt without
     * a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the dialog lays out; showTrackInfo resets it to 0 for a fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; it is non-null from the context-menu selection until the
     * lookup finishes or fails, and onPrepareDialog for dialog 3 uses it to start the lookup.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoComputer trackInfoTask;
    /**
     * URL of the last stream whose info lookup failed, written by the HTTP helper's error
     * callback; isNewHtml compares against it so that stream gets empty shoutcast info instead of
     * another HTTP attempt.
     */
    volatile String lastBadHtml;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the current time according to blinkVisible and then flips
            // the flag, so successive runs alternate; nothing happens before currentTimeView has
            // been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blinker run after a pause hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Text last given to the track title, kept even when the title view is missing; it is saved
     * and restored with the instance state and compared against no_track to decide when a stop
     * blanks the title.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares the one checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so
     * lookup callbacks post their dialog and toast work through it onto the UI thread.
     */
    private final Handler handler = new Handler();

    // Keep track of changed to rotation/layout (ex.: landscape<->portrait)
    private int displayRotation = -1;

    /**
     * Set when the refresh indicator is asked to start before the menu item exists;
     * onCreateOptionsMenu then starts it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is true when a saved
     * playlist exists.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * True when a saved playlist file exists; it gates re-expansion or reload in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Builds the share line for one track. A non-empty title is followed by the non-empty artist,
     * album and year in that order inside parentheses, joined by ", ", then the URL when the item
     * allows it; with no title the URL alone is used. For example title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)", which is then passed through the listening_to
     * format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                text = s;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is written only when at least one of artist, album or year is
                // present; with album and year only the text becomes "Song (Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Even with metadata present the URL is appended after a single space when the
                // item allows it to be shown.
                if (item.isUrlShown()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // Without a title the URL stands alone; an item with neither title nor URL leaves
                // the inner text empty.
                s = item.url;
                if (s != null && s.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result always goes through the listening_to format, including the empty inner text
        // from a null item.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of ringtone setting, after write-settings access is settled. The request is
     * recorded first so later callbacks can finish it. If storage write access is missing, either
     * a rationale dialog or the system request follows, with the ringtone type as the request code
     * so onRequestPermissionsResult can map the answer back; if access is already granted the tone
     * is set at once and the pending request cleared.
     */
    private void requestStorageAndSet(final int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation when the user has refused before; only the
            // rationale dialog's positive button then issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the type argument here, because it
                                        // was stored at the top of the method and nothing else
                                        // changes it while the dialog is shown.
                                        ActivityCompat.requestPermissions(
                                                Audio281709.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button shares this listener, so refusing falls
                                    // through to clearing the pending request just like any other
                                    // button value.
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap also drops the
                                // pending request.
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        } );
            }
            else {
                // No rationale needed: the system dialog is shown directly, and its answer arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(
                        Audio281709.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending request below.
            switch(type) {
                case 0x0001 :
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 0x0002 :
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 0x0003 :
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio281709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Turns a RingtoneManager type into the user-facing label used in the error toasts. Only
     * ringtone, notification and alarm are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getTypeName(int type) {
        String name;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE :
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument; the answer comes from
     * the checker, not from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null URL that differs from the last failed stream. A null URL counts as
     * not new, so a live item without a URL goes straight to the empty shoutcast info instead of
     * an HTTP lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null  && !url.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAge as
     * the maximum-age extra in milliseconds. The result does not come back here; it arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver,
     * which is registered only between onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.LOAD",
                null,
                this,
                Audio281709_PlaylistManager.class);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", "Audio281709_playlist.json");
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the controls and list, restores saved state, then either starts a playlist load,
     * builds the playlist from resources, or, when a load is already running, waits for its
     * broadcast. Button fields are cached here because later helpers reuse them, and colors are
     * applied last so the inflated controls exist before they are tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio281709_activity_title);

        // Create/inflate music controls
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated layout
        // keep its own ids, so the play, pause, seek bar and time lookups below and later still
        // find their views. A null result hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks let fields that are already set be kept; every button found gets this
        // activity as click listener, and onClick tells them apart by id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is expected to exist in audio_main; a fixed size means adapter content changes
        // do not trigger a resize of the RecyclerView itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the full class name with the package name plus a dot plus each array entry; an
        // entry "Audio281709" in slot 3 would give activityIndex 3. With no match the value stays
        // -1.
        if (activityIndex == -1) {
            String activityClasses[] = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String matchName = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                String activityClass = activityClasses[i];
                if (className.equals(matchName + activityClass)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // trackInfoPending becomes true when the previous instance was either fetching info or
        // showing the info dialog; it later forces a zero max age on the playlist load.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, spelling included, or the
            // failed-stream memory is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before any service connection, so the controls do
            // not flash empty after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set false on every create, so a refresh marked before recreation does not carry over.
        refreshPending = false;
        // Playlist manager state decides the path: with no load running, a saved playlist is
        // reloaded and otherwise one is built from resources; with a load running, its broadcast
        // will deliver the playlist.
        if (!Audio281709_PlaylistManager.isLoading(this)) {
            // No load or expand is under way, whose result would come by broadcast
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // Mark the playlist as needing a refresh and start loading it right away
                needRefresh = true;
                // The max age is 86,400,000 ms (24 hours) in the normal case and 0 when track info
                // was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key, owner and mode sources are used by expandPlaylist, so a built and
                // an expanded playlist for this screen carry the same identity fields.
                builder.key = "Audio281709/playlist_767629_495624_281709";
                builder.resourceType = Playlist.PlaylistBuilder.PlaylistBuilderSource.android_resource;
                Resources resources = getResources();
                String filePaths[] = resources.getStringArray(R.array.Audio281709_track_files);
                String titles[] = resources.getStringArray(R.array.Audio281709_track_titles);
                String descriptions[] = resources.getStringArray(R.array.Audio281709_track_descriptions);
                String typeStrings[] = resources.getStringArray(R.array.Audio281709_track_types);
                // The four resource arrays are passed together; the builder pairs entries by
                // position.
                builder.setTracks(filePaths, titles, descriptions, typeStrings);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences, so a freshly built playlist
                // starts in the user's last chosen modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a first start the flag is set here; on a restore it already has its value
            if (savedInstanceState == null) {
                // Both flags get the same value here, so the refresh action appears whenever a
                // saved playlist exists.
                needRefresh = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            // An expansion in progress across recreation shows the spinner again; if the menu does
            // not exist yet, the start is deferred through progressWhenReady.
            if (Audio281709_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active color from the toolbar theme instead of a
        // given color.
        applyThemeColors(-1);
    }

    /**
     * Saves everything onCreate restores. The info dialog's scroll position is read from the live
     * view only while the dialog is showing; otherwise no scroll key is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is pending, so a restored null means no lookup
        // is to be resumed.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1 to 3 come from requestStorageAndSet and match the ringtone types. On grant
     * the stored item index is used, because the callback carries no item. The pending request is
     * cleared afterwards in every case, including denial and codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0x0001 : {
                // An empty result array, which the platform can deliver when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 0x0002 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 0x0003 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 0x0032 is handled here; it is the one requestSettingsPermission passes
        // when opening the write-settings screen. All results, handled or not, still go to the
        // base class afterwards.
        switch (requestCode) {
            case 0x0032 : {
                // 0x0032 -> We returned from the WRITE_SETTINGS request
                if (canWriteSettings()) {
                    // Both pending values must still be set; if either was cleared in between,
                    // nothing is resumed.
                    if (pendingType != -1 && pendingItemId != -1) {
                        // We will now try requesting storage access permission
                        requestStorageAndSet(pendingType, pendingItemId);
                    }
                }
                else {
                    // The user has denied the permission
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the two dialogs this activity owns. Dialog 2 inflates a new info view on each
     * creation and keeps it in trackInfoView for onPrepareDialog to fill; closing it by OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * aborts the running lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2 :
                // Track info dialog
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // OK and cancel both only clear the flag; the dialog itself is dismissed by the
                // platform.
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = dialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3 :
                // Track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Returned as the generic dialog while the local variable keeps access to the
                // progress-specific setters.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog(3) discards the cached instance, so the next showDialog(3)
                        // goes through creation and preparation again and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the title and shows the
     * artist, album, year, shoutcast and description sections only when their text is non-empty,
     * hiding heading, divider and text with GONE otherwise. For dialog 3 it starts the lookup
     * itself, so every showDialog(3) begins one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2 :
                // Nothing is filled when the dialog is being prepared without showingTrackInfo set
                // or before its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title is replaced by the track_has_no_title string,
                        // so the title row is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text move together: all VISIBLE when the artist is
                    // non-empty, all GONE otherwise so the layout closes the gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    // Same three-view pattern as the artist section, driven by the album text.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    // Same three-view pattern, driven by the year text.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // Same pattern for the shoutcast block that showTrackInfo assembles for live
                    // streams.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll offset, since the
                    // description is the part that can make the dialog scroll.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout pass;
                                // scrolling earlier would be clamped against an unmeasured view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3 :
                // Three lookups are possible: an HTTP shoutcast query for a live stream not known
                // to fail, metadata from a bundled asset file, or metadata fetched from the track
                // URL. Each success ends in showTrackInfo and each failure clears the lookup state
                // and removes the progress dialog.
                if (gettingTrackInfo != null) {
                    final AudioItem trackItem = gettingTrackInfo;
                    if (trackItem.source.isLive()) {
                        // A stream whose info page failed before gets empty shoutcast information
                        if (isNewHtml(trackItem.url)) {
                            // Re-stored so the item is still saved if the activity is recreated
                            // while the request runs.
                            gettingTrackInfo = trackItem;
                            TrackInfoHttpHelper httpCallback = new TrackInfoHttpHelper() {
                                public void onInfoReceived(AudioItem newTrackItem, ShoutcastInfo shoutcastInfo) {
                                    // The instance-level trackItem is passed rather than the
                                    // callback's item, so the dialog shows the list entry that was
                                    // selected.
                                    showTrackInfo(trackItem, shoutcastInfo);
                                }

                                public void onError(AudioItem failedItem) {
                                    // Remembering the failing URL makes the next request for the
                                    // same stream skip the HTTP query and show empty shoutcast
                                    // info instead.
                                    Audio281709.this.lastBadHtml = failedItem.url;

                                    trackInfoTask = null;
                                    gettingTrackInfo = null;

                                    // UI work is posted through the handler rather than done
                                    // directly in the callback.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio281709.this.removeDialog(3);
                                                Toast.makeText(Audio281709.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            ShoutcastInfoComputer shoutcastTask = new ShoutcastInfoComputer(httpCallback);
                            trackInfoTask = shoutcastTask;
                            // The task keeps a reference in trackInfoTask so the cancel listener
                            // and onDestroy can stop it.
                            shoutcastTask.execute(new String[]{trackItem.url});
                        }
                        else {
                            // Empty info makes showTrackInfo take the title-only branch without a
                            // network request.
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = trackItem;
                        TrackInfoComputer.TrackInfoTaskCallback callback = new TrackInfoComputer.TrackInfoTaskCallback() {
                            public void onTrackInfo(AudioItem infoItem, ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(trackItem, shoutcastInfo);
                            }

                            public void onError(AudioItem failedItem) {
                                gettingTrackInfo = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio281709.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened through the asset manager and read from a file
                        // descriptor; other sources are read by URL.
                        if (trackItem.isLocalAsset()) {
                            AssetMetadataComputer assetTask = new AssetMetadataComputer(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = trackItem.url;
                                String folder = playlist.folder;
                                // The asset path joins the playlist folder and the item URL:
                                // folder "music" and URL "a.mp3" give "music/a.mp3", while a null
                                // or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio281709.this, getString(R.string.toast_cant_get_metadata, trackItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackMetadataComputer metadataTask = new TrackMetadataComputer(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.url});
                        }
                    }
                }
                else {
                    // With no item to look up the progress dialog is removed again; the removal is
                    // posted so it runs after the show that triggered this preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2. Artist, album and year are always blanked here, so
     * only title, shoutcast block and description can appear.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // The check compares against ShoutcastInfo.empty() by reference, and a null
                    // info, as passed by the static helper, also takes the title-only branch.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // A non-empty current song is placed below the title after a blank line,
                        // e.g. "Station" + two line separators + "Now Song".
                        if (shoutcastInfo.getCurrentSong().length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + shoutcastInfo.getCurrentSong();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // The shoutcast block has five lines in fixed order: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, separated by the platform line separator.
                        StringBuilder shoutcastStringBuilder = new StringBuilder();
                        shoutcastStringBuilder.append((shoutcastInfo.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        shoutcastStringBuilder.append(newLine);
                        shoutcastStringBuilder.append(getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners));
                        shoutcastStringBuilder.append(newLine);
                        shoutcastStringBuilder.append(getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners));
                        shoutcastStringBuilder.append(newLine);
                        shoutcastStringBuilder.append(getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners));
                        shoutcastStringBuilder.append(newLine);
                        shoutcastStringBuilder.append(getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate));

                        trackInfoShoutcast = shoutcastStringBuilder.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new lookup always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Blanks the owner's track-info fields.
     */
    static void clearTrackInfo(Audio281709 owner) {
        // Sets every text field to empty rather than null, so the dialog's length checks hide each
        // section.
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
    }

    /**
     * The lookup is over: no task, no pending item, and the info dialog starts at the top.
     */
    static void applyTrackInfo(Audio281709 owner) {
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog so the next showDialog(2) builds it afresh.
     */
    static void refreshTrackInfoView(Audio281709 owner) {
        owner.removeDialog(2);
    }

    /**
     * Shows the plain info dialog (title and description) for the item.
     */
    static void showTrackInfo(Audio281709 owner, AudioItem item, PlaylistData data) {
        // The playlist data argument is not read; passing null info sends showTrackInfo down its
        // title-only branch.
        owner.showTrackInfo(item, null);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service has no playlist, it
     * simply receives the new one. If the service's playlist is not the UI playlist (by identity
     * or field-by-field), the new one is accepted only when it matches the service's playlist, and
     * the service's current track is located in it first. The service's playback state is copied
     * onto the new playlist and playback start position reset to 0.
     */
    private void syncPlaylistTarget(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                Playlist current = playlist;
                boolean same;
                // Same object means the service already follows the UI playlist, so no index
                // carrying is needed.
                if (current == servicePlaylist) {
                    same = true;
                }
                else if (current != null) {
                    // Field-by-field equality covers identity fields, modes and both track lists;
                    // any difference means the service may be on another playlist.
                    same = EqualityUtils.areEqual(servicePlaylist.key, current.key)
                            && EqualityUtils.areEqual(servicePlaylist.name, current.name)
                            && EqualityUtils.areEqual(servicePlaylist.owner, current.owner)
                            && EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                            && EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualityUtils.areEqual(servicePlaylist.source, current.source)
                            && EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualityUtils.areEqual(servicePlaylist.tag, current.tag)
                            && EqualityUtils.areEqual(servicePlaylist.tracks, current.tracks)
                            && EqualityUtils.areEqual(servicePlaylist.shuffledTracks, current.shuffledTracks);
                }
                else {
                    same = false;
                }
                if (!same) {
                    // A service playlist that does not match the new one belongs to something
                    // else; the method returns without replacing it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own current index is kept when the item at it is the service's
                    // current item; otherwise the track is searched for in the new list.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                for (int i = 0, n = newPlaylist.tracks.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    for (int i = 0, n = newPlaylist.tracks.size(); i < n; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the playing or paused marker on the right
                // row straight away.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the list position savePlaybackState stored (0 when
     * none). A pending refresh then restarts playback from the first track when the service is
     * stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Refresh controls
            if (recyclerView.getAdapter() == null) {
                // The activity passes itself for the three adapter callbacks it implements.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set list index to last saved value if we have it
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts the first track once the playlist is back
            if (refreshPending && playlist != null && audioService != null) {
                // A paused service that is already on this playlist is left alone, so a refresh
                // does not throw away the user's paused position.
                boolean areEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !areEqual)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Looks up the view on first use and caches it; when the layout has no such view the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated before the view check, so the text is saved and restorable even when
     * the title view is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Computes the two tint colors and applies them to every control. -1 means the active color
     * comes from the toolbar theme's text color; any other value is used as given. The inactive
     * color is the theme's dimmed version of the active color, or equal to it without a toolbar
     * theme. Shuffle and repeat start dimmed here; their indicators brighten them when their mode
     * is on.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeAttributes.getAttrId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute the active color keeps its previous value.
            if (themeResId != 0) {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyle(this, themeResId));
            }
        }
        else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeAttributes.getAttrId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttributes.getDimmedColor(ThemeAttributes.getStyle(this, themeResId), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the toolbar color and the controls bar untouched; the text color
     * is always passed on, and a -1 text color makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * track and, for the ringtone type only, a telephony device. The first failing check shows a
     * toast; if all pass, SetRingtoneService receives the item, the playlist folder and the
     * ringtone type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index is turned into null here, so it ends in the
                // could-not-get-item toast rather than an exception.
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds may be set on any device; only the
                        // ringtone type needs a phone.
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvivo.edotarisnafullmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.fenvivo.edotarisnafullmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvivo.edotarisnafullmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions write access is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device whose telephony reports PHONE_TYPE_NONE has no voice radio; a missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indices, such as a position from a row that is no longer bound, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes the tapped index current on the UI playlist, then, if a service is known, gives it the
     * playlist and a play intent carrying the index. The item is fetched through the adapter's
     * playlist, and nothing is sent when that yields no item or no service exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Autoplay is turned off because the explicit play intent below starts the track.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes refreshSeekBar set the title from the
                // service again, since it does so only when the view is not cached.
                trackTitleView = null;
                // When not bound, the play intent doubles as the bind intent and the connection
                // callback refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    // We are already bound so refresh the gui
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Group id carries the operation and item id the track index, which onContextItemSelected
     * relies on. The info entry is added only when the track exists; ringtone needs the feature
     * flag and a telephony device, the others only their flags.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && isPhoneDevice()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Play sends the current index with player type 0. Previous and next go to the service when it
     * is playing this playlist, otherwise they move the UI playlist's position locally and redraw
     * the list. Shuffle toggles between sequential and shuffle; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the service plays from
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlaylistActive guarantees audioService is non-null here.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Without an active service the move only changes the highlighted row; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Note: item id is index in playlist; group id is operation
        int itemId = item.getItemId();
        // Every known group returns true even when its checks skip the action, so the base class
        // only sees unknown groups or items with id -1.
        boolean result;
        if (itemId != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 1 : // ringtone
                    // Ringtone setting first needs write-settings access; without it the settings
                    // screen is requested, and onActivityResult continues with the storage step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, itemId);
                        }
                        else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2 : // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, itemId);
                        }
                        else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3 : // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, itemId);
                        }
                        else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4 : // share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // The share text comes from getNowPlayingText; when it is empty the
                            // activity name is used instead.
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityNames.get(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6 : // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // The progress dialog's preparation starts the lookup for this item.
                            gettingTrackInfo = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11 : { // download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Only cacheable, non-live tracks are downloaded. With the cache service
                        // bound it is called directly; otherwise a download intent with the
                        // AUTOPLAY extra is started, and the cache receiver plays the track once
                        // the file arrives.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.fenvivo.edotarisnafullmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12 : { // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.fenvivo.edotarisnafullmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13 : { // cancel download
                    // Cancellation needs the bound service, because only it can report that the
                    // URL is in the DOWNLOADING state; the cancel intent goes to FileDownloader
                    // through the service's context.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            AudioCacheService service = cacheService;
                            String url = selectedItem.url;
                            if (service.cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = service.cache.getStatus(url);
                                if (state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.fenvivo.edotarisnafullmp3.FileDownloader.action.CANCEL",
                                            null,
                                            service.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI", url);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14 :
                case 15 : // start
                    // Groups 14 and 15 both play the track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16 : // pause
                    // Pause and stop act only when the service is on this playlist and the
                    // selected track is the one it is playing; otherwise the selection does
                    // nothing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17 : // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18 : // rewind
                    // If the selected track is playing, the service seeks to 0 and any cached
                    // progress is reset; for another track only the cached progress is reset,
                    // which needs the cache service. The list is redrawn only when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrlAt(itemId), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrlAt(itemId), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19 : { // delete file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Deletion goes to the bound cache service directly, or through a
                            // DELETE intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.fenvivo.edotarisnafullmp3.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default :
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * First step of ringtone setting on devices that control write-settings access. The request is
     * recorded, then a rationale dialog offers the system write-settings screen for this app,
     * opened with request code 0x0032 so onActivityResult can resume the request on return.
     * Refusing or dismissing the dialog clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        // Show rationale and request permission.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvivo.edotarisnafullmp3"));
                                startActivityForResult(intent, 0x0032);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                } );
    }

    /**
     * Builds and shows the dialog immediately; the cancel listener covers back presses and outside
     * taps, which do not trigger either button.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button uses the same listener
        // Because the negative button shares the positive listener, the listener's switch on
        // "which" decides between requesting and clearing. Do not give the two buttons separate
        // listeners without moving that logic.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible: pause when updateState is true and the service
     * is on this playlist, play otherwise. Callers pass true for Playing and Preparing states and
     * false for Paused and Stopped.
     */
    private void updatePlayPauseButtons(boolean updateState) {
        boolean isPlaying = updateState && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts the first blink after the timer's interval; the running flag stops repeated calls from
     * queuing several runnables.
     */
    private void startBlinker() {
        if (blinker != null) {
            BlinkTimer timer = blinker;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Removes pending blinks and forces the time visible, so stopping mid-blink never leaves it
     * hidden; it acts only once currentTimeView has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            BlinkTimer timer = blinker;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is known and its playlist matches the UI playlist; transport
     * commands, seek bar enabling and every AudioServiceReceiver broadcast depend on this.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        final AudioService service = audioService;
        if (service != null && playlist != null) {
            final Playlist audioServicePlaylist = service.getPlaylist();
            if (playlist.matches(audioServicePlaylist)) {
                active = true;
            }
        }
        return active;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On connect the activity reads the service from the binder, refreshes the seek bar and starts
     * blinking for a paused service. If the service already holds a non-empty playlist matching
     * the UI one, the activity adopts the service's instance so both share current index and
     * state; if the service has none or an empty one, it gets the UI playlist. Indicators are then
     * redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // A non-empty service playlist that does not match is left in place, and the
                    // UI keeps its own list.
                    if (playlist.matches(currentPlaylist)) {
                        // Take over the service's playlist
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect the cache service is pointed at this screen's cache file: loaded directly when
     * nothing is loaded, queued after saving the other file when a different one is loaded, and
     * the queue cleared when the same file is already loaded. A cache sync starts in every case.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            String fileName = "Audio281709_cache.dat";
            if (fileName.length() > 0) {
                if (service.loadedFileName == null || service.loadedFileName.length() == 0) {
                    service.loadCache(fileName);
                }
                else if (!fileName.equals(service.loadedFileName)) {
                    // Save the current cache first, then load this one
                    service.queuedLoadName = fileName;
                    service.saveCache(service.loadedFileName);
                }
                else {
                    service.queuedLoadName = "";
                }
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Updates progress and time once per second while the service is playing; it reposts itself
     * only while isPlaying, so the loop ends on pause or stop until refreshSeekBar starts it
     * again. A position of -1 is shown as "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * Binds the audio service (START action, player type 0) unless bound or binding, binds the
     * cache service, and registers the four receivers. Each receiver field is null after onStop,
     * so registration happens once per start and pairs with the unregistration in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true; // We are starting a binding operation
            Intent intent = new Intent("com.fenvivo.edotarisnafullmp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fenvivo.edotarisnafullmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to AudioService-related broadcast + others intents
        if (audioServiceReceiver == null) {
            // The audio service receiver takes state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter;
            filter = new IntentFilter("com.fenvivo.edotarisnafullmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvivo.edotarisnafullmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvivo.edotarisnafullmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshSeekBar();
    }

    /**
     * Checks the cache's records against the files on storage, once the cache service is connected
     * and again whenever its entries have loaded.
     */
    private void startCacheSync() {
        // A new task object is used on each call because an AsyncTask can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        // The activity reference is set before execute because doInBackground reads the playlist
        // and services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only saved-playlist screens react: an expanded status triggers a new expansion, a saved
        // one a reload with a 24-hour (86,400,000 ms) max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio281709_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause so refreshPlaylistView can
        // restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving, so two saves do not
        // run together.
        if (playlistExpandable && !Audio281709_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // We are no longer binding
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stop running background tasks because no one will catch
        // up with them anymore
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Dropping the service reference keeps later callbacks from acting on a service this
        // activity no longer holds.
        audioService = null;
    }

    /**
     * Writes the list's first fully visible row under listIndex (0 when none is fully visible)
     * and, with a playlist, its player state name and current track index, into this activity's
     * private preferences. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    // Set the list index to the current value
                    preferencesEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * False without a cache service or URL; otherwise the cache service's path for the URL is
     * checked on disk.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Reacts to AudioService broadcasts only while that service is on this playlist, so broadcasts
     * about another screen's playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.fenvivo.edotarisnafullmp3.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws on a null or unknown name.
                    String stateName = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.extra.STATE");
                    intent.getIntExtra("com.fenvivo.edotarisnafullmp3.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets progress to zero and blanks the title unless it already
                        // shows no_track.
                        case Stopped :
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            if (statusText != null) {
                                if (!(statusText.equals(getString(R.string.no_track)))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Paused shows the play button and blinks the time.
                        case Paused :
                            updatePlayPauseButtons(false);
                            startBlinker();
                            break;
                        // Preparing shows the new track's title and the pause button, and zeroes
                        // progress before the track starts.
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing resynchronises the seek bar, which also restarts the per-second
                        // updater.
                        case Playing :
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so each row's playing marker
                    // follows the service.
                    RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fenvivo.edotarisnafullmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only after the seek bar has been looked up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fenvivo.edotarisnafullmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.fenvivo.edotarisnafullmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; a non-empty one while stopped is
                    // blanked unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!(statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.fenvivo.edotarisnafullmp3.broadcast.ERROR".equals(action)) {
                    String reason = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.extra.ERROR_MESSAGE");
                    if (reason != null) {
                        setTrackTitle(reason);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvivo.edotarisnafullmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvivo.edotarisnafullmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the user's stored modes, pass it to the service through syncPlaylistTarget and
     * redraw. LOADED also saves the playlist back and resumes blinking for a paused service, while
     * EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding from resources, and
     * ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the UI playlist is replaced, because the match must be against
                // the playlist the service was following.
                boolean serviceUsesUIPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        serviceUsesUIPlaylist = true;
                    }
                    else if (audioServicePlaylist.matches(playlist)) {
                        serviceUsesUIPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio281709_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The loaded file's modes are overwritten with the stored preferences, so the
                    // user's latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistTarget(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // This is true only when audioService was non-null above, so the dereference
                    // below does not run without a service.
                    if (serviceUsesUIPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshSeekBar();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            }
            else if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as in the LOADED branch, again taken before the playlist is
                // replaced.
                boolean serviceUsesUIPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        serviceUsesUIPlaylist = true;
                    }
                    else if (audioServicePlaylist.matches(playlist)) {
                        serviceUsesUIPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio281709_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistTarget(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // True only with a known service, as in the LOADED branch.
                    if (serviceUsesUIPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A non-null STATUS extra must name a PlaylistStatus constant; valueOf throws
                // otherwise.
                String status = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.STATUS");
                PlaylistStatus reason = null;
                if (status != null) {
                    reason = PlaylistStatus.valueOf(status);
                }
                if (reason != null) {
                    switch(reason) {
                        case ERROR_EXPANDING :
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for DOWNLOADED, ALREADY_IN_CACHE and LOADED cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        /**
         * A download asked for with autoplay plays its track once the file is there; loaded
         * entries are checked against storage.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.fenvivo.edotarisnafullmp3.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else if (playlist != null && intent.getBooleanExtra("com.fenvivo.edotarisnafullmp3.extra.AUTOPLAY", false)) {
                String url = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.extra.FROM_URI");
                // Plays the first track whose URL equals the broadcast URI and stops there, so a
                // URL listed twice plays its first occurrence only.
                for (int i = 0; i < playlist.size(); i++) {
                    if (EqualityUtils.areEqual(url, playlist.getUrlAt(i))) {
                        playTrack(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread and returns whether any cache entry changed; onPostExecute then
     * redraws the list. With a service, each track's entry is reconciled with storage, queued
     * downloads are started when allowed, stale PLAYING or STREAMING marks are reset to STOPPED,
     * and the track the service is on gets STREAMING, PLAYING or PAUSED. Without a service only
     * the storage check runs. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio281709 activity;

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean mounted = false;
                String state = Environment.getExternalStorageState();
                // Read-only media still counts as mounted because only file existence is checked.
                // When storage is not mounted at all, fileExists is false for every downloaded
                // entry and each is marked not downloaded.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mounted = true;
                }
                boolean downloadEnabled = DownloadPolicy.isAllowed();

                if (activity.audioService != null) {
                    boolean audioServicePlaylistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), so no track is treated as the service's current one.
                    AudioItem currentItem = audioServicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean sameItemAsServicePlaylist = false;
                            if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                                String itemUrl = AudioItem.normalizeUrl(audioItem.url);
                                String currentItemUrl = AudioItem.normalizeUrl(currentItem.url);
                                sameItemAsServicePlaylist = itemUrl.equalsIgnoreCase(currentItemUrl);
                            }
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = mounted && activity.cachedFileExists(url);
                                    if (!fileExists) {
                                        // File has been manually deleted
                                        activity.cacheService.setDownloaded(url, false);
                                        itemsChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued entries start downloading only when the download policy
                                // allows it, and only for cacheable, non-live tracks.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean setToStopped = false;
                                    // A track marked as playing or streaming is reset unless it is
                                    // the service's current track on this playlist.
                                    if (!audioServicePlaylistIsCurrent || !sameItemAsServicePlaylist) {
                                        setToStopped = true;
                                    }
                                    if (setToStopped) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets its live state written last, so it
                            // overrides the reset above in the same pass.
                            if (audioServicePlaylistIsCurrent && sameItemAsServicePlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = mounted && activity.cachedFileExists(url);
                                    if (!fileExists) {
                                        // File has been manually deleted
                                        activity.cacheService.setDownloaded(url, false);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(final Boolean itemsChanged) {
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && itemsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Looks up the seek bar again on each call and enables it only while the service is on this
     * playlist. With a loaded track, it sets the maximum to the duration, shows position and total
     * time ("0:00" for -1), sets the title when the title view is not cached and starts the
     * updater if playing. A new change listener replaces the previous one each time.
     */
    private void refreshSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            final AudioService service = audioService;
            if (service == null || isPlaylistActive() == false) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    int duration = 0;
                    seekBar.setMax(service.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingTitle());
                    }
                    int seekPosition = service.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater,1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on; the service seeks only while on this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause follow the service's isPlaying at the moment of the call.
                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays by the playlist manager service. A
     * builder playlist with this screen's key, owner and stored modes, built without tracks, is
     * set as the manager's current playlist before the service starts, and the intent passes the
     * array resource ids, the file name and a save-after-expanding flag. Completion arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        // Set up intent
        Intent intent = new Intent(
                "com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio281709_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio281709/playlist_767629_495624_281709";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        Audio281709_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281709_track_files);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281709_track_titles);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281709_track_descriptions);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281709_track_types);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", "Audio281709_playlist.json");
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start service to extend playlist
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the service finds it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.SAVE",
                null,
                this,
                Audio281709_PlaylistManager.class);
        intent.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", "Audio281709_playlist.json");
        Audio281709_PlaylistManager.setCurrentPlaylist(playlist);

        // Start service to save the playlist
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as a progress indicator; with no menu item yet, the
     * request is recorded and onCreateOptionsMenu carries it out.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            // Started once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu created afterwards does not show the spinner.
     */
    private void stopRefreshIndicator() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        progressWhenReady = false;
    }

    /**
     * Refresh saves scroll and player state and re-expands the playlist. Repeat items act only
     * with a playlist. Stop sends the stop action to the service. Share builds text from the
     * service's title (skipping no_track) and URL, or from the playlist's current item, falling
     * back to the activity name. Items that leave state false are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean state = false;
        switch(item.getItemId()) {
            case R.id.refresh :
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                state = true;
                break;
            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    state = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    state = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    state = true;
                }
                break;
            case R.id.stop :
                if (audioService != null) {
                    final AudioService service = audioService;
                    Intent intent = new Intent(service.getStopAction(),
                            null,
                            this,
                            service.getClass());
                    startService(intent);
                }
                state = true;
                break;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                state = true;
                break;
            case R.id.share :
                String nowPlaying = "";
                // A service with a track takes precedence over the UI playlist for share text,
                // even when it is on another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShown()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityNames.get(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                state = true;
                break;
        }

        // Without a specific action the parent class gets a chance to act
        if (!state) {
            state = super.onOptionsItemSelected(item);
        }
        return state;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when disabled. The refresh item
     * is kept only when needRefresh is set, and a deferred spinner start is carried out once the
     * item exists. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes, so the menu always
     * reflects the preferences, whatever the playlist currently says.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;

        // Set shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch(getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to the UI playlist and, if present, the service's playlist, then
     * redraws the indicator, stores the mode under PLAYLIST_MODE and shows the message. The
     * service's list reuses the UI shuffle order when its track count matches or it has no tracks;
     * with 10 UI tracks and 10 service tracks the order is copied, with 12 service tracks the
     * service shuffles on its own.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            // Update the "UI" playlist
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the UI playlist's shuffle order when possible
                boolean synced = false;
                if (playlist != null) {
                    if (playlist.shuffledTracks != null) {
                        // Update list only if we don't have a copy of the tracks list
                        // or if we have a copy and it's the same size as the target tracks list.
                        if ((audioServicePlaylist.tracks == null || audioServicePlaylist.tracks.size() == 0) ||
                                (playlist.shuffledTracks.size() == audioServicePlaylist.tracks.size())) {
                            // A new ArrayList copy, so later reshuffles of one list do not reorder
                            // the other.
                            audioServicePlaylist.shuffledTracks = new ArrayList<AudioItem>(playlist.shuffledTracks);
                            synced = true;
                        }
                    }
                }
                if (!synced) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.fenvivo.edotarisnafullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor
                        .putString("PLAYLIST_MODE", shuffleMode.name())
                        .commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the repeat mode to the service and the UI playlist, redraws the indicator and stores
     * the mode under REPEAT_MODE, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
        final AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.fenvivo.edotarisnafullmp3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor
                        .putString("REPEAT_MODE", repeatMode.name())
                        .commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one reused toast gets the new text and is
     * shown.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shuffle on keeps the current icon and uses the active tint; sequential, or any other value,
     * resets the shuffle icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track repeat uses the repeat-one icon, all-tracks the plain repeat icon in the active
     * tint, and off or any other value the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE preference wins, with SEQUENTIAL as the default when none is
     * stored. A stored name that is not a ShuffleMode constant makes valueOf throw; the playlist,
     * service and SEQUENTIAL fallbacks apply when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getSharedPreferences("com.fenvivo.edotarisnafullmp3.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored REPEAT_MODE preference wins, with OFF as the default when none is stored. An
     * unknown stored name makes valueOf throw; the playlist, service and OFF fallbacks apply when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.fenvivo.edotarisnafullmp3.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
}
