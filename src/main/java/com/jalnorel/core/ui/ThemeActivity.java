package com.jalnorel.core.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A theme activity class to enable the application to use themes.
 *
 */
public class ThemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate; it is currently empty, so no theme is applied.
        initialiseTheme();
    }

    private void initialiseTheme() {
    }
}
