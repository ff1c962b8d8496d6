/*
 * Static helpers with no shared state: one applies the platform look and feel, one turns an X.509
 * certificate into a three-line subject, validity and issuer summary, and one passes a list of
 * strings to StringUtilities to build HTML.
 */
package hmi.browserLauncher.utils;

import hmi.common.os.OSHelper;
import hmi.common.utils.StringUtilities;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.UIManager;

public class Utils {

	public static void setLookAndFeel() {
		boolean isWindows = OSHelper.isWindows();
		// Only Windows and macOS switch; other systems keep the current look and feel.
		if (isWindows || OSHelper.isMacOs()) {
			String lnfn = UIManager.getSystemLookAndFeelClassName();
			try {
				UIManager.setLookAndFeel(lnfn);
			} catch (Throwable ex) { // Catch all
				// Any failure is only printed, so the caller goes on with the existing look and
				// feel.
				System.out.println("System Look'n'Feel not available");
			}
		}
	}

	public static String toCertInfo(X509Certificate cert) {
		StringBuilder buf = new StringBuilder();
		buf.append("Subject: ").append(cert.getSubjectDN().getName());
		buf.append('\n');
		// Both validity dates use the default locale's medium date and time style.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		buf.append("Valid: from ").append(df.format(cert.getNotBefore())).append(" until ").append(df.format(cert.getNotAfter()));
		buf.append('\n');
		buf.append("Issuer: ").append(cert.getIssuerDN().getName());
		return buf.toString();
	}

	public static String toHtmlString(String... list) {
		return StringUtilities.toHtmlString(Arrays.asList(list));
	}
}
