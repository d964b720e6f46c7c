/*
 * Launch screen that prepares local storage folders and asks for phone-number, camera, SMS,
 * fine-location and external-storage permissions, then opens MainActivity. On API 23 and above,
 * only permissions not yet granted are requested. If none remain, or the device is older, it moves
 * on at once. Otherwise the flow resumes in onRequestPermissionsResult, which retries folder setup
 * and starts the main screen whether or not every permission was granted.
 */
package com.alrarex.barcode.activiry;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.alrarex.barcode.R;
import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.util.NWFileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IntroActivity extends Activity {

    /**
     * Checked on every launch; the entries still missing are requested in this order.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CAMERA,
            Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Links the permission callback to the request made in checkAndRequestPermissions.
     */
    private static final int REQUEST_CODE = 123;

    private boolean BOOL_ZXING_YN = false;
    private final boolean BOOL_UPD_CHECK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        makeSdcardDirectory();

        checkAndRequestPermissions();
    }

    private void makeSdcardDirectory() {
        // On API 23 and above, folder work is skipped until storage permission is granted. The
        // permission callback calls this method again so the folders get created then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.d("ssun", "WRITE_EXTERNAL_STORAGE not granted yet");
                return;
            }
        }
        NWFileUtil.makeDirectory(Conf.LOCAL_BASE_PATH);
        NWFileUtil.makeDirectory(Conf.LOCAL_BASE_IMG_TEMP);
        NWFileUtil.makeDirectory(Conf.LOCAL_BASE_IMG_SIGN);

        // Runs after the makeDirectory calls, so on each pass the temp and sign image folders are
        // handed to removeDirectory right after being made.
        NWFileUtil.removeDirectory(Conf.LOCAL_BASE_IMG_TEMP);
        NWFileUtil.removeDirectory(Conf.LOCAL_BASE_IMG_SIGN);
    }

    private void goMainActivity() {
        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
        // Calling finish() right after the start removes this screen from the back stack, so
        // leaving the main screen does not return here.
        startActivityForResult(intent, 90128);
        finish();
    }

    private void startProcess() {
        goMainActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the static dialog reference whenever this screen leaves the foreground.
        LodingGifDialog.instance = null;
    }

    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsToRequest = new ArrayList<>();
            for (String permission : REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }

            if (!permissionsToRequest.isEmpty()) {

                boolean shouldShowExplanation = false;
                for (String permission : permissionsToRequest) {
                    Log.d("ssun", "Requesting permissions: " + permission);
                    // READ_PHONE_NUMBERS is left out of the rationale check. Any other pending
                    // permission that the system flags for a rationale triggers a single
                    // explanatory toast before the request.
                    if (!Objects.equals(permission, Manifest.permission.READ_PHONE_NUMBERS)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            shouldShowExplanation = true;
                            break;
                        }
                    }
                }

                if (shouldShowExplanation) {
                    Toast.makeText(this, "This app needs permissions to access camera, location, phone, SMS, and storage for full functionality.", Toast.LENGTH_LONG).show();
                }

                // The request is asynchronous; the answer arrives in onRequestPermissionsResult
                // with REQUEST_CODE.
                ActivityCompat.requestPermissions(this,
                        permissionsToRequest.toArray(new String[0]),
                        REQUEST_CODE);
                Log.d("ssun", "Requesting permissions: " + permissionsToRequest);
            } else {
                Log.d("ssun", "All permissions already granted");
                startProcess();
            }
        } else {
            Log.d("ssun", "Pre-Marshmallow, no runtime permissions needed");
            startProcess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Repeated here because the call in onCreate returns early when storage permission was
            // not yet granted.
            makeSdcardDirectory();
            boolean allGranted = true;
            // An empty grantResults array, as on an interrupted request, leaves allGranted true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // Both branches call startProcess; a denial only adds a toast.
            if (allGranted) {
                Log.d("ssun", "All permissions granted");
                startProcess();
            } else {
                Log.d("ssun", "Some permissions denied");
                Toast.makeText(this, "Some permissions were denied. Some features may not work.", Toast.LENGTH_LONG).show();
                startProcess();  // App continues anyway
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ssun", "onActivityResult: requestCode=" + requestCode);

        // 90128 matches the request code used in goMainActivity.
        if (requestCode == 90128) {
            finish();
        }
    }
}
