/*
 * Turns a latitude/longitude into a short place label for display. lookupLocation reverse-geocodes
 * a single address in the device locale, and formatAddress keeps at most two of locality,
 * sub-admin area and admin area. When geocoding fails or yields none of those fields, it falls
 * back to the coordinates rounded to three decimals in degree-minute form. Errors are logged
 * rather than thrown, so callers get a label instead of null.
 */
package mobi.valleren.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationUtil {

    private static final String TAG = "LocationUtil";

    public static String lookupLocation(Context context, LatLng location)  {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> addresses = null;
        try {
            // Only one result is requested, so only the first address is ever formatted.
            addresses = geocoder.getFromLocation(location.lat(), location.lng(), 1);
        } catch (IOException e) {
            // An I/O failure leaves addresses null, so the coordinate fallback below is used.
            Log.e(TAG, "IO Exception in getFromLocation() with " + location + ". " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // Catch invalid latitude or longitude values.
	        Crashlytics.logException(e);
            Log.e(TAG, "Illegal arguments " + location + " to address service", e);
        }

        String place = null;
        if (addresses != null && addresses.size() > 0) {
            place = formatAddress(addresses.get(0));
        }

        // formatAddress returns null when none of the three fields is present, so this branch also
        // covers a geocoded address with no usable fields.
        if (place == null) {
            Log.w(TAG, "No address for " + location);
            place = fmt(location.lat()) + ", " + fmt(location.lng());
            // Location.convert separates degrees and minutes with a colon; for example, 51.507
            // becomes "51:30.42" and then "51°30.42".
            place = place.replace(':', '\u00B0');
        }

        return place;
    }

    /**
     * Returns the lat or lng as a formatted, rounded string.
     */
    private static String fmt(double v) {
        // Rounds to three decimals before converting; for example, 51.50735 becomes 51507.35, then
        // 51507, then 51.507.
        return Location.convert(Math.round(1000 * v) / 1000d, Location.FORMAT_MINUTES);
    }

    private static String formatAddress(Address a) {
        ArrayList<String> address = new ArrayList<>();
        if (isPresent(a.getLocality())) {
            address.add(a.getLocality());
        }

        if (isPresent(a.getSubAdminArea())) {
            address.add(a.getSubAdminArea());
        }

        if (isPresent(a.getAdminArea())) {
            address.add(a.getAdminArea());
        }

        // Keeps the first two entries in the order they were added, so with all three present the
        // admin area is dropped.
        while (address.size() > 2) {
            address.remove(address.size() - 1);
        }

        String field = null;
        if (!address.isEmpty()) {
            // The format has one or two slots to match the list size, for example "Bath, Somerset"
            // or just "Bath".
            field = String.format((address.size() == 2) ? "%s, %s" : "%s", address.toArray());
        }
        return field;
    }

    private static boolean isPresent(String s) {
        // The literal text "(null)" counts as absent, the same as null or empty.
        return s != null && !s.isEmpty() && !s.equals("(null)");
    }
}
