/*
 * Handler bound to a given Looper; dispatchMessage is final, so subclasses keep the standard
 * Runnable, Callback, handleMessage order.
 */
package app.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CallbackHandler extends Handler {

	public CallbackHandler(Looper looper) {
		super(looper);
	}

	public CallbackHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	@Override
	public final void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
	}
}
