package hmi.browserLauncher.ssl;

import hmi.browserLauncher.components.AcceptCertPanel;
import hmi.browserLauncher.exceptions.CertificateReasonException;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.browserLauncher.utils.Utils;
import hmi.network.http.utils.KnownHosts;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.swing.JOptionPane;

/**
 * Creates a DeviceX509TrustManager.
 * Wraps the default PKIX trust manager and lets the user accept
 * untrusted server certificates.
 */
public class DeviceX509TrustManager extends X509ExtendedTrustManager {

    /**
     * This is the first X509ExtendedTrustManager from the PKIX factory. If none is found it stays
     * null, and every check would throw a NullPointerException.
     */
    X509ExtendedTrustManager pkixTrustManager;
    /**
     * A relative path, resolved against the process's working directory.
     */
    private static final String SSL_KNOWN_HOSTS_FILENAME = "./ssl_known_hosts";
    private final KnownHosts database;
    /**
     * Holds the chain from the most recent checkServerTrusted call of any variant. Each handshake
     * overwrites it.
     */
    public X509Certificate[] certs;

    public DeviceX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // A null keystore makes the factory use the default trust store.
        KeyStore ks = null;
        // The tmf will use the default keystore +  cacerts see jdk doc builtinkeystores
        tmf.init(ks);

        // Get hold of the default trust manager
        TrustManager[] tms = tmf.getTrustManagers();

        // Iterate over the returned trust managers, looking
        // for an instance of X509ExtendedTrustManager
        database = new KnownHosts(SSL_KNOWN_HOSTS_FILENAME);
        for (TrustManager tm : tms) {
            if (tm instanceof X509ExtendedTrustManager) {
                pkixTrustManager = (X509ExtendedTrustManager) tm;
                return;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            pkixTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            throw e;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        try {
            pkixTrustManager.checkClientTrusted(chain, authType, socket);
        } catch (CertificateException e) {
            throw e;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        try {
            pkixTrustManager.checkClientTrusted(chain, authType, engine);
        } catch (CertificateException e) {
            throw e;
        }
    }

    /**
     *
     * @param chain
     * @param authType
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.certs = chain;
        // first check the Cert + cacerts
        try {
            pkixTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw e;
        }
    }

    /**
     * Overrides the original DefaultTrust Manager.
     * Checks if hostname matches the cert or the cert was previously accepted,
     * needs to trusted source. Also checks if the certificate is a self-signed
     * certificate. If accepted, certificate is added to local database.
     *
     * @param chain
     * @param authType
     * @param socket
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        this.certs = chain;
        try {
            pkixTrustManager.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException e) {
            // Only this socket variant asks the user. If the user accepts, no branch below throws,
            // the method returns normally and the handshake goes on.
            CertificateReasonException sslexception = new CertificateReasonException();
            // Check default Trust Store
            if (e.getCause() == null) {
                if (hostnameMatchCert(chain, socket)) {
                    throw e;
                } else if (!checkUserException(chain, socket)) {
                    sslexception.setHostCheckFail(true);
                    sslexception.setCertificateChain(chain);
                    throw sslexception;
                }
            }
            
            // No path to a trust anchor could be built. On refusal, the flags record the host
            // mismatch and whether the certificate is self-signed or from an unknown CA.
            if (e.getCause() instanceof CertPathBuilderException) {
                if (!checkUserException(chain, socket)) {
                    sslexception.setCertificateChain(chain);
                    if (!hostnameMatchCert(chain, socket)) {
                        sslexception.setHostCheckFail(true);
                    }
                    // Check if self-signed
                    if (isSelfSigned(chain) == true) {
                        sslexception.setSelfsigend(true);
                    } else {
                        // If it is not self-signed certificate then it
                        // should be signed by some unknown CA
                        sslexception.setUnknownCA(true);
                    }
                    sslexception.setCertificateChain(chain);
                    throw sslexception;
                }
            }
            // Expired and not-yet-valid certificates are always rethrown and are never offered to
            // the user.
            if (e.getCause() instanceof CertificateExpiredException) {
                throw e;
            } else if (e.getCause() instanceof CertificateNotYetValidException) {
                throw e;
            } else if (e.getCause() != null && !(e.getCause() instanceof CertPathBuilderException)) {
                // any other validation failure cannot be accepted by the user
                throw e;
            }

        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        this.certs = chain;
        try {
            pkixTrustManager.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException e) {
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return pkixTrustManager.getAcceptedIssuers();
    }

    /**
     * Checks if the certificate matches the hostname.
     *
     * @param chain
     * @param socket
     * @return true if the webserver name matches the certificate chain.
     * @throws CertificateException
     */
    private boolean hostnameMatchCert(X509Certificate[] chain, Socket socket) throws CertificateException {
        // With no connected SSLSocket there is no host to compare, so the result counts as a
        // mismatch.
        if ((socket != null) && (socket.isConnected())
                && (socket instanceof SSLSocket)) {

            SSLSocket sslSocket = (SSLSocket) socket;
            // During checkServerTrusted the handshake is still running, so only the handshake
            // session holds the peer host.
            SSLSession session = sslSocket.getHandshakeSession();

            if (session == null) {
                throw new CertificateException("No handshake session");
            }

            // Check endpoint identity algorithm, authenticating the
            // host connection.
            String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();

            // The name is checked only when an endpoint identification algorithm such as "HTTPS"
            // is set. Otherwise the result is false.
            if ((identityAlg != null) && (identityAlg.length() != 0)) {
                String hostname = session.getPeerHost();
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }
        return false;
    }

    /**
     * Tests if the certificate chain consists of one certificate only and if it
     * is a self-signed.
     *
     * @param chain
     * @return true if self-signed, otherwise false.
     */
    private boolean isSelfSigned(X509Certificate[] chain) {
        // A chain of more than one certificate never counts as self-signed. An empty chain fails
        // at chain[0] with an ArrayIndexOutOfBoundsException.
        if (chain.length > 1) {
            return false;
        }
        try {
            // Succeeds only if the certificate's signature verifies against its own public key. A
            // SignatureException means a different key signed it.
            chain[0].verify(chain[0].getPublicKey());
        } catch (CertificateException
                | NoSuchAlgorithmException
                | InvalidKeyException
                | NoSuchProviderException e) {
            return true;
        } catch (SignatureException esig) {
            return false;
        }
        return true;
    }
    
    /**
     * Calls a AcceptCertDialog and checks if User accepted certificate.
     * @param chain The certificate chain from server
     * @param socket The sslsocket used to connect
     * @return true if Certificate was initially accepted, false otherwise.
     * @throws CertificateException by ssl socket inside
     */
    private boolean checkUserException(X509Certificate[] chain, Socket socket) throws CertificateException {
        StringBuilder msg = new StringBuilder();
        String hexFingerprint = "";
        try {
            hexFingerprint = makeCertFingerprint("SHA-256", chain[0]);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            // just ignore
        }
        boolean accept = false;
        // With no connected SSLSocket no dialog is shown, and the result is false.
        if ((socket != null) && (socket.isConnected())
                && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLSession session = sslSocket.getHandshakeSession();
            if (session == null) {
                throw new CertificateException("No handshake session");
            }
            String hostname = session.getPeerHost();
            // Stored entries are keyed by host, port and fingerprint. IS_OK accepts without
            // asking, HAS_CHANGED turns the dialog into a spoofing warning, and any other result
            // shows the normal prompt.
            KnownHosts.HostKey result = database.isKnown(hostname, socket.getPort(), hexFingerprint);
            switch (result) {
                case IS_OK:
                    accept = true;
                    break;
                default:
            }
            if (!accept) {
                boolean certChanged = result.equals(KnownHosts.HostKey.HAS_CHANGED);
                List<Object> options = new ArrayList<>();
                options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT"));
                options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT_PERM"));
                options.add(LocalizationUtils.getString("button.cancel"));

                // The accept labels above are the texts AcceptCertPanel searches for to enable or
                // disable the buttons.
                AcceptCertPanel acc = new AcceptCertPanel(
                        (LocalizationUtils.getString("CERT_HTTPS_FROM") + " " + hostname),
                        Utils.toCertInfo(chain[0]),
                        hexFingerprint,
                        certChanged);
                String title = LocalizationUtils.getString("CERT_HTTPS_CONFIRM");
                // Blocks until the user chooses and returns the index into options. Closing the
                // window returns CLOSED_OPTION (-1), which falls to default. The case numbers
                // below follow the order of the options list.
                int choice
                        = JOptionPane.showOptionDialog(
                                null,
                                acc,
                                title, // title
                                // buttons above the lower border Line
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                certChanged ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE, // icon
                                null, // null for icon defaults when there are optional buttons
                                options.toArray(new String[0]), // Object[], options
                                options.get(0));
                switch (choice) {
                    case 0:  // "Accept"
                        accept = true;
                        break;
                    case 1:  // "Accept permanently"
                        database.addCertToKnownHosts(hostname, socket.getPort(), hexFingerprint);
                        try {
                            database.save();
                        } catch (IOException ex) {
                            // the certificate stays accepted for this session
                        }
                        accept = true;
                        break;
                    default:  // close window is the same as cancel
                        accept = false;
                }
            }
        }
        return accept;
    }
    
    /**
     * Creates the fingerprint of a certificate object.
     *
     * @param authAlgorithm the algorithm SHA-256
     * @param cert the certificate to create fingerprint
     * @return the hexadecimal string with fingerprint, one two-digit pair
     * per byte, separated by colons.
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    private static String makeCertFingerprint(String authAlgorithm, X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        // SHA-256 gives 32 bytes, so the result is 32 hex pairs joined by 31 colons, 95 characters
        // in all.
        MessageDigest md = MessageDigest.getInstance(authAlgorithm);
        byte[] encoded = cert.getEncoded();
        md.update(encoded);
        return toHexString(md.digest());
    }

    /**
     * Converts the fingerprint bytes to a colon-separated hex string.
     *
     * @param data the bytes
     * @return data in hex
     */
    private static String toHexString(byte[] data) {
        char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder result = new StringBuilder();
        for (int l = 0; l < data.length; l++) {
            byte b = data[l];
            // Masking before the shift drops sign extension. The byte -1 (0xFF) yields indices 15
            // and 15, giving "FF".
            result.append(hexDigits[(b & 0xf0) >> 4]);
            result.append(hexDigits[b & 0xf]);
            if (l + 1 < data.length) {
                result.append(":");
            }
        }
        return result.toString();
    }
}
