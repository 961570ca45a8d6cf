/*
 * Shows a dialog that gets one location fix from Google Play services fused location and hands it
 * to a GpsUpdateListener. Each time the dialog is shown, onStart calls start, which checks the
 * location permission, builds a GoogleApiClient and connects. onConnected then checks the device
 * location settings and, if location is usable, asks for a single high-accuracy update and arms a
 * timeout. The first non-null fix goes to the listener, after which stop removes the updates and
 * disconnects the client and the dialog is dismissed. Timeout, settings and connection failures
 * instead show a status message or an alert, and onStop calls stop so closing the dialog also
 * releases any client.
 */
package com.jalnorel.core.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalnorel.core.R;

public class GpsDialog extends AlertDialog implements DialogInterface.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GpsDialog";

    private Activity activity;
    private View contentView;
    private GpsUpdateListener listener;
    private Location location;
    /**
     * Set true by showFindMyLocation once updates are requested and cleared by stop; start uses it
     * to tear down a running request before it builds a new client.
     */
    private boolean gettingLocation = false;
    /**
     * Milliseconds between requesting updates and the timeout firing, so 15000 means 15 s.
     */
    private int timeoutDuration = 15000;

    private GoogleApiClient googleClient;
    private Handler timeoutHandler;
    /**
     * Posted on timeoutHandler once updates are requested; it swaps the spinner for a close icon
     * and stops the request, but leaves the dialog open so the message stays visible until the
     * user cancels.
     */
    private Runnable timeout = new Runnable() {
        public void run() {
            setStatus("The GPS on this device is off or cannot obtain a signal. Please ensure that Location Services are enabled and that you have a clear signal and then try again.");
            setStatusIcon(R.drawable.ic_menu_close);
            stop();
        }
    };
    /**
     * A fix ends the request only when it is non-null and a GpsUpdateListener is set; otherwise it
     * is dropped, and since the request asks for one update, the timeout is what ends the wait.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null && GpsDialog.this.listener != null) {
                GpsDialog.this.listener.OnGpsUpdate(location);
                stop();
                GpsDialog.this.dismiss();
            }
        }
    };


    /**
     * Request code for startResolutionForResult, so the activity's onActivityResult receives the
     * location-settings dialog result under this code.
     */
    public static final int MAP_LIVE_RESOLUTION = 9200;

    /**
     * The layout must be inflated before setStatus, which looks up the message view inside
     * contentView; the Cancel button routes to onClick, and AlertDialog dismisses itself after a
     * button click.
     */
    public GpsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setIcon(0);
        setButton(AlertDialog.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel), this);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.progress_dialog, null);
        setView(contentView);
        setTitle(R.string.gps_dialog_title);
        setStatus(activity.getText(R.string.gps_dialog_status));
    }

    public void setGpsUpdateListener(GpsUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Status text and icon are reset on every show so a reshown dialog does not keep an earlier
     * error, and the screen is kept on while waiting for a fix.
     */
    @Override
    public void onStart() {
        super.onStart();
        setStatus(activity.getText(R.string.gps_dialog_status));
        setStatusIcon(0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stop();
    }

    /**
     * Either fine or coarse permission is enough; with neither, an alert is shown and no client is
     * created. The result arrives later through onConnected or onConnectionFailed.
     */
    public void start() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage("Permission to access Location Services has not been granted. Please check app permissions and grant the \"Location\" permission.")
                    .setPositiveButton(android.R.string.ok, null).show();

            return;
        }

        // Disconnects an earlier run's client first so two clients are not delivering updates at
        // once.
        if (gettingLocation)// if already running
            stop();

        googleClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleClient.connect();
    }

    /**
     * The request is high accuracy with a single update (interval 5 s, fastest 1 s); the success
     * and failure callbacks below both use googleClient, so it must still be connected when they
     * run.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // Create the location request
        final LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000)
                .setFastestInterval(1000)
                .setNumUpdates(1);

        // Create the settings request for the location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

        // Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(getContext());

        settingsClient.checkLocationSettings(builder.build()).addOnSuccessListener(
                new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        LocationSettingsStates states = locationSettingsResponse.getLocationSettingsStates();
                        // Registers locationListener, switches the message and only then starts
                        // the timeout, so time spent on the settings check is not counted against
                        // the 15 s.
                        if (states.isLocationUsable()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, locationListener);

                            showFindMyLocation();

                            // Tasks listeners added without an executor run on the main thread, so
                            // the timeout is posted to the main looper where it can update the
                            // views.
                            timeoutHandler = new Handler(Looper.myLooper());
                            timeoutHandler.postDelayed(timeout, timeoutDuration);
                        } else {
                            new android.support.v7.app.AlertDialog.Builder(getContext())
                                    .setTitle(android.R.string.dialog_alert_title)
                                    .setMessage("Could not access Location Services and the issue could not be resolved automatically.\n\nPlease check that you have Location Services enabled and that you have granted this app the Location permission.")
                                    .setPositiveButton(android.R.string.ok, null).show();

                            // Dismissing triggers onStop, which calls stop and disconnects the
                            // client.
                            dismiss();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // RESOLUTION_REQUIRED opens the system settings dialog on the activity,
                // SETTINGS_CHANGE_UNAVAILABLE shows an alert and other codes show nothing; the
                // dialog is dismissed in every case, so it must be shown again to retry after
                // settings change.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(GpsDialog.this.activity, MAP_LIVE_RESOLUTION);
                        } catch (IntentSender.SendIntentException sie) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        new android.support.v7.app.AlertDialog.Builder(getContext())
                                .setTitle(android.R.string.dialog_alert_title)
                                .setMessage("Could not access Location Services and the issue could not be resolved automatically.\n\nPlease check that you have Location Services enabled and that you have granted this app the Location permission.")
                                .setPositiveButton(android.R.string.ok, null).show();
                        break;
                }
                dismiss();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Reports the error text in the dialog and to the listener and shows the close icon; no
     * timeout is pending here because updates were never requested, so the dialog stays until
     * cancelled.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        setStatus("Error: " + connectionResult.getErrorMessage());

        if (listener != null)
            listener.OnGpsError(connectionResult.getErrorMessage());

        setStatusIcon(R.drawable.ic_menu_close);
    }

    private void showFindMyLocation() {
        gettingLocation = true;
        setStatus("Retrieving GPS coordinates");
    }

    /**
     * Safe to call more than once and before any client exists. Updates are removed only while
     * connected; the client is disconnected also while it is still connecting.
     */
    private void stop() {
        gettingLocation = false;

        // Removing the pending timeout keeps it from overwriting the status or calling stop after
        // a fix arrived or the dialog closed.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeout);

        if (googleClient != null && locationListener != null) {
            if (googleClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, locationListener);
            }
            googleClient.disconnect();

        }
    }

    /**
     * Takes a CharSequence so text from activity.getText keeps any styling.
     */
    private void setStatus(CharSequence text) {
        TextView textView = (TextView) contentView.findViewById(R.id.message);
        textView.setText(text);
    }

    /**
     * A positive resource id shows that icon in place of the spinner; 0 brings the spinner back,
     * which is how onStart restores the busy state.
     */
    private void setStatusIcon(int iconId) {
        ImageView icon = (ImageView) contentView.findViewById(R.id.icon);
        ProgressBar progress = (ProgressBar) contentView.findViewById(android.R.id.progress);
        if (iconId > 0) {
            icon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            icon.setImageResource(iconId);
        } else {
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OnGpsUpdate receives the fix from locationListener; OnGpsError is called only from
     * onConnectionFailed.
     */
    public interface GpsUpdateListener {
        void OnGpsUpdate(Location location);

        void OnGpsError(String errorMsg);
    }

    /**
     * Only positive and neutral clicks forward the location field; the constructor adds just a
     * negative button, so Cancel does nothing here beyond the default dismiss.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL) {
            if (listener != null && location != null)
                listener.OnGpsUpdate(location);
        }
    }
}
