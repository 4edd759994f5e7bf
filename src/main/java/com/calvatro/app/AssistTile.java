/*
 * A Quick Settings tile that shows the assistant's name and, when tapped, records the tap and
 * opens LuxActivity while collapsing the shade. On UPSIDE_DOWN_CAKE and later it passes an
 * immutable PendingIntent, and on older versions the plain intent. If either call throws, it logs
 * the error and tries a plain startActivity, ignoring any second failure.
 */
package com.calvatro.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

public class AssistTile extends TileService {

    private static final String TAG = "WELUXAssist";

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        tile.setLabel(getString(R.string.assistant_name));
        // The tile is always shown inactive: it only launches the assistant and holds no on or off
        // state.
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Intent launch = new Intent(this, LuxActivity.class);
        // NEW_TASK lets a service start an activity, since it has no task of its own. CLEAR_TOP
        // reuses an existing LuxActivity and clears anything above it.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        DeviceReport.remember(this, "tile", false, false, "");
        DeviceReport.assist(this, "assist-tile", "tile");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pending = PendingIntent.getActivity(this, 0, launch,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                startActivityAndCollapse(pending);
            } else {
                startActivityAndCollapse(launch);
            }
        } catch (Throwable e) {
            Log.w(TAG, "the tile could not open the assistant card", e);
            try {
                startActivity(launch);
            } catch (Throwable ignored) {
            }
        }
    }
}
