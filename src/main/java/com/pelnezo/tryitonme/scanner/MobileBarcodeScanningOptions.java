package com.pelnezo.tryitonme.scanner;

/**
 * Options handed to a {@link ZXingSurfaceView}. None are set by the app, so the scanner looks for
 * every barcode format ZXing reads.
 */
public class MobileBarcodeScanningOptions {
}
