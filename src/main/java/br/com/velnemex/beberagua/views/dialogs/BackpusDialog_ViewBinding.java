/*
 * Wires BackpusDialog's view fields and click handlers to an inflated layout and unwires them on
 * unbind. The constructor looks up each required id in source and assigns the five view fields. It
 * attaches debouncing listeners that call doLogin, doBackup, doRestore and close, keeping those
 * four clicked views so that unbind can clear their listeners. unbind nulls the target's fields
 * and then the target itself, so calling it twice throws.
 */
package br.com.velnemex.beberagua.views.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.velnemex.beberagua.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BackpusDialog_ViewBinding<T extends BackpusDialog> implements Unbinder {
  /**
   * Non-null between construction and unbind; unbind uses its null state to detect a repeated
   * call.
   */
  protected T target;

  private View viewLogin;

  private View viewBackup;

  private View viewRestore;

  private View viewClose;

  @UiThread
  public BackpusDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The ll_login view is both the mLoginLayout field and the doLogin click target, so one lookup
    // feeds both.
    view = Utils.findRequiredView(source, R.id.ll_login, "field 'mLoginLayout' and method 'doLogin'");
    target.mLoginLayout = Utils.castView(view, R.id.ll_login, "field 'mLoginLayout'", LinearLayout.class);
    viewLogin = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // starts only one connect.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doLogin();
      }
    });
    target.mActions = Utils.findRequiredViewAsType(source, R.id.rl_actions, "field 'mActions'", LinearLayout.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_login, "field 'mProgress'", ProgressBar.class);
    target.mLayoutFinish = Utils.findRequiredViewAsType(source, R.id.layout_finish, "field 'mLayoutFinish'", LinearLayout.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.result_message, "field 'mMessage'", TextView.class);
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
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws instead of touching the cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLoginLayout = null;
    target.mActions = null;
    target.mProgress = null;
    target.mLayoutFinish = null;
    target.mMessage = null;

    // Removing the listeners stops these views from still calling into the dialog after the
    // bindings are cleared.
    viewLogin.setOnClickListener(null);
    viewLogin = null;
    viewBackup.setOnClickListener(null);
    viewBackup = null;
    viewRestore.setOnClickListener(null);
    viewRestore = null;
    viewClose.setOnClickListener(null);
    viewClose = null;

    this.target = null;
  }
}
