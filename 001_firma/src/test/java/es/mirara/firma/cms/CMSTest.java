/*
 * Covers round trips through SignerCMS and ValidatorCMS with the shared test PKI. Attached
 * signatures give back their content, and detached ones are checked against supplied data. A
 * counter-signature is added to a signer chosen by serial number, and CMSParser reads the message
 * digest and the signature value.
 */
package es.mirara.firma.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.mirara.firma.TestPki;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class CMSTest {

	private static final byte[] DATA = "contenido a firmar".getBytes();

	@Test
	public void signsAndValidatesAttachedAndDetached() throws Exception {
		ValidatorCMS validator = new ValidatorCMS();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// For an attached signature the validator writes the embedded content to the stream, so it
		// must equal DATA byte for byte.
		validator.validateAttached(TestPki.sign(DATA, true), content);
		assertArrayEquals(DATA, content.toByteArray());

		byte[] detached = TestPki.sign(DATA, false);
		validator.validateDetached(detached, DATA);
		try {
			// Checking the detached signature against different bytes must fail with CMSException
			// instead of returning quietly.
			validator.validateDetached(detached, "otro contenido".getBytes());
			fail("Contenido distinto del firmado");
		} catch (CMSException expected) {
		}
	}

	@Test
	public void counterSignsTheTargetSigner() throws Exception {
		X509Certificate cert = TestPki.cert("signer");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The target signer is chosen by certificate serial number, and the counter-signature is
		// made with the same signer key and certificate.
		TestPki.signer(true).counterSign(TestPki.sign(DATA, true), cert.getSerialNumber(), out);

		new ValidatorCMS().validateAttached(out.toByteArray(), null);
		SignerInformation target = (SignerInformation) new CMSSignedData(out.toByteArray())
				.getSignerInfos().getSigners().iterator().next();
		// The counter-signature hangs under the first signer. Verifying it with the signer's
		// public key shows which key made it.
		List<?> counter = (List<?>) target.getCounterSignatures().getSigners();
		assertEquals(1, counter.size());
		assertTrue(((SignerInformation) counter.get(0)).verify(cert.getPublicKey(), "BC"));
		try {
			// BigInteger.TEN matches no signer serial in this signature, so counterSign must throw
			// CMSException.
			TestPki.signer(true).counterSign(out.toByteArray(), BigInteger.TEN, new ByteArrayOutputStream());
			fail("Firmante inexistente");
		} catch (CMSException expected) {
		}
	}

	@Test
	public void givesTheSignerCertificates() throws Exception {
		List<X509Certificate> certs = new ValidatorCMS().getCertificates(new CMSSignedData(TestPki.sign(DATA, true)));
		assertEquals(1, certs.size());
		assertEquals(TestPki.cert("signer"), certs.get(0));
	}

	@Test
	public void parsesDigestAndSignatureValue() throws Exception {
		CMSSignedData signedData = new CMSSignedData(TestPki.sign(DATA, true));
		CMSParser parser = new CMSParser();
		// The expected value is SHA-256 over DATA, so these match only if SignerCMS signs with
		// that digest algorithm.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), parser.getMessageDigest(signedData));
		SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
		assertArrayEquals(signer.getSignature(), parser.getSignatureValue(signedData));
	}

}
