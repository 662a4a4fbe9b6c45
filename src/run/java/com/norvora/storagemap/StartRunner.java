package com.norvora.storagemap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static com.norvora.storagemap.TestSupport.idle;
import static com.norvora.storagemap.TestSupport.makeFile;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric at a phone's size: writes the drive list to
 * target/drive-list.png and prints its rows, then taps the shared-storage row, in which it makes
 * a sample folder tree, and writes the map screen to target/map.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    public static void main(String[] args) {
        JUnitCore.main(StartRunner.class.getName());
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
            System.out.println("Drive row: " + text(list.getChildAt(i), R.id.driveName, R.id.sizeView, R.id.pathView));
        }
        writePng(main.getWindow().getDecorView(), "drive-list.png");

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        list.getChildAt(0).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        // The window system's part: a device calls this once the surface exists.
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        mapView.surfaceCreated(mapView.getHolder());
        idle();
        View screen = map.getWindow().getDecorView();
        System.out.println("Map: " + map.getTitle() + " | " + text(screen, R.id.dirView, R.id.sizeView, R.id.fileCountView));
        writePng(screen, "map.png");
    }

    private static String text(View parent, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) text.append(text.length() > 0 ? " | " : "").append(((TextView) parent.findViewById(id)).getText());
        return text.toString();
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
