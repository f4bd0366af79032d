/*
 * Reads a one-off device location for its caller: the constructor runs updateLocation at once,
 * which checks which providers are enabled, registers this object for updates and takes a
 * provider's last known fix. The network provider is tried first and GPS only if that gave no fix,
 * so the result may be stale. The listener callbacks are empty, so the stored location changes
 * only when updateLocation runs again. The registered updates stay active until stopUsingGps
 * removes them.
 */
package com.rallelio.sirent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class GpsTracker extends Service implements LocationListener {

    boolean gpsEnabled = false;

    boolean networkEnabled = false;

    // flag GPS status
    boolean canGetLocation = false;

    /**
     * Last fix read from getLastKnownLocation; it stays null when no provider has one, and
     * latitude and longitude then keep their default 0.0.
     */
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    // Store the context
    private final Context context;

    /**
     * Returns the fix it found, or null when no enabled provider had a last known location.
     * canGetLocation only reports whether at least one provider is enabled, so it can be true
     * while the result is null.
     */
    public Location updateLocation() {
        try {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off no updates are registered, and location keeps whatever an
            // earlier call stored.
            if (!gpsEnabled && !networkEnabled) {
                // no network provider is enabled
                this.canGetLocation = false;
            } else {
                this.canGetLocation = true;

                // First get location from Network Provider

                if (networkEnabled) {
                    // Asks for network updates at most every minute or 10 metres of movement;
                    // onLocationChanged ignores them, so the value used below comes only from the
                    // provider's cached last fix.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (gpsEnabled) {
                    //check if we have a valid location that was provided by the Network Provider if available, I.E. not using null
                    if (location == null) {
                        // GPS is consulted only when the network step left location null, which
                        // includes the network provider being disabled; a network fix, however
                        // old, wins over GPS.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        	// Any exception, such as a missing location permission or a call from a thread without
        	// a Looper, ends the lookup here, and location keeps whatever was set before the
        	// throw.
        	this.canGetLocation = false;
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * context must be assigned before updateLocation runs, because the lookup gets the
     * LocationManager through it rather than through this Service.
     */
    public GpsTracker(Context context) {
        this.context = context;
        this.updateLocation();
    }

    /**
     * Ends the location updates this tracker asked for
     */
    public void stopUsingGps() {
        // locationManager is null only if updateLocation threw before obtaining it; otherwise this
        // cancels every update request made with this listener.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * A function to check if the GPS is enabled
     */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // Re-reads the stored fix when there is one; without a fix it returns the last copied
        // value, which is 0.0 if none was ever obtained.
        if (location != null){
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null){
            longitude = location.getLongitude();
        }
        // return longitude
        return longitude;
    }


}
