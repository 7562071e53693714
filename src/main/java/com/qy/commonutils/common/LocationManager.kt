/*
 * Returns the device's last cached position and turns a position into a one-line street address.
 * getCurrentLocation checks the fine and coarse location permissions. It then asks the GPS
 * provider, and if that yields nothing the network provider, for its last known fix; it never
 * requests a fresh fix. getAddressFromLocation reverse-geocodes a given Location using the default
 * locale.
 */
package com.qy.commonutils.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale

class LocationManager(private val context: Context) {
    /**
     * The system location service, obtained once from the constructor's context;
     * getCurrentLocation uses it for both the provider checks and the lookups.
     */
    private val locationManager: android.location.LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    fun getCurrentLocation(): Location? {
        // 检查权限
        val hasFineLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // 如果没有任何位置权限，返回null
        if (!hasFineLocation && !hasCoarseLocation) {
            Log.d("LocationManager", "No location permission granted")
            return null
        }

        var location: Location? = null

        // 优先尝试GPS
        if (hasFineLocation && locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            try {
                location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                if (location != null) {
                    Log.d("LocationManager", "Got location from GPS")
                }
            } catch (e: SecurityException) {
                Log.d("LocationManager", "SecurityException when accessing GPS", e)
                // A SecurityException here returns null at once, so the network fallback is
                // skipped.
                return null
            }
        }

        // 如果GPS失败且至少有粗略定位权限，尝试网络定位
        if (location == null && (hasCoarseLocation || hasFineLocation) &&
            locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            try {
                location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                if (location != null) {
                    Log.d("LocationManager", "Got location from Network")
                }
            } catch (e: SecurityException) {
                Log.d("LocationManager", "SecurityException when accessing Network", e)
                return null
            }
        }

        Log.d("LocationManager", "Final location: $location")
        return location
    }

    fun getAddressFromLocation(
        location: Location,
        context: Context
    ): String? {
        // Uses the context argument, not the class field; the Geocoder lookup is synchronous and
        // blocks the caller until it returns.
        val geocoder = Geocoder(context, Locale.getDefault())
        var address: String? = null
        try {
            val addresses: List<Address>? =
                geocoder.getFromLocation(location.latitude, location.longitude, 1)
            // At most one result is requested, and only its first address line is returned; a null
            // or empty list, or any exception, leaves the result null.
            if (!addresses.isNullOrEmpty()) {
                val addr = addresses[0]
                address = addr.getAddressLine(0)
            }
        } catch (e: Exception) {
            Log.e("LocationManager", "Error fetching address", e)
        }
        return address
    }
}
