package es.mirara.firma.api.client;

import static es.mirara.firma.api.client.TestServer.code;
import static es.mirara.firma.api.client.TestServer.ds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.mirara.firma.api.client.TestServer.Result;
import es.mirara.firma.common.ConstantesFirma;
import es.mirara.firma.stub.XmlSignatures;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Clientes XMLDSig y XAdES contra el servidor sustituto.
 */
public class XadesClientsTest {

	private static final byte[] DATA = "contenido a firmar".getBytes();

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> signatures(Map<String, Object> response) {
		// Checking the code first makes a failed call fail here with its code, before the
		// unchecked cast of the signatures entry.
		assertEquals(0, code(response));
		return (List<Map<String, String>>) response.get("signatures");
	}

	private static void assertAllValid(List<Map<String, String>> signatures, int count) {
		assertEquals(count, signatures.size());
		for (Map<String, String> signature : signatures) {
			// Expects the string "true" in validSignature for each entry and shows the server's
			// validationMessage when one is not valid.
			assertEquals(signature.get("validationMessage"), "true", signature.get("validSignature"));
		}
	}

	/**
	 * Documento firmado por prefirma en paralelo y postfirma binaria.
	 */
	private static byte[] signed(XadesPhasesServiceClient client) throws Exception {
		Result presign = new Result();
		assertEquals(0, code(client.prefirmaParalelo(ds(DATA), presign)));
		Result xades = new Result();
		assertEquals(0, code(client.postfirmaBinario(ds(DATA), presign.ds(), xades)));
		return xades.toByteArray();
	}

	/**
	 * Documento con dos firmas en paralelo.
	 */
	private static byte[] twoSigned(XadesPhasesServiceClient client) throws Exception {
		Result presign = new Result();
		client.prefirmaParalelo(ds(DATA), presign);
		Result xades = new Result();
		// A fresh presignature over DATA, applied in parallel to a document that already holds one
		// signature, yields two signatures side by side.
		assertEquals(0, code(client.postfirmaParalelo(ds(signed(client)), presign.ds(), xades)));
		return xades.toByteArray();
	}

	@Test
	public void signsInPhases() throws Exception {
		XadesPhasesServiceClient client = new XadesPhasesServiceClient(TestServer.config());
		XadesValidationServiceClient validation = new XadesValidationServiceClient(TestServer.config());
		byte[] xades = signed(client);
		List<Map<String, String>> one = signatures(validation.validate(ds(xades), null));
		assertAllValid(one, 1);
		assertEquals("C=ES,O=Mirara,CN=Mirara Test signer", one.get(0).get("certSubject"));
		assertNotNull(one.get(0).get("signingTime"));
		Result presign = new Result();
		client.prefirmaParalelo(ds(DATA), presign);
		// The presignature was made over DATA, so postsigning different bytes with it must be
		// refused with a non-zero code.
		assertNotEquals(0, code(client.postfirmaBinario(ds("otros datos".getBytes()), presign.ds(), new Result())));

		Result series = new Result();
		// Presigning in series takes the already signed document, and postsigning it must leave
		// two valid signatures.
		assertEquals(0, code(client.prefirmaSerie(ds(xades), series)));
		Result serial = new Result();
		assertEquals(0, code(client.postfirmaSerie(ds(DATA), series.ds(), serial)));
		assertAllValid(signatures(validation.validate(serial.ds(), null)), 2);

		Result parallel = new Result();
		assertEquals(0, code(client.postfirmaParalelo(ds(xades), presign.ds(), parallel)));
		assertAllValid(signatures(validation.validate(parallel.ds(), null)), 2);
	}

	@Test
	public void validatesXmlDSig() throws Exception {
		byte[] xades = twoSigned(new XadesPhasesServiceClient(TestServer.config()));
		XMLDSigServiceClient client = new XMLDSigServiceClient(TestServer.config());
		List<Map<String, String>> all = signatures(client.validate(ds(xades), null));
		assertAllValid(all, 2);
		// Index 1 picks the second signature, so the filtered validation proves the id selects a
		// signature other than the first.
		String id = all.get(1).get("idSignature");
		List<Map<String, String>> one = signatures(client.validate(ds(xades), id));
		assertEquals(1, one.size());
		assertEquals(id, one.get(0).get("idSignature"));
		// An id that matches no signature must come back as an error code rather than a success.
		assertNotEquals(0, code(client.validate(ds(xades), "Firma-desconocida")));

		String xml = new String(xades, "UTF-8");
		// Offset 11 is the length of Id="Datos">, so at points to the first character after that
		// start tag; swapping it for A or B always changes exactly one character.
		int at = xml.indexOf("Id=\"Datos\">") + 11;
		String tampered = xml.substring(0, at) + (xml.charAt(at) == 'A' ? 'B' : 'A') + xml.substring(at + 1);
		for (Map<String, String> signature : signatures(client.validate(ds(tampered.getBytes("UTF-8")), null))) {
			assertEquals("false", signature.get("validSignature"));
		}
	}

	@Test
	public void validatesXadesAndItsContent() throws Exception {
		byte[] xades = signed(new XadesPhasesServiceClient(TestServer.config()));
		XadesValidationServiceClient client = new XadesValidationServiceClient(TestServer.config());
		assertAllValid(signatures(client.validate(ds(xades), null)), 1);
		assertTrue(client.verifyOriginalDocument(new ByteArrayInputStream(DATA), new ByteArrayInputStream(xades)));
		assertFalse(client.verifyOriginalDocument(new ByteArrayInputStream("otros".getBytes()),
				new ByteArrayInputStream(xades)));
		// A null original document must raise IllegalArgumentException; fail runs only if the call
		// returns normally.
		try {
			client.verifyOriginalDocument(null, new ByteArrayInputStream(xades));
			fail("Sin documento binario");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void upgradesToXadesT() throws Exception {
		byte[] xades = twoSigned(new XadesPhasesServiceClient(TestServer.config()));
		XadesValidationServiceClient validation = new XadesValidationServiceClient(TestServer.config());
		// The id of the second signature is taken from validation, and the later Id check expects
		// the parsed document to list signatures in the same order.
		String id = signatures(validation.validate(ds(xades), null)).get(1).get("idSignature");
		XadesAdvServiceClient client = new XadesAdvServiceClient(TestServer.config(), "tsa-pruebas");
		Result upgraded = new Result();
		assertEquals(0, code(client.upgrade(ds(xades), ConstantesFirma.XadesFormat.XADES_T, id, upgraded)));

		List<Element> upgradedSignatures = XmlSignatures.signatures(XmlSignatures.parse(upgraded.toByteArray()));
		// The upgrade names only the second signature's id, so the first signature must gain no
		// SignatureTimeStamp.
		assertEquals(0, upgradedSignatures.get(0).getElementsByTagNameNS(XmlSignatures.XADES_NS, "SignatureTimeStamp").getLength());
		Element signature = upgradedSignatures.get(1);
		assertEquals(id, signature.getAttribute("Id"));
		String token = signature.getElementsByTagNameNS(XmlSignatures.XADES_NS, "EncapsulatedTimeStamp").item(0).getTextContent();
		// Parsing the Base64 EncapsulatedTimeStamp as CMS and then as a TimeStampToken throws
		// unless it is a well-formed token.
		assertNotNull(new TimeStampToken(new CMSSignedData(Base64.decodeBase64(token))).getTimeStampInfo());
		assertAllValid(signatures(validation.validate(upgraded.ds(), null)), 2);
		// Asking for XADES_C on the same signature must come back as an error code.
		assertNotEquals(0, code(client.upgrade(ds(xades), ConstantesFirma.XadesFormat.XADES_C, id, new Result())));
	}

	@Test
	public void facadeRunsTheWholeFlow() throws Exception {
		XadesServiceClient client = new XadesServiceClient(TestServer.config());
		Result presign = new Result();
		assertEquals(0, code(client.prefirmaParalelo(ds(DATA), presign)));
		Result xades = new Result();
		assertEquals(0, code(client.postfirmaBinario(ds(DATA), presign.ds(), xades)));
		// XadesServiceClient offers the phase, validation, upgrade and content-check operations
		// under one client, chained here on a single document.
		String id = signatures(client.validar(xades.ds(), null)).get(0).get("idSignature");
		Result upgraded = new Result();
		assertEquals(0, code(client.actualizarFormato(xades.ds(), ConstantesFirma.XadesFormat.XADES_T, id, upgraded)));
		assertAllValid(signatures(client.validar(upgraded.ds(), id)), 1);
		assertTrue(client.verificarContenidoFirmado(new ByteArrayInputStream(DATA),
				new ByteArrayInputStream(upgraded.toByteArray())));
	}

}
