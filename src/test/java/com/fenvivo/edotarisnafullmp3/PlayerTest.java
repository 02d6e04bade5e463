/*
 * Drives the player through the activity's own views and options menu, checking both the
 * AudioService state and what the screen shows. Before each test the activity is launched and the
 * running AudioService is fetched. Clicks are followed by Host.pump() or a short Host.advance(),
 * so the asserts read the state after the app has reacted, and the asserted times move with
 * Host.advance(). The three bundled tones sit at indexes 0, 1 and 2 as A, C and E. The covered
 * cases are play, pause, stop, neighbours, seeking, repeat modes, sharing and failing tracks.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The player: AudioService and PlaylistAdapter as Audio281709 drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Titles of the bundled tracks in list order: index 0 is A, 1 is C, 2 is E.
     */
    private static final String A = "Tone A (440 Hz)", C = "Tone C (523 Hz)", E = "Tone E (659 Hz)";
    private Audio281709 activity;
    private AudioService service;

    @Before
    public void launch() {
        activity = Host.launch().get();
        service = Host.service(AudioService.class);
    }

    @Test
    public void tappingATrackPlaysIt() {
        tapTrack(1);
        assertEquals(C, text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.TRACK_MS, seekBar.getMax());
        // Host.TRACK_MS formats as 0:05, and the seek bar's maximum is the track length in
        // milliseconds.
        assertEquals("0:05", text(R.id.time_total));
        Host.advance(2500);
        // 2500 ms shows as 0:02, so the display truncates to whole seconds rather than rounding.
        assertEquals("0:02", text(R.id.time_current));
        // A lower bound rather than an exact value, so the bar may lag the clock a little.
        assertTrue(seekBar.getProgress() >= 2000);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pausePlayResumeAndStopResets() {
        tapTrack(0);
        Host.advance(1500);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the position must not move; after resuming it must be within 200 ms of
        // where it stopped.
        int position = service.getPosition();
        Host.advance(1000);
        assertEquals(position, service.getPosition());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(A, service.getNowPlayingTitle());
        assertEquals(position, service.getPosition(), 200);
        assertTrue(shown(R.id.pause));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void prevAndNextMoveToTheNeighbour() {
        tapTrack(0);
        tap(R.id.next);
        Host.advance(10);
        assertEquals(C, text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertTrue(row(1).isActivated());
        // Two steps back from index 1 go to 0 and then wrap to the last track, E.
        tap(R.id.prev);
        tap(R.id.prev);
        Host.advance(10);
        assertEquals(E, service.getNowPlayingTitle());
        assertTrue(service.isPlaying());

        // A one-track playlist is handed to the service directly, so the service and the adapter
        // no longer share a playlist.
        Playlist other = new Playlist();
        other.key = "other";
        other.tracks.add(new AudioItem("x.mp3", "X", "", "asset"));
        service.setPlaylist(other);
        // Read after setPlaylist, so this is the adapter's playlist, not the service's.
        Playlist list = adapter().playlist;
        tap(R.id.next);
        // Next moves the adapter's list from index 2, wrapping round to 0. The service's own
        // playlist stays unselected at -1, and E keeps playing.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(row(0).isActivated());
        assertSame(other, service.getPlaylist());
        assertEquals(-1, other.getCurrentIndex());
        assertEquals(E, service.getNowPlayingTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapTrack(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // An x position 80% of the way along the track inside the padding. With a track of about
        // 5000 ms this is about 4000 ms, which the assert allows 200 ms either way.
        float x = seekBar.getPaddingLeft() + 0.8f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        // A down and an up at the same spot count as a tap on the bar, which seeks there.
        Host.pump();
        assertEquals(4000, service.getPosition(), 200);
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        // ONE_TRACK mode: past the end, A starts again from the beginning, so the position is back
        // under a second.
        menu(R.id.repeat_mode_single);
        tapTrack(0);
        Host.advance(Host.TRACK_MS + 100);
        assertEquals(A, service.getNowPlayingTitle());
        assertTrue(service.isPlaying() && service.getPosition() < 1000);
        // Repeat all from the last track wraps round to the first, A.
        menu(R.id.repeat_mode_all);
        tapTrack(2);
        Host.advance(Host.TRACK_MS + 100);
        assertEquals(A, text(R.id.track_title));
        assertTrue(service.isPlaying());
        // Repeat off: the track after C plays, and once E, the last track, ends, playback stops.
        menu(R.id.repeat_mode_off);
        tapTrack(1);
        Host.advance(Host.TRACK_MS + 100);
        assertEquals(E, text(R.id.track_title));
        Host.advance(Host.TRACK_MS);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        tapTrack(1);
        menu(R.id.share);
        assertEquals("Listening to " + C, sharedText());
        // A long press opens the row's context menu as a dialog, and its Share entry is found by
        // its title. Sharing that way shares the pressed row, E, not the playing track.
        row(2).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                break;
            }
        }
        Host.pump();
        assertEquals("Listening to " + E, sharedText());
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAndStops() {
        // The first track is swapped for an asset that is not there, so the player fails as soon
        // as it is tapped.
        adapter().playlist.tracks.set(0, new AudioItem("missing.mp3", A, "", "asset"));
        tapTrack(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play " + A, text(R.id.track_title));
        assertTrue(shown(R.id.play));
        // From here on every source reports a track of Host.TRACK_MS with a 10 ms preparation
        // delay and an error 1000 ms in. After 1500 ms the error has fired, yet the list keeps C
        // selected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 10);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapTrack(1);
        Host.advance(1500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play " + C, text(R.id.track_title));
        assertEquals(1, adapter().playlist.getCurrentIndex());
    }

    @Test
    public void playStartsTheFirstTrackAndATapWhilePausedPlaysTheTappedOne() {
        // Play with nothing selected starts the first track.
        tap(R.id.play);
        Host.advance(10);
        assertEquals(A, text(R.id.track_title));
        assertTrue(row(0).isActivated());
        Host.advance(2000);
        tap(R.id.pause);
        // Tapping another row while paused plays that row from its start, not from the paused
        // position.
        tapTrack(1);
        assertTrue(service.isPlaying());
        assertEquals(C, service.getNowPlayingTitle());
        assertTrue(service.getPosition() < 500);
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int index) {
        // Lays the window out at full screen size first. findViewHolderForAdapterPosition returns
        // null for rows that have not been bound, and the .itemView would then throw.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapTrack(int index) {
        row(index).performClick();
        // 10 ms on the clock let the tapped track get going before the caller asserts.
        Host.advance(10);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        // The item comes from the menu Robolectric holds for the activity and is passed to
        // onOptionsItemSelected, as a tap on it would be.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        Host.pump();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
