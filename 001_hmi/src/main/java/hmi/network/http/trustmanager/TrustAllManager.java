package hmi.network.http.trustmanager;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate: for connections whose peer is identified otherwise (e.g. by a login).
 */
public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are named; the two checks above never throw, so any chain is accepted.
        return new X509Certificate[0];
    }
}
