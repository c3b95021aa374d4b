/*
 * Stand-in for com.blikoon.qrcodescanner.QrCodeActivity (QRCodeScanner, not served by Maven
 * Central). Scanning needs the camera and a decoder, which are not here: the screen closes at once
 * with RESULT_CANCELED, so callers take their "no code" path. A result would carry the text in the
 * extra named by the library, "com.blikoon.qrcodescanner.got_qr_scan_relult".
 */
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.os.Bundle;

public class QrCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
