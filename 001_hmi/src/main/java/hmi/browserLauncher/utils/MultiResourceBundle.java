package hmi.browserLauncher.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.ResourceBundle;

/**
 * A bundle over several bundles: the first bundle holding a key wins.
 */
public class MultiResourceBundle extends ResourceBundle {

	private final ResourceBundle[] bundles;

	public MultiResourceBundle(ResourceBundle... bundles) {
		this.bundles = bundles;
	}

	@Override
	protected Object handleGetObject(String key) {
		// The bundle order sets the priority. Returning null lets ResourceBundle.getObject try the
		// parent and then throw MissingResourceException.
		for (ResourceBundle bundle : bundles) {
			if (bundle.containsKey(key)) {
				return bundle.getObject(key);
			}
		}
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		// A key found in several bundles is listed once, in first-seen order.
		Set<String> keys = new LinkedHashSet<>();
		for (ResourceBundle bundle : bundles) {
			keys.addAll(bundle.keySet());
		}
		return Collections.enumeration(keys);
	}
}
