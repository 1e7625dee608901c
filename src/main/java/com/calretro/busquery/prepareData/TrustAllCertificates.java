/*
 * Implements an X509TrustManager that passes every client and server certificate check to the
 * platform's default X509 trust manager, looked up once per instance when the object is built. If
 * none can be found, both checks reject with a CertificateException and an empty list of accepted
 * issuers is reported.
 */
package com.calretro.busquery.prepareData;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificates implements X509TrustManager {
	// certificate checks are delegated to the platform's default trust manager
	private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

	public TrustAllCertificates() {
	}

	/**
	 * Initialising the factory with a null KeyStore makes it use the platform's default trust
	 * store; the first X509TrustManager it offers is returned, and any exception during lookup
	 * leads to null.
	 */
	private static X509TrustManager findDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		if (defaultTrustManager == null) {
			throw new CertificateException("No default trust manager available");
		}
		defaultTrustManager.checkClientTrusted(certs, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		if (defaultTrustManager == null) {
			throw new CertificateException("No default trust manager available");
		}
		defaultTrustManager.checkServerTrusted(certs, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (defaultTrustManager == null) {
			return new X509Certificate[0];
		}
		return defaultTrustManager.getAcceptedIssuers();
	}
}
