/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.common.ConstantesFirma;
import es.mirara.firma.common.axiom.AxiomQNameFinder;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.log4j.Logger;

/**
 * Base de los servicios: lectura de los parametros de la peticion,
 * comprobacion de las credenciales y respuesta con code, description y
 * codeDescription seguidos de los nodos de resultado.
 */
public abstract class StubService {

	private static final Logger LOG = Logger.getLogger(StubService.class);

	private static final OMFactory FACTORY = OMAbstractFactory.getOMFactory();

	private static final OMNamespace NS = FACTORY.createOMNamespace(ConstantesFirma.WS_NAMESPACEURI, "fir");

	/**
	 * Respuesta con un codigo y su descripcion.
	 */
	protected OMElement respuesta(OMElement request, int code, String description, String codeDescription) {
		OMElement response = FACTORY.createOMElement(request.getLocalName() + "Response", NS);
		add(response, "code", String.valueOf(code));
		add(response, "description", description);
		add(response, "codeDescription", codeDescription);
		return response;
	}

	/**
	 * Comprueba las credenciales y devuelve una respuesta de exito (codigo 0).
	 */
	protected OMElement ok(OMElement request) throws GeneralSecurityException {
		checkCredenciales(request);
		return respuesta(request, 0, "Operacion realizada correctamente.", "OK");
	}

	/**
	 * Respuesta de error (codigo 1) con el motivo como descripcion.
	 */
	protected OMElement error(OMElement request, Exception e) {
		LOG.warn("Error en la operacion " + request.getLocalName() + ".", e);
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		return respuesta(request, 1, msg, "ERROR");
	}

	protected void checkCredenciales(OMElement request) throws GeneralSecurityException {
		String aplicacion = text(request, "/credenciales/aplicacion");
		String password = text(request, "/credenciales/password");
		if (aplicacion == null || !aplicacion.equals(FirmaServer.settings().getString("credenciales.aplicacion"))
				|| password == null || !password.equals(FirmaServer.settings().getString("credenciales.password"))) {
			throw new GeneralSecurityException("Credenciales no validas.");
		}
	}

	private AxiomQNameFinder finder(String path) {
		AxiomQNameFinder finder = new AxiomQNameFinder();
		finder.setXmlns(ConstantesFirma.WS_NAMESPACEURI);
		finder.setLocalname(path);
		return finder;
	}

	/**
	 * Texto de un parametro, o null si no existe o esta vacio.
	 */
	protected String text(OMElement request, String name) {
		return finder(name).findText(request);
	}

	protected boolean has(OMElement request, String name) {
		return finder(name).existsNode(request);
	}

	/**
	 * Contenido binario de un parametro, como adjunto MTOM o como texto en Base64.
	 */
	protected byte[] binary(OMElement request, String name) throws IOException {
		InputStream in = finder(name).findInputStream(request);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	protected OMElement add(OMElement parent, String name, String value) {
		OMElement e = FACTORY.createOMElement(name, NS, parent);
		if (value != null) {
			e.setText(value);
		}
		return e;
	}

	/**
	 * Anade un resultado binario optimizado (adjunto MTOM).
	 */
	protected void addBinary(OMElement parent, String name, byte[] data) {
		OMElement e = FACTORY.createOMElement(name, NS, parent);
		e.addChild(FACTORY.createOMText(new DataHandler(new ByteArrayDataSource(data)), true));
	}

	/**
	 * Anade los datos de un certificado: subject, issuer, serial-number y not-after.
	 */
	protected void addCertificate(OMElement parent, X509Certificate cert) {
		add(parent, "subject", cert.getSubjectX500Principal().getName());
		add(parent, "issuer", cert.getIssuerX500Principal().getName());
		add(parent, "serial-number", cert.getSerialNumber().toString());
		add(parent, "not-after", cert.getNotAfter().toString());
	}

	protected static byte[] digest(String algorithm, byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

}
