package com.draratix.android.sdk.placement

import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.Utils

import org.json.JSONObject

/**
 * A class representing a placement for which an ad can be presented.
 *
 * @property placementDelegate The instance of the [PlacementDelegator] interface which will be delegated to fetch/show ads.
 * @property id The ID of the placement.
 * @property type The [PlacementType] of this placement.
 * @property name The name of the placement.
 * @property adAvailable Whether or not an ad is currently available for this placement.
 *
 */
class PlacementImpl constructor (
    var placementDelegate: PlacementDelegator,
    val id: Long,
    var type: PlacementType,
    val name: String?
    ) : Placement {

    companion object {
        const val PARAM_PLACEMENT_ID = "placement_id"

        /**
         * Convenience method to convert a JSON string into a [PlacementImpl] object.
         *
         * @throws org.json.JSONException
         */
        fun fromJson(placementDelegate: PlacementDelegator, jsonString: String): PlacementImpl {
            JSONObject(jsonString).run {
                // optLong and optString fall back to 0 and an empty string when a key is missing,
                // so a partial JSON still builds a placement instead of throwing.
                val id = optLong("id")
                // The type comes from PlacementType.fromString, so an unknown or missing value
                // yields whatever that mapping returns, possibly INVALID.
                val type = PlacementType.fromString(optString("type"))
                val name = optString("name")

                return PlacementImpl(placementDelegate,id, type, name)
            }
        }

        fun toJson(placement: PlacementImpl): JSONObject {
            return JSONObject().apply {
                put("id", placement.id)
                // The enum's name is written, which is the form fromString is expected to read
                // back.
                put("type", placement.type.name)
                put("name", placement.name)
            }
        }
    }

    var adAvailable: Boolean = false
        set(value) {
            field = value
        }
        get() = field

    var placementListener: PlacementListener? = null

    /**
     * Loads an ad to be shown.
     */
    override fun loadAd() {
        // All of loadAd, showAd and isAdAvailable check for the main thread; setPlacementListener
        // does not.
        Utils.checkRunningOnMainThread()
        if (type == PlacementType.INVALID) {
            DraraTixLog.e("loadAd was called on an invalid placement!")
            placementListener?.onAdNotAvailable(this)
            return
        }

        // Only non-INVALID placements reach the delegate, and the name is forced non-null here, so
        // a null name throws at this point.
        placementDelegate.loadAd(name!!)
    }

    /**
     * Shows an ad.
     */
     override fun showAd() {
        Utils.checkRunningOnMainThread()
        if (type == PlacementType.INVALID) {
            DraraTixLog.e("showAd called on an invalid placement!")
            // An invalid placement still reports started, then display error, then closed, so a
            // listener that waits for onAdClosed is always released.
            placementListener?.onAdStarted(this)
            placementListener?.onAdDisplayError(this, DraraTixErrors.PLACEMENT_DOES_NOT_EXIST)
            placementListener?.onAdClosed(this, false)
            return
        }

        placementDelegate.showAd(name!!)
    }

    /**
     * Checks if an ad is available
     * @return true if an ad is available.
     */
    override fun isAdAvailable(): Boolean {
        Utils.checkRunningOnMainThread()
        return adAvailable
    }

    /**
     * Sets the placement listener for this placement.
     *
     * @param listener The [PlacementListener] object which will receive callbacks on this placement's events.
     * @return this placement.
     */
    override fun setPlacementListener(listener: PlacementListener?): PlacementImpl {
        // Returns this so the listener can be set in a chained call.
        this.placementListener = listener
        return this
    }

    interface PlacementDelegator {
        fun loadAd(placementName: String)
        fun showAd(placementName: String)
    }

}
