/*
 * Handles Firebase instance ID token refreshes. It reads the current token and gives it to the
 * PushListener returned by b.a().b(), or to b.a().a when that listener is null. It then passes the
 * token to c.a and to a.a, wrapped in a metrics object, and asks SDKClient to obtain push metrics.
 */
package com.eltenix.push.logic;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.a.a;
import com.eltenix.push.a.c;
import com.eltenix.push.b;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DTDFcmInstanceIdService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {

    String token = FirebaseInstanceId.getInstance().getToken();
    notifyPushListener(token);
    saveAndReportToken(token);
  }

  private void notifyPushListener(String token) {
    PushListener pushListener = b.a().b();
    if (pushListener != null) {
      pushListener.onRegisteredForPushNotifications(token);
    } else {
      b.a().a(token);
    }
  }

  private void saveAndReportToken(String token) {

    c.a(this, token);
    a.a(this, new com.eltenix.push.data.metrics.c(token));

    SDKClient.getInstance().obtainPushMetrics();
  }
}
