package com.belrazo.qrscanner;

/*
 * Stands in for the QR scanner feature module ("QRScanner"), which is delivered on demand (a
 * host: dynamic feature delivery, with the camera) and can't be had here. When the app asks for
 * the module, ServiceLoader finds this provider (META-INF/services). It scans nothing, the camera
 * being a host, and draws a plain square of the asked size where the QR code goes.
 */

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;

import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;

public class QRScanner implements QRScannerProvider, QRScannerModule {

    @Override
    public Object create() {
        return new QRScanner();
    }

    @Override
    public void scan(Fragment fragment, int requestCode) {
    }

    @Override
    public Bitmap generate(String content, int size) {
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        return square;
    }
}
