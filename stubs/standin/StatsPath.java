/*
 * Part of the stand-ins in stubs/: delivers what an analytics SDK stand-in submits, as one batch,
 * to the stats path of the game server stand-in (the base URL that -Dgi.server or
 * GIServices.SetServer gives), where a run can see it arrive.
 */
package standin;

import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;

import org.json.JSONArray;

public final class StatsPath {
    private StatsPath() {
    }

    public static void deliver(final Recorder recorder, JSONArray batch) {
        new GIHTTPHelper(AdsSettings.BASE_URL + "stats").SetPostData(batch.toString()).MakeRequest(false, new GIHTTPListener() {
            @Override
            public void OnSuccess(String result) {
            }

            @Override
            public void OnError(String error) {
                recorder.record("delivery failed: " + error);
            }
        });
    }
}
