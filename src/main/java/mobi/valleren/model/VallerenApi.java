/*
 * Singleton client for the prediction service. requestPrediction calls doFetchPrediction, which
 * builds the request with serviceUrl and reads the body with readAll. It then wraps the JSON and a
 * geocoded place label into a PredictionBundle, saves the bundle through Storage and, when the
 * current location has a prediction, reports analytics through Instrumentation. Network and parse
 * errors are logged and turn into a null result instead of an exception. The peoplePropertiesSet
 * flag lives on INSTANCE, so the per-user properties are sent only on the first qualifying
 * prediction.
 */
package mobi.valleren.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import mobi.valleren.Instrumentation;
import mobi.valleren.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All communication with the prediction service goes through the VallerenApi class.
 */
public class VallerenApi {
	private static final String HOST = "api.forecast.example";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	/**
	 * The read timeout limits each blocking read, not the whole download.
	 */
	private static final int READ_TIMEOUT_MS = 15000;

	private static final String TAG = "VallerenApi";

	/**
	 * Becomes true once the radar and address user properties have been sent.
	 */
	private boolean peoplePropertiesSet = false;

	public static final VallerenApi INSTANCE = new VallerenApi();

	/**
	 * The private constructor leaves INSTANCE as the only way to reach this class.
	 */
	private VallerenApi() { }

	/**
	 * Returns null when the fetch fails; deviceClock is sent as the "notified" query parameter.
	 */
	public PredictionBundle requestPrediction(LatLng currentLocation,
	                                          long deviceClock,
	                                          String gcmToken,
	                                          Context context) {
		PredictionBundle predictionBundle = null;

        JSONObject prediction = doFetchPrediction(currentLocation, deviceClock, gcmToken);
		if (prediction != null) {
			Log.d(TAG, "Prediction response: " + prediction);
			// Geocoding happens only after a successful fetch; the null guard keeps the bundle's
			// address non-null.
			String place = LocationUtil.lookupLocation(context, currentLocation);
			if (place == null) {
				place = "";
			}

			predictionBundle = new PredictionBundle(currentLocation, place, prediction);
		}

		if (predictionBundle != null) {
			Prediction locationPrediction = predictionBundle.predictionForCurrentLocation();
			// The bundle is saved even when the current location's entry is missing or its status
			// is not "ok".
			Storage.saveLatestPredictions(predictionBundle, context);

			if (locationPrediction != null) {
				Instrumentation instrumentation = Instrumentation.instance();
				if (instrumentation == null) {
					Log.d(TAG, "Instrumentation is null");
					// Creates the instrumentation if it has not been set up yet.
					instrumentation = Instrumentation.initialise(context);
				}

				// "notified" is true only for a LOUD prediction.
				instrumentation.register(
					"lat",
					predictionBundle.currentLocation.lat(),
					"lng",
					predictionBundle.currentLocation.lng(),
					"frame",
					locationPrediction.frame(),
					"radar",
					locationPrediction.radar(),
					"notified",
					locationPrediction.notification() == Prediction.Notify.LOUD
				);

				// Guards the user properties so they are sent once.
				if (!peoplePropertiesSet) {
					Instrumentation.instance().people(
						"radar",
						locationPrediction.radar()
					);
					Instrumentation.instance().people(
						"address",
						predictionBundle.currentAddress
					);

					peoplePropertiesSet = true;
				}
			}
		}

		return predictionBundle;
	}


    private JSONObject doFetchPrediction(LatLng currentLocation, long deviceClock, String gcmToken) {
        JSONObject resp = null;
        HttpURLConnection conn = null;

        try {
	        URL url = serviceUrl(currentLocation, deviceClock, gcmToken);

            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
	        conn.setUseCaches(false);

	        // An HTTP error status makes getInputStream throw IOException, which routes the
	        // failure into the catch below.
	        InputStream istr = new BufferedInputStream(conn.getInputStream());
	        String s = readAll(istr);
	        // A body that is not a JSON object throws JSONException, which leaves resp null.
	        resp = new JSONObject(s);

        } catch (MalformedURLException e) {
	        Crashlytics.logException(e);
	        Log.e(TAG, "Malformed URL: " + e.getMessage(), e);
        } catch (IOException e) {
	        Log.e(TAG, "IOException: " + e.getMessage(), e);
	        // Logs the error body and status code; if reading those fails, both exceptions go to
	        // Crashlytics.
	        try {
		        String msg = e.getMessage();
		        if (conn.getErrorStream() != null) {
			        msg = msg + ". " + readAll(conn.getErrorStream());
		        }
		        Log.w(TAG, "Error requesting prediction: " + conn.getResponseCode() + ": " + msg);
	        } catch (IOException e2) {
		        Crashlytics.logException(e);
		        Crashlytics.logException(e2);
	        }
        } catch (JSONException e) {
	        Crashlytics.logException(e);
	        Log.e(TAG, "JSONException: " + e.getMessage(), e);
        } finally {
			if (conn != null) {
				// Runs on every path, so the connection is released whether or not the request
				// succeeded.
				conn.disconnect();
			}
        }

        return resp;
    }

	private static URL serviceUrl(LatLng currentLocation, long deviceClock, String gcmToken) throws MalformedURLException {
		// The system property valleren.api (scheme, host and port) replaces the default address.
		Uri.Builder uriBuilder = Uri.parse(System.getProperty("valleren.api", "https://" + HOST)).buildUpon();
		uriBuilder
						.path("predict")
						.appendQueryParameter("ll", currentLocation.toString())
						.appendQueryParameter("notified", Long.toString(deviceClock));

		// A null or empty token leaves the gcmtoken parameter off entirely.
		if (gcmToken != null && !gcmToken.isEmpty()) {
			uriBuilder.appendQueryParameter("gcmtoken", gcmToken);
		}

		Uri uri = uriBuilder.build();

		return new URL(uri.toString());
	}

	private static String readAll(InputStream inputStream) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder buf = new StringBuilder();

        String line;
		while ((line = r.readLine()) != null) {
			// readLine drops line terminators, so lines are joined with no separator; this is
			// harmless for JSON.
			buf.append(line);
		}

		return buf.toString();
	}
}
