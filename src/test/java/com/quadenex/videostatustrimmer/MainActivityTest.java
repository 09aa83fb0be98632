/*
 * Drives MainActivity under Robolectric through whole user flows: splash and banner, the
 * storage-permission panel, picking and checking a video, choosing a segment length, trimming, the
 * gallery, sharing, deleting and the back key. Picked videos are real clips made by the host's
 * ffmpeg program, reached through a fake MediaStore provider plus retriever metadata, so the app's
 * FFmpeg run has a real input. Gallery tests skip trimming and lay out trim folders directly with
 * trim(). All timing runs on the paused main looper, advanced by idle(). The only state that
 * outlives a test is the static MediaRows.paths map and FileProvider's root cache, which the setup
 * method clears.
 */
package com.quadenex.videostatustrimmer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.xw.repo.BubbleSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(); every helper reads activity, so each test must call start() or launch()
     * before anything else.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static map, but each test has its own files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection has to open it; get(null) reads it as a static, and
        // a missing field throws NoSuchFieldException, failing every test in setup.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void launchShowsSplashThenHidesItAndSetsUpBanner() {
        start();
        assertEquals(View.VISIBLE, view(R.id.app_splash_screen).getVisibility());

        // The test expects the splash to be gone after 1500 ms of looper time, and expects a
        // single banner child, the AdView that the activity adds.
        idle(1500);

        assertEquals(View.GONE, view(R.id.app_splash_screen).getVisibility());
        FrameLayout banner = view(R.id.app_banner_ad);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void storagePermissionGate() {
        launch();
        click(R.id.choose_video);
        assertEquals(View.VISIBLE, view(R.id.app_perm).getVisibility());
        click(R.id.perm_ok);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Drops anything started so far, so the assertNull below sees only what the denial itself
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        // Denied while the rationale may still be shown: the user can tap OK again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // Both permissions denied while a rationale may still be shown: no settings screen, and
        // the panel stays up for another try.
        permissionResult(request, PERMISSION_DENIED, PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, view(R.id.app_perm).getVisibility());

        // Denied for good: the app's settings screen opens
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        // READ granted but WRITE denied with no rationale left counts as a final denial, so the
        // activity is expected to open its own details page in Settings.
        permissionResult(request, PERMISSION_GRANTED, PERMISSION_DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quadenex.videostatustrimmer", settings.getDataString());

        // The shadow's state and the reported results both say granted, and only then is the panel
        // expected to close.
        grant();
        permissionResult(request, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(View.GONE, view(R.id.app_perm).getVisibility());

        // WRITE is revoked again so that choose_video shows the panel; Cancel must hide it without
        // starting a request.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        click(R.id.choose_video);
        click(R.id.perm_cancel);
        assertEquals(View.GONE, view(R.id.app_perm).getVisibility());
        click(R.id.choose_video);
        // With the panel open, a pause and resume are expected to leave it hidden.
        controller.pause().resume();
        assertEquals(View.GONE, view(R.id.app_perm).getVisibility());
    }

    @Test
    public void pickVideoChecksTypeAndLength() throws Exception {
        launch();
        grant();
        click(R.id.choose_video);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("video/*", picker.getType());

        // The mkv clip is 20 s, inside the lengths accepted later, so only its type can cause the
        // rejection; the 9 s and 1801 s clips test the two length limits.
        pick(video("clip.mkv", 20));
        assertToast(R.string.video_format_error);
        pick(video("short.mp4", 9));
        assertToast(R.string.video_duration_min_error);
        pick(video("long.mp4", 1801));
        assertToast(R.string.video_duration_max_error);
        // None of the rejected picks may open the status panel.
        assertEquals(View.GONE, view(R.id.app_status).getVisibility());

        pick(video("clip.mp4", 20));
        assertEquals(View.VISIBLE, view(R.id.app_status).getVisibility());
        // Relies on the SimpleExoPlayer stub, whose isPlaying() turns true as soon as play()
        // follows a prepare() with a media item.
        assertTrue(((PlayerView) view(R.id.app_video_player)).getPlayer().isPlaying());
    }

    @Test
    public void segmentLengthFromPresetsAndSlider() throws Exception {
        launch();
        grant();
        pick(video("short.mp4", 12));
        BubbleSeekBar slider = view(R.id.status_progress_time);
        // A video shorter than every preset: the whole video, no preset
        assertEquals(12, slider.getMax());
        assertEquals(12, slider.getProgress());
        assertFalse(view(R.id.status_time_1).isEnabled());
        assertEquals(-1, ((RadioGroup) view(R.id.status_time_cont)).getCheckedRadioButtonId());

        // At 28 s, preset 1 is expected to be 15 s and selected by default, preset 2 enabled at 26
        // s and preset 3 disabled.
        pick(video("clip.mp4", 28));
        assertEquals(15, slider.getProgress());
        assertTrue(checked(R.id.status_time_1));
        assertTrue(view(R.id.status_time_2).isEnabled());
        assertFalse(view(R.id.status_time_3).isEnabled());

        // tap() keeps the button pressed during the click, unlike click(), and runs no looper
        // tasks afterwards.
        tap(R.id.status_time_2);
        assertEquals(26, slider.getProgress());
        assertTrue(checked(R.id.status_time_2));
        assertFalse(checked(R.id.status_time_1));

        // A drag to a length that matches no preset clears the checked button.
        drag(slider, 20);
        assertEquals(20, slider.getProgress());
        assertFalse(checked(R.id.status_time_2));
        // Dragging back to 15 s, preset 1's value, is expected to check it again.
        drag(slider, 15);
        assertTrue(checked(R.id.status_time_1));
    }

    @Test
    public void trimWritesSegmentsOfTheChosenLength() throws Exception {
        launch();
        grant();
        pick(video("clip.mp4", 40));
        click(R.id.status_start);
        // Half of the 15 s progress count that finishTrim() describes, hence the 50% loader text
        // below.
        idle(7500);
        assertEquals(View.VISIBLE, view(R.id.process_loader).getVisibility());
        assertEquals(activity.getString(R.string.loading_text_3, "50%"), ((TextView) view(R.id.process_loader_text)).getText().toString());
        finishTrim();

        File[] trims = appDir().listFiles();
        // Exactly one trim folder is made per run, holding the thumbnail and the segment files.
        assertEquals(1, trims.length);
        String[] names = trims[0].list();
        Arrays.sort(names);
        // Three segments from 40 s fit cuts of at most 15 s (15 + 15 + 10); the %03d index in the
        // names keeps the sorted order equal to the segment order.
        assertArrayEquals(new String[]{".vst_item_000.mp4", ".vst_item_001.mp4", ".vst_item_002.mp4", ".vst_thumb.jpg"}, names);
        // The folder name holds 13 digits, the same width as the longs that trim() uses.
        assertTrue(trims[0].getName().matches("\\.vst_item_\\d{13}"));
        assertEquals(View.GONE, view(R.id.app_status).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.app_gallery_status).getVisibility());
        assertEquals(3, tiles(R.id.app_gallery_status_cont).size());
        assertToast(R.string.process_done);

        // The picked row names a file that is not there: FFmpeg fails
        pick(row(new File(activity.getCacheDir(), "gone.mp4"), "video/mp4", 40));
        click(R.id.status_start);
        finishTrim();
        assertToast(R.string.error_happen);
        assertEquals(View.GONE, view(R.id.process_loader).getVisibility());
    }

    @Test
    public void galleryShowsTrimsAndRemovesStrays() throws Exception {
        launch();
        click(R.id.gallery);
        assertEquals(View.VISIBLE, view(R.id.app_gallery_error).getVisibility());

        // A trim whose FFmpeg run failed leaves an empty folder
        File failed = new File(appDir(), ".vst_item_1600000000009");
        failed.mkdirs();
        File stray = new File(appDir(), ".nomedia");
        stray.createNewFile();
        trim(1600000000001L, 2);
        trim(1600000000002L, 2);
        trim(1600000000003L, 2);
        click(R.id.gallery);
        assertEquals(View.VISIBLE, view(R.id.app_gallery).getVisibility());
        assertEquals(3, tiles(R.id.app_gallery_cont).size());
        // Three tiles spread over two row containers, so a row holds fewer than three.
        assertEquals(2, ((ViewGroup) view(R.id.app_gallery_cont)).getChildCount());
        assertFalse(stray.exists());
        assertFalse(failed.exists());
        assertEquals(View.GONE, view(R.id.app_gallery_error).getVisibility());

        // With the three trims above this makes 101 folders; the test expects the gallery to list
        // 100 of them and its title to say 100.
        for (int i = 0; i < 98; i++) {
            trim(1600000001000L + i, 1);
        }
        click(R.id.gallery);
        assertEquals(100, tiles(R.id.app_gallery_cont).size());
        assertEquals("Gallery (100)", ((TextView) view(R.id.app_gallery_title)).getText().toString());
    }

    @Test
    public void openTrimAndShareAllSegments() throws Exception {
        launch();
        File dir = trim(1600000000001L, 3);
        click(R.id.gallery);
        // Opening a trim tile shows that trim's segments as their own tiles.
        tiles(R.id.app_gallery_cont).get(0).performClick();
        assertEquals(View.VISIBLE, view(R.id.app_gallery_status).getVisibility());
        assertEquals(3, tiles(R.id.app_gallery_status_cont).size());

        ((ViewGroup) view(R.id.app_gallery_status_header)).getChildAt(0).performClick();
        // The share button is the header's first child; its intent arrives wrapped in a chooser.
        Intent share = sharedIntent(R.string.share_videos);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/mp4", share.getType());
        List<String> names = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("com.quadenex.videostatustrimmer.provider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
            assertTrue(new File(dir, uri.getLastPathSegment()).exists());
        }
        // File listings come in no set order, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList(".vst_item_000.mp4", ".vst_item_001.mp4", ".vst_item_002.mp4"), names);
    }

    @Test
    public void playAndShareOneSegment() throws Exception {
        launch();
        trim(1600000000001L, 1);
        click(R.id.gallery);
        tiles(R.id.app_gallery_cont).get(0).performClick();
        tiles(R.id.app_gallery_status_cont).get(0).performClick();
        assertEquals(View.VISIBLE, view(R.id.app_status_player).getVisibility());
        PlayerView player = view(R.id.status_video_player);
        assertTrue(player.getPlayer().isPlaying());

        ((ViewGroup) view(R.id.status_share)).getChildAt(0).performClick();
        Intent share = sharedIntent(R.string.share_video);
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals(".vst_item_000.mp4", uris.get(0).getLastPathSegment());
        // Sharing one segment is expected to pause its player.
        assertFalse(player.getPlayer().isPlaying());
    }

    @Test
    public void deleteTrimAsksFirst() throws Exception {
        launch();
        File kept = trim(1600000000001L, 1);
        File doomed = trim(1600000000002L, 2);
        click(R.id.gallery);
        // Tile 1 is expected to be the later folder, the two-segment one that is deleted.
        deleteFromMenu(1);
        assertEquals(View.VISIBLE, view(R.id.app_dialog).getVisibility());
        click(R.id.dialog_cancel);
        assertEquals(View.GONE, view(R.id.app_dialog).getVisibility());
        // Cancel must leave the folder on disk.
        assertTrue(doomed.exists());

        deleteFromMenu(1);
        click(R.id.dialog_delete);
        assertFalse(doomed.exists());
        assertTrue(kept.exists());
        assertEquals(1, tiles(R.id.app_gallery_cont).size());
        assertEquals("Gallery (1)", ((TextView) view(R.id.app_gallery_title)).getText().toString());
    }

    @Test
    public void backClosesTopmostFirstAndWaitsForTrim() throws Exception {
        launch();
        grant();
        pick(video("clip.mp4", 12));
        click(R.id.status_start);
        // 200 ms into the trim: a back press now must leave the loader and the status panel as
        // they are.
        idle(200);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.process_loader).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.app_status).getVisibility());
        finishTrim();

        pick(video("clip.mp4", 12));
        // WRITE is revoked so that the next choose_video shows the permission panel over the
        // status panel.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        click(R.id.choose_video);
        click(R.id.gallery);
        tiles(R.id.app_gallery_cont).get(0).performClick();
        tiles(R.id.app_gallery_status_cont).get(0).performClick();
        deleteFromMenu(0);

        // Panels in the order back is expected to close them, topmost first.
        int[] order = {R.id.app_dialog, R.id.app_status_player, R.id.app_gallery_status, R.id.app_gallery, R.id.app_perm, R.id.app_status};
        for (int id : order) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        for (int id : order) {
            activity.onBackPressed();
            assertEquals(View.GONE, view(id).getVisibility());
            // Closing the player is expected to empty its share container.
            if (id == R.id.app_status_player) {
                assertEquals(0, ((ViewGroup) view(R.id.status_share)).getChildCount());
            }
        }
        // Once every panel is closed, only one more back press finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Helpers

    private void start() {
        // setup() moves the activity through create, start, resume and visible, so its views are
        // laid out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the activity and waits out the splash. */
    private void launch() {
        start();
        idle(1500);
    }

    private void idle(long ms) {
        // Runs every main-looper task due within ms of virtual time; idle(0) runs only what is
        // already due, such as posted callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked: a view of the wrong type fails with ClassCastException where the caller
        // assigns it; an unknown id gives null.
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs work that the click posted to the looper before the test checks anything.
        idle(0);
    }

    private void tap(int id) {
        View button = view(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    private boolean checked(int id) {
        return ((RadioButton) view(id)).isChecked();
    }

    private void drag(BubbleSeekBar slider, int seconds) {
        int left = slider.getPaddingLeft();
        float width = slider.getWidth() - left - slider.getPaddingRight();
        // Maps progress to an x inside the padded track; with a 100 px track, left padding 10 and
        // max 28, progress 15 is at x ≈ 63.6 and 20 at x ≈ 81.4. The slider must already be laid
        // out, or the width is 0.
        float from = left + width * slider.getProgress() / slider.getMax();
        float to = left + width * seconds / slider.getMax();
        float y = slider.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down, move and up at one x and y make a drag by the user, so the SeekBar reports
        // fromUser and ends its tracking on up.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to, y, 0));
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    private void permissionResult(ShadowActivity.PermissionsRequest request, int read, int write) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{read, write});
    }

    private void assertToast(int message) {
        // Only the latest toast counts; earlier ones go unchecked.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Makes a real video with Debian's ffmpeg, a keyframe every second, and lists it as a pick. */
    private Uri video(String name, int seconds) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Needs ffmpeg on the PATH. The clip is a 64x48 test pattern at 5 fps, and -g 5 puts a
        // keyframe every 5 frames, once a second; -y overwrites a clip of the same name.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5",
                "-t", String.valueOf(seconds), "-g", "5", file.getAbsolutePath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // The MIME type comes from the name's ending, not from the file; the retriever only
        // returns the metadata set in row().
        return row(file, name.endsWith(".mp4") ? "video/mp4" : "video/x-matroska", seconds);
    }

    /** The device's part: the MediaStore row for the picked URI and what the retriever reads. */
    private Uri row(File file, String type, int seconds) {
        // The map is never cleared, so ids keep counting up across tests and each URI stays unique
        // within the JVM.
        long id = MediaRows.paths.size();
        MediaRows.paths.put(id, file.getAbsolutePath());
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        // Registered again on every call, putting MediaRows in place for the MediaStore authority.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // Retriever metadata is keyed by data source, so it is found only when the retriever is
        // opened with this same context and URI.
        DataSource source = DataSource.toDataSource(activity, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, type);
        // The duration is given in milliseconds: 40 s becomes "40000".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return uri;
    }

    private void pick(Uri uri) {
        click(R.id.choose_video);
        // Expects the picker to have started, which needs the permissions granted; otherwise no
        // activity is started, the shadow returns null and .intent throws NullPointerException.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle(0);
    }

    /** Runs the 15 s progress count, then waits for FFmpeg's callback on the main thread. */
    private void finishTrim() throws InterruptedException {
        // 15100 ms covers the full 15 s count and a little more.
        idle(15100);
        // The FFmpeg stub posts its result from another thread, so real time must pass; this polls
        // for up to 600 × 100 ms = 60 s and returns silently if the loader never closes, leaving
        // the later asserts to fail.
        for (int i = 0; i < 600 && view(R.id.process_loader).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(0);
        }
    }

    /** Long-presses a gallery tile and picks the red Delete item of its context menu. */
    private void deleteFromMenu(int tile) {
        tiles(R.id.app_gallery_cont).get(tile).performLongClick();
        idle(0);
        // The long press is expected to open an AlertDialog whose list is the context menu.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        MenuItem delete = (MenuItem) menu.getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.delete), delete.getTitle().toString());
        ForegroundColorSpan[] red = ((Spanned) delete.getTitle()).getSpans(0, 1, ForegroundColorSpan.class);
        // The Delete title's first character must carry opaque red.
        assertEquals(0xFFFF0000, red[0].getForegroundColor());
        menu.performItemClick(null, 0, 0);
        idle(0);
    }

    /** The share intent inside the chooser that the app started, checking the chooser's title. */
    private Intent sharedIntent(int title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The inner intent is what the tests check for action, type and streams.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private File appDir() {
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Video Status Trimmer");
        // mkdirs() ensures that listFiles() in the tests returns an array and not null on a fresh
        // test.
        dir.mkdirs();
        return dir;
    }

    /** Lays out a trim folder as the trim job leaves it. */
    private File trim(long ms, int segments) throws Exception {
        File dir = new File(appDir(), ".vst_item_" + ms);
        dir.mkdirs();
        new File(dir, ".vst_thumb.jpg").createNewFile();
        for (int i = 0; i < segments; i++) {
            // Empty files are enough: the gallery tests look only at names and folder layout.
            new File(dir, String.format(".vst_item_%03d.mp4", i)).createNewFile();
        }
        return dir;
    }

    private List<ImageButton> tiles(int id) {
        List<ImageButton> tiles = new ArrayList<>();
        ViewGroup rows = view(id);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Rows may hold other views; only ImageButtons count as tiles. Every direct child
                // of the container must be a ViewGroup, or the cast above throws.
                if (row.getChildAt(c) instanceof ImageButton) {
                    tiles.add((ImageButton) row.getChildAt(c));
                }
            }
        }
        return tiles;
    }

    /**
     * Plays the device's MediaStore for the URIs made by row(): it can only look up a file path by
     * id.
     */
    public static class MediaRows extends ContentProvider {

        /**
         * Row id to absolute file path; shared across tests and filled only by row().
         */
        static final Map<Long, String> paths = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection, selection and sort: always one row with only the DATA
            // column, holding null for an id that row() never added.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{paths.get(ContentUris.parseId(uri))});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
