package com.norvora.storagemap;

import android.content.*;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static android.view.MotionEvent.*;
import static com.norvora.storagemap.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreenTest {
    private final File root = Environment.getExternalStorageDirectory();
    private final File albums = new File(root, "Music/Albums");
    private MapActivity map;
    private MapView mapView;

    @Before
    public void makeFolder() throws Exception {
        makeFile(new File(albums, "song.mp3"), 3000);
        makeFile(new File(albums, "other.mp3"), 2000);
        makeFile(new File(root, "Pictures/beach.jpg"), 1200);
        makeFile(new File(root, "movie.mp4"), 4500);
        makeFile(new File(root, "notes.txt"), 80);
        // under 1 KB: no tile and not counted; a link: skipped, not followed
        Files.write(new File(root, "tiny.txt").toPath(), new byte[1023]);
        Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "Music").toPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the drive row; returns the intent started after the scan. */
    private static Intent tapDrive() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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

    private <T> T field(String name) throws Exception {
        Field field = MapView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(mapView);
    }

    private TreeMapLayout treemap() throws Exception {
        return field("treemap");
    }

    private String tiles() throws Exception {
        TreeMap<String, Long> tiles = new TreeMap<>();
        for (Object key : treemap().keys()) tiles.put(((File) key).getName(), treemap().getWeight(key));
        return tiles.toString();
    }

    private String header(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(obtain(now, now, action, x, y, 0));
    }

    private void longPress(String name) throws Exception {
        Rect tile = treemap().getBounds(new File(root, name));
        touch(ACTION_DOWN, tile.centerX(), tile.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
    }

    private void confirmDelete(String name) throws Exception {
        longPress(name);
        click(map.getString(R.string.sm_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void twoFingers(int action, float spread) {
        long now = SystemClock.uptimeMillis();
        PointerProperties[] props = {new PointerProperties(), new PointerProperties()};
        props[1].id = 1;
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        coords[0].x = 360 - spread;
        coords[1].x = 360 + spread;
        coords[0].y = coords[1].y = 500;
        mapView.dispatchTouchEvent(obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void pinchOut() {
        touch(ACTION_DOWN, 260, 500);
        twoFingers(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 100);
        for (int spread = 120; spread <= 300; spread += 20) twoFingers(ACTION_MOVE, spread);
        twoFingers(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 300);
        touch(ACTION_UP, 60, 500);
        idle();
    }

    /** Taps the visible part of a root tile at any zoom and pan. */
    private void tap(String name) throws Exception {
        float scale = field("scale"), offsetX = field("offsetX"), offsetY = field("offsetY");
        Rect visible = new Rect((int) offsetX, (int) offsetY,
                (int) (offsetX + mapView.getWidth() / scale), (int) (offsetY + mapView.getHeight() / scale));
        assertTrue(visible.intersect(treemap().getBounds(new File(root, name))));
        float x = (visible.exactCenterX() - offsetX) * scale;
        float y = (visible.exactCenterY() - offsetY) * scale;
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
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
        assertEquals("{Music=5000, Pictures=1200, movie.mp4=4500, notes.txt=80}", tiles());
        assertEquals(root.getPath(), header(R.id.dirView));
        assertEquals(FolderSizer.formatSize(5000 + 1200 + 4500 + 80), header(R.id.sizeView));
        assertEquals("5 files", header(R.id.fileCountView));
    }

    @Test
    public void tapOnFolderEntersItsDeepestSingleChildAndBackReturns() throws Exception {
        // sparse, 2 TiB: its size in kb is past int
        makeFile(new File(albums, "disk.img"), 1L << 31);
        openMap();
        tap("Music");
        assertEquals(albums.getPath(), header(R.id.dirView));
        assertEquals("{disk.img=2147483648, other.mp3=2000, song.mp3=3000}", tiles());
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
        float zoomed = field("scale");
        assertTrue(zoomed > 1.5f);
        float offsetX = field("offsetX");
        touch(ACTION_DOWN, 300, 500);
        touch(ACTION_MOVE, 200, 500);
        touch(ACTION_UP, 200, 500);
        assertTrue((float) field("offsetX") > offsetX);

        tap("Music");
        assertEquals(albums.getPath(), header(R.id.dirView));
        assertEquals(1f, (float) field("scale"), 0f);
        pinchOut();
        map.onBackPressed();
        assertEquals(albums.getPath(), header(R.id.dirView));
        assertEquals(1f, (float) field("scale"), 0f);
        map.onBackPressed();
        assertEquals(root.getPath(), header(R.id.dirView));
        assertEquals(zoomed, (float) field("scale"), 0f);

        map.onOptionsItemSelected(new RoboMenuItem(R.id.reset_zoom));
        assertEquals(1f, (float) field("scale"), 0f);
        assertEquals(0f, (float) field("offsetX"), 0f);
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
        assertFalse(new File(root, "movie.mp4").exists());
        assertEquals("{Music=5000, Pictures=1200, notes.txt=80}", tiles());
        assertEquals(FolderSizer.formatSize(5000 + 1200 + 80), header(R.id.sizeView));
        assertEquals("4 files", header(R.id.fileCountView));

        assertTrue(new File(root, "notes.txt").delete());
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
        assertEquals("{Music=3000}", tiles());
        assertEquals("1 file", header(R.id.fileCountView));
        filter.setText("");
        idle();
        assertEquals("{Music=5000, Pictures=1200, movie.mp4=4500, notes.txt=80}", tiles());
        assertEquals("5 files", header(R.id.fileCountView));

        // a matching folder is taken whole, and files match on their whole path
        filter.setText("ALBUMS");
        idle();
        assertEquals("{Music=5000}", tiles());
        tap("Music");
        assertEquals("{other.mp3=2000, song.mp3=3000}", tiles());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        confirmDelete("Music/Albums/song.mp3");
        map.onBackPressed();
        map.onBackPressed();
        assertTrue(map.isFinishing());
        assertEquals(4, MapView.getDrive().countOf(root));
    }

    @Test
    public void cancelInSubfolderAbandonsScan() {
        AsyncTask task = new AsyncTask() {
            protected Object doInBackground(Object[] o) { return o; }
        };
        HashMap<File, Integer> counts = new HashMap<>();
        FolderSizer.folderSize(albums.getParentFile(), true, counts, kb -> task.cancel(true), new SizeCache(), null, false, task);
        assertTrue(counts.isEmpty());
    }
}
