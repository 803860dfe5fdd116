/*
 * A dispatcher job that replays pushed messages not yet handled. Each stored item reference is
 * loaded through MessageManager and handed to MessageNotifier, and its hash is removed from
 * UnhandledHashStorage only once the notifier reports done. A load error is appended to the push
 * log and passed to the API error handler, and the hash stays stored for a later run.
 */
package de.weldetia.stashcat.gcm;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.database.UnhandledHashStorage;
import de.weldetia.stashcat.managers.MessageManager;
import de.weldetia.stashcat.model.ItemRef;
import de.weldetia.stashcat.notification.MessageNotifier;
import de.weldetia.stashcat.utils.ComponentUtils;

import java.util.ArrayList;

public class MessageHandlingService extends JobService {

  private String logTag = this.getClass().getSimpleName();

  @Override
  public boolean onStartJob(final JobParameters job) {
    UnhandledHashStorage hashStorage = new UnhandledHashStorage(this);
    ArrayList<ItemRef> itemRefs = hashStorage.getUnhandledMessages();
    // Read once before the loop, and this same value is passed as isAppLocked for every message in
    // the batch.
    boolean isAppLocked = AppLockWatcher.isForeground();
    MessageNotifier messageNotifier = new MessageNotifier(this);
    for (ItemRef ref : itemRefs) {
      new MessageManager().loadMessage(ref.getName(),
          msg -> messageNotifier.process(msg, onDone -> {
            hashStorage.removeUnhandledHash(ref.getName());
          }, this, isAppLocked), errListener -> {
            PushLogExporter.appendLog(this, logTag, errListener.getSubtitle());
            ComponentUtils.handleApiError(errListener);
          });
    }
    // Returning false tells the dispatcher that no work remains for this job, so it does not wait
    // for a jobFinished call.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters job) {
    // Returning false asks the dispatcher not to reschedule the job when it is stopped.
    return false;
  }
}
