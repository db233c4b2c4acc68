package es.mirara.firma.cms.sun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * 
 * Implementa la generación de firmas CMS utilizando unicamente la API de Sun para firmar.
 *
 */
public class CMSSignerSunApi {
	/**
	 * Logger de la clase.
	 */		
	protected static final Logger LOG = Logger.getLogger(CMSSignerSunApi.class);	   
	/**
	 * Digest Algorithm
	 */
	protected static final AlgorithmId [] DIGEST_ALGORITHMS= {
		new AlgorithmId(AlgorithmId.SHA256_oid), 
		new AlgorithmId(AlgorithmId.MD5_oid)
	};
  	/**
  	 * Certificado X509 que se usará para la firma.
  	 */
	protected X509Certificate x509;
	/**
	 * Clave privada utilizada para la firma.
	 */
	protected PrivateKey privateKey;
	/**
	 * Proveedor de seguridad que se debe utilizar.
	 */
	protected Provider provider;
	/**
	 * Algoritmos de digestión. (Normalmente es SHA-256)
	 */
 	protected String digestAlgorithm;
 	/**
 	 * Algoritmo de firma. (Normalmente es SHA256withRSA)
 	 */
 	protected String signatureAlgorithm;
 	/**
 	 * Constructor de la clase.
 	 */
	public CMSSignerSunApi(X509Certificate x509, PrivateKey privateKey, Provider provider) {
		// The provider may be null; createSigner then uses the default providers.
		if (x509 == null) {
			throw new IllegalArgumentException("Missing certificate.");
		}
		if (privateKey ==null) {
			throw new IllegalArgumentException("Missing private key.");
		}		
		this.x509 = x509;
		this.privateKey = privateKey;
		this.provider = provider;
		// Fixed to SHA-256 with RSA. initSign rejects keys that are not RSA, and the SignerInfo
		// declares RSA encryption.
		this.digestAlgorithm = "SHA-256";
		this.signatureAlgorithm = "SHA256withRSA";
		LOG.debug("Utilizando DigestAlgorithm " + digestAlgorithm+".");    	   
		LOG.debug("Utilizando SignatureAlgorithm" + signatureAlgorithm+".");
	}   	
	/**
	 * Genera la firma CMS utilizando la API de Sun.
	 * Si attached es true, el contenido original queda incuido dentro de la firma.
	 * Si attached es false la firma no incluye el contenido firmado. 
	 */
	public byte [] sign(byte [] originalData, boolean attached) throws InvalidKeyException, IOException, NoSuchAlgorithmException, SignatureException {   
		if (originalData==null) {
			throw new IllegalArgumentException("Missing data.");
		}
		LOG.debug("Calculando Digest del contenido a firmar.");
		// The digest always covers the original data, even when it is not attached, because it
		// goes into the messageDigest attribute.
		MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
		md.update( originalData );
		byte [] digest = md.digest();		
		// The signing time is the clock at the moment of the call.
		PKCS9Attributes authentAtt = this.createAttributes(digest, new Date());
		Signature signer = createSigner(signatureAlgorithm, provider);
		signer.initSign(privateKey);
		// The signature covers the DER encoding of the attribute set, not the data. The data is
		// bound only through the messageDigest attribute.
		signer.update(authentAtt.getDerEncoding());				
		byte [] signedAttrs = signer.sign();
		// With null data, the ContentInfo carries no content, which gives a detached signature.
		byte [] attachedData = (attached ? originalData: null);
		ContentInfo contentInf = this.getContentInfo(attachedData);
		// Only the signer certificate is embedded, not its chain.
		X509Certificate [] certs = new X509Certificate[]{ x509 };
		SignerInfo [] signerInf = createSignerInfo(authentAtt, x509, signedAttrs, digestAlgorithm);
		// Both SHA-256 and MD5 are listed in the digestAlgorithms set, but the SignerInfo uses
		// only digestAlgorithm.
		PKCS7 p7 = new PKCS7(DIGEST_ALGORITHMS,contentInf,certs,signerInf);  		
  		ByteArrayOutputStream out = new ByteArrayOutputStream();  		 
  		p7.encodeSignedData(out);
  		out.close();
  		return out.toByteArray();				
 	}	
	/**
	 * Genera los atributos de autenticación.  
	 */
	protected PKCS9Attributes createAttributes(byte [] digest, Date date) throws IllegalArgumentException, IOException {
		ObjectIdentifier dataOid = ContentInfo.DATA_OID;
		PKCS9Attribute [] authenticatedAttributes = new PKCS9Attribute[3];  		
		// Content type, signing time and message digest are the three authenticated attributes
		// placed in every signature.
		authenticatedAttributes[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID,dataOid);
		authenticatedAttributes[1] = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID,date);
		authenticatedAttributes[2] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID,digest);		
		return new PKCS9Attributes(authenticatedAttributes);
	} 
	/**
	 * Genera un la clase algoritmia que efectuará la firma.
	 */
	protected Signature createSigner(String algorithm,  Provider provider) throws NoSuchAlgorithmException {  
		if (provider != null) {
			try {
				return Signature.getInstance(algorithm, provider);
			}
			catch (NoSuchAlgorithmException ex) {
				// When the given provider lacks the algorithm, this is logged and the default
				// providers are used.
				LOG.error("El proveedor '" + provider.getName()+"' no soporta el algoritmo '" + algorithm+". Se utilizara el proveedor por defecto.");
			}
		}
		return Signature.getInstance(algorithm);
	}	 
	/**
	 * Genera la estructura SignerInfo con todos las propiedades que debe tener la firma.
	 */	
	private SignerInfo[] createSignerInfo(PKCS9Attributes authenticatedAttributes, X509Certificate cert, byte [] signedAttributes, String digestAlgorithm) throws IOException,NoSuchAlgorithmException {				
		// Issuer name plus serial number identify the signer certificate inside the SignerInfo.
		X500Name xname = new X500Name(cert.getIssuerDN().getName());
		BigInteger serial = cert.getSerialNumber();
		AlgorithmId digestAlgorithmId = AlgorithmId.get(digestAlgorithm);
		AlgorithmId encryptionAlgorithmId = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
		// The final null means no unauthenticated attributes.
		return new SignerInfo[] { new SignerInfo(xname, serial,digestAlgorithmId, authenticatedAttributes, encryptionAlgorithmId, signedAttributes, null) };
	}
	/**
	 * Genera la estructura de firma. 
	 */
	private ContentInfo getContentInfo(byte [] originalData) {
     	ObjectIdentifier dOid = ContentInfo.DATA_OID;
     	if (originalData != null) {
     		DerValue derValue = new DerValue(DerValue.tag_OctetString,originalData);
     		return new ContentInfo(dOid,derValue);
     	}
     	return new ContentInfo(dOid,null); 
	}	
	/**
	 * Verifica la firma con la propia API de Sun.
	 * Si originalData es null se intenta obtener de la información de la propia estructura de firma.  
 	 * En los casos el contenido de orignialData sea diferente devolverá una excepción SignatureException.
	 */
	public void verify(byte [] originalData, byte [] PKCS7signature) throws SignatureException {	
		PKCS7 pkcs7 = null;
		boolean detached = true;
		try {
			pkcs7 = new PKCS7(PKCS7signature);
			// The signature counts as detached when it carries no content bytes.
			detached = (pkcs7.getContentInfo().getContentBytes() == null);
		}
		catch (Exception e) {
			String msg = "No se ha podido recuperar la informacion de la ";
			msg += "firma.";
			throw new SignatureException(msg,e);
		}
		// A detached signature cannot be checked without the data. This throws
		// IllegalArgumentException rather than SignatureException.
		if (detached && (originalData == null)) {
			String msg = "No se ha definido el contenido de la firma ";
			msg += "cuando es de tipo detached.";
			throw new IllegalArgumentException(msg);
		} 
		SignerInfo [] signerInfo = null; 	   
		try {	
			// Data supplied by the caller is checked even if the signature also carries content.
			// Only attached signatures without supplied data use the embedded content.
			if (detached || (originalData != null)) {
				signerInfo = pkcs7.verify(originalData);  
			}
			else {
				signerInfo = pkcs7.verify();  
			}
		}
		catch (NoSuchAlgorithmException e) {
			 String msg = "No se reconoce el algoritmo.";
			 throw new SignatureException(msg, e);
		}	
		// A null or empty result means no signer verified against the data.
		if ((signerInfo==null) || (signerInfo.length < 1)) {
			String msg = "No se ha podido recuperar la informacion de la ";
			msg += "firma.";
			throw new SignatureException(msg);     
		} 				
	} 
}
