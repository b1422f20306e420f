/*
 * Exposes a string value three ways: a direct read, a Play services Task, and a change listener.
 */
package app.data.provider;

import com.google.android.gms.tasks.Task;

/**
 * 数据提供者.
 */
public interface ValueProvider {

	String getValue();

	Task<String> observeValue();

	void setValueListener(ValueListener listener);

	interface ValueListener {

		void onValueChanged(String value);

	}

}
