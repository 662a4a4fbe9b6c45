package com.norvora.storagemap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric at a phone's screen size, as a person would from the launcher:
 * writes the drive list to target/drive-list.png and prints its rows, then taps the shared-storage
 * row (holding a sample folder tree it makes) and writes the map screen to target/map.png.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartRunner.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        makeFile(new File(storage, "Music/Albums/song.mp3"), 3000);
        makeFile(new File(storage, "Music/Albums/other.mp3"), 2000);
        makeFile(new File(storage, "Pictures/beach.jpg"), 1200);
        makeFile(new File(storage, "Pictures/cat.jpg"), 600);
        makeFile(new File(storage, "Documents/report.pdf"), 400);
        makeFile(new File(storage, "movie.mp4"), 5000);
        makeFile(new File(storage, "notes.txt"), 80);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.driveList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Drive row: " + text(row, R.id.driveName) + " | " + text(row, R.id.sizeView)
                    + " | " + text(row, R.id.pathView));
        }
        writePng(main.getWindow().getDecorView(), "drive-list.png");

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        list.getChildAt(0).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        // The window system's part: a device calls these once the surface exists.
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        mapView.surfaceCreated(mapView.getHolder());
        mapView.surfaceChanged(mapView.getHolder(), 0, mapView.getWidth(), mapView.getHeight());
        idle();
        System.out.println("Map: " + map.getTitle() + " | " + text(map.getWindow().getDecorView(), R.id.dirView)
                + " | " + text(map.getWindow().getDecorView(), R.id.sizeView)
                + " | " + text(map.getWindow().getDecorView(), R.id.fileCountView));
        writePng(map.getWindow().getDecorView(), "map.png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void makeFile(File file, int kb) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(kb * 1024L);
        }
    }

    private static void writePng(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
