/*
 * Opened by the card's error screen ("Open WELUX Bot"). It builds no card, so a card that cannot
 * be drawn cannot loop back here; it hands over to the app's own chat window and closes.
 */
package com.calvatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** WELUX Bot's chat window, reached without the assistant card. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        startActivity(new Intent(this, WeluxAppActivity.class));
        finish();
    }
}
