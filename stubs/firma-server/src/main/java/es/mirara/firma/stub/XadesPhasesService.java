/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servicio XadesPhases: prefirma en paralelo y en serie, y postfirma.
 */
public class XadesPhasesService extends StubService {

	public OMElement presignParallel(OMElement request) {
		try {
			OMElement response = ok(request);
			Document doc = XmlSignatures.newDocument(binary(request, "binaryData"));
			XmlSignatures.sign(doc, XmlSignatures.DATA_ID);
			addBinary(response, "presignature", XmlSignatures.serialize(doc));
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	/**
	 * Firma siguiente de la serie: su referencia de datos apunta al
	 * SignatureValue de la ultima firma.
	 */
	public OMElement presignSeries(OMElement request) {
		try {
			OMElement response = ok(request);
			Document doc = XmlSignatures.parse(binary(request, "xadesDocument"));
			List<Element> signatures = XmlSignatures.signatures(doc);
			if (signatures.isEmpty()) {
				throw new GeneralSecurityException("El documento no contiene firmas.");
			}
			Element last = signatures.get(signatures.size() - 1);
			XmlSignatures.sign(doc, last.getAttribute("Id") + "-SignatureValue");
			addBinary(response, "presignature", XmlSignatures.serialize(doc));
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	public OMElement postsignBinary(OMElement request) {
		try {
			OMElement response = ok(request);
			byte[] prefirma = binary(request, "prefirmaXades");
			Document doc = XmlSignatures.parse(prefirma);
			XmlSignatures.checkValid(doc);
			if (!Arrays.equals(XmlSignatures.data(doc), binary(request, "binaryData"))) {
				throw new GeneralSecurityException("La prefirma no corresponde a los datos.");
			}
			addBinary(response, "xadesDocument", prefirma);
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	public OMElement postsignSeries(OMElement request) {
		return postsignBinary(request);
	}

	/**
	 * Anade las firmas de la prefirma junto a las del documento.
	 */
	public OMElement postsignParallel(OMElement request) {
		try {
			OMElement response = ok(request);
			Document doc = XmlSignatures.parse(binary(request, "xadesDocument"));
			Document prefirma = XmlSignatures.parse(binary(request, "prefirmaXades"));
			if (!Arrays.equals(XmlSignatures.data(doc), XmlSignatures.data(prefirma))) {
				throw new GeneralSecurityException("La prefirma no corresponde a los datos del documento.");
			}
			for (Element signature : XmlSignatures.signatures(prefirma)) {
				doc.getDocumentElement().appendChild(doc.importNode(signature, true));
			}
			XmlSignatures.checkValid(doc);
			addBinary(response, "xadesDocument", XmlSignatures.serialize(doc));
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
