package app.config;

import app.activation.ActivationSettings;
import app.activation2.ActivationProfile;
import app.eula.EulaConfig;
import app.multi.MultiInstanceConfig;
import app.notify.NotificationsConfig;
import app.root.AppConfig;
import app.screens.ApplicationListScreen;
import app.session.SessionState;
import screens.SettingsScreen;

/**
 * A parsed customization profile (ConfigParser.parse): its header (locale, name, icon) and one
 * object per section of the file. A section the file leaves out keeps its defaults.
 */
public class Context2 {

	/**
	 * The header fields stay null until the parser sets them.
	 */
	private String locale;
	private String name;
	private String icon;

	/**
	 * The sections are created here and have no setters. The parser fills the returned objects in
	 * place, so the getters never return null.
	 */
	private AppConfig rootDetection = new AppConfig();
	private EulaConfig eula = new EulaConfig();
	private MultiInstanceConfig multiInstance = new MultiInstanceConfig();
	private ActivationProfile activations = new ActivationProfile();
	private ApplicationListScreen applications = new ApplicationListScreen();
	private NotificationsConfig notifications = new NotificationsConfig();
	private SettingsScreen settings = new SettingsScreen();
	/** The "General" section: the texts shared by every screen, the layout and the functions. */
	private ActivationSettings activationSettings = new ActivationSettings();
	private SessionState backwardCompatibility = new SessionState();

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public AppConfig getRootDetection() {
		return rootDetection;
	}

	public EulaConfig getEula() {
		return eula;
	}

	public MultiInstanceConfig getMultiInstance() {
		return multiInstance;
	}

	public ActivationProfile getActivations() {
		return activations;
	}

	public ApplicationListScreen getApplications() {
		return applications;
	}

	public NotificationsConfig getNotifications() {
		return notifications;
	}

	public SettingsScreen getSettings() {
		return settings;
	}

	public ActivationSettings getActivationSettings() {
		return activationSettings;
	}

	public SessionState getBackwardCompatibility() {
		return backwardCompatibility;
	}
}
