/*
 * Wires the gigs plugin into the interop layer. bootstrap() builds the JSON serializers and
 * deserializers, creates the one outgoing sender for deep-link URLs, and constructs a Plugin
 * around that sender and the mediation test-suite launcher. It then registers one handler per
 * route string and one lifecycle listener, and each of them only forwards to that Plugin. The
 * handler kind chosen at each registration decides whether a route takes input, returns output
 * directly, or answers later through a resolver. The constructor only stores its four
 * dependencies; nothing is registered until bootstrap() runs.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elravo.gobandroid.plugins.common.IActivityLifecycleCallbacks;
import com.elravo.gobandroid.plugins.common.ILifecycleEventsBroadcaster;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.NullJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.NullJsonSerializer;
import com.elravo.gobandroid.plugins.interop.NumberBox;
import com.elravo.gobandroid.plugins.interop.NumberBoxJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.OptionalJsonSerializer;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.ResultJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.ResultJsonSerializer;
import com.elravo.gobandroid.plugins.interop.StringBox;
import com.elravo.gobandroid.plugins.interop.StringBoxJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.StringBoxJsonSerializer;

public final class Bootstrapper {
  private final @NonNull IHandlerRegistry handlerRegistry;
  private final @NonNull ISenderFactory sender;
  private final @NonNull ILifecycleEventsBroadcaster lifecycleBroadcaster;
  private final @NonNull IMediationTestSuiteLauncher mediationTestSuite;

  public Bootstrapper(
    @NonNull ILifecycleEventsBroadcaster lifecycleBroadcaster,
    @NonNull IHandlerRegistry handlerRegistry,
    @NonNull ISenderFactory sender,
    @NonNull IMediationTestSuiteLauncher mediationTestSuite
  ) {
    this.handlerRegistry = handlerRegistry;
    this.sender = sender;
    this.lifecycleBroadcaster = lifecycleBroadcaster;
    this.mediationTestSuite = mediationTestSuite;
  }

  /**
   * The order of steps matters. The serializers come first because the deep-link sender on
   * "gigs/handledeeplinkurl" needs two of them. The sender must exist before the Plugin
   * constructor takes it. The Plugin must exist before the anonymous handlers capture it, so every
   * route and the lifecycle listener share that one instance.
   */
  public void bootstrap() {
    // Json Serializers and Deserializers

    final UserJsonDeserializer userJsonDeserializer = new UserJsonDeserializer();
    final CustomEventJsonDeserializer customEventJsonDeserializer = new CustomEventJsonDeserializer();
    // One instance decodes the numeric payload for three routes: loglevelup, setloadingenabled and
    // settestmode.
    final NumberBoxJsonDeserializer numberBoxJsonDeserializer = new NumberBoxJsonDeserializer();
    final StringBoxJsonDeserializer stringBoxJsonDeserializer = new StringBoxJsonDeserializer();
    final StringBoxJsonSerializer stringBoxJsonSerializer = new StringBoxJsonSerializer();
    // One instance serves both the download-start and download-finish routes. It has no fields, so
    // reusing it keeps no state between calls.
    final AssetsDownloadArgsJsonDeserializer assetsDownloadArgsJsonDeserializer = new AssetsDownloadArgsJsonDeserializer();
    final PurchaseArgsJsonDeserializer purchaseArgsJsonDeserializer = new PurchaseArgsJsonDeserializer();
    final WebViewArgsJsonDeserializer webViewArgsJsonDeserializer = new WebViewArgsJsonDeserializer();
    // Wraps a StringBox serializer so the getdeeplinkurl reply can carry either no value or one
    // string.
    final OptionalJsonSerializer<StringBox> optionalStringBoxJsonSerializer = new OptionalJsonSerializer<>(new StringBoxJsonSerializer());
    // Result serializer whose success payload goes through NullJsonSerializer. All four
    // rewarded-video and interstitial routes reply with it.
    final ResultJsonSerializer<Object> resultObjectErrorJsonSerializer = new ResultJsonSerializer<>(new NullJsonSerializer());
    // Decodes the Result returned for a sent deep link. DeepLinkHandler reads only isOk() from
    // such a Result.
    final ResultJsonDeserializer<Object> resultObjectErrorJsonDeserializer = new ResultJsonDeserializer<>(new NullJsonDeserializer());
    final RewardedVideoContextJsonDeserializer rewardedVideoContextJsonDeserializer = new RewardedVideoContextJsonDeserializer();
    final ForceWinnerArgsJsonDeserializer forceWinnerArgsJsonDeserializer = new ForceWinnerArgsJsonDeserializer();

    // Senders

    final ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> handleDeepLinkUrlSender =
      sender.createSyncInOutSender("gigs/handledeeplinkurl", stringBoxJsonSerializer, resultObjectErrorJsonDeserializer);

    // Plugin Instance

    final Plugin plugin = new Plugin(handleDeepLinkUrlSender, mediationTestSuite);

    // Handlers Registration

    handlerRegistry.registerSyncInHandler("gigs/setuser", userJsonDeserializer, new IHandlerRegistry.ISyncInHandler<User>() {
      // Sync-in handlers like this one get the input decoded by the deserializer given at
      // registration and send nothing back.
      @Override
      public void Invoke(@NonNull User input) {
        plugin.setUser(input);
      }
    });

    handlerRegistry.registerSyncInHandler("gigs/logcustomevent", customEventJsonDeserializer, new IHandlerRegistry.ISyncInHandler<CustomEvent>() {
      @Override
      public void Invoke(@NonNull CustomEvent input) {
        plugin.logCustomEvent(input);
      }
    });

    // The NumberBox value is narrowed with an int cast before it reaches the plugin as a level.
    handlerRegistry.registerSyncInHandler("gigs/loglevelup", numberBoxJsonDeserializer, new IHandlerRegistry.ISyncInHandler<NumberBox>() {
      @Override
      public void Invoke(@NonNull NumberBox input) {
        plugin.logLevelUp((int) input.getValue());
      }
    });

    // Sync handlers have no deserializer and carry no payload, so the route name alone triggers
    // the call.
    handlerRegistry.registerSyncHandler("gigs/logstartloading", new IHandlerRegistry.ISyncHandler() {
      @Override
      public void Invoke() {
        plugin.logStartLoading();
      }
    });

    handlerRegistry.registerSyncHandler("gigs/logfinishloading", new IHandlerRegistry.ISyncHandler() {
      @Override
      public void Invoke() {
        plugin.logFinishLoading();
      }
    });

    handlerRegistry.registerSyncHandler("gigs/logtutorialstart", new IHandlerRegistry.ISyncHandler() {
      @Override
      public void Invoke() {
        plugin.logTutorialStart();
      }
    });

    // Only the unwrapped string reaches the plugin, not the StringBox.
    handlerRegistry.registerSyncInHandler("gigs/logtutorialstep", stringBoxJsonDeserializer, new IHandlerRegistry.ISyncInHandler<StringBox>() {
      @Override
      public void Invoke(@NonNull StringBox input) {
        plugin.logTutorialStep(input.getValue());
      }
    });

    handlerRegistry.registerSyncHandler("gigs/logtutorialfinish", new IHandlerRegistry.ISyncHandler() {
      @Override
      public void Invoke() {
        plugin.logTutorialFinish();
      }
    });

    // Start and finish use the same deserializer, so both routes accept the same codes and fields.
    handlerRegistry.registerSyncInHandler("gigs/logassetsdownloadstart", assetsDownloadArgsJsonDeserializer, new IHandlerRegistry.ISyncInHandler<AssetsDownloadArgs>() {
      @Override
      public void Invoke(@NonNull AssetsDownloadArgs input) {
        plugin.logAssetsDownloadStart(input);
      }
    });

    handlerRegistry.registerSyncInHandler("gigs/logassetsdownloadfinish", assetsDownloadArgsJsonDeserializer, new IHandlerRegistry.ISyncInHandler<AssetsDownloadArgs>() {
      @Override
      public void Invoke(@NonNull AssetsDownloadArgs input) {
        plugin.logAssetsDownloadFinish(input);
      }
    });

    handlerRegistry.registerSyncInHandler("gigs/logpurchase", purchaseArgsJsonDeserializer, new IHandlerRegistry.ISyncInHandler<PurchaseArgs>() {
      @Override
      public void Invoke(@NonNull PurchaseArgs input) {
        plugin.logPurchase(input);
      }
    });

    handlerRegistry.registerSyncHandler("gigs/logeventsplashshown", new IHandlerRegistry.ISyncHandler() {
      @Override
      public void Invoke() {
        plugin.logSplashShown();
      }
    });

    // Flags travel as numbers: 0 turns loading off, and any other value, for example 1 or -1,
    // turns it on.
    handlerRegistry.registerSyncInHandler("gigs/setloadingenabled", numberBoxJsonDeserializer, new IHandlerRegistry.ISyncInHandler<NumberBox>() {
      @Override
      public void Invoke(@NonNull NumberBox input) {
        plugin.setLoadingEnabled(input.getValue() != 0);
      }
    });

    // Async-in handler: the resolver is passed along with the input, so the plugin can settle the
    // call after Invoke returns.
    handlerRegistry.registerAsyncInHandler("gigs/showwebview", webViewArgsJsonDeserializer, new IHandlerRegistry.IAsyncInHandler<WebViewArgs>() {
      @Override
      public void Invoke(@NonNull WebViewArgs input, @NonNull IHandlerRegistry.IResolver resolver) {
        plugin.showWebView(input, resolver);
      }
    });

    // Sync-out handler: it takes no input and its return value is serialized as the reply.
    handlerRegistry.registerSyncOutHandler("gigs/getdeeplinkurl", optionalStringBoxJsonSerializer, new IHandlerRegistry.ISyncOutHandler<Optional<StringBox>>() {
      @Override
      public @NonNull Optional<StringBox> Invoke() {
        return plugin.getDeepLinkUrl();
      }
    });

    // Async-out handler: it takes no input, and the plugin reports a Result through out. That
    // Result is encoded with resultObjectErrorJsonSerializer.
    handlerRegistry.registerAsyncOutHandler("gigs/preparerewardedvideo", resultObjectErrorJsonSerializer, new IHandlerRegistry.IAsyncOutHandler<Result<Object, Error>>() {
      @Override
      public void Invoke(@NonNull IHandlerRegistry.IResolverOut<Result<Object, Error>> out) {
        plugin.prepareRewardedVideo(out);
      }
    });

    // Async in-out handler: the context is decoded with rewardedVideoContextJsonDeserializer, and
    // the Result goes back through out.
    handlerRegistry.registerAsyncInOutHandler("gigs/showrewardedvideo", rewardedVideoContextJsonDeserializer, resultObjectErrorJsonSerializer, new IHandlerRegistry.IAsyncInOutHandler<RewardedVideoContext, Result<Object, Error>>() {
      @Override
      public void Invoke(@NonNull RewardedVideoContext context, @NonNull IHandlerRegistry.IResolverOut<Result<Object, Error>> out) {
        plugin.showRewardedVideo(context, out);
      }
    });

    handlerRegistry.registerSyncInHandler("gigs/forcewinner", forceWinnerArgsJsonDeserializer, new IHandlerRegistry.ISyncInHandler<ForceWinnerArgs>() {
      @Override
      public void Invoke(@NonNull ForceWinnerArgs input) {
        plugin.forceWinner(input);
      }
    });

    // Same encoding as setloadingenabled: 0 is false and any other number is true.
    handlerRegistry.registerSyncInHandler("gigs/settestmode", numberBoxJsonDeserializer, new IHandlerRegistry.ISyncInHandler<NumberBox>() {
      @Override
      public void Invoke(@NonNull NumberBox input) {
        plugin.setTestMode(input.getValue() != 0);
      }
    });

    handlerRegistry.registerAsyncOutHandler("gigs/prepareinterstitial", resultObjectErrorJsonSerializer, new IHandlerRegistry.IAsyncOutHandler<Result<Object, Error>>() {
      @Override
      public void Invoke(@NonNull IHandlerRegistry.IResolverOut<Result<Object, Error>> out) {
        plugin.prepareInterstitial(out);
      }
    });

    // Mirrors showrewardedvideo, except that the context is a plain string unwrapped from its
    // StringBox.
    handlerRegistry.registerAsyncInOutHandler("gigs/presentinterstitial", stringBoxJsonDeserializer, resultObjectErrorJsonSerializer, new IHandlerRegistry.IAsyncInOutHandler<StringBox, Result<Object, Error>>() {
      @Override
      public void Invoke(@NonNull StringBox context, @NonNull IHandlerRegistry.IResolverOut<Result<Object, Error>> out) {
        plugin.presentInterstitial(context.getValue(), out);
      }
    });

    // Takes no payload; the plugin was constructed with the launcher this class received.
    handlerRegistry.registerSyncHandler("gigs/launchmediationtestsuite", new IHandlerRegistry.ISyncHandler() {
      @Override
      public void Invoke() {
        plugin.launchMediationTestSuite();
      }
    });

    // Lifecycle

    lifecycleBroadcaster.addListener(new IActivityLifecycleCallbacks() {
      // Six callbacks reach the plugin: created, resumed, paused, destroyed, activity result and
      // new intent. The started, stopped, save-instance-state and permissions-result callbacks are
      // left empty.
      @Override
      public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {
        plugin.onActivityCreated(activity, savedInstanceState);
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
        plugin.onActivityResumed(activity);
      }

      @Override
      public void onActivityPaused(Activity activity) {
        plugin.onActivityPaused(activity);
      }

      @Override
      public void onActivityStopped(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, @NonNull Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        plugin.onActivityDestroyed(activity);
      }

      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        plugin.onActivityResult(activity, requestCode, resultCode, data);
      }

      @Override
      public void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
      }

      @Override
      public void onActivityNewIntent(Activity activity, @NonNull Intent intent) {
        plugin.onActivityNewIntent(activity, intent);
      }
    });
  }
}
