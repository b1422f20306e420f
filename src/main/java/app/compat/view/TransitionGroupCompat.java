/*
 * Static pass-through that reports whether a ViewGroup is a transition group.
 */
package app.compat.view;

import android.view.ViewGroup;

public final class TransitionGroupCompat {

	public static boolean isTransitionGroup(ViewGroup group) {
		return group.isTransitionGroup();
	}

}
