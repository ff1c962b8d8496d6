/*
 * Sets JVM-wide TLS options when the class loads, then hands out SSLContext instances. The static
 * block logs the starting settings and decides two flags from system properties and
 * ./security.properties. It then may remove TLSv1 and TLSv1.1 from jdk.tls.disabledAlgorithms,
 * sets jdk.tls.client.protocols and logs the result. Calling getSSLContext loads the class, so
 * this setup runs before the first context is returned.
 */
package hmi.browserLauncher.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public class TLSContext {
    
    private static final Logger LOGGER = Logger.getLogger(TLSContext.class.getName());  
    
    static {
        {
            final String lineSep = System.getProperty("line.separator");
            final String sep = "=====================================================================================" + lineSep;
            String sslInfo = lineSep + sep
                    + "Initial SSL Security/System settings:" + lineSep + sep
                    + "jdk.tls.disabledAlgorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms") + lineSep
                    + "https.protocols: " + System.getProperty("https.protocols") + lineSep
                    + "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols")
                    + lineSep + sep;
            LOGGER.info(sslInfo);

            // system properties and ./security.properties may both switch these features off
            boolean reenableTLSv1Unsecure = Boolean.parseBoolean(System.getProperty("tls_v1.reenableUnsecureTLSAlgorithms", "true"));
            boolean activateTLSv3Client = Boolean.parseBoolean(System.getProperty("tls_v3.client.activate", "true"));

            // The file is read only while at least one flag is still true.
            if (reenableTLSv1Unsecure || activateTLSv3Client) {
                // A missing or unreadable file is ignored, and the flags keep their
                // system-property values.
                try (FileInputStream in = new FileInputStream("./security.properties")) {
                    Properties p = new Properties();
                    p.load(in);
                    // If the system property is true and the file says "false", the result is
                    // false. If the system property is false, the file is not consulted.
                    reenableTLSv1Unsecure = reenableTLSv1Unsecure ? Boolean.parseBoolean(p.getProperty("reenableUnsecureTLSAlgorithms", "true")) : false;
                    activateTLSv3Client = activateTLSv3Client ? Boolean.parseBoolean(p.getProperty("tls_v3.client.activate", "true")) : false;
                } catch (IOException ex) {
                    //not important here
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (reenableTLSv1Unsecure) {
                try {
                    String reenabledAlgorithms[] = new String[]{"TLSv1", "TLSv1.1"};
                    // Entries are trimmed only for comparison and only exact matches are removed.
                    // A null property throws here and is logged as a warning.
                    List<String> daList = new ArrayList<String>(Arrays.asList(Security.getProperty("jdk.tls.disabledAlgorithms").split(",")));
                    for (Iterator<String> iter = daList.iterator(); iter.hasNext();) {
                        String daAlgo = iter.next().trim();
                        for (String enAlgo : reenabledAlgorithms) {
                            if (daAlgo.equals(enAlgo)) {
                                iter.remove();
                                break;
                            }
                        }
                    }
                    // Remaining entries keep their spacing and each gets a trailing comma, so
                    // "SSLv3, TLSv1, RC4" becomes "SSLv3, RC4,".
                    String daString = "";
                    for (String disAlgo : daList) {
                        daString += disAlgo + ",";
                    }
                    Security.setProperty("jdk.tls.disabledAlgorithms", daString);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, ex.toString());
                }
            }
            
            // Both flags on gives "TLSv1.3,TLSv1.2,TLSv1.1,TLSv1"; both off gives "TLSv1.2".
            StringBuilder tlsClientProtocols = new StringBuilder("TLSv1.2");
            if (activateTLSv3Client) {
                tlsClientProtocols.insert(0, "TLSv1.3,");
            }
            if (reenableTLSv1Unsecure) {
                tlsClientProtocols.append(",TLSv1.1,TLSv1");
            }
            System.setProperty("jdk.tls.client.protocols", tlsClientProtocols.toString());
            
            String sslProtocols = "";
            { // do this heavy stuff for logging only
                try {
                    // A throwaway context is built only to list the supported protocols for the
                    // log. On failure the list stays empty and a warning is logged.
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, null, null);
                    for (String p : context.getSupportedSSLParameters().getProtocols()) {
                        sslProtocols += p + ",";
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, ex.toString());
                }
            }
            
            sslInfo = lineSep + sep
                    + "this JVM's SSL Security/System settings are now:" + lineSep + sep
                    + "jdk.tls.disabledAlgorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms") + lineSep
                    + "supported SSL protocols: " + sslProtocols + lineSep
                    + "https.protocols: " + System.getProperty("https.protocols") + lineSep
                    + "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols")
                    + lineSep + sep;
            LOGGER.info(sslInfo);
        }
    }
    
    /**
     * Returns a new, uninitialised context on every call; the caller must call init before using
     * it.
     */
    public static SSLContext getSSLContext() throws NoSuchAlgorithmException {
        return SSLContext.getInstance("TLS");
    }
}
