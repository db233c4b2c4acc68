package es.mirara.firma.api.common;

import es.mirara.firma.common.ConstantesFirma;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Compara un documento binario con el contenido firmado de un XAdES.
 * </p>
 */
public class InputStreamComparer {

	/** Tipo de la referencia a las propiedades firmadas. */
	private static final String TYPE_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

	/**
	 * Indica si el documento binario es, byte a byte, el contenido que firma
	 * el XAdES: el texto en Base64 del elemento al que apunta la referencia
	 * de datos de la firma.
	 * @param binary Documento binario.
	 * @param xades Documento XAdES.
	 * @return true si coinciden.
	 * @throws SAXException Si el XAdES no es un XML valido.
	 * @throws IOException Si no se pueden leer los documentos.
	 */
	public boolean compareXades(InputStream binary, InputStream xades) throws SAXException, IOException {
		// Namespace-aware parsing is needed for the XMLDSig Reference lookup.
		Document doc = parse(xades);
		Element data = findSignedData(doc);
		// A signature with no data reference never matches.
		if (data == null) {
			return false;
		}
		// The text of the element and all its descendants is decoded from Base64.
		byte[] signed = Base64.decodeBase64(data.getTextContent());
		// Reads the whole binary into memory to compare it.
		return Arrays.equals(signed, binary.readAllBytes());
	}

	/**
	 * Elemento al que apunta la primera referencia de datos de la firma.
	 */
	private Element findSignedData(Document doc) {
		NodeList refs = doc.getElementsByTagNameNS(ConstantesFirma.NS_XMLDSIG, "Reference");
		for (int i = 0; i < refs.getLength(); i++) {
			Element ref = (Element) refs.item(i);
			String uri = ref.getAttribute("URI");
			// Only same-document references count; the one to the signed properties is skipped.
			if (!TYPE_SIGNED_PROPERTIES.equals(ref.getAttribute("Type")) && uri.startsWith("#")) {
				// The search stops at the first such reference; if no element has its Id the
				// result is null, not the next reference.
				return findById(doc, uri.substring(1));
			}
		}
		return null;
	}

	private Element findById(Document doc, String id) {
		// Scans all elements in document order for an attribute named exactly "Id", without
		// namespace.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (id.equals(e.getAttribute("Id"))) {
				return e;
			}
		}
		return null;
	}

	private Document parse(InputStream xades) throws SAXException, IOException {
		try {
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
			fac.setNamespaceAware(true);
			DocumentBuilder builder = fac.newDocumentBuilder();
			return builder.parse(xades);
		} catch (ParserConfigurationException e) {
			// Wrapped so callers only deal with SAX and IO exceptions.
			throw new SAXException("No se puede crear el analizador XML.", e);
		}
	}

}
