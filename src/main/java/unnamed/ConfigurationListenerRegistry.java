/*
 * Declares adding and removing listeners for configuration-change notifications.
 */
package unnamed;

public interface ConfigurationListenerRegistry {
	void addOnConfigurationChangedListener(ConfigurationListener listener);
	void removeOnConfigurationChangedListener(ConfigurationListener listener);
}
