/*
 * Exposes a GIAds ad instance through methods that each report success or failure to an
 * ITaskCompletor instead of returning a value. onStart must run first, because it alone creates
 * _giAds and every other operation except isVideoPrepared fails its completor while _giAds is
 * null. Video preparation is batched: concurrent prepareVideo calls share one PrepareVideo request
 * through _prepareRequest and _isRequesting. That queue is settled all at once by
 * CleanPrepareTasksWithError or CleanPrepareTasksWithResult, reached through the numeric
 * dispatcher behind call.
 */
package com.elravo.gobandroid.plugins.giads;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.utils.AdsOrientation;
import com.elravo.gobandroid.plugins.common.IObservableActivity;
import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.TaskResult;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;

import java.util.LinkedList;
import java.util.List;

import uu.ActivityCallbacks;
import uu.ConstantSourceA;
import uu.ConstantSourceB;
import uu.InterstitialDisplayer;
import uu.IntMathA;
import uu.IntOpsA;
import uu.IntOpsB;
import uu.PrepareInterstitialCallback;
import uu.PrepareVideoCallback;
import uu.SeedSourceA;
import uu.SeedSourceB;
import uu.ShortOpsA;
import uu.ShowInterstitialCallback;
import uu.ShowVideoTask;
import uu.SlotDisplayer;
import uu.StringOpsA;

public final class Plugin {
    /**
     * Set once from the constructor and handed both to the GIAds constructor and to
     * ShowInterstitial.
     */
    private final Activity _context;

    /**
     * Null until onStart succeeds; a non-null value makes a later onStart fail rather than replace
     * it.
     */
    private GIAds _giAds;
    /**
     * isVideoPrepared treats null here as not prepared, and shownSlot passes this displayer to
     * ShownSlot.
     */
    private SlotDisplayer _displayer;
    private InterstitialDisplayer _adsDisplayerInterstitial;
    /**
     * Completors waiting on the single in-flight PrepareVideo request; the Clean methods complete
     * every entry and empty the list together.
     */
    private List<ITaskCompletor> _prepareRequest = new LinkedList<>();
    /**
     * True while a PrepareVideo request is outstanding, so further prepareVideo calls only queue
     * their completor.
     */
    private boolean _isRequesting;

    private static final String TestModeDeviceHash = "";
    private static final String TAG = "";
    private static final int Started = 0;
    private static final int Finished = 1;
    private static final int Canceled = 2;

    public Plugin(Activity activity) {
        _context = activity;

        // Lifecycle callbacks are registered only for activities implementing IObservableActivity;
        // other activities get none.
        if(activity instanceof IObservableActivity) {
            ((IObservableActivity) activity).registerActivityLifecycleCallbacks(new ActivityCallbacks(this));
        }
    }

    /**
     * Fails every queued completor with the same error, then clears the list and flag so the next
     * prepareVideo issues a fresh request. A completor must not call prepareVideo synchronously
     * here, because the flag is still true and the list is being iterated.
     */
    private void CleanPrepareTasksWithError(TaskError e) {
        for(ITaskCompletor task : _prepareRequest) {
            task.completeWithError(e);
        }

        _prepareRequest.clear();
        _isRequesting = false;
    }

    /**
     * Mirror of the error path: every waiting completor receives the same result before the list
     * and flag are reset.
     */
    private void CleanPrepareTasksWithResult(TaskResult r) {
        for(ITaskCompletor task : _prepareRequest) {
            task.completeWithResult(r);
        }

        _prepareRequest.clear();
        _isRequesting = false;
    }

    /**
     * Prepared means a displayer exists and its getIsVideoShown answer, cast to Boolean, is false,
     * so a video already shown counts as not prepared. The integer argument is passed through
     * unchanged.
     */
    public boolean isVideoPrepared() {
        return _displayer != null && !(Boolean) _displayer.getIsVideoShown(350609);
    }

    public void prepareInterstitial(ITaskCompletor completor) {
        if(null == _giAds) {
            String error = "";
            completor.completeWithError(new TaskError(error));
            return;
        }
        // Interstitial preparation is not queued: each call issues its own request, and the
        // callback receives this completor to finish it.
        _giAds.PrepareInterstitial(new PrepareInterstitialCallback(this, completor), AdsInterstitialType.INTERSTITIAL);
    }

    public void onStart(final String test, final boolean isLogging, final boolean isProdAds, ITaskCompletor completor) {
        if(null != _giAds) {
            String error = IntOpsB.decodeWithKeys("",
                    (short) IntOpsA.mask(ConstantSourceA.constant(), -3911),
                    (short) StringOpsA.offset(ConstantSourceA.constant(), -27866));
            completor.completeWithError(new TaskError(error));
            return;
        }

        // Logging, debug mode and API version are set statically before the instance is built;
        // allowed orientations are set after construction.
        GIAds.SetLogging(isLogging);
        GIAds.SetDebugMode(isProdAds, TestModeDeviceHash);
        GIAds.SetApiVersion("");
        _giAds = new GIAds(_context, test);
        GIAds.SetAllowedOrientations(AdsOrientation.Landscape);
        completor.completeWithResult(VoidTaskResult.Value);
    }

    public void prepareVideo(ITaskCompletor completor) {
        if(null == _giAds) {
            String error = "";

            completor.completeWithError(new TaskError(error));
            return;
        }

        // An already prepared video completes at once without touching the queue or issuing a
        // request.
        if(isVideoPrepared()) {
            completor.completeWithResult(VoidTaskResult.Value);
            return;
        }

        // The completor is queued in both branches, so one that arrives while a request is in
        // flight is settled by the same Clean call.
        _prepareRequest.add(completor);

        if(_isRequesting) {
            return;
        }

        // The flag is raised before the request so any prepareVideo arriving meanwhile joins the
        // queue instead of requesting again.
        _isRequesting = true;
        try {
            _giAds.PrepareVideo(new PrepareVideoCallback(this));
        }
        catch (Exception ex) {
            // The flag was false, so the list held only this completor; removing it and clearing
            // the flag restores the empty idle state.
            _isRequesting = false;
            _prepareRequest.remove(completor);
            completor.completeWithError(new TaskError(ex.getMessage()));
        }
    }

    public void setLoadingEnabled(boolean val, ITaskCompletor completor) {
        if(null == _giAds) {
            String error = StringOpsA.decodeString("",
                    (short) StringOpsA.offset(SeedSourceA.seed(), -27332));
            completor.completeWithError(new TaskError(error));
            return;
        }
        // Setter pattern shared by the with* methods: forward to GIAds, and turn any exception
        // into a TaskError carrying its message.
        try {
            _giAds.SetLoadingEnabled(val);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
            return;
        }
    }

    public void setWinner(String val, ITaskCompletor completor) {
        if(null == _giAds) {
            int seedValue = ConstantSourceA.constant();
            String error = IntOpsB.decodeWithKeysAlt("",
                    (short) ((seedValue | 0xffff911a) & (~seedValue | ~-28390)),
                    (short) (ConstantSourceA.constant() ^ 0xffffbf14));

            completor.completeWithError(new TaskError(error));
            return;
        }
        try {
            _giAds.SetWinner(val);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception ex) {
            completor.completeWithError(new TaskError(ex.getMessage()));
        }
    }

    public void showInterstitial(String slot, ITaskCompletor completor) {
        // Both the GIAds instance and an interstitial displayer are required before showing.
        if(null == _giAds || _adsDisplayerInterstitial == null) {
            String error = IntOpsA.decodeString("",
                    (short) (ConstantSourceB.constant() ^ 0xffffd370));
            completor.completeWithError(new TaskError(error));
            return;
        }

        if(null == _adsDisplayerInterstitial) {
            String error = IntMathA.decodeString("",
                    (short) (ConstantSourceA.constant() ^ 0xffffa506));

            completor.completeWithError(new TaskError(error));
            return;
        }

        // The completor is not completed here; ShowInterstitialCallback receives it and finishes
        // it.
        _giAds.ShowInterstitial(slot, _context, _adsDisplayerInterstitial, new ShowInterstitialCallback(this, completor));
    }

    public void showVideo(String slot, String[] groups, ITaskCompletor completor, AdsShowVideoListener listener) {
        if(null == _giAds) {
            String error = ShortOpsA.decodeString("",
                    (short) StringOpsA.offset(ConstantSourceA.constant(), -19734));
            completor.completeWithError(new TaskError(error));
            return;
        }

        // Fails when no displayer exists or the prepared video was already shown.
        if(!isVideoPrepared()) {
            String error = ShortOpsA.decodeStringAlt("",
                    (short) IntOpsA.mask(SeedSourceB.seed(), 11834));

            completor.completeWithError(new TaskError(error));
            return;
        }

        // The show runs on a new thread, so the success reported right after it only means the
        // task was started; ShowVideoTask's outcome does not reach this completor.
        new Thread(new ShowVideoTask(this, slot, listener, groups)).start();

        completor.completeWithResult(VoidTaskResult.Value);
    }

    public void shownSlot(String slot, ITaskCompletor completor) {
        if(null == _giAds) {
            String error = "";
            completor.completeWithError(new TaskError(error));
            return;
        }

        // A slot is reported only while a prepared, unshown video exists, and _displayer goes
        // along with it.
        if(!isVideoPrepared()) {
            String error = "";
            completor.completeWithError(new TaskError(error));
            return;
        }

        try {
            _giAds.ShownSlot(slot, _displayer);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
        }
    }

    public void withCountry(String country, ITaskCompletor completor) {
        if(null == _giAds) {
            String error = "";
            completor.completeWithError(new TaskError(error));
            return;
        }
        try {
            _giAds.WithCountry(country);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
        }
    }

    public void withDaysSinceInstall(int days, ITaskCompletor completor) {
        if(null == _giAds) {
            String error = "";
            completor.completeWithError(new TaskError(error));
            return;
        }
        try {
            // No range check here; zero or negative day counts reach GIAds as given.
            _giAds.WithDaysSinceInstall(days);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
        }
    }

    public void withIap(boolean isPurchases, ITaskCompletor completor) {
        if(null == _giAds) {
            int seedValue = SeedSourceB.seed();
            String error = StringOpsA.decodeString("",
                    (short) ((seedValue | 0x1e71) & (~seedValue | ~7793)));
            completor.completeWithError(new TaskError(error));
            return;
        }
        try {
            _giAds.WithIap(isPurchases);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
        }
    }

    public void withOrganic(boolean isOrganic, ITaskCompletor completor) {
        if(null == _giAds) {
            String error = "";
            completor.completeWithError(new TaskError(error));
            return;
        }
        try {
            _giAds.WithOrganic(isOrganic);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
        }
    }

    public void withUser(String userId, ITaskCompletor completor) {
        if(null == _giAds) {
            int seedValue = ConstantSourceA.constant();
            String error = ShortOpsA.decodeString("",
                    (short) (~-12997 & seedValue | ~seedValue & ~0x32c4));
            completor.completeWithError(new TaskError(error));
            return;
        }
        try {
            _giAds.WithUser(userId);
            completor.completeWithResult(VoidTaskResult.Value);
        } catch (Exception e) {
            completor.completeWithError(new TaskError(e.getMessage()));
        }
    }

    /**
     * Numeric entry point; the operation code and arguments go unchanged to runTask.
     */
    public Object call(int operation, Object... args) {
        return runTask(operation, args);
    }

    // Maps an operation code to the matching plugin method
    private Object runTask(int dispatcher, Object... args) {
        // The code is reduced modulo a value derived from SeedSourceA.seed() before matching, and
        // a negative dispatcher yields a negative remainder that lands in default. Arguments are
        // cast by position, so a wrong type or too few entries throws ClassCastException or
        // ArrayIndexOutOfBoundsException.
        switch (dispatcher % (0xcdf99bbf ^ SeedSourceA.seed())) {
            case 1:
                // The only case that returns a value; every other case runs its method and returns
                // null.
                return isVideoPrepared();

            case 2:
                onStart((String) args[0], (Boolean) args[1], (Boolean) args[2], (ITaskCompletor) args[3]);
                break;

            case 3:
                prepareInterstitial((ITaskCompletor) args[0]);
                break;

            case 4:
                prepareVideo((ITaskCompletor) args[0]);
                break;

            case 5:
                setLoadingEnabled((Boolean) args[0], (ITaskCompletor) args[1]);
                break;

            case 6:
                setWinner((String) args[0], (ITaskCompletor) args[1]);
                break;

            case 7:
                showInterstitial((String) args[0], (ITaskCompletor) args[1]);
                break;

            case 8:
                showVideo((String) args[0], (String[]) args[1], (ITaskCompletor) args[2],
                        (AdsShowVideoListener) args[3]);
                break;

            case 9:
                shownSlot((String) args[0], (ITaskCompletor) args[1]);
                break;

            case 10:
                withCountry((String) args[0], (ITaskCompletor) args[1]);
                break;

            case 11:
                // The Integer is unboxed, so a null first argument throws NullPointerException.
                withDaysSinceInstall((Integer) args[0], (ITaskCompletor) args[1]);
                break;

            case 12:
                withIap((Boolean) args[0], (ITaskCompletor) args[1]);
                break;

            case 13:
                withOrganic((Boolean) args[0], (ITaskCompletor) args[1]);
                break;

            case 14:
                withUser((String) args[0], (ITaskCompletor) args[1]);
                break;

            case 17:
                // Codes 17 and 18 settle all pending prepareVideo completors at once with the
                // error or result passed in args[0].
                TaskError error = (TaskError) args[0];
                CleanPrepareTasksWithError(error);
                break;

            case 18:
                TaskResult result = (TaskResult) args[0];
                CleanPrepareTasksWithResult(result);
                break;

            // Unmatched codes do nothing and return null, the same as void operations, so callers
            // cannot tell them apart.
            default:
                return null;
        }
        return null;
    }
}
