/*
 * Fills a RecyclerView with one row per Drive, showing its label, total size, path and a pie chart
 * of used against free space. Tapping a row resets that drive and the shared MapView state and
 * runs a background scan on the row's progress bar; only when the scan finishes does it open
 * MapActivity. A long press offers remove and rename, both carried out by MainActivity. The
 * adapter reads the drives list it was given and does not change it.
 */
package com.norvora.storagemap;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class DriveAdapter extends RecyclerView.Adapter {

    private final MainActivity activity;
    private final List<Drive> drives;

    public DriveAdapter(List<Drive> drives, MainActivity activity) {
        super();
        this.drives = drives;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return drives.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateViewHolder, so the cast holds.
        bindDrive((DriveViewHolder)holder, position);
    }

    public class DriveViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public TextView driveNameView;
        public TextView sizeView;
        public TextView pathView;
        public TextView percentView;
        private final ProgressBar progressBar;
        private final PieChart pieChart;

        public DriveViewHolder(View view) {
            super(view);
            rootView = view;
            driveNameView = rootView.findViewById(R.id.driveName);
            sizeView = rootView.findViewById(R.id.sizeView);
            pathView = rootView.findViewById(R.id.pathView);
            percentView = rootView.findViewById(R.id.percentView);
            progressBar = rootView.findViewById(R.id.progressBar);
            pieChart = rootView.findViewById(R.id.pieChartView);

            // The bar stays hidden until a scan starts on this row.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * The typed name goes to MainActivity unchanged, even when empty; cancelling does nothing.
     */
    private void showRenameDialog(final Drive drive) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(activity.getString(R.string.sm_rename_drive_to, drive.getLabel()));
        alert.setTitle(R.string.sm_rename_drive);
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.sm_my_drive);
        alert.setView(input);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.sm_cancel, null);
        alert.setPositiveButton(R.string.sm_rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String name = input.getText().toString();
                activity.renameDrive(drive, name);
            }
        });

        alert.show();
    }

    public void bindDrive(final DriveViewHolder holder, int position) {
        final Drive drive = drives.get(position);

        holder.driveNameView.setText(drive.getLabel());
        holder.sizeView.setText(drive.getSizeText());
        holder.pathView.setText(drive.getPath());

        // Holders are reused across rows, so the bar goes back to a determinate zero in case an
        // earlier scan left it spinning or filled.
        holder.progressBar.setProgress(0);
        holder.progressBar.setIndeterminate(false);

        // pie chart
        PieEntry used = new PieEntry(drive.getUsedFraction(), "Used");
        PieEntry free = new PieEntry(drive.getFreeFraction(), "Available");
        List<PieEntry> values = new ArrayList<>();
        values.add(used);
        values.add(free);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        int usedColor = ContextCompat.getColor(activity, R.color.colorPieUsed);
        int freeColor = ContextCompat.getColor(activity, R.color.colorPieFree);
        // Colors apply in entry order, so the first color marks the used slice.
        colors.add(usedColor);
        colors.add(freeColor);

        PieDataSet dataset = new PieDataSet(values, "");
        dataset.setColors(colors);
        PieData data = new PieData(dataset);
        data.setDrawValues(false);

        holder.pieChart.setData(data);
        holder.pieChart.getLegend().setEnabled(false);
        holder.pieChart.getDescription().setEnabled(false);
        holder.pieChart.setDrawCenterText(true);
        holder.pieChart.setDrawEntryLabels(false);
        holder.pieChart.setCenterText(drive.getPercentText());
        holder.pieChart.setCenterTextSize(10);
        holder.pieChart.setUsePercentValues(true);
        holder.pieChart.setTouchEnabled(false);

        // context listener
        holder.rootView.setLongClickable(true);

        // click listener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            private View.OnClickListener clickListener;

            @Override
            public void onClick(View v) {
                // since we need to access the on click in the runnable
                clickListener = this;

                // clear click listener so it can't be called again
                holder.rootView.setOnClickListener(null);

                // reset map view and launch new activity
                drive.reset();
                // The drive is reset here and again by its scan task; MapView is cleared and given
                // this drive before MapActivity opens.
                MapView.reset();
                MapView.setDrive(drive);
                // Runs on the main thread from the task's onPostExecute after the full scan has
                // filled the caches, then hides the bar and restores the click listener.
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, MapActivity.class);
                        // MapActivity receives the purchase state and the label, which is the
                        // custom name or else the root folder's name.
                        intent.putExtra("IS_PURCHASED", activity.isPurchased());
                        intent.putExtra("DRIVE_NAME", drive.getLabel());
                        activity.startActivity(intent);

                        holder.progressBar.setVisibility(View.INVISIBLE);
                        holder.rootView.setOnClickListener(clickListener);
                    }
                };
                holder.progressBar.setVisibility(View.VISIBLE);
                drive.scanInBackground(callback, holder.progressBar);
            }
        });

        // context listener
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                PopupMenu popup = new PopupMenu(activity, holder.rootView, Gravity.CENTER);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.remove_drive:
                                activity.removeDrive(drive);
                                break;
                            case R.id.rename_drive:
                                showRenameDialog(drive);
                                break;
                        }
                        // Every menu item counts as handled, including one matched by neither
                        // case.
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press so no click fires after it.
                return true;
            }
        });
    }

    public DriveViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's parameters apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_layout, parent, false);
        return new DriveViewHolder(v);
    }
}
