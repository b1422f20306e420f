/*
 * Static view helpers, most forwarding straight to View, plus unhandled-key dispatch for platforms
 * below API 28. A key down goes through dispatchUnhandledKeyDown to the KeyDispatchState kept in
 * that view's tag. That state rebuilds the set of views leading to registered views, searches it
 * for a listener that consumes the event, and remembers the consuming view by key code.
 * dispatchUnhandledKeyUp later routes the matching up or repeat event to that same view.
 */
package app.compat.view;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import res.ViewTags;

/**
 * View compatibility helpers.
 * <p/>
 * 包含 API 28 以下未处理按键事件的分发。<br>
 */
public class ViewIdGenerator {

	public static boolean isAttachedToWindow(View v) {
		return v.isAttachedToWindow();
	}

	public static String getTransitionName(View v) {
		return v.getTransitionName();
	}

	public static void setTransitionName(View v, String transitionName) {
		v.setTransitionName(transitionName);
	}

	public static boolean hasOverlappingRendering(View v) {
		return v.hasOverlappingRendering();
	}

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static int generateViewId() {
		return View.generateViewId();
	}

	private static boolean dispatchFlag = false;
	private static WeakHashMap<View, Object> unhandledTargets = null;

	/**
	 * Listeners are read as an ArrayList from the ViewTags.unhandledKeyListeners tag and are asked
	 * from the highest index down.
	 */
	public interface UnhandledKeyListener {

		/**
		 * Called on the view the listener is attached to for a key event not handled by any other view.
		 * If this method returns true, the onUnhandledKeyEvent method of other {@link UnhandledKeyListener}s
		 * on the same view will not be called.
		 *
		 * @param view  The view the listener is attached to.
		 * @param event The incoming key event.
		 * @return True if the event should be consumed.
		 */
		boolean onUnhandledKeyEvent(View view, KeyEvent event);
	}

	static class KeyDispatchState {

		/**
		 * Weakly held and shared by every state; rebuildAncestorViews drops collected entries
		 * while holding this list's lock.
		 */
		private static final ArrayList<WeakReference<View>> registeredViews = new ArrayList<>();
		/**
		 * Registered views plus their View ancestors, recomputed on each key down so findKeyTarget
		 * can skip unrelated branches.
		 */
		private WeakHashMap<View, Boolean> ancestorViews = null;
		private SparseArray<WeakReference<View>> pendingTargets = null;
		private WeakReference<KeyEvent> lastKeyEvent = null;

		/**
		 * Created on first use and stored under ViewTags.keyDispatchState, so later calls on the
		 * same view share its pending targets.
		 */
		static KeyDispatchState forView(View ancestor) {
			KeyDispatchState state = (KeyDispatchState) ancestor.getTag(ViewTags.keyDispatchState);
			if (state == null) {
				state = new KeyDispatchState();
				ancestor.setTag(ViewTags.keyDispatchState, state);
			}
			return state;
		}

		/**
		 * Depth-first search that skips views outside ancestorViews and visits children from the
		 * last index down. A view's own listeners run only after no descendant consumed the event,
		 * so the deepest consumer wins. With C registered inside B inside A, a search from A asks
		 * C, then B, then A.
		 */
		private View findKeyTarget(View view, KeyEvent event) {
			if (ancestorViews == null || !ancestorViews.containsKey(view)) {
				return null;
			}
			if (view instanceof ViewGroup) {
				final ViewGroup vg = (ViewGroup) view;
				for (int i = vg.getChildCount() - 1; i >= 0; i--) {
					final View child = vg.getChildAt(i);
					final View target = findKeyTarget(child, event);
					if (target != null) {
						return target;
					}
				}
			}
			if (notifyUnhandledKey(view, event)) {
				return view;
			}
			return null;
		}

		private SparseArray<WeakReference<View>> getPendingTargets() {
			if (pendingTargets == null) {
				pendingTargets = new SparseArray<>();
			}
			return pendingTargets;
		}

		private boolean notifyUnhandledKey(View view, KeyEvent event) {
			ArrayList<UnhandledKeyListener> listeners = (ArrayList<UnhandledKeyListener>) view.getTag(ViewTags.unhandledKeyListeners);
			if (listeners != null) {
				for (int i = listeners.size() - 1; i >= 0; i--) {
					if (listeners.get(i).onUnhandledKeyEvent(view, event)) {
						return true;
					}
				}
			}
			return false;
		}

		private void rebuildAncestorViews() {
			if (ancestorViews != null) {
				ancestorViews.clear();
			}
			if (registeredViews.isEmpty()) {
				return;
			}
			synchronized (registeredViews) {
				if (ancestorViews == null) {
					ancestorViews = new WeakHashMap<>();
				}
				for (int i = registeredViews.size() - 1; i >= 0; i--) {
					View view = registeredViews.get(i).get();
					if (view == null) {
						registeredViews.remove(i);
					} else {
						ancestorViews.put(view, true);
						for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
							ancestorViews.put((View) p, true);
						}
					}
				}
			}
		}

		/**
		 * Only ACTION_DOWN rebuilds the set and records a target, and modifier keys are never
		 * recorded. Returns whether a listener consumed the event.
		 */
		boolean onKeyDown(View v, KeyEvent event) {
			boolean uniqueEvent = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				rebuildAncestorViews();
				uniqueEvent = true;
			}
			final View target = findKeyTarget(v, event);
			if (uniqueEvent) {
				int keyCode = event.getKeyCode();
				if (target != null && !KeyEvent.isModifierKey(keyCode)) {
					getPendingTargets().put(keyCode, new WeakReference<>(target));
				}
			}
			return target != null;
		}

		/**
		 * The same event object seen twice returns false the second time. An up event removes the
		 * recorded target, while other actions only read it. True means a target was recorded,
		 * even if that view is gone or detached and got no callback.
		 */
		boolean onKeyUp(KeyEvent event) {
			boolean errors = lastKeyEvent != null && lastKeyEvent.get() == event;
			if (errors) {
				return false;
			} else {
				lastKeyEvent = new WeakReference<>(event);
			}
			SparseArray<WeakReference<View>> pendingTargets = getPendingTargets();
			WeakReference<View> target = null;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				int index = pendingTargets.indexOfKey(event.getKeyCode());
				if (index >= 0) {
					target = pendingTargets.valueAt(index);
					pendingTargets.removeAt(index);
				}
			}
			if (target == null) {
				target = pendingTargets.get(event.getKeyCode());
			}
			if (target != null) {
				View targetView = target.get();
				if (targetView != null && isAttachedToWindow(targetView)) {
					notifyUnhandledKey(targetView, event);
				}
				return true;
			}
			return false;
		}
	}

	static boolean dispatchUnhandledKeyDown(View v, KeyEvent event) {
		if (Build.VERSION.SDK_INT >= 28) {
			return false;
		} else {
			return ViewIdGenerator.KeyDispatchState.forView(v).onKeyDown(v, event);
		}
	}

	/**
	 * Must get the same view as the down call, because the recorded target lives in that view's
	 * state.
	 */
	static boolean dispatchUnhandledKeyUp(View v, KeyEvent event) {
		if (Build.VERSION.SDK_INT >= 28) {
			return false;
		} else {
			return ViewIdGenerator.KeyDispatchState.forView(v).onKeyUp(event);
		}
	}
}
