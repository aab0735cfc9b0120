/*
 * Gate screen that waits until both read-external-storage and read-phone-state are granted, then
 * opens MainActivity and finishes. onCreate checks first and asks only if either is missing. Each
 * answer, whether it arrives through onRequestPermissionsResult or onActivityResult with code 101,
 * checks both again and then either moves on or asks again.
 */
package com.xd.chat.ui;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;

import org.json.JSONObject;

public class permission extends AppCompatActivity {
    XD xd;

    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        xd = new XD(permission.this);
        xd.Setup_Language_Data(new JSONObject());

        //set fonts and language data to the whole <LinearLayout> elements
        ViewGroup mContainer = findViewById(R.id.parent);
        xd.recursiveLoopChildren(mContainer);


        if (!checkPermission()){
            // permissions missing: stay on this screen and ask for them
            requestPermission();
        }else {
            startActivity(new Intent(permission.this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code requestPermission uses; once both permissions are held the
        // screen moves on, otherwise it asks again.
        if (requestCode == 101){
            if (checkPermission()){
                startActivity(new Intent(permission.this, MainActivity.class));
                finish();
            }else {
                requestPermission();
            }
        }
    }


    /**
     * Asks for both permissions together under request code 101, the code both result handlers
     * match.
     */
    private void requestPermission(){
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            ActivityCompat.requestPermissions(this, new String[]{
                    READ_EXTERNAL_STORAGE,
                    READ_PHONE_STATE
            }, 101);
        }else {
            ActivityCompat.requestPermissions(this, new String[]{
                    READ_EXTERNAL_STORAGE,
                    READ_PHONE_STATE
            }, 101);
        }
    }

    /**
     * True only when both are granted; denying phone state alone, for example, returns false and
     * keeps the user on this screen.
     */
    private boolean checkPermission(){
        int result = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);

        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101:
                // grantResults is ignored and the live state is checked again, so granting only
                // one of the two still counts as not accepted.
                boolean accepted = checkPermission();
                if (accepted) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    startActivity(new Intent(permission.this, MainActivity.class));
                    finish();
                } else {
                    // On denial the request is made again straight away.
                    requestPermission();
                }
                break;
            default:
                // Any other request code gets the default handling.
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }
    }

}
