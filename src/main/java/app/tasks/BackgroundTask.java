package app.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import activation3.BaseController;
import app.rules.PopupFactory;
import protocol.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the server request of a flow step off the UI thread.
 * <p>
 * execute(name, waitMessage, waitMessageId) shows the wait message over the view while
 * {@link #runInBackground()} runs on a background thread; back on the UI thread the wait message
 * is closed and the result is handed to {@link #onSuccess(Object)}, which passes it on to the
 * flow. A ControllerException raised by either step is shown as an error dialog, and a
 * FakeException (the user cancelled a prompt) finishes the current flow without an error.
 */
public abstract class BackgroundTask extends AsyncTask<String, String, Object> {

	// Tasks started and not finished yet, so that a session reset can stop them all.
	private static final List<BackgroundTask> running = new ArrayList<BackgroundTask>();

	/** The view the task reports to; null for tasks that run without a screen. */
	protected final Session context;

	/** The exception raised by the background work, kept for the UI thread. */
	private Exception failure;

	private ProgressDialog waitDialog;

	protected BackgroundTask(Session context) {
		this.context = context;
	}

	/**
	 * Cancels every task that is still running; their results are dropped.
	 */
	public static void cancelAll() {
		List<BackgroundTask> tasks;
		// Copied and cleared under the lock, then cancelled outside it, so no cancel runs while
		// the list is held.
		synchronized (running) {
			tasks = new ArrayList<BackgroundTask>(running);
			running.clear();
		}
		for (BackgroundTask task : tasks) {
			// cancel(true) interrupts the background thread; AsyncTask then calls onCancelled
			// instead of onPostExecute.
			task.cancel(true);
			task.closeWaitMessage();
		}
	}

	/**
	 * Same as execute(name, waitMessage, waitMessageId).
	 */
	public final void start(String... params) {
		// An AsyncTask runs once: calling start a second time throws IllegalStateException.
		execute(params);
	}

	/**
	 * The request of the task; runs on a background thread.
	 *
	 * @return the result handed to onSuccess
	 */
	protected abstract Object runInBackground() throws Exception;

	/**
	 * Hands the result to the flow; runs on the UI thread.
	 */
	protected abstract void onSuccess(Object result) throws ControllerException, FakeException;

	@Override
	protected void onPreExecute() {
		synchronized (running) {
			running.add(this);
		}
	}

	/**
	 * @param params the name of the task, the wait message and the key of the wait message; a
	 *        null wait message shows nothing
	 */
	@Override
	protected final Object doInBackground(String... params) {
		// params[0], the name, is not read here. Without a second parameter no wait message is
		// shown.
		if (params.length > 1 && params[1] != null) {
			publishProgress(params[1]);
		}
		try {
			return runInBackground();
		} catch (Exception e) {
			// Any exception, InterruptedException included, is kept and handled in onPostExecute
			// on the UI thread.
			failure = e;
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// The wait message needs a window: it is shown when the view is the Activity.
		if (context instanceof Context && !isCancelled()) {
			// The isCancelled check keeps a late progress update from opening a dialog after
			// onCancelled has closed it.
			waitDialog = new ProgressDialog((Context) context);
			waitDialog.setMessage(values[0]);
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			waitDialog.show();
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		closeWaitMessage();
		synchronized (running) {
			running.remove(this);
		}
		try {
			if (failure != null) {
				// Rethrown so a background failure goes through the same handlers as one from
				// onSuccess.
				throw failure;
			}
			onSuccess(result);
		} catch (ControllerException e) {
			showError(e);
		} catch (FakeException e) {
			BaseController flow = AbstractFlowManager.getInstance().getCurrentFlow();
			if (flow != null) {
				flow.finishFlow();
			}
		} catch (RuntimeException e) {
			// Other exceptions are rethrown unchecked on the UI thread, not shown as a dialog.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		closeWaitMessage();
		synchronized (running) {
			running.remove(this);
		}
	}

	/**
	 * Shows the error in a dialog over the current screen.
	 */
	protected void showError(ControllerException e) {
		// Tasks without a screen drop the error.
		if (context != null) {
			context.showError(PopupFactory.createExceptionDialog(e));
		}
	}

	private void closeWaitMessage() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}
}
