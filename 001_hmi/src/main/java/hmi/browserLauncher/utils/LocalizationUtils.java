package hmi.browserLauncher.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple class for loading bundle files.
 */
public class LocalizationUtils {

	private static final Logger LOGGER = Logger.getLogger(LocalizationUtils.class.getName());

	private static ResourceBundle multiBundle;
	private static Locale locale;

	/** Returns the localized text for the given key, or the key itself if it is not found. */
	public static String getString(String token) {
		if (token.isEmpty()) {
			return token;
		}
		try {
			// Bundles are reloaded only when the default locale differs from the cached one. The
			// cached locale starts null, so the first call always loads.
			if (!Locale.getDefault().equals(locale)) {
				locale = Locale.getDefault();

				String[] baseNames = new String[]{"localization.OemResources", "localization.Resources",
						"browserLauncher.localization.Resources"};

				List<ResourceBundle> bundles = new ArrayList<>();
				for (String baseName : baseNames) {
					try {
						bundles.add(ResourceBundle.getBundle(baseName, locale,
								ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
					} catch (MissingResourceException mre) {
						// A missing base name is skipped, so the combined bundle may hold fewer
						// than three bundles.
						LOGGER.log(Level.FINE, mre.toString());
					}
				}
				multiBundle = new MultiResourceBundle(bundles.toArray(new ResourceBundle[0]));
			}
			return AbstractCompanyDefaults.replaceTokens(multiBundle.getString(token));
		} catch (MissingResourceException mre) {
			LOGGER.log(Level.INFO, "Key: {0}", mre.getKey());
			return token;
		}
	}

	/** Returns the localized text for the given key, formatted with the given arguments. */
	public static String getFormattedString(String token, Object... params) {
		String text = getString(token);
		// The text is used as a MessageFormat pattern, so single quotes in it act as quoting.
		MessageFormat form = new MessageFormat(text);
		return form.format(params);
	}
}
