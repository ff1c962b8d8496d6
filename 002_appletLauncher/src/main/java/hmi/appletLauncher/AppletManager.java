/*
 * Downloads an applet's main archive and every jar named in its manifest class path into a local
 * directory. It loads the applet class through an AppletClassLoader, checks that the class is
 * signed with an accepted signature or signer, and then instantiates, initializes and starts it.
 * createApplet drives the whole flow: an AppletInspector reads the page, save fetches and
 * Pack200-unpacks each jar, and checkSignature, checkCert and acceptCert decide whether the class
 * may run, possibly asking the user to confirm the certificate fingerprint. With useAppContext,
 * loading and creation run on threads of the class loader's thread group and init/start run on the
 * event queue; otherwise everything runs on the calling thread. The inspector, urls and thread
 * group getters are only meaningful after createApplet has run.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import hmi.appletLauncher.utils.KnownProperties;
import hmi.appletLauncher.utils.Utils;
import hmi.appletLauncher.wrappers.AppContextWrapper;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.components.AcceptCertPanel;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.common.utils.jar.PackUtilities;
import hmi.network.http.Query;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class AppletManager {

    /**
     * Chooses between running class loading and applet startup on the class loader's thread group
     * plus the event queue, or directly on the caller's thread.
     */
    private final boolean useAppContext;
    private final URL htmlURL;
    private JApplet applet;
    private AppletInspector inspector;
    private AppContextWrapper appContextWrapper;
    protected static final Logger LOGGER = Logger.getLogger(AppletManager.class.getName());

    private ThreadGroup appletThreadGroup;
    /**
     * Local file URLs of the downloaded jars: index 0 is the main archive, and the manifest
     * class-path entries follow in their listed order.
     */
    private URL[] urls;

    public AppletManager(URL htmlURL, boolean useAppContext) {
        this.htmlURL = htmlURL;
        this.useAppContext = useAppContext;
    }

    public URL[] getLocalURLs() {
        return urls;
    }

    public AppletStarterStub getAppletStub() {
        return inspector.getAppletStub();
    }

    public AppletInspector getInspector() {
        return inspector;
    }

    /**
     * Only the first certificate of the class's code source is passed on; a code source with no
     * certificates (null) is rejected at once.
     */
    private void checkSignature(Class<JApplet> appletClass) {
        Certificate[] appletCerts = appletClass.getProtectionDomain().getCodeSource().getCertificates();
        if (appletCerts != null) {
            checkSignature((X509Certificate) appletCerts[0]);
        } else {
            throw new UnauthorizedAppletException("No signature found in applet");
        }
    }

    /**
     * Accepts immediately when the raw signature bytes equal one of the configured signatures;
     * otherwise falls through to the signer check, which may end in a user prompt.
     */
    private void checkSignature(X509Certificate cert) {
        byte[] sigToCheck = cert.getSignature();
        Object[] signatures = (Object[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_APPLET_SIGNATURE");
        // First, check signature
        for (Object signature : signatures) {
            if (Utils.equals(sigToCheck, (byte[]) signature)) {
                return;
            }
        }
        // Signature not found? Check signer
        checkCert(cert);
    }

    /**
     * The signer string must contain one of the configured subject substrings. A match still needs
     * acceptCert to approve the fingerprint, and no match rejects the applet.
     */
    private void checkCert(X509Certificate cert) {
        String[] certSubjects = (String[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_APPLET_CERT_SUBJECTS");
        String signer = Utils.getSigner(cert);
        for (String certSubject : certSubjects) {
            if (signer.contains(certSubject)) {
                acceptCert(cert);
                return;
            }
        }
        throw new UnauthorizedAppletException("Certificate signer not supported: " + signer);
    }

    /**
     * Approval is keyed by the certificate's SHA-256 fingerprint. A fingerprint already in
     * known_applet_signatures passes silently; otherwise the user chooses accept once, accept
     * permanently or cancel, and cancel throws UnauthorizedAppletException.
     */
    private void acceptCert(X509Certificate cert) {
        String sha256 = "";
        try {
            sha256 = Utils.getFingerprint("SHA-256", cert);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            // A fingerprint that cannot be computed is treated like an unsigned applet.
            throw new UnauthorizedAppletException("No valid signature found in applet");
        }
        KnownProperties signatures = new KnownProperties("./known_applet_signatures");
        switch (signatures.isKnown(sha256)) {
            case KNOWN:
                return;
            default:
                List<Object> options = new ArrayList<>();
                options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT"));
                options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT_PERM"));
                options.add(LocalizationUtils.getString("button.cancel"));
                String signer = Utils.getSigner(cert);
                AcceptCertPanel acc = new AcceptCertPanel(LocalizationUtils.getString("CERT_APPLET_FROM") + " "
                        + signer, hmi.browserLauncher.utils.Utils.toCertInfo(cert), sha256, false);
                String title = LocalizationUtils.getString("CERT_APPLET_CONFIRM");

                int choice = JOptionPane.CANCEL_OPTION;
                // The dialog repeats until the user has typed a fingerprint, confirmed an
                // unchecked accept on the warning, or cancelled or closed it.
                while (true) {
                    choice = JOptionPane.showOptionDialog(null, acc, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, options.toArray(new String[0]), options.get(0));

                    // Once a fingerprint has been typed into the panel, the pressed button is
                    // taken as it is, without the risk warning.
                    if (!acc.enteredFingerprintIsEmpty()) {
                        break;
                    } else {
                        // With no fingerprint typed, either accept button first shows a risk
                        // warning; cancel or close leaves the loop directly.
                        switch (choice) {
                            case JOptionPane.YES_OPTION:
                            case JOptionPane.NO_OPTION: {
                                List<Object> riskButtons = new ArrayList<>();
                                riskButtons.add(LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_BACK"));
                                riskButtons.add(LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_RISK_ACCEPT"));

                                int riskChoice = JOptionPane.showOptionDialog(null, LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_MSG"),
                                        LocalizationUtils.getString("global.string.warning"),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, riskButtons.toArray(new String[0]),
                                        riskButtons.get(0));

                                // The second warning button maps to NO_OPTION and accepts the
                                // risk. Any other answer, including closing the warning,
                                // redisplays the certificate dialog, because continue applies to
                                // the enclosing while loop.
                                switch (riskChoice) {
                                    case JOptionPane.NO_OPTION:
                                        // risk accepted
                                        break;
                                    default:
                                        // back: display cert-dialog again
                                        continue;
                                }
                                break;
                            }
                            default: // cancel or close
                                break;
                        }
                        // Reached after the risk is accepted or after cancel/close, leaving the
                        // loop with choice unchanged.
                        break;
                    }
                }

                // YES_OPTION is the first button (accept once) and NO_OPTION the second (accept
                // permanently); CANCEL_OPTION and CLOSED_OPTION both reach the default.
                switch (choice) {
                    case JOptionPane.YES_OPTION: // accept once; do not save
                        break;
                    case JOptionPane.NO_OPTION: // accept permanently
                        DateFormat df = DateFormat.getDateInstance();
                        // The stored value records the signer and validity dates, so the
                        // properties file shows whom each saved fingerprint belongs to.
                        signatures.addProperty(sha256, signer + ", valid from " + df.format(cert.getNotBefore()) + " until " + df.format(cert.getNotAfter()));
                        try {
                            signatures.save();
                        } catch (IOException e) {
                        }
                        break;
                    default: // cancel or close; do not save
                        throw new UnauthorizedAppletException("Accepting signature was canceled by user");

                }
        }
    }

    /**
     * When no prefixes are configured, every class passes. Otherwise the fully qualified class
     * name must start with at least one prefix.
     */
    private void checkPrefix(Class<JApplet> appletClass) throws UnauthorizedAppletException {
        // Checks if applet class belongs to any of the specified package path prefixes
        String[] packagePathPrefixes = (String[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_JAR_CLASS_PACKAGE_PREFIX");
        boolean valid;
        if (packagePathPrefixes == null) {
            valid = true;
        } else {
            valid = false;
            for (String packagePathPrefix : packagePathPrefixes) {
                if (appletClass.getName().startsWith(packagePathPrefix)) {
                    valid = true;
                }
            }
        }
        if (!valid) {
            throw new UnauthorizedAppletException("No valid prefix path found");
        }
    }

    ThreadGroup getThreadGroup() {
        return appletThreadGroup;
    }

    URL getAddress() {
        return inspector.getBaseURL();
    }

    /**
     * Last path element; for example "lib/app.jar" gives "app.jar".
     */
    private static String getFileName(String name) {
        return new File(name).getName();
    }

    /**
     * Directory part of the name; for example "lib/app.jar" gives "lib", and a bare "app.jar"
     * gives null.
     */
    private static String getPath(String name) {
        File parent = (new File(name)).getParentFile();
        return (parent == null) ? null : parent.getPath();
    }

    /**
     * Creates the applet, sets its stub and runs init and start. Any exception is stored in
     * throwable instead of escaping, so createApplet can rethrow it on its own thread after join.
     */
    private class AppletCreator implements Runnable {

        /**
         * Set by createApplet's loading step before run is called.
         */
        private Class<JApplet> appletClass;
        private Throwable throwable = null; // may be set by run()

        @Override
        public void run() {
            try {
                applet = appletClass.newInstance();
                applet.setStub(inspector.getAppletStub());
                // With an app context, init and start run on the event dispatch thread, and
                // invokeAndWait blocks until both have finished.
                if (useAppContext) {
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            applet.init();
                            applet.start();
                        }
                    });
                } else {
                    applet.init();
                    applet.start();
                }
            } catch (Exception e) {
                throwable = e;
            }
        }

    }

    /**
     * The steps run in a fixed order: inspect the page, save the jars and map them to local URLs,
     * add query parameters and credentials to the stub, load the class, check its signature, and
     * only then create the applet. A class that cannot be loaded ends in ClassNotFoundException.
     */
    public JApplet createApplet(File saveDir, int connectionTimeout, String user, String password)
            throws InterruptedException, ConnectException, UnknownHostException, Exception {
        inspector = new AppletInspector(htmlURL);
        inspector.inspect(connectionTimeout);

        String manifestClasspath = AppletInspector.getManifestClasspath(inspector.getJarURL());

        String[] libs = new String[0];
        if (manifestClasspath != null) {
            // separated by whitespace or NUL
            libs = manifestClasspath.split("[\\s\0]+");
            // Slot 0 is reserved for the main archive, so two manifest entries give an array of
            // three.
            urls = new URL[libs.length + 1];
        } else {
            urls = new URL[1];
        }

        String archiveName = getFileName(inspector.getArchive());
        File localFile = save(inspector.getJarURL(), saveDir, archiveName);
        urls[0] = localFile.toURL();

        // Each entry resolves against the code base plus the archive's directory; for example,
        // archive "lib/main.jar" and entry "x.jar" give the code base followed by "/lib/x.jar".
        for (int i = 0; i < libs.length; i++) {
            String archiveDirectoryPath = getPath(inspector.getArchive());
            String lib = libs[i];
            URL jar;
            try {
                if (archiveDirectoryPath == null) {
                    jar = new URL(inspector.getAppletStub().getCodeBase() + "/" + lib);
                } else {
                    jar = new URL(inspector.getAppletStub().getCodeBase() + "/" + archiveDirectoryPath + "/" + lib);
                }
            } catch (MalformedURLException mfe) {
                // If the concatenated address is malformed, it is rebuilt from the page's protocol
                // and host, with the code base directly followed by the entry as the file part.
                jar = new URL(inspector.getBaseURL().getProtocol(),
                        inspector.getBaseURL().getHost(),
                        inspector.getAppletStub().getCodeBase() + lib);
            }

            localFile = save(jar, saveDir, getFileName(lib));
            urls[i + 1] = localFile.toURL();
        }

        // Every query parameter of the page URL is copied onto the stub as an applet parameter.
        Query params = Query.parse(htmlURL.getQuery());
        for (String param : params.stringPropertyNames()) {
            inspector.getAppletStub().addParameter(param, params.getStringValue(param));
        }

        if (AppletLauncher.isManagementSoftwareApplet(this)) {
            inspector.getAppletStub().addParameter("exitItem", "true");
            inspector.getAppletStub().addParameter("webIfItem", "false");
            inspector.getAppletStub().addParameter("hiConfigItem", "true");
        }

        // Credentials are passed only when both user and password are non-empty.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            inspector.getAppletStub().addParameter("user", user);
            inspector.getAppletStub().addParameter("password", password);
        }

        // The parent passed is the parent of this class's own loader, not that loader itself.
        final AppletClassLoader cl = new AppletClassLoader(urls, getClass().getClassLoader().getParent(), useAppContext);

        final AppletCreator creator = new AppletCreator();
        // Only loads the class. A ClassNotFoundException leaves appletClass null, and that null is
        // turned into a thrown ClassNotFoundException after this step.
        Runnable r = () -> {
            try {
                creator.appletClass = (Class<JApplet>) cl.loadClass(inspector.getCode());
            } catch (ClassNotFoundException e) {
                // appletClass stays null
            }
        };

        // join waits for the loading thread, so appletClass is read only after it has been set.
        if (useAppContext) {
            appletThreadGroup = cl.getThreadGroup();
            Thread t = new Thread(appletThreadGroup, r);
            t.start();
            t.join();
        } else {
            r.run();
        }
        if (creator.appletClass == null) {
            throw new ClassNotFoundException(inspector.getCode());
        }
        // The signature is checked on the loaded class before any instance exists, so a rejected
        // applet never reaches init.
        checkSignature(creator.appletClass); // returns quietly if signature ok.

        if (useAppContext) {
            Thread t = new Thread(appletThreadGroup, creator);
            t.start();
            t.join();
            // Read only after join, once the creator thread has finished in the loader's context.
            appContextWrapper = cl.appContextWrapper;
        } else {
            creator.run();
        }

        // Exceptions from construction, init or start are rethrown here. Connection, unknown-host
        // and authorization errors keep their types; anything else is wrapped in a
        // RuntimeException.
        if (creator.throwable != null) {
            if (creator.throwable instanceof ConnectException) {
                throw (ConnectException) creator.throwable;
            } else if (creator.throwable instanceof UnknownHostException) {
                throw (UnknownHostException) creator.throwable;
            } else if (creator.throwable instanceof UnauthorizedAppletException) {
                throw (UnauthorizedAppletException) creator.throwable;
            } else {
                throw new RuntimeException(creator.throwable);
            }
        }
        return applet;
    }

    /**
     * Downloads url into directory as an unpacked jar named after child plus the content length;
     * for example "app.jar" at 5120 bytes becomes "app__5120.jar". A file that already has that
     * name is reused without reading the body. A non-200 HTTP response throws IOException carrying
     * the code.
     */
    private File save(URL url, File directory, String child) throws IOException {
        URLConnection aConnection = url.openConnection();
        aConnection.setDoInput(true);

        aConnection.setDoOutput(false);
        // Caches are disabled so that the bytes and length come from the server.
        aConnection.setUseCaches(false);
        aConnection.setDefaultUseCaches(false);

        // open the connection
        aConnection.connect();

        if (aConnection instanceof HttpURLConnection) {
            int responseCode = ((HttpURLConnection) aConnection).getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                System.err.println(url.toString() + " -> ResponseCode: " + responseCode);
                throw new IOException(Integer.toString(responseCode));
            }
        }

        int length = aConnection.getContentLength();

        // Everything from the first ".jar" onward is cut; a name without ".jar" is used whole. The
        // length is -1 when the server sends none.
        int extension = child.indexOf(".jar");
        File outputFile = new File(directory, (extension < 0 ? child : child.substring(0, extension)) + "__" + length + ".jar");

        if (!outputFile.exists()) {
            PackUtilities.extract(Pack200.newUnpacker(), aConnection.getInputStream(), outputFile);
        } else {
            // Even when the file is reused, the stream is opened and closed so the connection is
            // released.
            aConnection.getInputStream().close();
        }
        return outputFile;
    }
}
