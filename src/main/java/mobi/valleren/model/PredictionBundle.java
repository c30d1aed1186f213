package mobi.valleren.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the response from the prediction service.
 *
 * The prediction service returns a weather prediction for the current location
 * and surrounding locations.
 * The PredictionBundle class caches these predictions and provides access
 * to predictions for locations in and near the current location.
 *
 * See {@linkplain Prediction} for the model for a location.
 */
public class PredictionBundle {
    /** The current location. */
	public final LatLng currentLocation;

	/** The address of the current location. */
	public final String currentAddress;

	/** The raw prediction response from the service. */
    public final JSONObject response;

    private static final String TAG = "PredictionBundle";

	/**
	 * Rehydrate a serialized PredictionBundle object.
	 */
	public static PredictionBundle deserialise(String serialisedPredictions) throws JSONException {
		// This is the inverse of serialize(); all three keys are required.
		JSONObject json = new JSONObject(serialisedPredictions);
		return new PredictionBundle(
		        LatLng.fromString(json.getString("location")),
                json.getString("address"),
                json.getJSONObject("prediction"));
    }

	/**
	 * Structure holding the current prediction and a cache of nearby predictions.
	 * @param currentLocation The current lat/lng.
	 * @param currentAddress The geocoded address of that location.
	 * @param response The raw prediction response. This is a JSON object whose
	 *                 properties are keyed by the string representation of LatLng.
     */
    public PredictionBundle(LatLng currentLocation, String currentAddress, JSONObject response) {
        // The response keys must equal LatLng.toString() exactly. A location that formats
        // differently finds no prediction.
        this.currentLocation = currentLocation;
	    this.currentAddress = currentAddress;
        this.response = response;
    }

	/**
	 * Get the prediction for the given location.
	 *
	 * @param location The location to retrieve.
	 * @return The requested prediction or null if none is available for `location'.
	 */
	public Prediction predictionForLocation(LatLng location) {
        // Returns null when the location has no entry, its status is not "ok", or its JSON is
        // malformed.
        JSONObject lookupResp = jsonForLocation(location);
		if (lookupResp == null) {
			return null;
		}

		try {
			if (Prediction.jsonHasPrediction(lookupResp)) {
				return Prediction.fromJson(lookupResp);
			}

		} catch (JSONException e) {
			Log.e(TAG, "Exception processing json for " + currentLocation, e);
		}

		return null;
	}

	/**
	 * Get the prediction for the current location.
	 *
	 * @return The weather prediction for the current location or null if not available.
     */
	public Prediction predictionForCurrentLocation() {
		return predictionForLocation(currentLocation);
	}

	/**
	 * Get the JSON sub-object for the current location.
	 * @return JSON the JSON object corresponding to the requested location.
     */
	public JSONObject jsonForCurrentLocation() {
        // Returns null when the response has no object for the current location.
        return jsonForLocation(currentLocation);
	}

	/**
	 * Serialize this PredictionBundle as a JSON string.
	 * @return Json-encoded bundle data.
     */
	public String serialize() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("location", currentLocation.toString());
		json.put("address", currentAddress);
		// The whole response is stored, including the nearby locations, so a restored bundle can
		// still look them up.
		json.put("prediction", response);
		return json.toString();
	}

	private JSONObject jsonForLocation(LatLng location) {
		JSONObject json = null;

		try {
			// Throws, and so yields null, when the key is missing or its value is not a JSON
			// object.
			json = response.getJSONObject(location.toString());

		} catch (JSONException e) {
			Log.e(TAG, "No prediction for location " + location, e);
		}

		return json;
	}
}
