/*
 * Runs storage tasks for a FileManagerActivity and drives one themed progress dialog for them.
 * Tasks report progress strings and completion to this tracker. Progress becomes the dialog title,
 * message and bar. On completion, a negative result becomes an error text, the activity is
 * notified, and the next queued task becomes current. Cancelling sets the task's stopping flag and
 * cancels the AsyncTask, except for CloseStorageTaskMod, which is only flagged. retainTask and
 * handleRetainedTask detach a task from one manager and attach it to another.
 */
package com.selberen.bestcrypt.storagetask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.util.Utils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Queue;

public class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener{
  private IStorageTask mAsyncTask;
  private final Queue<IStorageTask> nextTasks = new ArrayDeque<>();
  private ThemedProgressDialog mProgressDialog;
  /**
   * Held weakly so that a running task does not keep a finished activity alive. Every use checks
   * for null.
   */
  private WeakReference<FileManagerActivity> actWeak;

  public AsyncTaskManager(FileManagerActivity fda) {
    actWeak = new WeakReference<FileManagerActivity>(fda);
  }

  /**
   * Tasks run one after another on the serial executor. mAsyncTask is the one running, so progress,
   * completion and cancel refer to it; the others wait in nextTasks until it completes.
   */
  public void setupTask(IStorageTask... tasks) {
    mProgressDialog = null;
    nextTasks.clear();
    for(IStorageTask task : tasks){
      nextTasks.add(task);
      task.setProgressTracker(this);
      // Every task is submitted at once, and the serial executor runs them in submission order.
      task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    // The first task leaves the queue to become current. For tasks A and B, A is current and B
    // waits.
    mAsyncTask = nextTasks.poll();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (isWorking()) {
      mAsyncTask.setStoppingFlag();
      // A closing task is only flagged to stop. It is not cancelled or reported here and is
      // expected to finish through onComplete.
      if(mAsyncTask instanceof CloseStorageTaskMod) return;
      ((AsyncTask) mAsyncTask).cancel(true);
      FileManagerActivity fda = actWeak.get();
      // The activity is told here and the current task is cleared, so further progress updates are
      // ignored.
      if(fda != null) fda.onTaskComplete(mAsyncTask);
      this.mAsyncTask = null;
    }
  }

  @Override
  public void onProgress(String... values) {
    // Updates are ignored when there is no current task, or while the task reports that a
    // decrypted-header storage is opening.
    if(mAsyncTask == null || mAsyncTask.isDecryptedHeaderStorageOpening())return;
    String message = values[0];
    if (message == null || "stop".equals(message)) return;
    // values holds message, caption and position. A negative position such as "-1" asks for an
    // indeterminate bar.
    showProgressDialog(true, Integer.parseInt(values[2]) < 0);
    if (mProgressDialog != null) {
      mProgressDialog.adjustCancelButton(values);
      FileManagerActivity fda = actWeak.get();
      if(fda != null) {
        mProgressDialog.setTitle(mAsyncTask.getDialogTitle(fda, values));
        mProgressDialog.setMessage(mAsyncTask.getDialogMessage(fda, values));
      }
      // A negative position leaves the bar untouched after the title and message are updated.
      int position = Integer.parseInt(values[2]);
      if (position < 0) return;
      mProgressDialog.setProgress(mAsyncTask.getDialogPosition(values));
    }
  }

  @Override
  public void onComplete() {
    int result;
    try {
      // get() returns the finished task's Integer result. Any exception becomes -100, which shows
      // the cancelled text unless it equals one of the IStorage codes.
      result = (Integer) ((AsyncTask) mAsyncTask).get();
    } catch (Exception e) {
      e.printStackTrace();
      result = -100;
    }
    if (result >= 0) {
      closeProgressDialog();
    } else {
      int message;
      switch (result) {
        case IStorage.INTERNAL_ERROR:
          message = R.string.storage_internal_error;
          break;
        case IStorage.WRONG_PASSWORD:
          message = R.string.storage_wrong_password;
          break;
        case IStorage.WRONG_STORAGE_FILE_SYSTEM:
          message = R.string.storage_wrong_file_system;
          break;
        case IStorage.NOT_ENOUGH_SPACE:
          message = R.string.no_space_for_storage;
          break;
        default:
          message = R.string.storage_is_cancelled;
      }
      // The dialog is rebuilt without a bar to show the error, with its cancel button relabelled
      // as Close.
      showProgressDialog(false, false);
      if (mProgressDialog != null) {
        mProgressDialog.setMessageFontSize(18.0f);
        mProgressDialog.setTitle(R.string.dialog_title_attention);
        mProgressDialog.setIcon(R.drawable.ic_action_warning);
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.close);
        Activity act = actWeak.get();
        if(act != null) mProgressDialog.setMessage(act.getString(message));
      }
    }
    FileManagerActivity fda = actWeak.get();
    if(fda != null) fda.onTaskComplete(mAsyncTask);
    // Moves to the next queued task. With an empty queue, mAsyncTask keeps pointing at the
    // finished task.
    if(!nextTasks.isEmpty()) mAsyncTask = nextTasks.poll();
  }

  /**
   * Detaches the task from this manager so it can be retained and passed to {@link #handleRetainedTask}.
   * @return the mAsyncTask
   */
  public Object retainTask() {
    // Detaching the tracker stops the task from reporting to this manager. Its dialog is dismissed
    // because the activity may go away.
    if (isWorking()) {
      mAsyncTask.setProgressTracker(null);
      if(isWorking() && mProgressDialog != null) closeProgressDialog();
    }
    return mAsyncTask;
  }

  /**
   * Attaches a previously retained task to this manager.
   * @see #retainTask()
   */
  public void handleRetainedTask(Object obj) {
    if (obj instanceof IStorageTask) {
      mAsyncTask = (IStorageTask)obj;
      mAsyncTask.setProgressTracker(this);
    }
  }

  /**
   * Progress style and indeterminate mode are fixed when a ThemedProgressDialog is built, so a
   * change in either rebuilds the dialog.
   */
  private void showProgressDialog(boolean showProgress, boolean indeterminate) {
    Activity act = actWeak.get();
    if(act == null || act.isFinishing()) return;
    if (mProgressDialog == null) {
      mProgressDialog = new ThemedProgressDialog(act, showProgress, indeterminate);
    } else if (showProgress != mProgressDialog.isProgressVisible() ||
        indeterminate != mProgressDialog.isIndeterminate()){
      closeProgressDialog();
      mProgressDialog = new ThemedProgressDialog(act, showProgress, indeterminate);
    }
    if (mProgressDialog != null) { // initialized OK
      if (!mProgressDialog.isShowing()) {
        mProgressDialog.show();
      }
      // For a closing task the dialog was built with a null button listener. Setting a listener on
      // the Button itself handles the click without the dialog's usual dismiss, and the button is
      // disabled after the first click.
      if(mAsyncTask instanceof CloseStorageTaskMod) {
        final Button dialogButton = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dialogButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            if(mAsyncTask == null) return;
            FileManagerActivity fda = actWeak.get();
            if(fda != null) mAsyncTask.onCancelDialogButtonClick(fda);
            onCancel(mProgressDialog);
            dialogButton.setEnabled(false);
          }
        });
      }
    }
  }

  /**
   * The field is cleared only after dismiss succeeds. If dismiss throws, the reference is kept.
   */
  public void closeProgressDialog() {
    if (mProgressDialog != null) {
      try {
        mProgressDialog.dismiss();
        mProgressDialog = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private boolean isWorking() {
    return mAsyncTask != null;
  }

  private class ThemedProgressDialog extends ProgressDialog {
    private int textColor;
    private int themedResourceId;
    private boolean isProgressVisible;
    private View progressBar;

    /**
     * The cancel listener is chosen by the current task when the dialog is built, so mAsyncTask
     * must be set first. Closing tasks get their click handling in showProgressDialog.
     */
    ThemedProgressDialog(final Context context, boolean showProgress, boolean showIndeterminate) {
      super(context);
      isProgressVisible = showProgress;
      textColor = context.getResources().getColor(R.color.navbar_details);
      themedResourceId = Themer.getThemedResourceId(context, R.attr.colorLight);
      OnClickListener stopListener = null;
      if(!(mAsyncTask instanceof CloseStorageTaskMod)) {
        stopListener = new OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if(mAsyncTask == null) return;
            FileManagerActivity fda = actWeak.get();
            if(fda != null) mAsyncTask.onCancelDialogButtonClick(fda);
            onCancel(dialog);
          }
        };
      }
      setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), stopListener);
      setTitle(" ");
      setMessage(" ");
      setIcon(Utils.getContainerIcon(context));
      // Back and outside touches do not cancel, so cancelling goes through the button.
      setCancelable(false);
      setOnCancelListener(AsyncTaskManager.this);
      setCanceledOnTouchOutside(false);

      // The bar runs from 0 to 100, so getDialogPosition is expected to return a value in that
      // range.
      if (isProgressVisible) {
        setMax(100);
        setIndeterminate(showIndeterminate);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      }
    }

    public void onStart() {
      super.onStart();
      // The progress view is looked up here, once the dialog's layout exists.
      progressBar =  findViewById(android.R.id.progress);
      if(isProgressVisible) showProgressWidget();
      else hideProgressWidget();
    }

    private void hideProgressWidget() {
      if(progressBar != null && progressBar.getVisibility()!=View.GONE){
        progressBar.setVisibility(View.GONE);
        // Null formats remove the number and percent text shown beside a hidden bar.
        setProgressNumberFormat(null);
        setProgressPercentFormat(null);
      }
    }

    private void showProgressWidget() {
      if(progressBar != null && progressBar.getVisibility()==View.GONE){
        progressBar.setVisibility(View.VISIBLE);
        setProgressNumberFormat("%1d/%2d");
        setProgressPercentFormat(NumberFormat.getPercentInstance());
      }
    }

    boolean isProgressVisible() {
      return isProgressVisible;
    }

    void setMessageFontSize(float value) {
      ((TextView)findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    void adjustCancelButton(String... values) {
      Button cancel = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      // A null answer leaves the button's enabled state unchanged.
      Boolean enabled = mAsyncTask.shouldCancelButtonBeEnabled(values);
      if(enabled != null) cancel.setEnabled(enabled);
    }
  }
}
