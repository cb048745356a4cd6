/*
 * Exposes Helpshift support to the host through methods that each end by calling an
 * ITaskCompletor. Install runs at application start through HelpshiftApplicationObserver. It
 * initializes Core and installs it with credentials taken from string resources. The instance
 * methods then log a user in, set campaign properties, register the event delegate, query
 * conversation state, open the FAQ screen and fetch the unread count. Every instance method except
 * RequestUnreadMessagesCount completes right after its Helpshift call; that one completes later
 * from a Handler.
 */
package com.elravo.gobandroid.plugins.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elravo.gobandroid.plugins.common.BoolTaskResult;
import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.IntTaskResult;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.InstallConfig;
import com.helpshift.campaigns.Campaigns;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.util.HashMap;
import java.util.Map;

public final class Plugin {
    private static final String TAG = "HelpshiftPlugin";
    private final Activity _context;

    public Plugin(Activity context) {
        _context = context;
    }

    /**
     * Core.init must come before Core.install. Landscape orientation, in-app notifications, inbox
     * polling and the fallback language are fixed here for every launch. Bad credentials are only
     * logged, so the app keeps running without Helpshift installed.
     */
    public static void Install(Context application) {
        Core.init(All.getInstance());
        InstallConfig.Builder installConfigBuilder = new InstallConfig.Builder();
        installConfigBuilder.setEnableInAppNotification(true);
        installConfigBuilder.setEnableInboxPolling(true);
        installConfigBuilder.setEnableDefaultFallbackLanguage(true);
        installConfigBuilder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        InstallConfig config = installConfigBuilder.build();

        try {
            String apiKey = application.getString(R.string.HelpshiftApiKey);
            String domain = application.getString(R.string.HelpshiftDomain);
            String appId = application.getString(R.string.HelpshiftAppId);

            // The parameter is cast to Application, so passing an activity context here would
            // throw ClassCastException.
            Core.install((Application) application, apiKey, domain, appId, config);
        } catch (InstallException e) {
            Log.e(TAG, "invalid install credentials : ", e);
        }
    }

    public void Login(ITaskCompletor completor, String id, String name) {
        // The user is identified by id and name only; the builder's second argument is left null.
        HelpshiftUser user = new HelpshiftUser.Builder(id, null).setName(name).build();
        Core.login(user);
        completor.completeWithResult(VoidTaskResult.Value);
    }

    public void AddCampaignsProperty(ITaskCompletor completor, String property, int value) {
        Campaigns.addProperty(property, Integer.valueOf(value));
        completor.completeWithResult(VoidTaskResult.Value);
    }

    public void CheckIfConversationActive(ITaskCompletor completor) {
        boolean isActive = Support.isConversationActive();
        completor.completeWithResult(new BoolTaskResult(isActive));
    }

    public void SetDelegates(ITaskCompletor completor, IEventListener listener) {
        Support.setDelegate(new HelpshiftSupportDelegate(listener));
        completor.completeWithResult(VoidTaskResult.Value);
    }

    /**
     * allowContactUs is passed as-is to setEnableContactUs. Tags go into Metadata alongside a copy
     * of the custom metadata, and customIssuesList is read as a flat list of triples.
     */
    public void ShowFAQs(ITaskCompletor completor, int allowContactUs, String[] customIssuesList, HashMap<String, String> initialCustomMetadata, String[] tags) {
        // A null metadata map gives empty metadata rather than an error.
        HashMap metadataCopy = new HashMap();
        if (initialCustomMetadata != null) {
            for (Map.Entry<String, String> entry : initialCustomMetadata.entrySet()) {
                metadataCopy.put(entry.getKey(), entry.getValue());
            }
        }
        Metadata metadata = new Metadata(metadataCopy, tags);
        HashMap<String, String[]> customIssuesMap = GetCustomIssuesMap(customIssuesList);
        ApiConfig apiConfig =
                new ApiConfig.Builder()
                        .setCustomMetadata(metadata)
                        .setCustomIssueFields(customIssuesMap)
                        .setEnableContactUs(allowContactUs)
                        .build();
        Support.showFAQs(_context, apiConfig);
        completor.completeWithResult(VoidTaskResult.Value);
    }

    /**
     * Groups the flat array three entries at a time into key -> [second, third]. A trailing group
     * shorter than three is dropped, and a repeated key keeps its last triple. Example: [a, b, c,
     * d, e] gives {a: [b, c]}, and d and e are ignored. A null array gives an empty map.
     */
    private HashMap<String, String[]> GetCustomIssuesMap(String[] customIssuesList) {
        HashMap<String, String[]> customIssuesMap = new HashMap<>();
        if (customIssuesList != null) {
            for (int i = 0; i < customIssuesList.length; i = i + 3) {
                if ((i + 1) < customIssuesList.length && (i + 2) < customIssuesList.length) {
                    customIssuesMap.put(customIssuesList[i], new String[]{customIssuesList[i + 1], customIssuesList[i + 2]});
                } else {
                    break;
                }
            }
        }

        return customIssuesMap;
    }

    /**
     * Both handlers use the default Handler constructor, which binds to the calling thread's
     * Looper, so this must be called on a thread that has one. Helpshift then posts to exactly one
     * of them.
     */
    public void RequestUnreadMessagesCount(ITaskCompletor completor) {
        MessageCountHandler successHandler = new MessageCountHandler(completor);
        MessageCountFailedHandler failHandler = new MessageCountFailedHandler(completor);
        Support.getNotificationCount(successHandler, failHandler);
    }

    private static class MessageCountHandler extends Handler {
        private ITaskCompletor taskCompletor;

        public MessageCountHandler(ITaskCompletor taskCompletor) {
            this.taskCompletor = taskCompletor;
        }

        @Override
        public void handleMessage(Message message) {
            Bundle bundle = (Bundle) message.obj;
            Integer count = bundle.getInt("value");
            taskCompletor.completeWithResult(new IntTaskResult(count));
        }
    }

    private static class MessageCountFailedHandler extends Handler {
        private ITaskCompletor taskCompletor;

        public MessageCountFailedHandler(ITaskCompletor taskCompletor) {
            this.taskCompletor = taskCompletor;
        }

        @Override
        public void handleMessage(Message message) {
            // The contents of the failure message are ignored, so every failure reports this same
            // text.
            taskCompletor.completeWithError(new TaskError("Failed to get notifications count"));
        }
    }
}
