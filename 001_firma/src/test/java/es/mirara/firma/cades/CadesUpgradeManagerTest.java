/*
 * Checks that CadesUpgradeManager adds a signature time-stamp to an attached CMS signature. A
 * local TimeStampTokenGenerator stamps the signer's signature value, and the upgraded output is
 * parsed back. The test confirms that the output still validates and that it carries a token with
 * the same imprint, signed by the TSA.
 */
package es.mirara.firma.cades;

import static org.junit.Assert.assertArrayEquals;

import es.mirara.firma.TestPki;
import es.mirara.firma.cms.ValidatorCMS;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.Test;

public class CadesUpgradeManagerTest {

	@Test
	public void addsSignatureTimeStamp() throws Exception {
		CMSSignedData signedData = new CMSSignedData(TestPki.sign("contenido".getBytes(), true));
		SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
		// The imprint is the SHA-1 digest of the signature value, not of the content, so the token
		// is bound to this one signer. The final assertions compare the stored token against this
		// value.
		byte[] imprint = MessageDigest.getInstance("SHA-1").digest(signer.getSignature());
		TimeStampTokenGenerator tsa = new TimeStampTokenGenerator(TestPki.key("tsa"), TestPki.cert("tsa"),
				TSPAlgorithms.SHA1, "1.2.3.4");
		tsa.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(TestPki.cert("tsa")))));
		// Serial number one and the current time are enough for a single token. "BC" names the
		// provider that signs it.
		TimeStampToken token = tsa.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA1, imprint),
				BigInteger.ONE, new Date(), "BC");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CadesUpgradeManager().addTimeStamp(signedData, token, out);

		// Validating before anything else shows that adding an unsigned attribute leaves the
		// existing signature intact.
		new ValidatorCMS().validateAttached(out.toByteArray(), null);
		SignerInformation upgraded = (SignerInformation) new CMSSignedData(out.toByteArray())
				.getSignerInfos().getSigners().iterator().next();
		// The token is read back from the unsigned attribute under this OID. Its first value is
		// re-encoded and parsed as CMS signed data to rebuild the TimeStampToken.
		Attribute attribute = upgraded.getUnsignedAttributes()
				.get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
		TimeStampToken stored = new TimeStampToken(new CMSSignedData(
				attribute.getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
		assertArrayEquals(imprint, stored.getTimeStampInfo().getMessageImprintDigest());
		// validate checks the token's signature against the TSA certificate and throws if that
		// check fails.
		stored.validate(TestPki.cert("tsa"), "BC");
	}

}
