/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.common.ConstantesFirma;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.XMLSignature;

import org.apache.axiom.om.OMElement;
import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servicio XadesAdvanced: actualizacion a XADES_T con un sello de tiempo
 * sobre el SignatureValue de cada firma.
 */
public class XadesAdvancedService extends StubService {

	public OMElement updateXades(OMElement request) {
		try {
			OMElement response = ok(request);
			byte[] xades = binary(request, "document");
			String format = text(request, "format");
			if (ConstantesFirma.XADES_T.equals(format)) {
				Document doc = XmlSignatures.parse(xades);
				String idSignature = text(request, "idSignature");
				boolean found = false;
				for (Element signature : XmlSignatures.signatures(doc)) {
					if (idSignature == null || idSignature.equals(signature.getAttribute("Id"))) {
						addTimeStamp(signature, text(request, "tsaKey"));
						found = true;
					}
				}
				if (!found) {
					throw new GeneralSecurityException("No se encuentra la firma " + idSignature + ".");
				}
				xades = XmlSignatures.serialize(doc);
			} else if (!ConstantesFirma.XADES_BES.equals(format)) {
				throw new GeneralSecurityException("No se soporta el formato " + format + ".");
			}
			addBinary(response, "document", xades);
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	private void addTimeStamp(Element signature, String tsaKey) throws Exception {
		String value = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent();
		byte[] token = TspService.token(Base64.decodeBase64(value), tsaKey).getEncoded();
		Element qualifying = (Element) signature.getElementsByTagNameNS(XmlSignatures.XADES_NS, "QualifyingProperties").item(0);
		Element e = qualifying;
		for (String name : new String[] { "UnsignedProperties", "UnsignedSignatureProperties",
				"SignatureTimeStamp", "EncapsulatedTimeStamp" }) {
			Element child = signature.getOwnerDocument().createElementNS(XmlSignatures.XADES_NS, "xades:" + name);
			e.appendChild(child);
			e = child;
		}
		e.setTextContent(Base64.encodeBase64String(token));
	}

}
