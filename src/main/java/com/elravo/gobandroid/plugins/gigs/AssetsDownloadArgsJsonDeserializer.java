/*
 * Turns a JSON object with five integer fields into an AssetsDownloadArgs. The three code fields
 * are translated into fixed text labels, while size and timeSpent pass through unchanged. Missing
 * fields, values that cannot be read as int, and unknown codes all end up as a
 * SerializationException.
 */
package com.elravo.gobandroid.plugins.gigs;

import androidx.annotation.Nullable;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetsDownloadArgsJsonDeserializer extends JsonDeserializer<AssetsDownloadArgs> {
  private static final String ASSETS_TYPE_HIDDEN = "hidden";
  private static final String ASSETS_TYPE_ON_DEMAND = "ondemand";

  private static final String ASSETS_STATUS_FIRST_DOWNLOAD = "first_download";
  private static final String ASSETS_STATUS_UPDATE_DOWNLOAD = "update_download";

  private static final String CONNECTION_TYPE_OTHER = "other";
  private static final String CONNECTION_TYPE_CELLULAR = "cellular";
  private static final String CONNECTION_TYPE_WIFI = "wifi";

  @Override
  public AssetsDownloadArgs fromJsonObject(@Nullable JSONObject json) throws SerializationException {
    // A null object is rejected before any field is read.
    if (json == null) {
      throw new SerializationException("Json object cannot be null.");
    }

    // The helpers throw JSONException for unknown codes, so the single catch below wraps them the
    // same way as a missing field. Example: assetType 1, assetStatus 0 and connectionType 2 give
    // "ondemand", "first_download" and "other".
    try {
      int _assetType = json.getInt("assetType");
      int size = json.getInt("size");
      int timeSpent = json.getInt("timeSpent");
      int _assetStatus = json.getInt("assetStatus");
      int _connectionType = json.getInt("connectionType");

      String assetType = assetTypeFromCode(_assetType);
      String assetStatus = assetStatusFromCode(_assetStatus);
      String connectionType = connectionTypeFromCode(_connectionType);

      return new AssetsDownloadArgs(assetType, size, timeSpent, assetStatus, connectionType);
    } catch (JSONException e) {
      throw new SerializationException("Unable to parse json object.", e);
    }
  }

  private static String assetTypeFromCode(int assetType) throws JSONException {
    switch (assetType) {
      case 0:
        return ASSETS_TYPE_HIDDEN;

      case 1:
        return ASSETS_TYPE_ON_DEMAND;

      default:
        throw new JSONException(String.format("Unable to resolve assetType code: %d", assetType));
    }
  }

  private static String assetStatusFromCode(int assetStatus) throws JSONException {
    switch (assetStatus) {
      case 0:
        return ASSETS_STATUS_FIRST_DOWNLOAD;

      case 1:
        return ASSETS_STATUS_UPDATE_DOWNLOAD;

      default:
        throw new JSONException(String.format("Unable to resolve assetStatus code: %d", assetStatus));
    }
  }

  private static String connectionTypeFromCode(int connectionType) throws JSONException {
    // Three codes are accepted here, and 0 means wifi. The other two mappings accept only 0 and 1.
    switch (connectionType) {
      case 0:
        return CONNECTION_TYPE_WIFI;

      case 1:
        return CONNECTION_TYPE_CELLULAR;

      case 2:
        return CONNECTION_TYPE_OTHER;

      default:
        throw new JSONException(String.format("Unable to resolve connectionType code: %d", connectionType));
    }
  }
}
