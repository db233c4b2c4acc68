package es.mirara.firma.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Implementa la clase base para la generación de firmas CMS usando el algoritmo SHA-256. 
 * 
 */
public class SignerCMS {
	
	/**
	 * The same digest is used for new signatures and for countersignatures.
	 */
	private static final String DIGEST_METHOD = CMSSignedDataGenerator.DIGEST_SHA256;
	
	/**
	 * Certificado X509 que se usará para la firma.
	 */
	private X509Certificate x509Certificate;
	/**
	 * Clave privada utilizada para la firma.
	 */
	private PrivateKey privateKey;
	/**
	 * KeyStore que contiene el certificado X509.
	 */
	private KeyStore keyStore;
	/**
	 * alias con el que se accede al certificado X509 dentro del keyStore.
	 */
	private String alias;
	/**
	 * Indica si se debe generar una firma CMS "attached"
	 */
	private boolean attached;
	
	static {
		// Para Bouncy Castle API
		if (Security.getProvider("BC") == null) {
			// Registered only when absent, so the "BC" provider names used below resolve and the
			// provider is added once per JVM.
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	/**
	 * Constructor de la clase.
	 */
	public SignerCMS(X509Certificate x509Certificate, 
					 PrivateKey privateKey,
					 KeyStore keyStore,
					 String alias,
					 boolean attached) {
		this.x509Certificate = x509Certificate;
		this.privateKey = privateKey;
		this.keyStore = keyStore;
		this.alias = alias; 
		this.attached = attached;
	}
	/**
	 * Genera una firma CMS utilizando BouncyCastle.
	 * 
	 * @param data datos para calcular la firma.
	 * @param out flujo de salida donde se escribe la firma.
	 * @throws GeneralSecurityException
	 * @throws CMSException
	 * @throws IOException
	 */
	public void sign(byte [] data, OutputStream out) throws GeneralSecurityException, CMSException, IOException {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		// The signed and unsigned tables both start from the same empty vector, so only attributes
		// added by the generator itself end up in them.
		generator.addSigner(this.privateKey,this. x509Certificate,DIGEST_METHOD,new AttributeTable(attributes), new AttributeTable(attributes));
		// Embeds the key store chain for the alias. If the chain is missing, the store is empty
		// and the signature carries no certificates; ValidatorCMS then fails with "Missing
		// signature certificates".
		CertStore certStore = getCertStore(this.alias);
		generator.addCertificatesAndCRLs(certStore);
		CMSProcessable content = new CMSProcessableByteArray(data);
		// The attached flag decides whether the data is encapsulated in the output or left out.
		CMSSignedData signedData = generator.generate(content,this.attached,"BC");
		// Parsing and encoding again makes the output DER, whatever encoding the generator used.
		ASN1Object asn1 = ASN1Object.fromByteArray(signedData.getEncoded());	
		out.write(asn1.getDEREncoded());		
	}
	/**
	 * Contrafirma, con el certificado y la clave de esta clase, al firmante
	 * de la firma cuyo certificado tiene el numero de serie indicado.
	 * 
	 * @param signature
	 * @param targetSerialNumber
	 * @param out
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 */
	public void counterSign(byte [] signature, BigInteger targetSerialNumber, OutputStream out) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
		// Signers are matched by certificate serial number alone. Every matching signer gets a
		// countersignature, because the loop does not stop at the first match.
		CMSSignedData signedData = new CMSSignedData(signature);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSigner(this.privateKey, this.x509Certificate, DIGEST_METHOD);
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		boolean found = false;
		for (Object obj : signedData.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) obj;
			if (targetSerialNumber.equals(signer.getSID().getSerialNumber())) {
				SignerInformationStore counterSigners = generator.generateCounterSigners(signer, "BC");
				signer = SignerInformation.addCounterSigners(signer, counterSigners);
				found = true;
			}
			// Non-matching signers are kept unchanged and in their original order, so
			// replaceSigners does not drop them.
			signers.add(signer);
		}
		// When no signer matches, nothing is written to out.
		if (!found) {
			throw new CMSException("No se encuentra el firmante con numero de serie " + targetSerialNumber + ".");
		}
		signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
		ASN1Object asn1 = ASN1Object.fromByteArray(signedData.getEncoded());
		out.write(asn1.getDEREncoded());
	}
    private CertStore getCertStore(String alias) throws GeneralSecurityException {
        ArrayList<Certificate> list = new ArrayList<Certificate>();
        Certificate [] certificates = keyStore.getCertificateChain (alias);
        // A null chain (unknown alias or no certificate entry) gives an empty store rather than an
        // error.
        int length =  ((certificates == null) ? 0 : certificates.length);
        for (int i=0; i<length; ++i) {
            list.add(certificates[i]);
        }       
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "BC");
    }
}
