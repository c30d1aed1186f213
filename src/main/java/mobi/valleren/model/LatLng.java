package mobi.valleren.model;

import android.location.Location;

/**
 * A latitude/longitude pair. toString() is the "lat,lng" text sent to the prediction service and
 * the key its response is looked up by; fromString() reads it back.
 */
public class LatLng {
	private final double lat;
	private final double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public static LatLng fromLocation(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static LatLng fromString(String s) {
		String[] parts = s.split(",");
		return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
	}

	public double lat() {
		return lat;
	}

	public double lng() {
		return lng;
	}

	@Override
	public String toString() {
		return lat + "," + lng;
	}
}
