package com.belrazo.spi.module;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

/**
 * The optional QR code scanner: it scans for the fragment and answers with the request code, and
 * draws a QR code of the given size.
 */
public interface QRScannerModule extends Module {
    void scan(Fragment fragment, int requestCode);

    Bitmap generate(String content, int size);
}
