/*
 * Handles a launch request carrying success, error and cancel URLs plus a secure message.
 * configure stores and validates them and must succeed before the other calls, which read these
 * fields. launch either redirects to the error URL with a numeric code or starts a secure message
 * flow. redirectWithOtp and cancel send the user back. Outgoing URLs go through the flow manager's
 * processEvent, and a ControllerException there is shown on the active view instead of thrown.
 */
package app.auth;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

import display.ErrorWrapper;
import activation3.SecureMessageHandler;
import app.net.request.ServerRequest;
import app.rules.TransactionRules;
import app.screens.SecureTransactionScreen;
import crypto.StringUtils;
import app.fad.StringUtil;
import protocol.Session;

import java.util.Hashtable;
import java.util.List;

public class AutoLaunchManager {

	private static AutoLaunchManager instance = null;
	/**
	 * These four fields are set by configure and read by the redirect, launch and cancel methods.
	 */
	private String successUrl = null;
	private String errorUrl = null;
	private String cancelUrl = null;
	private String secureMessage = null;
	
	private String normalizeUrl(String url) {
		url = StringUtil.urlDecode(url);
		if (url.indexOf("%3A%2F%2F") != -1)
			url = StringUtil.urlDecode(url);
		return url;
	}
		
	private void dispatchRequest(ServerRequest message) {
		try {
			AbstractFlowManager.getInstance().processEvent(message);
		} catch (ControllerException exc) {
			AbstractFlowManager.getInstance().getActiveView().showError(new ErrorWrapper(exc));
		}
	}
		
	private void dispatchUrl(String url) {
		ServerRequest message = new ServerRequest();
		message.setUrl(url);
		dispatchRequest(message);
	}
	
	/**
	 * Maps an error id to the ErrorCode sent to the error URL, e.g. "ApplicationLocked" gives 8;
	 * unknown ids give 1.
	 */
	private int errorCodeFor(String errorId) {
		if ("RootDetection".equals(errorId))
			return 3;
		else if ("TransactionMessageImageNotValid".equals(errorId) || "TransactionMessageNotValid".equals(errorId))
			return 5;
		else if ("TransactionMessageLicenseIncorrect".equals(errorId))
			return 6;
		else if ("TransactionMessageSignatureNotValid".equals(errorId))
			return 7;
		else if ("ApplicationLocked".equals(errorId))
			return 8;
		else if( "SVModified".equals(errorId) || "TransactionMessageCryptoApplicationIndexIncorrect".equals(errorId))
			return 2;
		return 1;
	}
	
	public static AutoLaunchManager getInstance() {
		if (instance == null)
			instance = new AutoLaunchManager();
		return instance;
	}
	
	/**
	 * A URL is accepted when it starts with any allowed URL from the profile, so matching is by
	 * prefix. An allowed URL that ends with its host must be followed by "/", "?", "#" or nothing.
	 */
	private boolean isAllowedUrl(String url) {
		List<ServerRequest> list = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getEntries();
		for (int i = 0; i < list.size(); i++) {
			String allowed = (list.get(i)).getUrl();
			if (!url.startsWith(allowed))
				continue;
			int host = allowed.indexOf("://") + 3;
			boolean endsWithHost = host > 2 && host < allowed.length() && allowed.indexOf('/', host) == -1;
			if (!endsWithHost || url.length() == allowed.length() || "/?#".indexOf(url.charAt(allowed.length())) != -1)
				return true;
		}
		return false;
	}

	public void redirectWithError(int errorCode) {
		StringBuffer urlBuffer = new StringBuffer(errorUrl);
		if (errorUrl.indexOf("?") == -1)
			urlBuffer.append('?');
		else
			urlBuffer.append('&');
		urlBuffer.append("ErrorCode=");
		urlBuffer.append(errorCode);
		dispatchUrl(urlBuffer.toString());
	}
	
	public void redirectWithException(ControllerException exc) {
		redirectWithError(errorCodeFor(exc.getIdentifier()));
	}
	
	public void redirectWithOtp(String otp) {
		ServerRequest message = new ServerRequest();
		message.setUrl(successUrl);
		// The OTP replaces the %_OTP_% marker in the success URL.
		StringUtil.replaceInFields(message, "%_OTP_%", otp);
		dispatchRequest(message);
	}

	public void configure(Hashtable<String, String> parameters) throws ControllerException {
		try {
			if (parameters == null || parameters.isEmpty())
				throw new ControllerException("AutoLaunchError", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("AutoLaunchError").getText());
			
			successUrl = parameters.get("x-success");
			errorUrl = parameters.get("x-error");
			cancelUrl = parameters.get("x-cancel");
			// The secure message is stored as given and handed to the flow in launch.
			secureMessage = parameters.get("secure_message");
			
			if (StringUtils.isNullOrEmpty(successUrl) || StringUtils.isNullOrEmpty(errorUrl) || StringUtils.isNullOrEmpty(cancelUrl) || StringUtils.isNullOrEmpty(secureMessage))
				throw new ControllerException("AutoLaunchError", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("AutoLaunchError").getText());
		
			successUrl = normalizeUrl(successUrl);
			errorUrl = normalizeUrl(errorUrl);
			cancelUrl = normalizeUrl(cancelUrl);

			// All three URLs must pass isAllowedUrl.
			if (isAllowedUrl(successUrl) && isAllowedUrl(errorUrl) && isAllowedUrl(cancelUrl))
				return;
			
			throw new ControllerException("AutoLaunchError", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("AutoLaunchError").getText());
		} catch (Exception exc) {
			throw new ControllerException("AutoLaunchError", AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("AutoLaunchError").getText());
		}	
	}
	
	public void launch() {
		// Code 2 when TransactionRules.isNotDual fails and 4 when not all entries are valid; no
		// flow starts in either case.
		if (!TransactionRules.isNotDual()) {
			redirectWithError(2);
			return;
		}
		
		if (!TransactionRules.allEntriesValid()) {
			redirectWithError(4);
			return;
		}
		
		Session view = AbstractFlowManager.getInstance().getActiveView();
		// The profile's activation code selects the SecureTransactionScreen whose getLastError
		// matches it ignoring case; with several matches the last wins, and with none a null
		// screen is passed on.
		String errorId = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getActivationCode();
		
		List<Object> list = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();
		
		SecureTransactionScreen activation = null;
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj instanceof SecureTransactionScreen) {
				SecureTransactionScreen item = (SecureTransactionScreen)obj;
				if (item.getLastError().compareToIgnoreCase(errorId) == 0)
					activation = item;
			}
		}
		
		SecureMessageHandler flow = new SecureMessageHandler(view, activation);
		// The flow becomes current before the secure message is loaded and reloaded.
		AbstractFlowManager.getInstance().setCurrentFlow(flow);
		flow.enableEmbedded(secureMessage);
		flow.reload();		
	}
	
	public void cancel() {
		dispatchUrl(cancelUrl);
	}
	
	/**
	 * Only getInstance creates the single instance, lazily on first call.
	 */
	private AutoLaunchManager() {
	}
}
