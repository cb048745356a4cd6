/*
 * Hosts the Unity player as the game's main activity. On creation it records itself as the static
 * instance and bootstraps the eltenix, facebook and gigs plugins over one interop provider. It
 * then starts the nearby helper and billing. Every lifecycle method forwards to the registered
 * callbacks from a snapshot taken under the list's lock. Create, start, resume, save, result,
 * permission and intent events reach callbacks after the framework's own handling, while pause,
 * stop and destroy reach them before it.
 */
package com.elravo.gobandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elravo.gobandroid.billing.Billing;
import com.elravo.gobandroid.helpers.GoogleNearbyHelper;
import com.elravo.gobandroid.plugins.common.IActivityLifecycleCallbacks;
import com.elravo.gobandroid.plugins.common.ILifecycleEventsBroadcaster;
import com.elravo.gobandroid.plugins.common.IObservableActivity;
import com.elravo.gobandroid.plugins.interop.IProvider;
import com.elravo.gobandroid.plugins.interop.ProviderFactory;
import com.facebook.FacebookSdk;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

/**
 * The main activity: hosts the Unity player, starts the interop plugins and forwards its own
 * lifecycle to every registered callback.
 */
public class GunsOfBoomActivity extends UnityPlayerActivity implements IObservableActivity, ILifecycleEventsBroadcaster {
    /**
     * Set in onCreate and never cleared, so getInstance returns null until the first onCreate and
     * after that the most recently created activity.
     */
    private static GunsOfBoomActivity instance;

    private final ArrayList<IActivityLifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();

    public static GunsOfBoomActivity getInstance() {
        return instance;
    }

    /**
     * Reads the activity Unity itself tracks rather than the static instance field of this class.
     */
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the plugins bootstrap, so anything they call during bootstrap can already
        // reach this activity through getInstance.
        instance = this;

        // One provider for all plugins: each create() replaces the registry on the bridge.
        IProvider provider = ProviderFactory.create();
        new com.elravo.gobandroid.plugins.eltenix.Bootstrapper(provider.getHandlerRegistry()).bootstrap();
        // The facebook plugin's token tracker needs an initialised SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        new com.elravo.gobandroid.plugins.facebook.Bootstrapper(this, provider.getHandlerRegistry(), provider.getSenderFactory()).bootstrap();
        // Gigs receives MediationTestSuite::launch as a method reference, so the test suite opens
        // only if gigs calls it.
        new com.elravo.gobandroid.plugins.gigs.Bootstrapper(this, provider.getHandlerRegistry(), provider.getSenderFactory(), MediationTestSuite::launch).bootstrap();

        new GoogleNearbyHelper().Register(this);
        // Billing hears of the activity before callbacks get onActivityCreated; onDestroy reverses
        // this, calling callbacks first and Billing after.
        Billing.LocalApi.onMainActivityCreate(this);

        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        // Callbacks run before super.onPause, the same order used for stop and destroy below.
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityStopped(this);
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityDestroyed(this);
        }
        Billing.LocalApi.onMainActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (IActivityLifecycleCallbacks callback : callbacks()) {
            callback.onActivityNewIntent(this, intent);
        }
    }

    @Override
    public void registerActivityLifecycleCallbacks(IActivityLifecycleCallbacks callback) {
        // Registration and removal lock the list, so they cannot interleave with the snapshot
        // copied in callbacks().
        synchronized (lifecycleCallbacks) {
            lifecycleCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(IActivityLifecycleCallbacks callback) {
        synchronized (lifecycleCallbacks) {
            // ArrayList.remove drops only the first equal entry, so a callback registered twice
            // must be unregistered twice.
            lifecycleCallbacks.remove(callback);
        }
    }

    @Override
    public void addListener(IActivityLifecycleCallbacks callbacks) {
        // Uses the same list as registerActivityLifecycleCallbacks; there is no separate listener
        // store.
        registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * A copy, so a callback may register or unregister while the event is being forwarded.
     */
    private IActivityLifecycleCallbacks[] callbacks() {
        synchronized (lifecycleCallbacks) {
            return lifecycleCallbacks.toArray(new IActivityLifecycleCallbacks[0]);
        }
    }
}
