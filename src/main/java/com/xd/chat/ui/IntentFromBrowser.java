/*
 * Entered from a browser, it sets its layout only briefly, opens the permission screen and
 * finishes so it is not left on the back stack.
 */
package com.xd.chat.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.xd.chat.R;

public class IntentFromBrowser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_from_browser);
        startActivity(new Intent(IntentFromBrowser.this, permission.class));
        finish();
    }
}
