package es.mirara.firma.cert.repository;

import es.mirara.firma.revocation.common.RevocationInterface;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Source of repository certificates, their chains and the revocation interfaces tied to them.
 * Lookups use the subject name as a string.
 */
public interface RepositoryManager {

	/**
	 * Obtiene un certificado del repositorio a partir de su subject.
	 * @param subject Subject del certificado.
	 * @return Certificado.
	 * @throws CertificateException Excepcion en caso de errores.
	 */
	X509Certificate getX509(String subject) throws CertificateException;
	
	/**
	 * Obtiene la cadena completa de un certificado.
	 * @param x509 Certificado en formato X.509.
	 * @return Lista de certificados X.509.
	 */
	List<X509Certificate> getX509Chain(X509Certificate x509) throws CertificateException;
	
	/**
	 * Obtiene la interfaz de revocacion asociada al subject de un certificado.
	 * @param subject Subject del certificado al que se asocia la interfaz.
	 * @return Interfaz de revocacion.
	 * @throws CertificateException Excepcion en caso de error.
	 */
	RevocationInterface getRevocationInterface(String subject) throws CertificateException;

	/**
	 * Obtiene la interfaz de revocacion asociada a un certificado.
	 * @param x509 Certificado al que se asocia la interfaz.
	 * @return Interfaz de revocacion.
	 * @throws CertificateException Excepcion en caso de error.
	 */
	RevocationInterface getRevocationInterface(X509Certificate x509) throws CertificateException;	
	
}
