/*
 * Drives the game's Java helpers the way the C# side calls them, each test against a freshly
 * set-up main activity wrapped in Screens. A test makes its calls, then calls screens.run() so
 * posted work and callbacks finish before it checks the returned JSON, recorded lists, dialogs,
 * toasts or messages sent to Unity. Static state outside the activity, namely the BillingClient
 * store hook and the billing.catalog system property, is reset after each test because the
 * Robolectric process keeps statics from one test to the next.
 */
package com.elravo.gobandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dortadex.GameGuardianDetect;
import com.elravo.gobandroid.billing.Billing;
import com.elravo.gobandroid.helpers.GoogleNearbyHelper;
import com.elravo.gobandroid.helpers.LicenseCheckHelper;
import com.elravo.gobandroid.host.Screens;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.ralsanix.support.NativeActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The licence check, billing, device status, tamper detection, nearby and the Unity helpers, as
 * C# calls them on the running game.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private GunsOfBoomActivity activity;
    private Screens screens;

    /**
     * Builds and sets up the main activity through Robolectric and hands it to Screens, then takes
     * the activity back from screens.main() so tests use the instance Screens tracks.
     */
    @Before
    public void startMainActivity() {
        screens = new Screens(Robolectric.buildActivity(GunsOfBoomActivity.class).setup());
        activity = (GunsOfBoomActivity) screens.main();
    }

    /**
     * Closes Screens first, then clears the static purchase hook and the catalog property; both
     * outlive a test in the shared process, so a later test would otherwise meet a paying store or
     * the previous catalog file.
     */
    @After
    public void dropStore() {
        screens.close();
        BillingClient.store = null;
        System.clearProperty("billing.catalog");
    }

    @Test
    public void licenceCheckIsRefusedAndEndsFailed() {
        // CheckLicense only starts the check, and screens.run() lets its posted work finish before
        // the status is read.
        LicenseCheckHelper.CheckLicense(activity);
        screens.run();

        // The check ends as "fail" with licence code 0x0231, and both the signing certificate
        // check and the installer id check report false.
        assertEquals("fail", LicenseCheckHelper.GetCheckStatus().getValue());
        assertEquals(0x0231, LicenseCheckHelper.GetLicCode());
        assertFalse(LicenseCheckHelper.verifySigningCertificate());
        assertFalse(LicenseCheckHelper.verifyInstallerId());
    }

    @Test
    public void billingListsProductsAndAnswersPurchasesUnpaid() throws Exception {
        // The catalog is a JSON array of products read from the file named by the billing.catalog
        // property: gold is an in-app product and vip a subscription.
        File catalog = File.createTempFile("catalog", ".json");
        catalog.deleteOnExit();
        Files.writeString(catalog.toPath(), "[{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1\"},"
                + "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$5\"}]");
        System.setProperty("billing.catalog", catalog.getPath());
        List<String> updates = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        // Purchase updates arrive as JSON and connection changes as "state " plus the number, so
        // both kinds land in one list in arrival order.
        Billing.RemoteApi.setListener(new com.elravo.gobandroid.billing.RemoteListener() {
            @Override public void onPurchasesUpdated(String json) { updates.add(json); }
            @Override public void onConnectionStateChanged(int connectionState) { updates.add("state " + connectionState); }
        });

        // With skuType 0 the answer lists only gold, because vip has type subs and none is absent
        // from the catalog, so skuDetailsList has one entry.
        Billing.RemoteApi.querySkuDetailsAsync("{\"skuType\":0,\"skuList\":[\"gold\",\"vip\",\"none\"]}", answers::add);
        screens.run();
        // The next three calls are queued before one run, so answers holds, in order, sku details,
        // launch, purchases and consume at indexes 0 to 3.
        Billing.RemoteApi.launchBillingFlowAsync("{\"sku\":\"gold\"}", answers::add);
        Billing.RemoteApi.queryPurchasesAsync("{\"skuType\":0}", answers::add);
        Billing.RemoteApi.consumeAsync("{\"purchaseToken\":\"t1\"}", answers::add);
        screens.run();

        assertEquals(1, Billing.RemoteApi.getConnectionState());
        assertEquals("gold", new JSONObject(answers.get(0)).getJSONArray("skuDetailsList").getJSONObject(0).getString("sku"));
        assertEquals(1, new JSONObject(answers.get(0)).getJSONArray("skuDetailsList").length());
        // Launching answers code 0, yet with no store hook set the purchase update reaches the
        // listener with result code 1, the purchase list stays empty, and consuming the unknown
        // token t1 answers 8.
        assertEquals(0, new JSONObject(answers.get(1)).getInt("responseCode"));
        assertEquals(1, new JSONObject(updates.get(0)).getJSONObject("result").getInt("responseCode"));
        assertEquals(0, new JSONObject(answers.get(2)).getJSONArray("purchaseList").length());
        assertEquals(8, new JSONObject(answers.get(3)).getInt("responseCode"));
    }

    @Test
    public void aPaidPurchaseIsListedAndConsumedOnce() throws Exception {
        // The property is pointed at a fresh temp file first, and the file is then filled through
        // the property, so the catalog read later holds only gold.
        System.setProperty("billing.catalog", File.createTempFile("empty", ".json").getPath());
        Files.writeString(new File(System.getProperty("billing.catalog")).toPath(), "[{\"productId\":\"gold\",\"type\":\"inapp\"}]");
        // With BillingClient.store set, a launched flow yields a Purchase whose JSON names the
        // launched sku and token t1 with purchaseState 0, which is what makes it show up as paid.
        BillingClient.store = product -> new Purchase("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"t1\",\"productIds\":[\""
                + product.getSku() + "\"],\"purchaseState\":0}", "signature");
        List<String> answers = new ArrayList<>();

        // Each call gets its own run, so answers at indexes 0 to 2 are sku details, launch and
        // purchases in that order.
        Billing.RemoteApi.querySkuDetailsAsync("{\"skuType\":0,\"skuList\":[\"gold\"]}", answers::add);
        screens.run();
        Billing.RemoteApi.launchBillingFlowAsync("{\"sku\":\"gold\"}", answers::add);
        screens.run();
        Billing.RemoteApi.queryPurchasesAsync("{\"skuType\":0}", answers::add);
        screens.run();
        // Both consumes of t1 are made before screens.run(), so the second meets the first still
        // pending; its refusal is recorded at index 3, ahead of the first consume's success at
        // index 4.
        Billing.RemoteApi.consumeAsync("{\"purchaseToken\":\"t1\"}", answers::add);
        Billing.RemoteApi.consumeAsync("{\"purchaseToken\":\"t1\"}", answers::add);
        screens.run();

        // The listed purchase carries its product under skus, as an array.
        JSONObject purchase = new JSONObject(answers.get(2)).getJSONArray("purchaseList").getJSONObject(0);
        assertEquals("gold", purchase.getJSONArray("skus").getString(0));
        assertEquals("Consume operation already in progress", new JSONObject(answers.get(3)).getString("debugMessage"));
        assertEquals(0, new JSONObject(answers.get(4)).getInt("responseCode"));
    }

    @Test
    public void deviceStatusKeepsItsFlagsAndShowsItsAlerts() {
        // Both calls set static flags that the getters read back; the run lets the posted alert
        // appear, and its message must be the plugin's sign_message string.
        DeviceStatusCheck.branchUserAction();
        DeviceStatusCheck.userSign();
        screens.run();

        assertTrue(DeviceStatusCheck.getBranchUserStatus() && DeviceStatusCheck.getUserSign());
        assertEquals(activity.getString(com.elravo.gobandroid.plugins.gob.R.string.sign_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tamperCheckFindsOnlyTheMarkedPackage() throws Exception {
        // The temp apk is a zip with a single classes.dex entry, and install points the package's
        // sourceDir at it.
        File apk = File.createTempFile("tool", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex....catch  me  if  you  can....".getBytes());
        }
        // Arrays.hashCode of these bytes is the hash the detector looks for.
        install("com.example.tool", new byte[]{2, 4, -10, -5, 8, -7, -3}, apk);
        List<Boolean> found = new ArrayList<>();
        // detectLocationFunc is overridden to record each detection instead of its own behaviour,
        // so found counts how often the detector fires.
        GameGuardianDetect detect = new GameGuardianDetect(activity) {
            @Override
            public void detectLocationFunc() {
                found.add(true);
            }
        };

        // The synchronous scan fires once for the package with the matching signature; after
        // reinstalling with signature bytes 1, 2, 3 the second scan adds nothing, so found still
        // holds one entry.
        detect.detectGameGuardianPackageSynchronous();
        assertEquals(List.of(true), found);
        install("com.example.tool", new byte[]{1, 2, 3}, apk);
        detect.detectGameGuardianPackageSynchronous();
        assertEquals(List.of(true), found);
    }

    /**
     * Registers a package with Robolectric's package manager: its name, the apk path as sourceDir,
     * one signature built from the given bytes and a superuser permission request. Installing the
     * same name again replaces the earlier entry, which the second scan in the tamper test depends
     * on.
     */
    private void install(String name, byte[] signature, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.signatures = new Signature[]{new Signature(signature)};
        info.requestedPermissions = new String[]{"android.permission.ACCESS_SUPERUSER"};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void nearbyAdvertisesDiscoversAndDeliversToUnity() {
        GoogleNearbyHelper nearby = GoogleNearbyHelper.getInstance();
        // A second client acts as the peer on the same Nearby Messages API; it subscribes to what
        // the helper publishes and publishes host-7 for the helper to find.
        GoogleApiClient peer = new GoogleApiClient.Builder(activity).addApi(Nearby.MESSAGES_API).build();
        List<String> peerFound = new ArrayList<>();
        peer.connect();
        // init connects the helper's own client, and the run lets both connections finish before
        // the peer subscribes and publishes.
        nearby.init();
        screens.run();
        Nearby.Messages.subscribe(peer, new MessageListener() {
            @Override
            public void onFound(Message message) {
                peerFound.add(new String(message.getContent()));
            }
        });
        Nearby.Messages.publish(peer, new Message("host-7".getBytes()));

        // Advertising publishes room-42, which the peer's listener collects; discovering
        // subscribes the helper, so the peer's host-7 reaches it and is passed on to Unity.
        nearby.startAdvertising("room-42");
        nearby.startDiscovering();
        screens.run();

        assertEquals(List.of("room-42"), peerFound);
        assertTrue(nearby.isConnected() && nearby.isAdvertising() && nearby.isDiscovering());
        // Each forwarded event reaches Unity as EngineScripts.HandleNativeMessage with a kind and
        // a JSON payload: the found message as NearbyMessageStatus with its content as data, and a
        // NearbyGeneralStatus carrying code 112.
        List<String> unity = UnityPlayer.sentMessages();
        assertTrue(unity.toString(), unity.contains("EngineScripts.HandleNativeMessage(NearbyMessageStatus:{\"data\":\"host-7\",\"status\":true})"));
        assertTrue(unity.toString(), unity.contains("EngineScripts.HandleNativeMessage(NearbyGeneralStatus:{\"data\":112})"));
    }

    @Test
    public void infoBoxQueuesItsFourToasts() {
        // InfoBox shows its four toasts directly, with no run needed, and the shadow counts each
        // one.
        NativeActivity.InfoBox(activity);

        assertEquals(4, ShadowToast.shownToastCount());
    }
}
