package com.norvora.storagemap;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.norvora.storagemap.TestSupport.click;
import static com.norvora.storagemap.TestSupport.idle;
import static com.norvora.storagemap.TestSupport.makeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreenTest {
    private File root;
    private File albums;
    private File movie;
    private MainActivity main;
    private MapActivity map;
    private MapView mapView;

    @Before
    public void makeFolder() throws Exception {
        root = Environment.getExternalStorageDirectory();
        albums = new File(root, "Music/Albums");
        makeFile(new File(albums, "song.mp3"), 3000);
        makeFile(new File(albums, "other.mp3"), 2000);
        makeFile(new File(root, "Pictures/beach.jpg"), 1200);
        movie = makeFile(new File(root, "movie.mp4"), 4500);
        makeFile(new File(root, "notes.txt"), 80);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the drive row and returns the intent it starts once the scan is done. */
    private Intent tapDrive() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View row = ((RecyclerView) main.findViewById(R.id.driveList)).getChildAt(0);
        row.performClick();
        View bar = row.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        return shadowOf(main).getNextStartedActivity();
    }

    private void openMap() {
        map = Robolectric.buildActivity(MapActivity.class, tapDrive()).setup().get();
        idle();
        mapView = (MapView) map.findViewById(R.id.mapView);
        // The window system's part: a device calls this once the surface exists.
        mapView.surfaceCreated(mapView.getHolder());
        idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Map<String, Integer> tiles() throws Exception {
        TreeMapLayout treemap = (TreeMapLayout) field(mapView, "treemap");
        Map<String, Integer> tiles = new HashMap<>();
        for (Object key : treemap.keys()) {
            tiles.put(((File) key).getName(), treemap.getWeight(key));
        }
        return tiles;
    }

    private Rect tile(String name) throws Exception {
        TreeMapLayout treemap = (TreeMapLayout) field(mapView, "treemap");
        for (Object key : treemap.keys()) {
            if (((File) key).getName().equals(name)) return treemap.getBounds(key);
        }
        throw new AssertionError("no tile " + name);
    }

    private String header(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void longPress(String name) throws Exception {
        Rect bounds = tile(name);
        touch(MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
    }

    private void confirmDelete(String name) throws Exception {
        longPress(name);
        click(map.getString(R.string.sm_delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static MotionEvent twoFingers(int action, float spread) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 360 - spread;
        coords[1].x = 360 + spread;
        coords[0].y = coords[1].y = 500;
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void pinchOut() {
        touch(MotionEvent.ACTION_DOWN, 260, 500);
        mapView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        for (int spread = 120; spread <= 300; spread += 20) {
            mapView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, spread));
        }
        mapView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
        touch(MotionEvent.ACTION_UP, 60, 500);
        idle();
    }

    private float scale() throws Exception {
        return (float) field(mapView, "scale");
    }

    /** Taps the visible part of a tile, at whatever zoom and pan the map has. */
    private void tap(String name) throws Exception {
        float scale = scale(), offsetX = (float) field(mapView, "offsetX"), offsetY = (float) field(mapView, "offsetY");
        Rect visible = new Rect((int) offsetX, (int) offsetY,
                (int) (offsetX + mapView.getWidth() / scale), (int) (offsetY + mapView.getHeight() / scale));
        assertTrue(visible.intersect(tile(name)));
        float x = (visible.exactCenterX() - offsetX) * scale;
        float y = (visible.exactCenterY() - offsetY) * scale;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void tapOnDriveScansAndOpensMapWithExtras() {
        Intent intent = tapDrive();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(root.getName(), intent.getStringExtra("DRIVE_NAME"));
        assertFalse(intent.getBooleanExtra("IS_PURCHASED", true));
    }

    @Test
    public void mapShowsTilesAndHeaderOfFolder() throws Exception {
        openMap();
        assertEquals(root.getName(), map.getTitle().toString());
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Music", 5000);
        expected.put("Pictures", 1200);
        expected.put("movie.mp4", 4500);
        expected.put("notes.txt", 80);
        assertEquals(expected, tiles());
        assertEquals(root.getPath(), header(R.id.dirView));
        assertEquals(FolderSizer.formatSize(5000 + 1200 + 4500 + 80), header(R.id.sizeView));
        assertEquals("5 files", header(R.id.fileCountView));
    }

    @Test
    public void tapOnFolderEntersItsDeepestSingleChildAndBackReturns() throws Exception {
        openMap();
        tap("Music");
        assertEquals(albums.getPath(), header(R.id.dirView));
        assertEquals(2, tiles().size());

        map.onBackPressed();
        assertEquals(root.getPath(), header(R.id.dirView));
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    @Test
    public void pinchZoomsDragPansAndBackOrResetZoomUndoesIt() throws Exception {
        openMap();
        pinchOut();
        float zoomed = scale();
        assertTrue(zoomed > 1.5f);
        float offsetX = (float) field(mapView, "offsetX");
        touch(MotionEvent.ACTION_DOWN, 300, 500);
        touch(MotionEvent.ACTION_MOVE, 200, 500);
        touch(MotionEvent.ACTION_UP, 200, 500);
        assertTrue((float) field(mapView, "offsetX") > offsetX);

        tap("Music");
        assertEquals(albums.getPath(), header(R.id.dirView));
        assertEquals(1f, scale(), 0f);
        pinchOut();
        map.onBackPressed();
        assertEquals(albums.getPath(), header(R.id.dirView));
        assertEquals(1f, scale(), 0f);
        map.onBackPressed();
        assertEquals(root.getPath(), header(R.id.dirView));
        assertEquals(zoomed, scale(), 0f);

        map.onOptionsItemSelected(new RoboMenuItem(R.id.reset_zoom));
        assertEquals(1f, scale(), 0f);
        assertEquals(0f, (float) field(mapView, "offsetX"), 0f);
        assertFalse(map.isFinishing());
    }

    @Test
    public void longPressPopupOpensCopiesAndDeletes() throws Exception {
        openMap();
        longPress("movie.mp4");
        click(map.getString(R.string.sm_open));
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.norvora.storagemap.provider", view.getData().getAuthority());
        assertEquals("video/mp4", view.getType());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        longPress("movie.mp4");
        click(map.getString(R.string.sm_open));
        assertEquals(map.getString(R.string.sm_no_app_available) + " movie.mp4", ShadowToast.getTextOfLatestToast());

        longPress("notes.txt");
        click(map.getString(R.string.sm_copy_filename));
        ClipboardManager clipboard = (ClipboardManager) map.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("notes.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Filename copied to clipboard", ShadowToast.getTextOfLatestToast());

        confirmDelete("movie.mp4");
        assertFalse(movie.exists());
        assertFalse(tiles().containsKey("movie.mp4"));
        assertEquals(FolderSizer.formatSize(5000 + 1200 + 80), header(R.id.sizeView));
        assertEquals("4 files", header(R.id.fileCountView));

        File notes = new File(root, "notes.txt");
        assertTrue(notes.delete());
        confirmDelete("notes.txt");
        assertEquals(map.getString(R.string.sm_unable_to_delete_file) + " notes.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterShowsOnlyMatchingFilesAndEmptyTextClearsIt() throws Exception {
        openMap();
        EditText filter = (EditText) map.findViewById(R.id.filterText);
        filter.setText("SONG");
        assertEquals(map.getString(R.string.sm_searching_for, "SONG"), header(R.id.fileCountView));
        idle();
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Music", 3000);
        assertEquals(expected, tiles());
        assertEquals("1 file", header(R.id.fileCountView));

        filter.setText("");
        idle();
        assertEquals(4, tiles().size());
        assertEquals("5 files", header(R.id.fileCountView));
    }
}
