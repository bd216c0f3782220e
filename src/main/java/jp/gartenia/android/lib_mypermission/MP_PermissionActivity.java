/*
 * Runs a step-by-step screen that walks the user through granting the special and runtime
 * permissions chosen by the launching Intent's boolean extras. onCreate reads those extras and
 * either shows the layout or, when PermissionHelper reports that nothing is missing, starts the
 * class named by "class_name" and finishes. onResume repeats that check each time the user
 * returns; while permissions are still missing, it calls setupViews to number the requested rows
 * and make only the first missing one clickable. Each click handler restarts
 * MP_PermissionAutobackService with an extra naming the permission, then opens the matching
 * settings page or runtime dialog. Overlay grants are also tracked through an AppOpsManager
 * listener that writes PermissionHelper's static overlayGranted flag and time, and the "mp"
 * preferences remember which runtime permissions were already requested once.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

import permission.PermissionHelper;

/**
 * Must be started with an Intent carrying the extras read in onCreate; any permission whose
 * boolean extra is absent defaults to false, and its row is hidden.
 */
public class MP_PermissionActivity extends AppCompatActivity {
    /**
     * Built by showAccessDialog and kept as a field so that the button listeners, attached after
     * show(), can dismiss it.
     */
    AlertDialog dialog;
    /**
     * One flag per permission row, copied from the launching Intent's boolean extras. False hides
     * the row, leaves it out of the numbering and is passed as false to
     * PermissionHelper.isPermissionNeeded.
     */
    boolean overlayRequested = false, usageRequested = false, systemRequested = false, accessRequested = false;
    /**
     * Same role as the flags above, for the four runtime and storage rows laid out as rows 6 to 9.
     */
    boolean storageRequested = false, locationRequested = false, bluetoothRequested = false, manageStorageRequested = false;

    /**
     * Row descriptions read from the "*_desc" extras. accessDialogMessage is the body text of the
     * dialog shown before the access settings are opened. getStringExtra returns null for a
     * missing extra, so these may be null after onCreate despite the empty-string initialisers.
     */
    String overlayMessage = "", usageMessage = "", systemMessage = "", accessMessage = "", accessDialogMessage = "";

    /**
     * Descriptions for the storage, location, bluetooth and manage-storage rows, filled the same
     * way in onCreate.
     */
    String storageMessage = "", locationMessage = "", bluetoothMessage = "", manageStorageMessage = "";
    /**
     * Handle to the "mp" preferences file, opened in onCreate. It holds the "*_syokaizumi" flags
     * that switch the runtime-permission handlers from requesting the permission to opening the
     * app details page.
     */
    private SharedPreferences prefs = null;

    /**
     * Created by the first overlay request that finds the permission missing, then registered with
     * appOpsManager. Once set it stays non-null, so later requests on this instance do not
     * register a second listener.
     */
    private AppOpsManager.OnOpChangedListener opChangedListener = null;
    /**
     * Body text view of the access dialog, rebound each time showAccessDialog inflates a new
     * layout.
     */
    TextView accessText;

    /**
     * Obtained in requestOverlayPermission together with the listener; onOpChanged uses it to
     * unregister that listener.
     */
    AppOpsManager appOpsManager;

    /**
     * One Lottie animation per row. setupViews plays only the active row's animation and makes the
     * rest INVISIBLE, so they keep their space in the layout.
     */
    LottieAnimationView accessAnim, overlayAnim, usageAnim, systemAnim, storageAnim, locationAnim, bluetoothAnim, manageStorageAnim;
    /**
     * Clickable row containers. A row is set to GONE when not requested and is enabled only while
     * it is the active step.
     */
    LinearLayout accessRipple, overlayRipple, usageRipple, systemRipple, storageRipple, locationRipple, bluetoothRipple, manageStorageRipple;
    /**
     * Row titles, bound in setupViews; their text comes from the layout, not from the Intent.
     */
    TextView accessTitle, overlayTitle, usageTitle, systemTitle, storageTitle, locationTitle, bluetoothTitle, manageStorageTitle;
    /**
     * Row description views, filled from the matching "*_desc" message fields on every setupViews
     * call.
     */
    TextView accessDesc, overlayDesc, usageDesc, systemDesc, storageDesc, locationDesc, bluetoothDesc, manageStorageDesc;
    /**
     * Step number badges. The active one gets mp_textColor with mp_rounded_textview; the others
     * get mp_textColor16 with mp_rounded_textview2.
     */
    TextView accessStepText, overlayStepText, usageStepText, systemStepText, storageStepText, locationStepText, bluetoothStepText, manageStorageStepText;

    /**
     * Read from "access_package"; passed to PermissionHelper's access check and
     * openAccessSettings, and forwarded to the service.
     */
    String accessPackage = "";

    /**
     * Buttons of the access dialog, reassigned on each showAccessDialog call.
     */
    Button okButton, cancelButton;

    /**
     * Value of the "class_name" extra from the most recent onCreate; it may be null when the extra
     * is absent.
     */
    static String redirectClassName = "";
    /**
     * Static, so it outlives this instance. It is only overwritten when a non-empty name loads
     * successfully, so a later launch without "class_name" reuses the class loaded before.
     */
    static Class<?> redirectClass;
    /**
     * Wall-clock time of the last redirect. Because it is static, the redirect paths in onCreate
     * and onResume, and other instances, share one 100 ms window in which only the first redirect
     * starts the target.
     */
    static long lastRedirectTime = 0;

    /**
     * Binds the row views and rebuilds the whole step state from scratch. onResume calls it on
     * every return, so a permission granted in settings moves the highlight to the next missing
     * row. Requires setContentView(R.layout.mp_activity_permission), which onCreate runs only when
     * a permission is needed.
     */
    void setupViews() {
        // Layout rows 1 to 4 hold overlay, usage, system and access. Rows 6 to 9 hold storage,
        // location, bluetooth and manage-storage.
        overlayRipple = findViewById(R.id.ripple1);
        overlayStepText = findViewById(R.id.text1);
        overlayAnim = findViewById(R.id.anim1);

        usageRipple = findViewById(R.id.ripple2);
        usageStepText = findViewById(R.id.text2);
        usageAnim = findViewById(R.id.anim2);

        systemRipple = findViewById(R.id.ripple3);
        systemStepText = findViewById(R.id.text3);
        systemAnim = findViewById(R.id.anim3);

        accessRipple = findViewById(R.id.ripple4);
        accessStepText = findViewById(R.id.text4);
        accessAnim = findViewById(R.id.anim4);

        overlayTitle = findViewById(R.id.text1_title);
        usageTitle = findViewById(R.id.text2_title);
        systemTitle = findViewById(R.id.text3_title);
        accessTitle = findViewById(R.id.text4_title);

        overlayDesc = findViewById(R.id.text1_setsumei);
        usageDesc = findViewById(R.id.text2_setsumei);
        systemDesc = findViewById(R.id.text3_setsumei);
        accessDesc = findViewById(R.id.text4_setsumei);

        // Descriptions are reapplied on each call, so they always reflect the launching Intent's
        // extras.
        overlayDesc.setText(overlayMessage);
        usageDesc.setText(usageMessage);
        systemDesc.setText(systemMessage);
        accessDesc.setText(accessMessage);

        // Storage row views, bound the same way as rows 1 to 4.
        storageRipple = findViewById(R.id.ripple6);
        storageStepText = findViewById(R.id.text6);
        storageAnim = findViewById(R.id.anim6);

        storageTitle = findViewById(R.id.text6_title);
        storageDesc = findViewById(R.id.text6_setsumei);
        storageDesc.setText(storageMessage);

        // Location row views.
        locationRipple = findViewById(R.id.ripple7);
        locationStepText = findViewById(R.id.text7);
        locationAnim = findViewById(R.id.anim7);

        locationTitle = findViewById(R.id.text7_title);
        locationDesc = findViewById(R.id.text7_setsumei);
        locationDesc.setText(locationMessage);

        // Bluetooth row views.
        bluetoothRipple = findViewById(R.id.ripple8);
        bluetoothStepText = findViewById(R.id.text8);
        bluetoothAnim = findViewById(R.id.anim8);

        bluetoothTitle = findViewById(R.id.text8_title);
        bluetoothDesc = findViewById(R.id.text8_setsumei);
        bluetoothDesc.setText(bluetoothMessage);

        // Manage-storage row views.
        manageStorageRipple = findViewById(R.id.ripple9);
        manageStorageStepText = findViewById(R.id.text9);
        manageStorageAnim = findViewById(R.id.anim9);

        manageStorageTitle = findViewById(R.id.text9_title);
        manageStorageDesc = findViewById(R.id.text9_setsumei);
        manageStorageDesc.setText(manageStorageMessage);

        // Unrequested rows use GONE rather than INVISIBLE, so they neither show nor leave a gap in
        // the list.
        if (!overlayRequested) {
            overlayRipple.setVisibility(View.GONE);
        }
        if (!usageRequested) {
            usageRipple.setVisibility(View.GONE);
        }
        if (!systemRequested) {
            systemRipple.setVisibility(View.GONE);
        }
        if (!accessRequested) {
            accessRipple.setVisibility(View.GONE);
        }
        if (!storageRequested) {
            storageRipple.setVisibility(View.GONE);
        }
        if (!locationRequested) {
            locationRipple.setVisibility(View.GONE);
        }
        if (!bluetoothRequested) {
            bluetoothRipple.setVisibility(View.GONE);
        }
        if (!manageStorageRequested) {
            manageStorageRipple.setVisibility(View.GONE);
        }

        // Step numbers count only requested rows, in this order. Access is numbered last even
        // though its views are row 4 in the layout. Example: with overlay, storage and access
        // requested, overlay gets 1, storage 2 and access 3.
        int orderNumber = 1;

        // Each requested row takes the current number and advances it for the next requested row.
        if (overlayRequested) {
            overlayStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        if (usageRequested) {
            usageStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        if (systemRequested) {
            systemStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        if (storageRequested) {
            storageStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        if (locationRequested) {
            locationStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        if (bluetoothRequested) {
            bluetoothStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        if (manageStorageRequested) {
            manageStorageStepText.setText(String.valueOf(orderNumber));
            orderNumber += 1;
        }
        // No increment here, because access is the last row to be numbered.
        if (accessRequested) {
            accessStepText.setText(String.valueOf(orderNumber));
        }

        // Only the first missing permission is active; the other steps are dimmed and disabled.
        if (overlayRequested && !PermissionHelper.hasOverlayPermission(MP_PermissionActivity.this) && (!PermissionHelper.overlayGranted || PermissionHelper.overlayGrantedTime + 20000 < System.currentTimeMillis())) {
            // This branch also requires that onOpChanged recorded no grant in the last 20000 ms.
            // Example: after a grant recorded at t=1,000,000 ms, the test at t=1,015,000 is
            // 1,020,000 < 1,015,000, which is false, so the overlay row is skipped and the next
            // missing permission becomes active. At t=1,025,000 the test is true, and overlay is
            // active again if hasOverlayPermission still reports false.
            overlayAnim.setVisibility(View.VISIBLE);
            overlayAnim.playAnimation();

            // All other animations are hidden, so only one row animates however many rows are
            // requested.
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            // Only the active row gets setEnabled(true) together with a fresh click listener.
            // Listeners attached by earlier calls stay on the other rows, but those rows are
            // disabled and do not deliver clicks.
            overlayRipple.setEnabled(true);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            // Dimmed rows include unrequested ones; those are GONE already, so styling them has no
            // visible effect.
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // setOnClickListener replaces any listener this row had from an earlier call.
            overlayRipple.setOnClickListener(view -> onOverlayClicked(view));
        } else if (usageRequested && !PermissionHelper.hasUsagePermission(MP_PermissionActivity.this)) {
            // Reached when overlay is not requested, is already granted, or falls inside the 20000
            // ms window. Each later branch repeats the same pattern: play its own animation, hide
            // the others, enable its own row and dim the rest.
            usageAnim.setVisibility(View.VISIBLE);
            usageAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            usageRipple.setEnabled(true);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // Usage clicks go straight to onUsageClicked, which opens the general usage access
            // list.
            usageRipple.setOnClickListener(view -> onUsageClicked(view));
        } else if (systemRequested && !PermissionHelper.hasWriteSettingsPermission(MP_PermissionActivity.this)) {
            // Active when overlay and usage are settled and PermissionHelper reports
            // write-settings missing.
            systemAnim.setVisibility(View.VISIBLE);
            systemAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            systemRipple.setEnabled(true);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // The row listener opens the write-settings page for this package.
            systemRipple.setOnClickListener(view -> onSystemClicked(view));
        } else if (storageRequested && !PermissionHelper.hasStoragePermission(MP_PermissionActivity.this)) {
            // Storage is checked only after overlay, usage and system, so its runtime dialog is
            // offered only once those are settled.
            storageAnim.setVisibility(View.VISIBLE);
            storageAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            storageRipple.setEnabled(true);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // onStorageClicked decides between the runtime dialog and the app details page.
            storageRipple.setOnClickListener(view -> onStorageClicked(view));
        } else if (locationRequested && !PermissionHelper.hasLocationPermission(MP_PermissionActivity.this)) {
            // Location is offered once every earlier requested row is settled.
            locationAnim.setVisibility(View.VISIBLE);
            locationAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            locationRipple.setEnabled(true);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // Same handler pattern as storage, with the location permission and its own key.
            locationRipple.setOnClickListener(view -> onLocationClicked(view));
        } else if (bluetoothRequested && !PermissionHelper.hasBluetoothPermission(MP_PermissionActivity.this)) {
            // Bluetooth becomes active after location and before manage-storage.
            bluetoothAnim.setVisibility(View.VISIBLE);
            bluetoothAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            bluetoothRipple.setEnabled(true);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // Handled like storage and location, with BLUETOOTH_CONNECT and its own key.
            bluetoothRipple.setOnClickListener(view -> onBluetoothClicked(view));
        } else if (manageStorageRequested && !PermissionHelper.hasManageStoragePermission(MP_PermissionActivity.this)) {
            // Manage-storage is the last row before access in this chain.
            manageStorageAnim.setVisibility(View.VISIBLE);
            manageStorageAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);

            manageStorageRipple.setEnabled(true);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRipple.setEnabled(false);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // The handler always opens the all-files settings page, since this row has no runtime
            // dialog path.
            manageStorageRipple.setOnClickListener(view -> onManageStorageClicked(view));
        } else if (accessRequested && !PermissionHelper.hasAccessPermission(MP_PermissionActivity.this, accessPackage)) {
            // Access is tested last, so it becomes active only after every other requested
            // permission is in place. If no branch matches, the animations and enabled states from
            // the previous call are left as they were.
            accessAnim.setVisibility(View.VISIBLE);
            accessAnim.playAnimation();

            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);

            accessRipple.setEnabled(true);
            accessStepText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            accessStepText.setBackgroundResource(R.drawable.mp_rounded_textview);

            overlayRipple.setEnabled(false);
            overlayStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            overlayStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRipple.setEnabled(false);
            usageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            usageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRipple.setEnabled(false);
            systemStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            systemStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRipple.setEnabled(false);
            storageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            storageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRipple.setEnabled(false);
            locationStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            locationStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            bluetoothRipple.setEnabled(false);
            bluetoothStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            bluetoothStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);
            manageStorageRipple.setEnabled(false);
            manageStorageStepText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            manageStorageStepText.setBackgroundResource(R.drawable.mp_rounded_textview2);

            // Access clicks open a confirmation dialog first instead of going straight to
            // settings.
            accessRipple.setOnClickListener(view -> onAccessClicked(view));
        }
    }

    /**
     * requestOverlayPermission is public and also handles the case where the permission is already
     * granted.
     */
    private void onOverlayClicked(View view) {
        requestOverlayPermission();
    }

    // Flips the cached overlay state on each change of our own overlay op; once granted, records the time and stops watching.
    private void onOpChanged(String op, String pkg) {
        // Only the overlay op for this app's own package counts; other packages and ops are
        // ignored. requestOverlayPermission sets the flag to false just before opening settings,
        // so the first matching change flips it to true.
        if ((getPackageName().equals(pkg)) && (("android:system_alert_window".equals(op)))) {
            PermissionHelper.overlayGranted = !PermissionHelper.overlayGranted;
            if (PermissionHelper.overlayGranted) {
                // This timestamp feeds the 20000 ms window in setupViews, which skips the overlay
                // row right after a grant.
                PermissionHelper.overlayGrantedTime = System.currentTimeMillis();
                // The listener is removed after the first recorded grant. opChangedListener stays
                // non-null, so this instance does not register it again.
                appOpsManager.stopWatchingMode(opChangedListener);
            }
        }
    }

    /**
     * When overlay is already granted, only the shared flag is set and nothing is opened.
     * Otherwise it watches the op, restarts MP_PermissionAutobackService with "overlay" and opens
     * this package's overlay settings page. Each step has its own try/catch, so a failure in one
     * still lets the later ones run, and the outer catch keeps exceptions from reaching the click
     * handler.
     */
    public void requestOverlayPermission() {
        try {
            if (PermissionHelper.hasOverlayPermission(MP_PermissionActivity.this)) {
                PermissionHelper.overlayGranted = true;
            } else {
                if (opChangedListener == null) {
                    // The op is watched with no package filter; onOpChanged itself checks the
                    // package name and the op string.
                    appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    PermissionHelper.overlayGranted = PermissionHelper.hasOverlayPermission(MP_PermissionActivity.this);
                    opChangedListener = (op, pkg) -> onOpChanged(op, pkg);
                    appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
                }
                // Reset to false just before opening settings, so that the toggle in onOpChanged
                // turns the next change into a recorded grant.
                PermissionHelper.overlayGranted = false;
                try {
                    // Stopping first means the service is started fresh with only the "overlay"
                    // extra, whatever an earlier click started it with.
                    stopService(new Intent(this, MP_PermissionAutobackService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    Intent intent = new Intent(this, MP_PermissionAutobackService.class);
                    // The boolean extra names the permission being granted; each click handler
                    // sets its own key here.
                    intent.putExtra("overlay", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // NEW_TASK with CLEAR_TASK opens the settings page in its own task, with any
                    // earlier activities in that task cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Reads the request from the Intent and decides once whether to show the layout or to redirect
     * and finish. Views are bound later, in onResume, which runs right after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_MULTI_PROCESS asks the framework to reload the file if another process changed it.
        // onRequestPermissionsResult reopens the same file with the same mode.
        prefs = getSharedPreferences("mp", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        Intent intent = getIntent();
        if (intent != null) {
            // Boolean extras default to false, so a caller enables a row only by setting its extra
            // to true.
            overlayRequested = intent.getBooleanExtra("overlay", false);
            overlayMessage = intent.getStringExtra("overlay_desc");

            usageRequested = intent.getBooleanExtra("usage", false);
            usageMessage = intent.getStringExtra("usage_desc");

            systemRequested = intent.getBooleanExtra("system", false);
            systemMessage = intent.getStringExtra("system_desc");

            accessRequested = intent.getBooleanExtra("access", false);
            accessMessage = intent.getStringExtra("access_desc");
            accessDialogMessage = intent.getStringExtra("access_desc_dialog");
            // With no "access_package" extra this is null, and that null is what
            // PermissionHelper's access calls receive.
            accessPackage = intent.getStringExtra("access_package");


            storageRequested = intent.getBooleanExtra("storage", false);
            storageMessage = intent.getStringExtra("storage_desc");

            locationRequested = intent.getBooleanExtra("location", false);
            locationMessage = intent.getStringExtra("location_desc");

            bluetoothRequested = intent.getBooleanExtra("bluetooth", false);
            bluetoothMessage = intent.getStringExtra("bluetooth_desc");

            manageStorageRequested = intent.getBooleanExtra("manage_external_storage", false);
            manageStorageMessage = intent.getStringExtra("manage_external_storage_desc");

            // A missing or empty "class_name" skips loading. A ClassNotFoundException is printed
            // and also leaves redirectClass unchanged from any earlier launch.
            redirectClassName = intent.getStringExtra("class_name");
            if (redirectClassName != null && !redirectClassName.equals("")) {
                try {
                    redirectClass = Class.forName(redirectClassName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // With no Intent, every requested flag keeps its false initialiser.
            finish();
        }

        // Passes all eight flags plus accessPackage to PermissionHelper. The layout is set only in
        // this branch, and setupViews, run from onResume, depends on it.
        if (PermissionHelper.isPermissionNeeded(MP_PermissionActivity.this, overlayRequested, usageRequested, systemRequested, storageRequested, locationRequested, bluetoothRequested, manageStorageRequested, accessRequested, accessPackage)) {
            setContentView(R.layout.mp_activity_permission);
        } else {
            // Example of the 100 ms window: a redirect at t=5,000 ms sets lastRedirectTime to
            // 5,000. A check at t=5,040 finds 5,000 < 4,940 false and only finishes; a check at
            // t=5,200 finds 5,000 < 5,100 true and redirects again.
            if(lastRedirectTime < (System.currentTimeMillis() - 100)){
                lastRedirectTime = System.currentTimeMillis();
                if (redirectClass != null) {
                    // The target starts in a new task. This activity finishes right after, whether
                    // or not a target class was loaded.
                    Intent intent1 = new Intent(this, redirectClass);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }
            }
            finish();
        }
    }

    /**
     * Restarts MP_PermissionAutobackService with "usage", then opens the usage access settings
     * list, which takes no package data.
     */
    private void onUsageClicked(View view) {
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(this, MP_PermissionAutobackService.class);
            intent.putExtra("usage", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Restarts the service with "system" and opens the write-settings page for this package
     * through the "package:" data URI.
     */
    private void onSystemClicked(View view) {
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(this, MP_PermissionAutobackService.class);
            intent.putExtra("system", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Before any request the "storage_syokaizumi" key is false, so the first click shows the
     * runtime dialog with request code 100. Once onRequestPermissionsResult has stored the key, a
     * click opens the app details page, unless shouldShowRequestPermissionRationale is true, in
     * which case the dialog is requested again.
     */
    private void onStorageClicked(View view) {
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(this, MP_PermissionAutobackService.class);
            intent.putExtra("storage", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // shouldShowRequestPermissionRationale returns false after a denial once the system no
        // longer offers the prompt. In that state the runtime dialog does not appear, so the app
        // details page is used instead.
        if ((prefs.getBoolean("storage_syokaizumi", false)) && (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            try {
                // Request code 100 is what onRequestPermissionsResult matches to store
                // "storage_syokaizumi". Whether the permission was granted is picked up by
                // onResume's next check after the dialog closes.
                androidx.core.app.ActivityCompat.requestPermissions(MP_PermissionActivity.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        100);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Same flow as onStorageClicked, for ACCESS_FINE_LOCATION, with key "location_syokaizumi" and
     * request code 101.
     */
    private void onLocationClicked(View view) {
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(this, MP_PermissionAutobackService.class);
            intent.putExtra("location", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        if ((prefs.getBoolean("location_syokaizumi", false)) && (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            try {
                androidx.core.app.ActivityCompat.requestPermissions(MP_PermissionActivity.this,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                        101);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Same flow as onStorageClicked, for BLUETOOTH_CONNECT, with key "bluetooth_syokaizumi" and
     * request code 102.
     */
    private void onBluetoothClicked(View view) {
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(this, MP_PermissionAutobackService.class);
            intent.putExtra("bluetooth", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        if ((prefs.getBoolean("bluetooth_syokaizumi", false)) && (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity.this, Manifest.permission.BLUETOOTH_CONNECT))) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            try {
                androidx.core.app.ActivityCompat.requestPermissions(MP_PermissionActivity.this,
                        new String[]{"android.permission.BLUETOOTH_CONNECT"},
                        102);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * All-files access is granted only through its settings page, so this always opens that page
     * for this package after restarting the service with "manage_external_storage".
     */
    private void onManageStorageClicked(View view) {
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(this, MP_PermissionAutobackService.class);
            intent.putExtra("manage_external_storage", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Records only that a request was made for the matching row; grantResults is not read and
     * unknown request codes are ignored. apply() writes asynchronously, and the next click on that
     * row reads the key to choose between asking again and opening the app details page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            prefs = getSharedPreferences("mp", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("storage_syokaizumi", true);
            editor.apply();
        } else if (requestCode == 101) {
            prefs = getSharedPreferences("mp", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("location_syokaizumi", true);
            editor.apply();
        } else if (requestCode == 102) {
            prefs = getSharedPreferences("mp", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("bluetooth_syokaizumi", true);
            editor.apply();
        }
    }

    /**
     * Runs after onCreate and on every return from settings or a permission dialog. The service is
     * stopped first, so it does not keep running while this screen is in front. Then the same
     * check as onCreate either refreshes the steps or redirects and finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            stopService(new Intent(this, MP_PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Rechecked on each resume, so returning with the last missing permission granted sends
        // the user on to the redirect target.
        if (PermissionHelper.isPermissionNeeded(MP_PermissionActivity.this, overlayRequested, usageRequested, systemRequested, storageRequested, locationRequested, bluetoothRequested, manageStorageRequested, accessRequested, accessPackage)) {
            setupViews();
        } else {
            if(lastRedirectTime < (System.currentTimeMillis() - 100)){
                lastRedirectTime = System.currentTimeMillis();
                if (redirectClass != null) {
                    Intent intent1 = new Intent(this, redirectClass);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a confirmation dialog from mp_access_dialog containing accessDialogMessage. OK
     * restarts MP_PermissionAutobackService with "access" and accessPackage, then calls
     * PermissionHelper.openAccessSettings. Cancel only dismisses the dialog, leaving the row
     * active for another try.
     */
    void showAccessDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.mp_access_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        okButton = view.findViewById(R.id.ok_btn);
        cancelButton = view.findViewById(R.id.cancel_btn);
        accessText = view.findViewById(R.id.access_text);
        accessText.setText(accessDialogMessage);
        builder.setView(view);
        dialog = builder.create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // drawn. The window is available here because create() has already run.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Cancelable, so the back key dismisses it the same way as Cancel.
        dialog.setCancelable(true);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before leaving the screen, so the dialog is not left attached when
                // settings open.
                dialog.dismiss();

                try {
                    stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    Intent intent = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
                    intent.putExtra("access", true);
                    // accessPackage is forwarded so the service gets the same target that
                    // openAccessSettings receives below.
                    intent.putExtra("access_package", accessPackage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                PermissionHelper.openAccessSettings(MP_PermissionActivity.this, accessPackage);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing changes nothing else; the access row stays enabled and clickable.
                dialog.dismiss();
            }
        });
    }

    /**
     * Unlike the other rows, access goes through a confirmation dialog before any service or
     * settings call.
     */
    private void onAccessClicked(View view) {
        showAccessDialog(MP_PermissionActivity.this);
    }
}
