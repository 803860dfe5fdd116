/*
 * When the Firebase instance-ID token refreshes, logs the event and calls
 * ComponentUtils.tryEnablePush through clearLocalData; nothing else is cleared here.
 */
package de.weldetia.stashcat.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

import de.weldetia.stashcat.utils.ComponentUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

  private String logTag = MyFirebaseInstanceIDService.class.getSimpleName();

  private void clearLocalData() {
    ComponentUtils.tryEnablePush();
  }

  @Override
  public void onTokenRefresh() {
    StashLog.info(logTag, "[PUSH] onTokenRefresh");
    clearLocalData();
  }
}
