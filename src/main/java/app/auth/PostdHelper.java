package app.auth;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import app.net.request.ServerRequest;
import app.screens.ActionScreen;
import app.screens.ScreenSettings;
import app.screens.TransactionSigningScreen;
import crypto.StringUtils;
import app.fad.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Internal static class that applies POSTD to outgoing/incoming messages
 * All the methods are "no operation" when POSTD is not enabled
 */
public final class PostdHelper {

    private static boolean postdChecked = false;
    private static boolean postdFound = false;

    /**
     * Checks whether POSTD is present anywhere in the traversed profile
     * Method is only executed once
     * @return Whether POSTD is anywhere in any screen
     */
    public static boolean isPostdPresent() {
        // The result is cached for the process lifetime, so profile changes after the first call
        // are not seen.
        if (!postdChecked) {
            List<ServerRequest> buffer = new ArrayList<ServerRequest>();
            List<Object> list = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (obj instanceof ActionScreen) {
                    ScreenSettings settings = ((ActionScreen)obj).getSettings();
                    // Only progress-showing action screens and unlocked signing screens are
                    // inspected for ";postd=".
                    if (settings.isShowProgress())
                        buffer.add(settings.getTextResources());
                } else if (obj instanceof TransactionSigningScreen) {
                    TransactionSigningScreen transactionSigning = (TransactionSigningScreen)obj;
                    if (!transactionSigning.getSettings().isLocked())
                        buffer.add(transactionSigning.getSettings().getTextResources());
                }
            }
            for (int i = 0; i < buffer.size(); i++) {
                ServerRequest message = buffer.get(i);
                if (StringUtil.fieldContains(message, ";postd=")) {
                    postdFound = true;
                    break;
                }
            }
            postdChecked = true;
        }
        return postdFound;
    }

    /**
     * Apply incoming POSTD values to stored values
     * @param response The Hashtable-formatted server response retrieved from FIM7/XML/JSON
     */
    static public void applyPostdFromResponse(Hashtable<String, Object> response) throws ControllerException {
        if (isPostdPresent())
            storePostd((String)response.get("IVRPOSTD"), (String)response.get("IVRPAUSE"), (String)response.get("IVRENABLED"));
    }

    /**
     * Applies the current POSTD values to an outgoing message
     * Can handle the first case when there is no POSTD values yet
     * @param request Outgoing message to be changed by reference
     */
    public static void appendPostd(ServerRequest request) {
        if(StringUtil.fieldContains(request, ";postd=")) {
            String postd_p_enabled = StorageManager.getInstance().getData().getPostdValues();
            boolean isEnabledPostdSent= true;
            String postd = "";
            String p = "";
            // Stored form is postd, NUL, p, NUL, enabled, split at the first two NUL characters.
            // For example, "ab\0cd\0true" gives postd "ab", p "cd" and enabled.
            if (!StringUtils.isNullOrEmpty(postd_p_enabled) && postd_p_enabled.indexOf("\0") != -1) {
                int separ1 = postd_p_enabled.indexOf("\0"); //End postd
                int separ2 = postd_p_enabled.indexOf("\0", separ1+1); //End p
                postd = postd_p_enabled.substring(0, separ1);
                p = postd_p_enabled.substring(separ1+1, separ2);
                isEnabledPostdSent = "true".equals(postd_p_enabled.substring(separ2+1));
            } else { // No postd stored yet
                // With nothing stored yet, the user id and device id are used and sending stays
                // enabled.
                postd = AbstractFlowManager.getInstance().getUserId();
                p = AbstractFlowManager.getInstance().getDeviceId();
            }

            if (isEnabledPostdSent) {
                if(!";postd=".equals(postd)) // skip when the value is still the placeholder itself
                    StringUtil.replaceInFields(request, ";postd=", postd);

                if(!"p".equals(p)) // skip when the value is still the placeholder itself
                    StringUtil.replaceInFields(request, "p", p);

            } else { // isEnabledPostd = false => remove postd and p
                // When disabled, the URL and display text are cut at ";postd=", dropping it and
                // everything after it. A field without the marker is left as is.
                String serverRequest = request.getUrl();
                if (serverRequest.indexOf(";postd=") != -1)
                    serverRequest = serverRequest.substring(0, serverRequest.indexOf(";postd="));
                request.setUrl(serverRequest);
                String textToDisplay = request.getDisplayText();
                if (textToDisplay.indexOf(";postd=") != -1)
                    textToDisplay = textToDisplay.substring(0, textToDisplay.indexOf(";postd="));
                request.setDisplayText(textToDisplay);
            }
        }
    }

    private static void storePostd(String postd, String p, String isEnabledPostd) throws ControllerException {
        // Stores when the enabled flag is present, or when both postd and p are present; a missing
        // part is written as "null".
        if(!StringUtils.isNullOrEmpty(isEnabledPostd) || !StringUtils.isNullOrEmpty(postd) && !StringUtils.isNullOrEmpty(p)) {
            String combined = postd + "\0" + p + "\0" + isEnabledPostd;
            StorageManager.getInstance().getData().setPostdValues(combined);
            StorageManager.getInstance().persist();
        }
    }
}
