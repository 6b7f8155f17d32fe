/*
 * Connects BackupActivity's views and click handlers. The constructor finds each view under source
 * by id, fills the five fields and attaches listeners that call doLogin, close, doBackup and
 * doRestore. unbind undoes all of this. The four clickable views are kept in fields so their
 * listeners can be removed later.
 */
package br.com.velnemex.beberagua.views.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.velnemex.beberagua.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BackupActivity_ViewBinding<T extends BackupActivity> implements Unbinder {
  protected T target;

  private View viewLogin;

  private View viewDone;

  private View viewBackup;

  private View viewRestore;

  /**
   * Each lookup goes through findRequiredView, which throws when the id is absent from source. The
   * description string names the field or method for that error.
   */
  @UiThread
  public BackupActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The same view both fills mLoginLayout and receives the doLogin listener, so it is looked up
    // once and cast afterwards.
    view = Utils.findRequiredView(source, R.id.bt_login, "field 'mLoginLayout' and method 'doLogin'");
    target.mLoginLayout = Utils.castView(view, R.id.bt_login, "field 'mLoginLayout'", Button.class);
    viewLogin = view;
    // The debouncing listener suppresses clicks that follow one another in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doLogin();
      }
    });
    target.mActions = Utils.findRequiredViewAsType(source, R.id.rl_actions, "field 'mActions'", LinearLayout.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_login, "field 'mProgress'", ProgressBar.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bt_done, "field 'mClose' and method 'close'");
    target.mClose = Utils.castView(view, R.id.bt_done, "field 'mClose'", Button.class);
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
    // The backup and restore views are not stored in activity fields. They are kept here only so
    // unbind can clear their listeners.
    view = Utils.findRequiredView(source, R.id.rl_backup, "method 'doBackup'");
    viewBackup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doBackup();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_restore, "method 'doRestore'");
    viewRestore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doRestore();
      }
    });
  }

  /**
   * A second call throws, because the first call sets target to null at the end.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLoginLayout = null;
    target.mActions = null;
    target.mProgress = null;
    target.mMessage = null;
    target.mClose = null;

    // Listeners are removed so the views no longer hold references to the activity through the
    // anonymous listener classes.
    viewLogin.setOnClickListener(null);
    viewLogin = null;
    viewDone.setOnClickListener(null);
    viewDone = null;
    viewBackup.setOnClickListener(null);
    viewBackup = null;
    viewRestore.setOnClickListener(null);
    viewRestore = null;

    this.target = null;
  }
}
