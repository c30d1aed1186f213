package mobi.valleren;

import org.json.JSONObject;

public interface RadarView {
  void setJsonPrediction(JSONObject jsonPrediction);

  /**
   * Conserve resources by stopping any expensive rendering
   */
  void pauseRadar();
  /**
   * Restarts the rendering that pauseRadar stopped.
   */
  void resumeRadar();
}
