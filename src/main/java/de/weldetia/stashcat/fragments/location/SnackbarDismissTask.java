/*
 * Wraps a Snackbar in a Runnable that dismisses it, so a Handler can close an indefinite snackbar
 * after a delay.
 */
package de.weldetia.stashcat.fragments.location;

import android.support.design.widget.Snackbar;

final class SnackbarDismissTask implements Runnable {

  private final Snackbar snackbar;

  private SnackbarDismissTask(Snackbar snackbar) {
    this.snackbar = snackbar;
  }

  static Runnable create(Snackbar snackbar) {
    return new SnackbarDismissTask(snackbar);
  }

  @Override
  public void run() {
    snackbar.dismiss();
  }
}
