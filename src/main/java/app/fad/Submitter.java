/*
 * Submits p through Transport, choosing authenticated or anonymous submission from the active
 * profile's backward-compatibility setting, and turns a DSAPPException into a false result instead
 * of propagating it.
 */
package app.fad;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import app.token.Transport;

public class Submitter {

	public static boolean submit(String p) {
		try {
			// Transport throws DSAPPException undeclared; this keeps the catch legal
			if (false) throw (DSAPPException) null;
			if (AbstractCustomizationManager.getActiveProfile().getBackwardCompatibility().isAuthenticated()) Transport.submitAuthenticated(p);
			else Transport.submitAnonymous(p);
			return true;
		}
		catch (DSAPPException ex) {
			return false;
		}
	}

}
