/*
 * Checks CMS signatures with Bouncy Castle. The two entry points build a CMSSignedData, from the
 * encoding alone when the content is embedded, or from the encoding plus separate content bytes,
 * and then hand it to validate. validate finds each signer's certificate among those carried
 * inside the signature, checks the signature with that certificate's public key, and stops with a
 * CMSException at the first failure. Only after every signer passes does it copy embedded content
 * to the given stream. getCertificates performs the same lookup without verifying, and attributes
 * are written to the log only when debug is on.
 */
package es.mirara.firma.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementa la clase base para la verificación de firmas CMS.
 */
public class ValidatorCMS {
	/**
	 * Logger de la clase.
	 */
	private static Logger LOG = Logger.getLogger(ValidatorCMS.class);
	
	static {
		// Para Bouncy Castle API
		if (Security.getProvider("BC") == null) {
			// The provider is registered only if none named "BC" exists yet, because every
			// certificate store and verify call below asks for it by that name.
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	/**
	 * Verification of a "attached" signature.
	 */
	public void validateAttached(byte [] signature, OutputStream contentData) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, IOException {
		CMSSignedData signedData = new CMSSignedData(signature);
		// Passing the caller's stream makes validate write the embedded content once all signers
		// have verified.
		validate(signedData,contentData); 
	}
	/**
	 * Verification of a "detached" signature.
	 */
	public void validateDetached(byte [] signature, byte [] contentData) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, IOException {
		CMSProcessable processable = new CMSProcessableByteArray(contentData);
		CMSSignedData signedData = new CMSSignedData(processable,signature);
		// A null stream is passed because the caller already holds the content, so nothing is
		// written back.
		validate(signedData,null); 
	}   
	/**
	 * Verification method to be used by the other public methods.
	 */
	public void validate(CMSSignedData signedData,OutputStream out) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, CertStoreException, IOException { 
		// The certificates come only from those embedded in the signature itself.
		CertStore certs = signedData.getCertificatesAndCRLs("Collection","BC");
		SignerInformationStore  signers = signedData.getSignerInfos();
		Iterator<?> i = signers.getSigners().iterator();
		while (i.hasNext()) {
			SignerInformation signer = (SignerInformation) i.next(); 
			if (LOG.isDebugEnabled()) {
				if (signer.getSignedAttributes() != null) {
					Hashtable<?,?> map = signer.getSignedAttributes().toHashtable();
					LOG.debug("CMSSignedAttributes:");
					printAttributes(map);
				}
				if (signer.getUnsignedAttributes() != null) {
					Hashtable<?,?> map = signer.getUnsignedAttributes().toHashtable();
					LOG.debug("CMSUnsignedAttributes:");
					printAttributes(map);
				}
			}
			// Certificates are matched by the signer identifier, and when several match, the first
			// one the collection returns is used.
			Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());
			if (certCollection.isEmpty()) {
				throw new CMSException("Missing signature certificates");
			}										    
			X509Certificate cert = (X509Certificate)certCollection.iterator().next();

			if (!signer.verify(cert.getPublicKey(), "BC")) {
				throw new  CMSException("Signature verification error");
			}		
		}	       
		// Because this runs after the loop, content is written only when no signer failed.
		if (out != null) {
			CMSProcessable signedContent = signedData.getSignedContent();
			byte [] originalContent = (byte [])signedContent.getContent();
			out.write(originalContent);		
		} 
	}
	/**
	 * Devuelve los certificados contenidos en la firma.
	 */
	public List<X509Certificate> getCertificates(CMSSignedData signedData) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, CertStoreException{		        
		// Holds one certificate per signer, in signer-store order. The same certificate appears
		// twice if two signers share it.
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		CertStore certs = signedData.getCertificatesAndCRLs("Collection","BC");
		SignerInformationStore  signers = signedData.getSignerInfos();
		Iterator<?> i = signers.getSigners().iterator();
		while (i.hasNext()) {
			SignerInformation signer = (SignerInformation) i.next(); 
			Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());
			if (certCollection.isEmpty()) {
				throw new CMSException("Missing signature certificates");
			}
			X509Certificate cert = (X509Certificate)certCollection.iterator().next();
			result.add(cert);
		}	  
		return result; 
	}
	/**
	 * Escribe los atributos de la firma en el log.
	 */
	private void printAttributes(Hashtable<?,?> map) throws IOException {
		// Each attribute gets a readable label and value, and OIDs without a special case are
		// logged under their dotted text.
		for (Object key : map.keySet()) {
			Object value = map.get(key); 
			String strKey = key.toString();
			String strValue = null;
			try {
				if (key instanceof DERObjectIdentifier) {
					String oid = ((DERObjectIdentifier)key).toString();
					if (oid.equals("1.2.840.113549.1.9.3")) {
						// Only the label changes here, so strValue stays null and the DER fallback
						// below supplies the value.
						strKey = "ContentType(1.2.840.113549.1.9.3)";
					}
					else if (oid.equals("1.2.840.113549.1.9.4")) {
						Attribute att = (Attribute)value;
						Enumeration<?> objs = att.getAttrValues().getObjects();
						Object obj = objs.nextElement();
						DEROctetString der = (DEROctetString) obj;
						byte [] hash = der.getOctets();
						// The digest bytes are Base64-encoded so they can be printed as text.
						byte [] hashB64 = Base64.encode(hash);
						strKey = "MessageDigest(1.2.840.113549.1.9.4)";
						strValue = new String(hashB64);
					}
					else if (oid.equals("1.2.840.113549.1.9.5")) {
						strKey = "SigningTime(1.2.840.113549.1.9.5)";
						Attribute att = (Attribute) value;
						// The attribute encodes as a sequence of the OID followed by a set of
						// values. Element 1 is that set, and its first member is read as a
						// UTCTime.
						DERSequence seq = (DERSequence) att.getDERObject();
						DERSet set = (DERSet) seq.getObjectAt(1);
						DERUTCTime utcTime = (DERUTCTime) set.getObjectAt(0);
						strValue = utcTime.getAdjustedDate().toString();			
					}
					else {
						strKey = oid;
					}
				}
			}
			catch (Exception e) {
				//DO NOTHING
			}
			// Any cast failure above is swallowed, leaving strValue null, so the attribute's DER
			// form is logged with whatever label was already set.
			if (strValue == null) {
				Attribute att = (Attribute) value;
				strValue = att.getDERObject().toString();
			}
			LOG.debug("  " + strKey + " = " + strValue); 
		}
	} 
}
