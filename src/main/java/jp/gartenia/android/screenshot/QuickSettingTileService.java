/*
 * Quick Settings tile that shows, and toggles, whether CaptureButtonService is running, checked by
 * name through ServiceUtils.isServiceRunning. The listening and tile-added callbacks only resync
 * the tile state. A click on an inactive tile opens Capture_shortcut, and a click on an active
 * tile starts NotifiCaptureFinishService. On a click the tile state is set before the started
 * component has done anything.
 */
package jp.gartenia.android.screenshot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

	@SuppressLint("NewApi")
	public void refreshTile() {
		try {
			// getQsTile can return null outside the tile's listening lifetime, so every update
			// checks for it.
			Tile tile = this.getQsTile();
			if (tile != null) {
				if (ServiceUtils.isServiceRunning(QuickSettingTileService.this.getApplicationContext(), "CaptureButtonService")) {
					tile.setState(Tile.STATE_ACTIVE);
				} else {
					tile.setState(Tile.STATE_INACTIVE);
				}
				tile.updateTile();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onStartListening() {
		refreshTile();
	}

	@Override
	public void onStopListening() {
		// Refreshing on stop as well leaves the tile matching the service state when the panel
		// closes.
		refreshTile();
	}

	@Override
	public void onTileAdded() {
		refreshTile();
	}

	@Override
	public void onTileRemoved() {
	}

	@SuppressLint({"StartActivityAndCollapseDeprecated", "NewApi"})
	@Override
	public void onClick() {
		try {
			Tile tile = this.getQsTile();
			if (tile != null) {
				// Not running: mark the tile active and open Capture_shortcut in a fresh task;
				// CLEAR_TASK drops any earlier task that activity had.
				if (!ServiceUtils.isServiceRunning(QuickSettingTileService.this.getApplicationContext(), "CaptureButtonService")) {
					tile.setState(Tile.STATE_ACTIVE);
					tile.updateTile();
					Intent shortcutIntent = new Intent(QuickSettingTileService.this.getApplicationContext(), Capture_shortcut.class);
					shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(shortcutIntent);
				} else {
					tile.setState(Tile.STATE_INACTIVE);
					tile.updateTile();
					Intent serviceIntent = new Intent(QuickSettingTileService.this.getApplicationContext(), NotifiCaptureFinishService.class);
					startService(serviceIntent);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Tile tile = getQsTile();
			if (tile != null) {
				if(ServiceUtils.isServiceRunning(getApplicationContext(), "CaptureButtonService")) {
					tile.setState(Tile.STATE_ACTIVE);
				} else {
					tile.setState(Tile.STATE_INACTIVE);
				}
				tile.updateTile();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		// stopSelf ends each explicit start once the tile has been resynced.
		stopSelf(); 
		return Service.START_STICKY;
	}
}
