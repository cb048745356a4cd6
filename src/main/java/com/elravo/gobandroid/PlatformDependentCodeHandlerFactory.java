/*
 * Builds, once per process, the platform code handler named by a text asset, and hands out the
 * store's licence checker. The first getInstance call reads the asset through the Unity activity
 * and instantiates the named class by reflection. A failure there is logged as a warning and falls
 * back to the dummy handler, which then stays fixed for the singleton's life.
 */
package com.elravo.gobandroid;

import android.content.Context;
import android.util.Log;

import com.elravo.gobandroid.helpers.PlaystoreLicenseChecker;
import com.elravo.gobandroid.plugins.common.DummyPlatformDependentCodeHandler;
import com.elravo.gobandroid.plugins.common.IPlatformDependentCodeHandler;

/**
 * Makes the platform-dependent parts of the game: the licence checker of the store, and the
 * platform code handler that the config asset names (the dummy one when the asset names none that
 * can be made).
 */
public final class PlatformDependentCodeHandlerFactory {
    private static final String TAG = "PlatformDependentCode";
    private static final String CONFIG_ASSET = "platform_dependent_code_handler.txt";

    private static PlatformDependentCodeHandlerFactory instance;

    private final IPlatformDependentCodeHandler handler;

    private PlatformDependentCodeHandlerFactory(Context context) {
        // The asset's whole text, trimmed, is taken as a fully qualified class name.
        String handlerClass = new PlatformDependentCodeHandlerFactoryConfigAssetReader(context.getAssets(), CONFIG_ASSET).Read().trim();
        IPlatformDependentCodeHandler configured;
        try {
            // Needs an accessible no-argument constructor; a missing class, a throwing constructor
            // or a class that is not an IPlatformDependentCodeHandler all land in the catch.
            configured = (IPlatformDependentCodeHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.w(TAG, "No platform code handler '" + handlerClass + "', using the dummy one: " + e);
            configured = new DummyPlatformDependentCodeHandler();
        }
        handler = configured;
    }

    public static synchronized PlatformDependentCodeHandlerFactory getInstance() {
        if (instance == null) {
            instance = new PlatformDependentCodeHandlerFactory(GunsOfBoomActivity.getUnityActivity());
        }
        return instance;
    }

    public IPlatformDependentCodeHandler GetPlatformDependentCodeHandler() {
        return handler;
    }

    public ILicenseCheck CreateLicenseChecker() {
        return new PlaystoreLicenseChecker();
    }
}
