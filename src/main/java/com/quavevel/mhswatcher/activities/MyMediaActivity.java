/*
 * Entry screen for media browsing that takes the "password" extra from its launch intent, sets up
 * the toolbar with an up arrow and applies SimpleUtils.rotateScreen, and whose two click handlers
 * both open MyMediaFolderViewActivity with that password passed on.
 */
package com.quavevel.mhswatcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.utils.SimpleUtils;

public class MyMediaActivity extends AppCompatActivity {

    String mPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mymedia);
        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with at least the "password" extra or this line throws.
        mPassword = getIntent().getExtras().getString("password");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SimpleUtils.rotateScreen(this);
    }

    public void launchSDFolderView(View view) {

        Intent intent = new Intent(this, MyMediaFolderViewActivity.class);
        intent.putExtra("password", mPassword);
        startActivity(intent);
    }

    /**
     * Builds the same intent as launchSDFolderView, so the folder browser receives nothing that
     * tells the two buttons apart.
     */
    public void launchUsbFolderView(View view) {

        Intent intent = new Intent(this, MyMediaFolderViewActivity.class);
        intent.putExtra("password", mPassword);
        startActivity(intent);
    }
}
