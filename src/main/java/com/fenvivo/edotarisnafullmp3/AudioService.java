/*
 * Holds one MediaPlayer at a time and runs a small state machine over PlaybackState. load replaces
 * the player and moves to Preparing, onPrepared moves to Playing, pause moves to Paused, and stop
 * or an error releases the player and returns to Stopped. Commands arrive as intents in
 * onStartCommand, while bound clients query, seek and set the playlist directly. setState is the
 * only place the state changes, so it also mirrors the state into the playlist and broadcasts
 * STATE_CHANGED with the last player type. Track order and repeat rules belong to Playlist, which
 * the service asks for the previous or next item.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Clients bind to it (ServiceBinder) to read
 * its state and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService. Every
 * change is broadcast under "com.fenvivo.edotarisnafullmp3.broadcast.*" (category DEFAULT), and the
 * playlist's playerState always follows the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.fenvivo.edotarisnafullmp3.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** Where the next started track seeks to (ms); used once, then back to 0. */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Starts as Stopped and is changed only through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only by the START action, and set by clients through setAutoPlay.
     */
    private boolean autoPlay;
    /**
     * Taken from PLAY intents and echoed in every STATE_CHANGED broadcast. It stays 0 until a PLAY
     * intent supplies it.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY plays the TRACK_INDEX extra's track (the first when -1), or resumes it when it is the
     * paused one. START only brings the service up, and plays the current track when autoPlay is on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the actions below and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when there
            // is no playlist yet.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0));
        }
        else if (ACTION_START.equals(action)) {
            if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // When the playlist returns null here, load does nothing and the current track
                // carries on.
                load(playlist.previous());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL marks a user skip, whereas onCompletion asks with AUTOMATIC.
                load(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // If the system kills the service, it does not recreate it unless new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the native player, so it does not outlive the service.
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist over; its playerState is set to this player's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Syncs at once, so a playlist handed over mid-playback shows the current state
            // without waiting for the next change.
            playlist.playerState = state;
        }
    }

    /** The track loaded last into the player (null before the first). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while a track is loaded: Preparing, Playing or Paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLive();
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // Only Playing and Paused count as prepared. During Preparing or Stopped no usable player
        // position exists, so -1 is reported.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The current track's title, its URL when it has none, "" without a track. */
    public String getNowPlayingTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.url;
    }

    /** Seeks the prepared track, or sets where the track being prepared will start. */
    public void seekTo(int position) {
        // While Preparing, the position is stored and applied in onPrepared. While Stopped, it
        // waits for the next loaded track.
        if (isPrepared()) {
            player.seekTo(position);
        }
        else {
            startPosition = position;
        }
        // Broadcast in both cases, so listeners learn the requested position at once.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stored 0 is skipped so the track starts from its beginning. The reset makes later
        // tracks start at 0 unless seekTo is called again.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat rule picks the next track, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : null;
        if (next != null) {
            load(next);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 means the first track, so PLAY with TRACK_INDEX -1 plays index 0.
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when the paused track is the one asked for, with the same index and an
        // equal item. Otherwise the track is reloaded from the start.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameItem(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (item != null) {
            playlist.setCurrentIndex(index);
            load(item);
        }
    }

    private void pause() {
        // Ignored unless Playing, so a pause during Preparing never touches a player that is not
        // yet prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Opens the item (an asset of the playlist's folder, or a URL or path) and prepares it. */
    private void load(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists and its callbacks can
        // no longer fire.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set and announced before the source is opened, so a failure below still
        // ends with a STATE_CHANGED to Stopped.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingTitle()));
        try {
            if (item.isLocalAsset()) {
                // Asset paths are relative to the playlist's folder. For example, folder "audio"
                // and url "song.mp3" open "audio/song.mp3", while an empty or null folder opens
                // "song.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once, and the flow carries on in onPrepared or onError.
            player.prepareAsync();
        }
        catch (IOException e) {
            fail();
        }
    }

    /** Stops, then broadcasts ERROR (after STATE_CHANGED, so the message stays on screen). */
    private void fail() {
        String message = "Unable to play " + getNowPlayingTitle();
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Mirroring into the playlist and broadcasting both happen here, so every state change
        // reaches both.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent broadcast(String name) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must accept that
        // category to match.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
