package mobi.valleren.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prediction (the model) for a location corresponding to the forecast (API) model.
 * All values are available as properties of the Prediction object.
 */
public class Prediction {

	public enum Notify { LOUD, QUIET, CLEAR }

	static Notify notifyFromString(String s) {
		// Matching ignores case ("loud" gives LOUD) in any device locale. An unknown name throws
		// IllegalArgumentException, not JSONException.
		return Notify.valueOf(s.toUpperCase(Locale.ROOT));
	}

	static boolean jsonHasPrediction(JSONObject json) throws JSONException {
		// A missing "status" throws JSONException. Any value other than "ok" means there is no
		// prediction.
		return json.getString("status").equals("ok");
	}

	public static Prediction fromJson(JSONObject json) throws JSONException {
		// Only "summary" and "ttl" are optional; they default to "Rain coming" and 300 seconds.
		// Every other field is required and throws JSONException when missing.
		String summary = json.optString("summary", "Rain coming");
		int ttl = json.optInt("ttl", 300);
		String forecast = json.getJSONObject("forecast").getString("precis");
		Notify notify = notifyFromString(json.getString("notify"));

        // Process prediction
        JSONObject predictionJson = json.getJSONObject("prediction");

		String radarCode = predictionJson.getString("radar");

		// The service sends seconds since the epoch, so 1500000000 becomes 1500000000000 ms.
		Date timestamp = new Date(1000L * predictionJson.getLong("timestamp"));
		Date clocktime = new Date(1000L * predictionJson.getLong("clocktime"));
		// The result is unused. The call only makes a missing or non-array "events" throw
		// JSONException.
		predictionJson.getJSONArray("events");
		return new Prediction(json, radarCode, timestamp, clocktime, summary, forecast, notify, ttl);
	}


	private final JSONObject json;
	private final String radar;
	private final Date timestamp;
	private final Date clockTime;
	private final String summary;
	private final String forecast;
	private final Notify notify;
	private final int ttlSeconds;

	public Prediction(JSONObject json,
	                  String radarCode,
	                  Date time,
	                  Date clockTime,
	                  String summary,
	                  String forecast,
	                  Notify notify,
	                  int ttlSeconds) {
		this.json = json;
		this.radar = radarCode;
		this.timestamp = time;
		this.clockTime = clockTime;
		this.summary = summary;
		this.forecast = forecast;
		this.notify = notify;
		this.ttlSeconds = ttlSeconds;
	}

	/**
	 * The radar code for this prediction.
	 */
	public String radar() {
		return radar;
	}

	/**
	 * The prediction timestamp.
	 */
	public Date timestamp() {
		return timestamp;
	}

	/**
	 * The clock time reported with the prediction.
	 */
	public Date clockTime() {
		return clockTime;
	}

	/**
	 * Whether or not to sound an alarm.
	 */
	public Notify notification() { return notify; }

	/**
	 * The rain summary.
	 */
	public String summary() {
		return summary;
	}

	/**
	 * The forecast precis.
	 */
	public String forecast() {
		return forecast;
	}

	/**
	 * The prediction timestamp formatted as yyyyMMddHHmm.
	 */
	public String frame() {
		// Formatted in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		return sdf.format(timestamp);
	}

	/**
	 * The TTL for these results before the prediction is considered stale and
	 * must be requested again.
	 */
	public int ttlSeconds() {
		return ttlSeconds;
	}

	@Override
	public String toString() {
		// Returns the raw JSON for this location, not a formatted summary.
		return json.toString();
	}
}
