/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.cms.ValidatorCMS;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.axiom.om.OMElement;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Servicio Cms: validacion, prefirma (digest SHA-256 de los datos) y postfirma.
 */
public class CmsService extends StubService {

	public OMElement validate(OMElement request) {
		try {
			OMElement response = ok(request);
			byte[] signature = binary(request, "signedData");
			ValidatorCMS validator = new ValidatorCMS();
			if (has(request, "contentData")) {
				validator.validateDetached(signature, binary(request, "contentData"));
			} else {
				validator.validateAttached(signature, null);
			}
			OMElement signatures = add(response, "signatures", null);
			for (X509Certificate cert : validator.getCertificates(new CMSSignedData(signature))) {
				addCertificate(add(signatures, "signature", null), cert);
			}
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	public OMElement presign(OMElement request) {
		try {
			OMElement response = ok(request);
			addBinary(response, "document", digest("SHA-256", binary(request, "binaryData")));
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	public OMElement postsign(OMElement request) {
		try {
			OMElement response = ok(request);
			byte[] data = binary(request, "binaryData");
			if (!Arrays.equals(digest("SHA-256", data), binary(request, "presignature"))) {
				throw new GeneralSecurityException("La prefirma no corresponde a los datos.");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FirmaServer.signerCMS(Boolean.parseBoolean(text(request, "attached"))).sign(data, out);
			addBinary(response, "document", out.toByteArray());
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
