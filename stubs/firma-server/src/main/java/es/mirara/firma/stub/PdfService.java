/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.cms.ValidatorCMS;

import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Servicio Pdf: valida cada firma del documento contra su contenido firmado.
 */
public class PdfService extends StubService {

	public OMElement validate(OMElement request) {
		try {
			OMElement response = ok(request);
			byte[] pdf = binary(request, "pdfContent");
			PDDocument document = PDDocument.load(pdf);
			try {
				List<PDSignature> signatures = document.getSignatureDictionaries();
				if (signatures.isEmpty()) {
					throw new GeneralSecurityException("El documento PDF no contiene firmas.");
				}
				for (PDSignature signature : signatures) {
					new ValidatorCMS().validateDetached(signature.getContents(pdf), signature.getSignedContent(pdf));
				}
			} finally {
				document.close();
			}
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
