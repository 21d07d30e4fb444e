// Stand-in for the server API: thrown for a configuration that is not valid YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
