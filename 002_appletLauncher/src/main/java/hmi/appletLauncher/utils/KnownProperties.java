package hmi.appletLauncher.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the known properties stored as XML at the given path. Changes stay in memory until save()
 * is called.
 */
public class KnownProperties {

	
	private final String path;
	private final Properties props;
	public enum KnownStatus { KNOWN, UNKNOWN };
	
	public KnownProperties(final String filePath) {
		props = new Properties();
		path = filePath;
		// A missing or unreadable file leaves the set empty, so every property reports UNKNOWN.
		try(FileInputStream in = new FileInputStream(path)) {
			props.loadFromXML(in);
		}catch(IOException ex) { }
	}

	/**
	 * Persist changes to properties
	 * @throws IOException
	 */
	public synchronized void save() throws IOException {
		try(FileOutputStream out = new FileOutputStream(path)) {
			// This replaces the whole file with the current set.
			props.storeToXML(out, "", "UTF-8");
		}
	}

	/**
	 * Test whether property is known
	 * @param property
	 * @return KnownStatus.UNKNOWN , if property is not known, else KnownStatus.KNOWN
	 */
	public KnownStatus isKnown(final String property) {
		return props.containsKey(property) ? KnownStatus.KNOWN : KnownStatus.UNKNOWN;
	}

	/**
	 * Add a new known property
	 * @param property
	 * @param value
	 */
	public void addProperty(final String property, final String value) {
		this.props.put(property, value);
	}
	
}
