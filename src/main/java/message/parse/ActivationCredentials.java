package message.parse;

/**
 * The activation values carried by a scanned credentials message, as read by
 * CredentialParser.parseEnvelope; each one is empty when the message leaves it out.
 */
public class ActivationCredentials {
	private final int index;
	private final String registrationId;
	private final String authorizationCode;
	private final String userId;
	private final String activationPassword;

	/**
	 * Strings are kept as given; a value the message leaves out arrives empty, so test for an
	 * empty string.
	 */
	public ActivationCredentials(int index, String registrationId, String authorizationCode, String userId,
			String activationPassword) {
		this.index = index;
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.userId = userId;
		this.activationPassword = activationPassword;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getActivationPassword() {
		return activationPassword;
	}
}
