/*
 * Wires the eltenix plugin into the handler registry. bootstrap creates one Plugin and registers
 * two synchronous endpoints. The version endpoint wraps the SDK version string in a StringBox,
 * which StringBoxJsonSerializer then encodes. The push-notification endpoint takes no input and
 * returns nothing.
 */
package com.elravo.gobandroid.plugins.eltenix;

import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.StringBox;
import com.elravo.gobandroid.plugins.interop.StringBoxJsonSerializer;

public final class Bootstrapper {
    private final IHandlerRegistry handlerRegistry;

    public Bootstrapper(IHandlerRegistry handlerRegistry) {
        this.handlerRegistry = handlerRegistry;
    }

    public void bootstrap() {
        final StringBoxJsonSerializer stringSerializer = new StringBoxJsonSerializer();

        final Plugin plugin = new Plugin();

        handlerRegistry.registerSyncOutHandler(
                Endpoints.GetVersionEndpoint,
                stringSerializer,
                new IHandlerRegistry.ISyncOutHandler<StringBox>() {
                    @Override
                    public StringBox Invoke() {
                        return new StringBox(plugin.getVersion());
                    }
                });

        handlerRegistry.registerSyncHandler(
                Endpoints.EnablePushNotificationsEndpoint,
                new IHandlerRegistry.ISyncHandler() {
                    // The body is empty, so a call to this endpoint returns at once and changes no
                    // state.
                    @Override
                    public void Invoke() {}
                });
    }
}
