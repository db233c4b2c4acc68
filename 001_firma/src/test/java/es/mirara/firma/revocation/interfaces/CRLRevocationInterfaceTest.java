/*
 * Checks CRLRevocationInterface against the CRL file in stubs/pki, which is loaded by init after
 * setUrl.
 */
package es.mirara.firma.revocation.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.mirara.firma.TestPki;
import es.mirara.firma.revocation.common.CertState;
import es.mirara.firma.revocation.crl.CrlClient;

import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CRLRevocationInterfaceTest {

	private static final String URL = "file:stubs/pki/ca.crl";

	@Test
	public void checksRevocationByCrl() throws Exception {
		CRLRevocationInterface crl = new CRLRevocationInterface();
		crl.setUrl(URL);
		crl.init();
		X509Certificate ca = TestPki.cert("ca");
		X509Certificate revoked = TestPki.cert("revoked");
		assertEquals(CertState.OK, crl.verify(TestPki.cert("signer"), ca));
		assertEquals(CertState.REVOKED, crl.verify(revoked, ca));
		// At the revoked certificate's notBefore date the state is OK, so the dated verify
		// compares the given date with the revocation time.
		assertEquals(CertState.OK, crl.verify(revoked, ca, revoked.getNotBefore()));
		try {
			// With an issuer that did not sign the CRL, verification fails with CRLException.
			crl.verify(revoked, TestPki.cert("signer"));
			fail("La CRL no la firma ese emisor");
		} catch (CRLException expected) {
		}
		// The CRL held by the interface must equal one that CrlClient loads directly from the same
		// URL.
		assertEquals(crl.getCRL(), new CrlClient().getCRL(new URL(URL)));
	}

}
