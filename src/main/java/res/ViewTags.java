package res;

import com.expersoft_amone_authenticator.R;

/**
 * Keys of the tags that the view helpers keep on views (View.setTag takes only resource ids).
 */
public final class ViewTags {

	/** The unhandled-key dispatch state of a view. */
	public static final int keyDispatchState = R.id.tag_unhandled_key_event_manager;

	/** The unhandled-key listeners added to a view. */
	public static final int unhandledKeyListeners = R.id.tag_unhandled_key_listeners;

	/**
	 * Only holds the tag keys; the ids come from the app's generated R class.
	 */
	private ViewTags() {
	}

}
