/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.cert.repository.RepositoryManager;
import es.mirara.firma.revocation.common.CertState;
import es.mirara.firma.revocation.common.RevocationInterface;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.axiom.om.OMElement;

/**
 * Servicio Ocsp: estado de revocacion de un certificado del repositorio de
 * 001_firma, por la interfaz de revocacion de su emisor.
 */
public class OcspService extends StubService {

	public OMElement validaCertificados(OMElement request) {
		try {
			checkCredenciales(request);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(binary(request, "certificate")));
			RepositoryManager repository = FirmaServer.repository();
			RevocationInterface iface = repository.getRevocationInterface(cert);
			X509Certificate issuer = repository.getX509(cert.getIssuerDN().getName());
			CertState state = iface.verify(cert, issuer);
			OMElement response = respuesta(request, state.ordinal(), "Estado del certificado: " + state + ".", state.name());
			add(response, "method", iface.supportOcsp() ? "OCSP" : "CRL");
			addCertificate(response, cert);
			add(response, "interface", iface.getName());
			if (iface.supportOcsp()) {
				addBinary(response, "document", iface.getOcsp(cert, issuer).getEncoded());
			}
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
