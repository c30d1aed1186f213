/*
 * Tests the prediction client against the local server Host starts, the parsing rules of
 * Prediction.fromJson, and PredictionBundle's lookup and serialise round trip. The two fixed
 * points give opposite answers from that server: IN_RAIN gets rain and DRY gets none. Parsing is
 * tested on a fresh copy of one JSON entry, so removals in one check never reach the next. Bundles
 * map each LatLng's string form to its entry. Only entries that parse count as predictions.
 */
package mobi.valleren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Locale;


import mobi.valleren.Host;
import mobi.valleren.Storage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  private final Context context = Host.app();
  private static final LatLng IN_RAIN = new LatLng(-33.87, 151.21);
  private static final LatLng DRY = new LatLng(-33.5, 152.2);

  @Before
  public void setUp() throws Exception {
    Host.startServer();
  }

  @Test
  public void requestsPredictionsAndStoresTheBundle() {
    // The coordinate address uses degrees and decimal minutes: -33.87 gives 33° and 0.87 × 60 =
    // 52.2 minutes, and 151.21 gives 0.21 × 60 = 12.6.
    PredictionBundle rain = VallerenApi.INSTANCE.requestPrediction(IN_RAIN, 0, "token", context);
    assertEquals(Prediction.Notify.LOUD, rain.predictionForCurrentLocation().notification());
    // The geocoder finds nothing here, so the address is the coordinates.
    assertEquals("-33°52.2, 151°12.6", rain.currentAddress);

    PredictionBundle dry = VallerenApi.INSTANCE.requestPrediction(DRY, 0, null, context);
    assertEquals(Prediction.Notify.CLEAR, dry.predictionForCurrentLocation().notification());
    // Each request stores its bundle, so the later DRY request is the one that loads.
    assertEquals(DRY.toString(),
        Storage.loadLatestPredictions(context).currentLocation.toString());

    // Rain already notified is quiet.
    long start = rain.predictionForCurrentLocation().clockTime().getTime() / 1000;
    // Passing the rain's clock time in seconds as the second argument turns LOUD into QUIET.
    assertEquals(Prediction.Notify.QUIET, VallerenApi.INSTANCE
        .requestPrediction(IN_RAIN, start, null, context).predictionForCurrentLocation().notification());
  }

  @Test
  public void failingServerGivesNull() {
    // The endpoint is read from this system property and restored in finally, so later tests keep
    // the real server; nothing should answer on port 1, so the call fails and must yield null.
    String api = System.getProperty("valleren.api");
    System.setProperty("valleren.api", "http://127.0.0.1:1");
    try {
      assertNull(VallerenApi.INSTANCE.requestPrediction(IN_RAIN, 0, null, context));
    } finally {
      System.setProperty("valleren.api", api);
    }
  }

  private static JSONObject entry() throws JSONException {
    return new JSONObject("{\"status\":\"ok\",\"forecast\":{\"precis\":\"Showers\"},"
        + "\"notify\":\"quiet\",\"prediction\":{\"radar\":\"VAL\",\"timestamp\":1500000000,"
        + "\"clocktime\":1500000600,\"events\":[]}}");
  }

  @Test
  public void predictionParsingRules() throws Exception {
    Prediction prediction = Prediction.fromJson(entry());
    // The summary is not the precis text from the JSON.
    assertEquals("Rain coming", prediction.summary());
    // No ttl is in the entry, so 300 seconds is the default.
    assertEquals(300, prediction.ttlSeconds());
    // The clocktime is in seconds: 1500000600 × 1000 gives the milliseconds.
    assertEquals(1500000600000L, prediction.clockTime().getTime());
    assertEquals(Prediction.Notify.QUIET, prediction.notification());
    Locale locale = Locale.getDefault();
    // Turkish case rules map "i" to a dotted capital İ, so "quiet" must parse the same whatever
    // the default locale is.
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      assertEquals(Prediction.Notify.QUIET, Prediction.fromJson(entry()).notification());
    } finally {
      Locale.setDefault(locale);
    }

    // Each of these top-level keys is required; without one, parsing throws JSONException.
    for (String required : new String[] {"forecast", "notify", "prediction"}) {
      JSONObject json = entry();
      json.remove(required);
      try {
        Prediction.fromJson(json);
        fail("no " + required);
      } catch (JSONException expected) {
      }
    }
    // The events array inside prediction is required as well, even when empty.
    JSONObject noEvents = entry();
    noEvents.getJSONObject("prediction").remove("events");
    try {
      Prediction.fromJson(noEvents);
      fail("no events");
    } catch (JSONException expected) {
    }
  }

  @Test
  public void bundleLookupAndSerialisation() throws Exception {
    JSONObject response = new JSONObject();
    response.put(IN_RAIN.toString(), entry());
    // An entry whose status is not ok is not a prediction, so looking it up gives null.
    response.put(DRY.toString(), new JSONObject().put("status", "out-of-range"));
    PredictionBundle bundle = new PredictionBundle(IN_RAIN, "Here", response);

    assertNotNull(bundle.predictionForCurrentLocation());
    assertNull(bundle.predictionForLocation(DRY));
    // A point with no entry also gives null.
    assertNull(bundle.predictionForLocation(new LatLng(1, 2)));

    // The round trip must keep the address, the location, the parsed prediction and the raw entry
    // JSON.
    PredictionBundle restored = PredictionBundle.deserialise(bundle.serialize());
    assertEquals("Here", restored.currentAddress);
    assertEquals(IN_RAIN.toString(), restored.currentLocation.toString());
    assertEquals("VAL", restored.predictionForCurrentLocation().radar());
    assertTrue(restored.jsonForCurrentLocation().has("notify"));
  }
}
