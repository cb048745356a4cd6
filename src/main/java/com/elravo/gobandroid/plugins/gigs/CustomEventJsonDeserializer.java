/*
 * Builds a CustomEvent from JSON. "name" is required, while the "metrics" and "attributes" arrays
 * are optional and become empty lists when absent, so the result never holds null lists.
 */
package com.elravo.gobandroid.plugins.gigs;

import androidx.annotation.Nullable;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CustomEventJsonDeserializer extends JsonDeserializer<CustomEvent> {
  @Override
  public CustomEvent fromJsonObject(@Nullable JSONObject json) throws SerializationException {
    if (json == null) {
      throw new SerializationException("Json object cannot be null.");
    }

    try {
      String name = json.getString("name");

      List<CustomEvent.Metric> metrics = new ArrayList<>();
      // optJSONArray returns null for a missing key or a non-array value, so either case gives no
      // metrics instead of an error.
      JSONArray jsonMetrics = json.optJSONArray("metrics");
      if (jsonMetrics != null) {
        for (int i = 0, n = jsonMetrics.length(); i < n; i++) {
          // Each entry that is present must be an object with a string name and an int value. One
          // bad entry fails the whole event through the catch below.
          JSONObject jsonMetric = jsonMetrics.getJSONObject(i);
          metrics.add(new CustomEvent.Metric(
            jsonMetric.getString("name"),
            jsonMetric.getInt("value")
          ));
        }
      }

      List<CustomEvent.Attribute> attributes = new ArrayList<>();
      JSONArray jsonAttributes = json.optJSONArray("attributes");
      if (jsonAttributes != null) {
        for (int i = 0, n = jsonAttributes.length(); i < n; i++) {
          JSONObject jsonAttribute = jsonAttributes.getJSONObject(i);
          attributes.add(new CustomEvent.Attribute(
            jsonAttribute.getString("name"),
            jsonAttribute.getString("value")
          ));
        }
      }

      return new CustomEvent(name, metrics, attributes);
    } catch (JSONException e) {
      throw new SerializationException("Unable to parse json object.", e);
    }
  }
}
