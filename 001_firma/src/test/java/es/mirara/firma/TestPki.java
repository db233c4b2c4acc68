/*
 * Loads the test PKI from files under DIR, relative to the working directory. Certificates come
 * from .crt files, and key stores from PKCS#12 .p12 files opened with one fixed password, where
 * the key entry alias equals the file name. signer and sign build a SignerCMS from the signer
 * files, so other tests can produce CMS signatures without repeating this setup.
 */
package es.mirara.firma;

import es.mirara.firma.cms.SignerCMS;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Claves y certificados de stubs/pki para las pruebas.
 */
public class TestPki {

	public static final String DIR = "stubs/pki/";

	public static X509Certificate cert(String name) throws Exception {
		FileInputStream in = new FileInputStream(DIR + name + ".crt");
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	public static KeyStore store(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(DIR + name + ".p12");
		try {
			store.load(in, "password".toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	public static PrivateKey key(String name) throws Exception {
		return (PrivateKey) store(name).getKey(name, "password".toCharArray());
	}

	public static SignerCMS signer(boolean attached) throws Exception {
		return new SignerCMS(cert("signer"), key("signer"), store("signer"), "signer", attached);
	}

	/**
	 * Collects the whole encoded signature in memory. The attached flag is passed straight through
	 * to the SignerCMS constructor.
	 */
	public static byte[] sign(byte[] data, boolean attached) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signer(attached).sign(data, out);
		return out.toByteArray();
	}

}
