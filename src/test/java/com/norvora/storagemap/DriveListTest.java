package com.norvora.storagemap;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.github.mikephil.charting.charts.PieChart;
import com.nononsenseapps.filepicker.R.id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.norvora.storagemap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveListTest {
    private final File storage = Environment.getExternalStorageDirectory();

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.driveList);
    }

    private static String rowText(MainActivity main, int row, int id) {
        return ((TextView) list(main).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void longPressAndPick(MainActivity main, int item) {
        list(main).getChildAt(0).performLongClick();
        idle();
        click(main.getString(item));
    }

    @Test
    public void listShowsSharedStorageWithUsedPercentInPie() {
        MainActivity main = start();
        Drive drive = new Drive(null, storage, main);
        assertEquals(1, list(main).getChildCount());
        assertEquals(storage.getName(), rowText(main, 0, R.id.driveName));
        assertEquals(drive.getSizeText(), rowText(main, 0, R.id.sizeView));
        assertEquals(storage.getPath(), rowText(main, 0, R.id.pathView));
        PieChart pie = (PieChart) list(main).getChildAt(0).findViewById(R.id.pieChartView);
        assertEquals(drive.getPercentText(), pie.getCenterText().toString());
    }

    @Test
    public void addDriveThroughFolderBrowser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photos = new File(storage, "Photos");
        photos.mkdirs();
        MainActivity main = start();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_drive));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(StorageRootBrowserActivity.class.getName(), pick.getComponent().getClassName());
        Activity browser = Robolectric.buildActivity(StorageRootBrowserActivity.class, pick).setup().get();
        idleUntil(() -> findText("Photos") != null);
        click("Photos");
        TextView current = (TextView) browser.findViewById(id.nnf_current_dir);
        idleUntil(() -> current.getText().toString().endsWith("Photos/"));
        browser.findViewById(id.nnf_button_ok).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        idle();
        assertEquals(2, list(main).getChildCount());
        assertEquals("Photos", rowText(main, 1, R.id.driveName));
        assertEquals(photos.getPath(), rowText(start(), 1, R.id.pathView));
    }

    @Test
    public void renameSetsLabelAndEmptyNameGivesFolderNameBack() {
        MainActivity main = start();
        rename(main, "Phone");
        assertEquals("Phone", rowText(main, 0, R.id.driveName));
        assertEquals("Phone", rowText(start(), 0, R.id.driveName));
        rename(main, "");
        assertEquals(storage.getName(), rowText(main, 0, R.id.driveName));
        assertEquals(storage.getName(), rowText(start(), 0, R.id.driveName));
    }

    private static void rename(MainActivity main, String name) {
        longPressAndPick(main, R.string.sm_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals(main.getString(R.string.sm_my_drive), input.getHint().toString());
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void removeTakesRowAway() {
        MainActivity main = start();
        longPressAndPick(main, R.string.sm_remove);
        assertEquals(0, list(main).getChildCount());
        assertEquals(0, list(start()).getChildCount());
    }
}
