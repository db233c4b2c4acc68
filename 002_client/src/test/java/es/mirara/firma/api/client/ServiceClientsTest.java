/*
 * Drives each service client against the substitute FirmaServer, using a configuration from
 * TestServer. It covers CMS and CAdES pre-sign, post-sign, validation and upgrade, certificate
 * status, PDF signature validation, operation registration, time-stamps and a credential check.
 * Each response is a map whose code, read with TestServer.code, is 0 on success. Binary input is
 * wrapped with ds, and binary output is collected in a Result whose ds passes it on to the next
 * call.
 */
package es.mirara.firma.api.client;

import static es.mirara.firma.api.client.TestServer.code;
import static es.mirara.firma.api.client.TestServer.ds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import es.mirara.firma.api.client.TestServer.Result;
import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.common.ConstantesFirma;
import es.mirara.firma.stub.FirmaServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

/**
 * Clientes CMS, CAdES, OCSP, PDF, registro y TSP contra el servidor sustituto.
 */
public class ServiceClientsTest {

	private static final byte[] DATA = "contenido a firmar".getBytes();

	/**
	 * This is the subject DN the services report for the signer certificate, written in this
	 * component order.
	 */
	private static final String SIGNER = "C=ES,O=Mirara,CN=Mirara Test signer";

	@Test
	public void cmsPresignPostsignAndValidate() throws Exception {
		CMSServiceClient client = new CMSServiceClient(TestServer.config());
		Result presign = new Result();
		// The pre-sign output is what each later postfirma call takes back as its second argument.
		assertEquals(0, code(client.prefirma(ds(DATA), presign)));

		Result attached = new Result();
		// true asks for an attached signature, so validate is then given null content.
		assertEquals(0, code(client.postfirma(ds(DATA), presign.ds(), true, attached)));
		Map<String, Object> valid = client.validate(attached.ds(), null);
		assertEquals(0, code(valid));
		List<?> signers = (List<?>) valid.get("signers");
		assertEquals(1, signers.size());
		// validate lists one map per signer, each holding that signer's subject DN.
		assertEquals(SIGNER, ((Map<?, ?>) signers.get(0)).get("subject"));

		Result detached = new Result();
		assertEquals(0, code(client.postfirma(ds(DATA), presign.ds(), false, detached)));
		assertEquals(0, code(client.validate(detached.ds(), ds(DATA))));
		byte[] tampered = detached.toByteArray();
		// Flipping one bit ten bytes from the end corrupts the encoded signature, so validation
		// must give a nonzero code.
		tampered[tampered.length - 10] ^= 1;
		assertNotEquals(0, code(client.validate(ds(tampered), ds(DATA))));
		// Twenty zero bytes are not valid pre-sign data. Post-signing must report a nonzero code
		// rather than throw.
		assertNotEquals(0, code(client.postfirma(ds(DATA), ds(new byte[20]), true, new Result())));
	}

	@Test
	public void cadesFlowAndUpgradeToCadesT() throws Exception {
		CadesServiceClient client = new CadesServiceClient(TestServer.config());
		Result presign = new Result();
		assertEquals(0, code(client.prefirma(ds(DATA), presign)));
		Result signature = new Result();
		assertEquals(0, code(client.postfirma(ds(DATA), presign.ds(), true, signature)));
		// One entry under signatures means exactly one signature was found.
		assertEquals(1, ((List<?>) client.validate(signature.ds(), null).get("signatures")).size());
		byte[] tampered = signature.toByteArray();
		tampered[tampered.length - 10] ^= 1;
		assertNotEquals(0, code(client.validate(ds(tampered), null)));

		Result upgraded = new Result();
		// Upgrading to CADES_T must add the time-stamp attribute under this OID to the first
		// signer, and the result must still validate.
		assertEquals(0, code(client.upgrade(signature.ds(), ConstantesFirma.CadesFormat.CADES_T, upgraded)));
		SignerInformation signer = (SignerInformation) new CMSSignedData(upgraded.toByteArray())
				.getSignerInfos().getSigners().iterator().next();
		assertNotNull(signer.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14")));
		assertEquals(0, code(client.validate(upgraded.ds(), null)));
	}

	@Test
	public void certificateStatus() throws Exception {
		OCSPServiceClient client = new OCSPServiceClient(TestServer.config());
		// Certificates are sent as raw file bytes. For signer, the response names the subject and
		// reports CRL as the method used.
		Map<String, Object> ok = client.verificarCertificado(ds(Files.readAllBytes(new File("stubs/pki/signer.crt").toPath())));
		assertEquals(0, code(ok));
		assertEquals(SIGNER, ok.get("subject"));
		assertEquals("CRL", ok.get("method"));
		Map<String, Object> revoked = client.verificarCertificado(ds(Files.readAllBytes(new File("stubs/pki/revoked.crt").toPath())));
		assertNotEquals(0, code(revoked));
		// A revoked certificate gives a nonzero code, with REVOKED as descCod.
		assertEquals("REVOKED", revoked.get("descCod"));
	}

	@Test
	public void pdfSignatureValidation() throws Exception {
		// The PDF is made in two steps. An unsigned one-page document is saved first, then
		// reloaded and signed with saveIncremental. This keeps unsigned available as a document
		// without a signature for the negative check.
		PDDocument document = new PDDocument();
		document.addPage(new PDPage());
		ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
		document.save(unsigned);
		document.close();

		document = PDDocument.load(unsigned.toByteArray());
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.setSignDate(Calendar.getInstance());
		document.addSignature(signature, new SignatureInterface() {
			public byte[] sign(InputStream content) throws IOException {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The callback gets the content to be signed and returns a detached CMS from
					// the server's own signer, matching the detached subfilter set above.
					FirmaServer.signerCMS(false).sign(content.readAllBytes(), out);
					return out.toByteArray();
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		document.saveIncremental(signed);
		document.close();

		PDFServiceClient client = new PDFServiceClient(TestServer.config());
		assertEquals(0, code(client.validate(ds(signed.toByteArray()))));
		// A PDF with no signature must not validate.
		assertNotEquals(0, code(client.validate(ds(unsigned.toByteArray()))));
	}

	@Test
	public void registersOperations() throws Exception {
		RegistrationServiceClient client = new RegistrationServiceClient(TestServer.config());
		Map<String, Object> first = client.register("aplicacion", "FIRMA", "Firma de prueba", "0");
		// The second call passes null as the last argument. Only its id is checked, and it must
		// differ from the first.
		Map<String, Object> second = client.register("aplicacion", "FIRMA", "Firma de prueba", null);
		assertEquals(0, code(first));
		assertNotNull(first.get("idOperacion"));
		assertNotEquals(first.get("idOperacion"), second.get("idOperacion"));
		try {
			// An empty application name must raise IllegalArgumentException rather than return a
			// code.
			client.register("", "FIRMA", "Firma de prueba", "0");
			fail("Aplicacion vacia");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void timestamps() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(DATA);
		ApiConfigurationManager config = TestServer.config();
		// One client uses the default TSA and the other names tsa-pruebas. Both must return a
		// token whose imprint equals the SHA-256 of DATA.
		TSPServiceClient[] clients = { new TSPServiceClient(config), new TSPServiceClient(config, "tsa-pruebas") };
		for (TSPServiceClient client : clients) {
			Result token = new Result();
			assertEquals(0, code(client.timestamp(ds(DATA), token)));
			assertArrayEquals(digest, new TimeStampToken(new CMSSignedData(token.toByteArray()))
					.getTimeStampInfo().getMessageImprintDigest());
		}
		// An unknown TSA name gives a nonzero code.
		assertNotEquals(0, code(new TSPServiceClient(config, "otra").timestamp(ds(DATA), new Result())));
	}

	@Test
	public void wrongCredentialsAreRefused() throws Exception {
		ApiConfigurationManager config = TestServer.config();
		// Changing the password on this configuration makes the new client send wrong credentials.
		// The service must refuse them with a nonzero code and a descCod other than OK.
		config.getConfiguration().setProperty("credenciales.password", "otra");
		Map<String, Object> response = new CMSServiceClient(config).prefirma(ds(DATA), new Result());
		assertNotEquals(0, code(response));
		assertFalse("OK".equals(response.get("descCod")));
	}

}
