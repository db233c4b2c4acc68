/*
 * Reads two values from the first signer of an already parsed CMS signed-data object: the octets
 * of one signed attribute, picked by its OID, or the raw signature value. Both readers take only
 * the first signer that the store's iterator returns and ignore any others.
 */
package es.mirara.firma.cms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class CMSParser {
	public CMSSignedData createSignedData() {
		return null;
	}
	public byte [] getMessageDigest(CMSSignedData signedData) throws CMSException {
		SignerInformationStore signers = signedData.getSignerInfos();
		Iterator<?> i = signers.getSigners().iterator();
		// Only the first signer is used. An empty signer store makes next() throw before the
		// CMSException below can be reached, and this signer must carry signed attributes.
		SignerInformation signer = (SignerInformation) i.next();
		Hashtable<?,?> map = signer.getSignedAttributes().toHashtable();
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (key instanceof DERObjectIdentifier) {
				String oid = ((DERObjectIdentifier)key).toString();
				// The attribute is matched on its dotted OID text. The first value in its set is
				// cast to an octet string, and its bytes are returned unchanged.
				if (oid.equals("1.2.840.113549.1.9.4")) {
					Attribute att = (Attribute)value;
					Enumeration<?> objs = att.getAttrValues().getObjects();
					Object obj = objs.nextElement();
					DEROctetString der = (DEROctetString) obj;
					byte [] hash = der.getOctets();
					return hash;			
				}
			}
		}
		// Reached only when no signed attribute of the first signer has that OID.
		String msg = "No se pudo obtener el MessageDigest de la firma." ;
		throw new CMSException(msg);
	}	
	public byte [] getSignatureValue(CMSSignedData signedData) throws CMSException {
		SignerInformationStore signers = signedData.getSignerInfos();
		Iterator<?> i = signers.getSigners().iterator();
		SignerInformation signer = (SignerInformation) i.next();
		return signer.getSignature();
	}
}
