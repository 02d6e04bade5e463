/*
 * Sets a track as ringtone, notification or alarm sound through the row's context menu, answering
 * each dialog the app raises. The write-settings screen, the storage rationale and the storage
 * permission request are answered in order. External storage is mounted for every test, and
 * inserts go to Robolectric's plain content resolver. assertSet checks the outcome in one place:
 * the copied file in the public folder, its MediaStore row and the system default for that sound
 * type. assertNothingSet checks that a refusal left no insert and no default behind.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Dialog messages and context-menu titles that the tests match exactly.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SETTINGS_WHY = "Permission to modify system settings is needed to set the sound.",
            STORAGE_WHY = "Storage access is needed to save the track.";
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound",
            ALARM = "Set as alarm sound";
    private Audio281709 a;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a = Host.launch().get();
        // Robolectric's FakeMediaProvider forbids _data as for apps on scoped storage; Android keeps
        // this app (targetSdk 28) on legacy storage, so inserts go to Robolectric's plain resolver.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @Test
    public void ringtoneAfterWriteSettingsScreenAndStorageRationale() throws Exception {
        // Write settings is refused, and the storage rationale is set to show. Both dialogs come
        // up, write settings first and storage second, before the permission request is answered.
        writeSettings(false);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, RINGTONE);
        rationale(SETTINGS_WHY, DialogInterface.BUTTON_POSITIVE);
        settingsScreen(true);
        rationale(STORAGE_WHY, DialogInterface.BUTTON_POSITIVE);
        answer(true);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Media.IS_RINGTONE, asset("track2.mp3"));
    }

    @Test
    public void notificationWithPermissionsHeld() throws Exception {
        // Storage is granted and no dialog is answered, so the sound must be set straight from the
        // menu.
        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        choose(1, NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Media.IS_NOTIFICATION,
                asset("track2.mp3"));
    }

    @Test
    public void alarmAfterStoragePermissionRequest() throws Exception {
        // No rationale was asked for, so choosing the entry goes directly to the storage
        // permission request.
        choose(1, ALARM);
        answer(true);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Media.IS_ALARM, asset("track2.mp3"));
    }

    @Test
    public void refusalsToastAndSetNothing() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        // Port 1 is never contacted; the live-stream type alone makes the app refuse.
        replaceTrack(1, "http://127.0.0.1:1/live", "stream");
        choose(1, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, NOTIFICATION);
        assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu is opened while the phone type still allows calls, so it lists the ringtone
        // entry. Clicking it after the change gives the toast, and a menu opened anew drops the
        // entry but keeps notification.
        ListView menu = contextMenu(0);
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(menu, RINGTONE);
        assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(titles(contextMenu(0)).contains(RINGTONE));
        assertTrue(titles(contextMenu(0)).contains(NOTIFICATION));
        assertNothingSet();
    }

    @Test
    public void refusedPermissionSetsNothing() throws Exception {
        writeSettings(false);
        choose(1, RINGTONE);
        // Declining the rationale must not open the settings screen.
        rationale(SETTINGS_WHY, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        choose(1, NOTIFICATION);
        rationale(SETTINGS_WHY, DialogInterface.BUTTON_POSITIVE);
        // Coming back from the settings screen still refused stops before any storage request.
        settingsScreen(false);
        assertNull(shadowOf(a).getLastRequestedPermission());
        choose(1, ALARM);
        rationale(SETTINGS_WHY, DialogInterface.BUTTON_POSITIVE);
        settingsScreen(true);
        answer(false);
        assertNothingSet();
        // With storage denied, not even a file copy is left in the alarms folder.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list().length);
    }

    /** Remote files are fetched from their server; a failed fetch broadcasts ERROR and sets nothing. */
    @Test
    public void remoteTrackIsFetchedAndFailedFetchSetsNothing() throws Exception {
        byte[] song = "ID3 remote song".getBytes("UTF-8");
        // A local HTTP server on a free port: /song.mp3 returns fixed bytes, and other paths such
        // as /missing.mp3 get the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            shadowOf(a.getApplication()).grantPermissions(STORAGE);
            replaceTrack(2, base + "/missing.mp3", "file");
            choose(2, ALARM);
            assertNothingSet();
            List<android.content.Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
            // The failed fetch must be reported by an ERROR broadcast, the last one sent, and
            // nothing set.
            assertEquals("com.fenvivo.edotarisnafullmp3.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());

            replaceTrack(2, base + "/song.mp3", "file");
            choose(2, ALARM);
            File file = assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Media.IS_ALARM, song);
            // The saved file takes its name from the last segment of the URL path.
            assertEquals("song.mp3", file.getName());
        } finally {
            // Stops the server even when an assert fails, so the port is freed.
            server.stop(0);
        }
    }

    private void writeSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app-op behind the write-settings check: MODE_ALLOWED or MODE_ERRORED for this
        // app's uid and package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system settings screen the app opened comes back, write-settings allowed or not. */
    private void settingsScreen(boolean allow) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The app opens the write-settings screen for its own package.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:" + a.getPackageName(), started.intent.getDataString());
        writeSettings(allow);
        // The result is RESULT_CANCELED whether or not access was given, so the app has to check
        // the app-op again rather than trust the result code.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Host.pump();
    }

    /** The system's storage permission dialog answers the request the app made. */
    private void answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The app asks for storage alone.
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        if (grant) {
            // Granting in the shadow before the callback makes later permission checks agree with
            // the result passed in.
            shadowOf(a.getApplication()).grantPermissions(STORAGE);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Host.pump();
    }

    /** Answers the rationale dialog showing this message. */
    private void rationale(String message, int which) {
        // Rationale dialogs are support-library AlertDialogs, unlike the context menu's platform
        // AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(which).performClick();
        Host.pump();
    }

    private ListView contextMenu(int track) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(track).itemView.performLongClick();
        // A long press shows the row's menu as the latest dialog, and its ListView holds the
        // entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    private void click(ListView menu, String entry) {
        // The assert message names the entry when the menu does not list it.
        int index = titles(menu).indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Host.pump();
    }

    private void choose(int track, String entry) {
        click(contextMenu(track), entry);
    }

    private void replaceTrack(int index, String url, String type) throws Exception {
        // Reaches the activity's private playlist field to swap a track, so the menu acts on the
        // new URL and type.
        Field field = Audio281709.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(a)).tracks.set(index, new AudioItem(url, "Other", "", type));
    }

    private byte[] asset(String name) throws Exception {
        // Bytes of the bundled asset, for comparing against the copy made in public storage.
        try (InputStream in = a.getAssets().open("Audio281709/playlist_767629_495624_281709/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The copy is in the public folder, its MediaStore row has only the type's flag, and it is the default. */
    private File assertSet(int type, String dir, String flag, byte[] content) throws Exception {
        // Exactly one file in the public folder for this sound type, with the expected bytes.
        File[] files = Environment.getExternalStoragePublicDirectory(dir).listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(content, Files.readAllBytes(files[0].toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals(files[0].getAbsolutePath(), row.getAsString(Media.DATA));
        // Only the chosen type's flag is true in the inserted row; the other two must be false.
        for (String column : new String[] {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM}) {
            assertEquals(column, column.equals(flag), row.getAsBoolean(column));
        }
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        // The id is taken from the default URI and rebuilt onto the insert's URI, so the default
        // must point at the very row inserted.
        assertEquals(ContentUris.withAppendedId(inserts.get(0).getUri(), ContentUris.parseId(set)), set);
        return files[0];
    }

    private void assertNothingSet() {
        // No MediaStore insert was made, and no default is set for any of the three sound types.
        assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, type));
        }
    }
}
