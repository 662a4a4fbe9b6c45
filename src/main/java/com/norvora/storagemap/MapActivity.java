package com.norvora.storagemap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Hosts MapView for the drive that DriveAdapter handed it, with the header views it writes and
 * the name filter field.
 */
public class MapActivity extends AppCompatActivity {
    private MapView mapView;
    private boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle(getIntent().getStringExtra("DRIVE_NAME"));
        isPurchased = getIntent().getBooleanExtra("IS_PURCHASED", false);

        mapView = findViewById(R.id.mapView);
        mapView.setActivity(this);
        mapView.setDirView(findViewById(R.id.dirView));
        mapView.setSizeView(findViewById(R.id.sizeView));
        mapView.setFileCountView(findViewById(R.id.fileCountView));
        mapView.setFolderCountView(findViewById(R.id.folderCountView));
        mapView.setProgressBar(findViewById(R.id.progressBar));

        ((EditText) findViewById(R.id.filterText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mapView.setFilter(s.toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reset_zoom) {
            mapView.resetZoom();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mapView.goBack()) {
            mapView.rescan();
            super.onBackPressed();
        }
    }
}
