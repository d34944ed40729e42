package unnamed;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for SIP TLS connections opened with peer verification turned off
 * (NorveLixPlatform.openStream with verifyPeer false): every certificate chain is accepted, so the
 * connection is encrypted but the server is not authenticated.
 */
public final class PermissiveTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Accepted: the account asked for no certificate verification.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Accepted: the account asked for no certificate verification.
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
