/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.bean.BXadesValidacionFirma;

import org.apache.axiom.om.OMElement;

/**
 * Servicios XMLDSig y XadesValidation: validacion de las firmas de un documento.
 */
public class XmlDSigService extends StubService {

	public OMElement validate(OMElement request) {
		try {
			OMElement response = ok(request);
			OMElement signatures = add(response, "signatures", null);
			for (BXadesValidacionFirma bean : XmlSignatures.validate(
					XmlSignatures.parse(binary(request, "document")), text(request, "idSignature"))) {
				OMElement signature = add(signatures, "signature", null);
				add(signature, "idSignature", bean.getIdSignature());
				add(signature, "validSignature", String.valueOf(bean.isValidSignature()));
				add(signature, "certSubject", bean.getCertSubject());
				add(signature, "certIssuer", bean.getCertIssuer());
				add(signature, "certNotAfter", bean.getCertNotAfter());
				add(signature, "signingTime", bean.getSigningTime());
				add(signature, "validationMessage", bean.getValidationMessage());
			}
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
