/*
 * Adds a timestamp token to the first signer of a CMS signed-data structure and writes the
 * re-encoded result as DER to a stream. The token is re-read as an ASN.1 object, wrapped in a
 * one-element set under a fixed attribute OID, and replaces that signer's unsigned attributes. The
 * signer store is rebuilt from the collection after it is cleared and refilled with that one
 * updated signer.
 */
package es.mirara.firma.cades;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

public class CadesUpgradeManager {

	/**
	 * Attribute type identifier under which the token is stored; readers of the output locate the
	 * timestamp by this value.
	 */
	private static final String OID_TIMESTAMP_T = "1.2.840.113549.1.9.16.2.14";

	public void addTimeStamp(CMSSignedData signedData,
			TimeStampToken token, OutputStream out) throws CMSException {
				
		DERSet derSetTimeStamp = null;
		DERObjectIdentifier tsOid = null;

		try {

			byte[] tsBin = token.getEncoded();
			
			// The token's encoding is parsed back into an ASN.1 object so it can sit as the single
			// value inside the attribute's set.
			ASN1InputStream asn1InputStream = new ASN1InputStream(tsBin);
			DERObject tstDER = asn1InputStream.readObject();
			
			derSetTimeStamp = new DERSet(tstDER);			
			tsOid = new DERObjectIdentifier(OID_TIMESTAMP_T);
			
		} catch (IOException e) {
			
			String msg = "Error al obtener la informacion de sellado.";
			throw new CMSException(msg, e);
			
		} 
		
		// Se obtiene el primer firmante
		Collection signers = signedData.getSignerInfos().getSigners();
		// Iterator.next throws NoSuchElementException when the signed data has no signers.
		SignerInformation sInfo = (SignerInformation)signers.iterator().next();
		
		Attribute attribute = new Attribute(tsOid, derSetTimeStamp);
		DEREncodableVector dv = new DEREncodableVector();
		dv.add(attribute);
			
		AttributeTable at = new AttributeTable(dv);
		
		// Se sustituyen los atributos sin firmar por el generado con el sello
		sInfo = SignerInformation.replaceUnsignedAttributes(sInfo, at);
		
		signers.clear();
		signers.add(sInfo);
		
		SignerInformationStore sis = new SignerInformationStore(signers);
		// replaceSigners builds a new object; reassigning the parameter leaves the caller's
		// instance unchanged.
		signedData = CMSSignedData.replaceSigners(signedData, sis);
		
		try {
		
			// Round-trips the encoding through an ASN.1 object so DER form is what gets written.
			ASN1Object o = ASN1Object.fromByteArray(signedData.getEncoded());
			// The stream is neither flushed nor closed here; the caller keeps ownership of it.
			out.write(o.getDEREncoded());
		
		} catch (IOException e) {
			
			String msg = "Error al generar el resultado de la firma.";
			throw new CMSException(msg, e);
		}
	}

}
