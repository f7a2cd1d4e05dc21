package com.belrazo.spi.provider;

/**
 * Provides the QR code scanner module.
 */
public interface QRScannerProvider extends Provider {
}
