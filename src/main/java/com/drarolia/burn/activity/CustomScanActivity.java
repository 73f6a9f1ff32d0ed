package com.drarolia.burn.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.drarolia.burn.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The QR/barcode capture screen that IntentIntegrator.setCaptureActivity names (address book,
 * send). CaptureManager reads the scan options from the Intent, runs the camera and hands the
 * result back to the caller's onActivityResult.
 */
public class CustomScanActivity extends BaseActivity {
    private CaptureManager capture;
    private DecoratedBarcodeView dbv_custom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scan);
        dbv_custom = (DecoratedBarcodeView) findViewById(R.id.dbv_custom);
        capture = new CaptureManager(this, dbv_custom);
        // Passing savedInstanceState lets CaptureManager take back what its onSaveInstanceState
        // stored below.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Scans one code; CaptureManager then sets the result and finishes this screen.
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle call is passed on, so the camera runs only while this screen is in front.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera here lets other apps open it while this screen is away.
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera permission is asked for by CaptureManager itself.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys switch the torch; other keys as usual.
        return dbv_custom.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
