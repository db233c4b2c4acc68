package es.mirara.firma.revocation.ocsp;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;

/**
 * 
 * Generador de peticiones OCSP
 *
 */
public class OcspRequestGenerator {

	private static Logger LOG = Logger.getLogger(OcspRequestGenerator.class);
	
	static {
		// Para Bouncy Castle API
		if (Security.getProvider("BC") == null) {
			// Registered once per JVM. Signing below names the "BC" provider explicitly and would
			// fail without it.
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	
	private X509Certificate certificate;
	private PrivateKey privateKey;
	
	/**
	 * Un generador de peticiones OCSP nulo. (No se firmara ninguna de sus peticiones).
	 */
	public OcspRequestGenerator(){
	}
	
	/**
	 * Un OCSP request generator firmador. (Firmara siempre todas sus peticiones con el certificado
	 * que se le indique). La clave privada ha de ser la del certificado.
	 * @param certificate el certificado X.509
	 * @param privateKey la clave privada 
	 */
	public OcspRequestGenerator(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}



	/**
	 * Genera un token OCSPRequest para preguntar sobre el estado del certificado que se le indique.
	 * @param target el certificado a validar.
	 * @param certificateParent el certificado con el que se firmo target. 
	 * @return el OCSPRequest
	 * @throws CertificateException si el target no se puede validar contra certificateParent.
	 * @throws OCSPException si falla la generacion de la peticion.
	 */
	public OCSPReq generateOcspRequest(X509Certificate target, X509Certificate certificateParent) throws CertificateException, OCSPException{

		LOG.debug("OCSP. Preparando consulta '" + target.getSubjectDN() + "'");
			
		// Runs before building the request, because CertificateID hashes the parent's name and
		// key. A wrong parent would produce a request the responder cannot match.
		checkCertificateParent(target, certificateParent);
		
		BigInteger serial = target.getSerialNumber();

		CertificateID certID;
		try {
			// Issuer name and key hashes use SHA-1. The cache compares these hashes, so both must
			// come from the same algorithm.
			certID = new CertificateID(CertificateID.HASH_SHA1, certificateParent, serial);
		} catch (OCSPException e) {
			String msg = "Error durante la generacion del token de peticion OCSP.";
			throw new OCSPException(msg, e);
		}	
		
		OCSPReqGenerator generator = new OCSPReqGenerator();
		
		generator.addRequest(certID);

		// Both certificate and key must be set. With only one of them set, the request goes out
		// unsigned.
		boolean signRequest = (this.certificate != null && this.privateKey != null);
		
		OCSPReq ocspRequest;
		
		if (signRequest){
			// The requestor name is the signer's subject DN, so it must agree with the certificate
			// embedded below.
			String subject = this.certificate.getSubjectDN().getName();
			X509Name x509Name = new X509Name(subject);
			GeneralName generalName = new GeneralName(x509Name);
			generator.setRequestorName(generalName);
		
			// This algorithm requires privateKey to be an RSA key.
			String algorithm = "SHA1WITHRSA";
			// The signer's certificate travels in the request so the responder can check the
			// signature.
			X509Certificate[] certs = {certificate};
			
			try{
				ocspRequest = generator.generate(algorithm, privateKey, certs, "BC");
			} catch (Exception e) {
				String msg = "Error al generar el token OCSP firmado.";
				throw new OCSPException(msg, e);
			} 
			
		} else {
			
			ocspRequest = generator.generate();
			
		}
		
		return ocspRequest;
	}
	
	
	/*
	 * Comprueba que certificateParent es el firmador de target.
	 * Lo comprueba mediante criptografia de clave publica.
	 */
	private void checkCertificateParent(X509Certificate target, X509Certificate certificateParent)throws CertificateException{

		try {
			target.verify(certificateParent.getPublicKey());
		} catch (Exception e) {
			String msg = "Error al comprobar el certificado a validar con la clave publica de " +
					"su certificado superior.";
			throw new CertificateException(msg, e);
		}
		
	}
	
	
}
