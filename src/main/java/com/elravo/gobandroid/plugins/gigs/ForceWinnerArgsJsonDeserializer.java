/*
 * Turns a JSON object with an integer "value" into ForceWinnerArgs by mapping codes 0 through 8 to
 * fixed network strings. A null object, a missing or non-numeric "value", and an unknown code all
 * end as a SerializationException.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the integer "value" and maps it to the network name that GIAds.SetWinner reads.
 */
final class ForceWinnerArgsJsonDeserializer extends JsonDeserializer<ForceWinnerArgs> {

    /**
     * These are the exact strings placed in ForceWinnerArgs; their declaration order does not
     * match the numeric codes.
     */
    private static final String GI = "GI";
    private static final String FACEBOOK = "FB";
    private static final String AD_MOB = "ADMOB";
    private static final String AD_COLONY = "ADC";
    private static final String UNITY_ADS = "UNITY";
    private static final String VUNGLE = "VUNGLE";
    private static final String DRARATIX = "DRARATIX";
    private static final String MO_PUB = "MOPUB";
    private static final String APP_LOVIN = "APPLOVIN";

    @Override
    public ForceWinnerArgs fromJsonObject(JSONObject json) throws SerializationException {
        if(null == json){
            throw new SerializationException("Json object cannot be null.");
        }

        try {
            // getInt throws JSONException when the key is absent or cannot be read as an int,
            // which the catch below wraps.
            int bidderCode = json.getInt("value");
            String bidder = bidderFromCode(bidderCode);
            return new ForceWinnerArgs(bidder);
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }

    /**
     * Convert the bidder code to precise string value
     * @param bidderCode the code of the bidder
     * @return the bidder string
     * @throws JSONException is thrown when the code not found/known
     */
    private static String bidderFromCode(int bidderCode) throws JSONException {
        // Codes are positional and fixed: 0 gives "FB", 1 gives "ADMOB", and 8 gives "GI";
        // renumbering breaks callers that send these integers.
        switch (bidderCode){
            case 0:
                return FACEBOOK;

            case 1:
                return AD_MOB;

            case 2:
                return AD_COLONY;

            case 3:
                return UNITY_ADS;

            case 4:
                return VUNGLE;

            case 5:
                return DRARATIX;

            case 6:
                return MO_PUB;

            case 7:
                return APP_LOVIN;

            case 8:
                return GI;

            default:
                // Throwing JSONException lets the catch in fromJsonObject wrap it, so a value of 9
                // becomes a SerializationException whose cause reads "Unable to resolve bidder
                // code: 9".
                throw new JSONException(String.format("Unable to resolve bidder code: %d", bidderCode));
        }
    }
}
