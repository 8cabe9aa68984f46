/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One configuration file under conf/ (rta.cf, db.cf), read as properties. The directory is
 * ./conf unless the system property "rta.conf.dir" names another.
 */
public class IBConfiguration {
	private static final Map<String, IBConfiguration> instances = new HashMap<String, IBConfiguration>();

	private final String name;
	private final Properties properties = new Properties();

	private IBConfiguration(String name) throws ConfigurationException {
		this.name = name;
		String path = System.getProperty("rta.conf.dir", "conf") + "/" + name;
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			throw new ConfigurationException("configuration file [" + path + "] can not be read", e);
		}
	}

	public static synchronized IBConfiguration getInstance(String name) throws ConfigurationException {
		IBConfiguration conf = instances.get(name);
		if (conf == null) {
			conf = new IBConfiguration(name);
			instances.put(name, conf);
		}
		return conf;
	}

	public Properties getProperties() {
		return properties;
	}

	public String get(String key) throws ConfigurationException {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new ConfigurationException("key [" + key + "] is not in " + name, null);
		}
		return value;
	}

	public String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getInt(String key) throws ConfigurationException {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException("key [" + key + "] of " + name + " is not a number", e);
		}
	}

	public int getInt(String key, int defaultValue) {
		String value = properties.getProperty(key);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getFloat(String key, float defaultValue) {
		String value = properties.getProperty(key);
		try {
			return value == null ? defaultValue : Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
