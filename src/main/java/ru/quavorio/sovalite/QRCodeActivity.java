/*
 * Scans one QR code with the camera and hands its text back to the calling activity as a result.
 * onCreate sets up the ZBar scanner view for QR only and starts the camera. On API 23 and up
 * without camera access, it stops the camera again and asks for the permission. The permission
 * callback then restarts the camera or cancels the activity, onPause and onDestroy stop the
 * camera, and onResume restarts it. The first decoded code finishes with RESULT_OK and its
 * contents under EXTRA_SCANER_RESULT, while back or a refused permission finish with
 * RESULT_CANCELED.
 */
package ru.quavorio.sovalite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import ru.quavorio.sovalite.utils.debugging.Logger;

public class QRCodeActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
	/**
	 * Request code matched in onRequestPermissionsResult to tell the camera prompt apart from
	 * other permission requests.
	 */
	private static final int REQUEST_CAMERA = 50;
	public static final int REQUEST_QR = 5092;
	public static final String EXTRA_SCANER_RESULT = "result";
	private ZBarScannerView scanner;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qr_activity);
		scanner = findViewById(R.id.qr_view);
		scanner.setFormats(Collections.singletonList(BarcodeFormat.QRCODE));
		scanner.setAutoFocus(true);
		scanner.setIsBorderCornerRounded(true);
		scanner.setSquareViewFinder(true);
		scanner.setBorderColor(SVApp.getThemeColor(R.attr.bg_card));

		// Every decoded code is delivered to handleResult on this activity.
		scanner.setResultHandler(this);

		scanner.startCamera();

		findViewById(R.id.qr_root).setBackgroundTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.bg_card)));

		// Runtime permissions start at API 23, so older devices count as granted.
		boolean hasPermission = Build.VERSION.SDK_INT < 23 ||
				ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;

		// The camera was already started above, so it is stopped until the user answers the
		// prompt.
		if (!hasPermission) {
			scanner.stopCamera();
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, REQUEST_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				scanner.startCamera();
			} else {
				// A refusal ends the scan with RESULT_CANCELED, so the caller receives no
				// contents.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}


	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void handleResult(Result result) {
		Logger.d("sova-qr", result.getContents() + ", " + result.getBarcodeFormat().getName());

		Intent data = new Intent();
		// Only the decoded text is returned; the barcode format is just logged.
		data.putExtra(EXTRA_SCANER_RESULT, result.getContents());

		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the result handler again and resumes the preview.
		scanner.resumeCameraPreview(this);
		// onPause stops the camera, so it is started again here once access is granted.
		if (Build.VERSION.SDK_INT < 23 ||
				ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
			// Stopping before starting keeps a camera already opened in onCreate from being
			// started a second time on the first resume.
			scanner.stopCamera();
			scanner.startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanner.stopCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		scanner.stopCamera();
	}
}
