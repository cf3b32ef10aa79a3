package com.talnolio.javarebel;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.talnolio.licensing.LicenseKey1024B;

/**
 * Delegates client checks and accepted issuers to the platform default, but checks server
 * certificates against a bundled public key.
 */
public class LicenseKeyTrustManager implements X509TrustManager {

  /** The default X509 trust manager to use. */
  private X509TrustManager delegate = null;

  public LicenseKeyTrustManager(final KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
    super();
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null keystore makes the factory use the platform's default trust material.
    factory.init(keystore);
    TrustManager[] trustmanagers = factory.getTrustManagers();
    if (trustmanagers.length == 0) {
      throw new NoSuchAlgorithmException("no trust manager found");
    }
    this.delegate = (X509TrustManager)trustmanagers[0];
  }

  /**
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],String authType)
   */
  public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    this.delegate.checkClientTrusted(certificates, authType);
  }

  /**
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],String authType)
   */
  public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    PublicKeyParams key = null;
    try {
      // If the key cannot be loaded, the error is logged and the certificate is rejected below.
      key = LicenseKey1024B.loadPublicKey();
    } catch (IOException ioe) {
      RebelLog.error(ioe);
    }

    // the server certificate must be signed with the bundled public key
    if (key != null) {
      DigestSigner rsa = new DigestSigner(new HashDigest());
      rsa.init(false, key);
      // Only the first certificate in the chain is verified; the rest of the chain is not
      // examined.
      byte[] certBytes = certificates[0].getTBSCertificate();
      rsa.update(certBytes, 0, certBytes.length);
      boolean verified = rsa.verifySignature(certificates[0].getSignature());

      if (!verified) {
        throw new CertificateException("Server certificate is not signed with the license key");
      }
    } else {
      throw new CertificateException("No license key to check the server certificate");
    }
  }

  /**
   * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
   */
  public X509Certificate[] getAcceptedIssuers() {
    return this.delegate.getAcceptedIssuers();
  }
}
