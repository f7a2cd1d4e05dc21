package com.belrazo.qrscanner;

/*
 * Stand-in for the QR scanner dynamic feature module ("QRScanner"), which can't be had here: the
 * provider the app finds through ServiceLoader. Its module draws a plain black square of the QR
 * code's size and scans nothing (no camera).
 */

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;

import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;

public class QRScannerProviderImpl implements QRScannerProvider {

    @Override
    public Object create() {
        return new QRScannerModule() {
            @Override
            public void scan(Fragment fragment, int requestCode) {
            }

            @Override
            public Bitmap generate(String content, int size) {
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLACK);
                return bitmap;
            }
        };
    }
}
