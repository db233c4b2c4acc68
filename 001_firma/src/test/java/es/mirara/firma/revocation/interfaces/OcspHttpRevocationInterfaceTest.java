/*
 * Runs the openssl ocsp command as a real responder on a free local port, so the openssl binary
 * must be on the path. It checks OcspHttpRevocationInterface and its cache variant against that
 * responder. Each test destroys the responder process in finally. Responses signed with the CA
 * files give OK and REVOKED, with and without a request key store. Responses signed with the tsa
 * files must be rejected.
 */
package es.mirara.firma.revocation.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.mirara.firma.TestPki;
import es.mirara.firma.revocation.common.CertState;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.junit.Test;

/**
 * Pruebas contra el respondedor real de openssl ocsp sobre stubs/pki.
 */
public class OcspHttpRevocationInterfaceTest {

	/**
	 * Arranca openssl ocsp y espera a que anuncie que acepta conexiones
	 * (una conexion de prueba vacia lo deja sin responder); firma las respuestas con rsigner.
	 */
	private static Process startResponder(int port, String rsigner) throws Exception {
		String pki = TestPki.DIR;
		File log = File.createTempFile("ocsp", ".log");
		log.deleteOnExit();
		// openssl reads certificate states from index.txt and signs responses with the given
		// certificate and key. Error output is merged into the log so that the readiness line can
		// be found there.
		Process p = new ProcessBuilder("openssl", "ocsp", "-index", pki + "index.txt", "-port", String.valueOf(port),
				"-rsigner", pki + rsigner + ".crt", "-rkey", pki + rsigner + ".key", "-CA", pki + "ca.crt")
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls the log up to 100 times at 100 ms intervals, about ten seconds, before destroying
		// the process and failing.
		for (int i = 0; i < 100; i++) {
			if (new String(Files.readAllBytes(log.toPath())).contains("waiting for OCSP client connections")) {
				return p;
			}
			Thread.sleep(100);
		}
		p.destroy();
		throw new IllegalStateException("openssl ocsp no arranca");
	}

	private static int freePort() throws Exception {
		// Port 0 asks the system for an unused port. The socket is closed right away so that
		// openssl can bind the same port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void checksRevocationByOcsp() throws Exception {
		int port = freePort();
		Process responder = startResponder(port, "ca");
		try {
			X509Certificate ca = TestPki.cert("ca");
			X509Certificate revoked = TestPki.cert("revoked");
			OcspHttpRevocationInterface unsigned = new OcspHttpRevocationInterface();
			unsigned.setUrl("http://127.0.0.1:" + port);
			unsigned.init();
			assertEquals(CertState.OK, unsigned.verify(TestPki.cert("signer"), ca));
			assertEquals(CertState.REVOKED, unsigned.verify(revoked, ca));
			// At the revoked certificate's notBefore date the state is OK, as with the CRL
			// interface.
			assertEquals(CertState.OK, unsigned.verify(revoked, ca, revoked.getNotBefore()));
			// getOcsp exposes the raw response. Its status is SUCCESSFUL even for a revoked
			// certificate, because it reports whether the exchange succeeded, not the
			// certificate's state.
			assertEquals(OCSPRespGenerator.SUCCESSFUL, unsigned.getOcsp(revoked, ca).getStatus());

			OcspHttpRevocationInterface signed = new OcspHttpRevocationInterface();
			signed.setUrl("http://127.0.0.1:" + port);
			// This instance is also given the signer key store, and the same responder must still
			// produce the same states.
			signed.setKeystoreFile(TestPki.DIR + "signer.p12");
			signed.setKeystorePass("password");
			signed.setKeystoreType("PKCS12");
			signed.init();
			assertEquals(CertState.OK, signed.verify(TestPki.cert("signer"), ca));
			assertEquals(CertState.REVOKED, signed.verify(revoked, ca));
		} finally {
			responder.destroy();
		}
		int other = freePort();
		Process tsa = startResponder(other, "tsa");
		try {
			OcspHttpRevocationInterface iface = new OcspHttpRevocationInterface();
			iface.setUrl("http://127.0.0.1:" + other);
			iface.init();
			iface.verify(TestPki.cert("signer"), TestPki.cert("ca"));
			// The fail message states the expectation: a response signed by a certificate without
			// the OCSPSigning usage must be refused with OCSPException.
			fail("Respuesta firmada por un certificado sin uso OCSPSigning");
		} catch (OCSPException expected) {
		} finally {
			tsa.destroy();
		}
	}

	@Test
	public void answersFromTheCache() throws Exception {
		int port = freePort();
		Process responder = startResponder(port, "ca");
		X509Certificate ca = TestPki.cert("ca");
		OcspHttpCacheRevocationInterface cache = new OcspHttpCacheRevocationInterface();
		cache.setUrl("http://127.0.0.1:" + port);
		// Expiry and maximum size are passed as strings and take effect at init.
		cache.setExpiresSec("600");
		cache.setMaxCacheSize("10");
		cache.init();
		try {
			assertEquals(CertState.REVOKED, cache.verify(TestPki.cert("revoked"), ca));
		} finally {
			responder.destroy();
			// Waiting for the process to exit makes sure the responder is gone before the next
			// calls, so only the cache can answer them.
			responder.waitFor();
		}
		// With no responder running, this answer must come from the cache filled by the earlier
		// call.
		assertEquals(CertState.REVOKED, cache.verify(TestPki.cert("revoked"), ca));
		try {
			// A certificate not yet cached has to go to the network, so the call fails with
			// ConnectException.
			cache.verify(TestPki.cert("signer"), ca);
			fail("Otro certificado no sale de la cache");
		} catch (ConnectException expected) {
		}
	}

}
