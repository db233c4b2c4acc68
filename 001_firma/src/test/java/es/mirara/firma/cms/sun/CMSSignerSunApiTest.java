/*
 * Tests CMSSignerSunApi by signing in attached and detached modes and checking each result with
 * its own verify and with ValidatorCMS. It also reads the digest algorithm back through Bouncy
 * Castle and checks that a missing certificate or key is refused at construction.
 */
package es.mirara.firma.cms.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.mirara.firma.TestPki;
import es.mirara.firma.cms.ValidatorCMS;

import java.security.SignatureException;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class CMSSignerSunApiTest {

	private static final byte[] DATA = "contenido a firmar".getBytes();

	@Test
	public void signsAndVerifiesWithTheJdkApi() throws Exception {
		CMSSignerSunApi signer = new CMSSignerSunApi(TestPki.cert("signer"), TestPki.key("signer"), null);
		byte[] attached = signer.sign(DATA, true);
		// For an attached signature, verify is given null data and works from the embedded
		// content.
		signer.verify(null, attached);
		new ValidatorCMS().validateAttached(attached, null);
		SignerInformation info = (SignerInformation) new CMSSignedData(attached).getSignerInfos().getSigners().iterator().next();
		// The digest algorithm that Bouncy Castle reads back must be SHA-256.
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, info.getDigestAlgOID());
		try {
			// Data that differs from the embedded content must raise SignatureException.
			signer.verify("otro contenido".getBytes(), attached);
			fail("Contenido distinto del incluido en la firma");
		} catch (SignatureException expected) {
		}

		byte[] detached = signer.sign(DATA, false);
		signer.verify(DATA, detached);
		new ValidatorCMS().validateDetached(detached, DATA);
		try {
			signer.verify("otro contenido".getBytes(), detached);
			fail("Contenido distinto del firmado");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void refusesMissingCertificateOrKey() throws Exception {
		try {
			new CMSSignerSunApi(null, TestPki.key("signer"), null);
			fail("Sin certificado");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new CMSSignerSunApi(TestPki.cert("signer"), null, null);
			fail("Sin clave");
		} catch (IllegalArgumentException expected) {
		}
	}

}
