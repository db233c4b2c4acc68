package es.mirara.firma.revocation.ocsp;

import es.mirara.firma.revocation.common.CertState;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * 
 * Clase para la verificacion de respuestas OCSP
 *
 */
public class OcspValidator {

	/**
	 * Realiza una validacion de una respuesta OCSP.
	 * Es decir mira que la respuesta recibida sea correcta, que no este en error y que la firme
	 * el emisor del certificado o un respondedor con uso OCSPSigning emitido por el.
	 * @param resp el OCSPResp
	 * @param target el certificado cuyo estado se consulta
	 * @param parent el emisor del certificado
	 * @return el CertState:
	 * 		OK si el OCSP no devuelve estado para el certificado.
	 * 		UNKNOWN si el OCSP desconoce el certificado.
	 * 		REVOKED si el certificado ha sido revocado.
	 * 		ERROR en cualquier otro caso.
	 * @throws OCSPException si la respuesta no es correcta, no esta firmada por el emisor o no contiene el certificado
	 */
	public CertState validateOcsp(OCSPResp resp, X509Certificate target, X509Certificate parent) throws OCSPException{

		// Responses may come from any OcspClient implementation, so the status is checked here
		// too.
		if (resp.getStatus() != OCSPRespGenerator.SUCCESSFUL){
			String msg = "El codigo de la respuesta OCSP no es valido.";
			throw new OCSPException(msg);
		}
		
		BigInteger serial = target.getSerialNumber();

		// The body must be a basic OCSP response. Any other object fails this cast with
		// ClassCastException.
		BasicOCSPResp basicResp = (BasicOCSPResp)resp.getResponseObject();
		// The signature is checked before any certificate status in the response is trusted.
		if (!isSignedByIssuer(basicResp, parent)){
			String msg = "La respuesta OCSP no esta firmada por el emisor del certificado.";
			throw new OCSPException(msg);
		}
		SingleResp[] singleResponses = basicResp.getResponses();
		
		/*
		 * De todas las respuestas tiene que haber realmente UNA que sea la del certificado que se pregunto. 
		 */
		SingleResp singleTargetResponse = null;
		for (SingleResp tmp : singleResponses){
			// Entries are matched by serial number only, and the first one found wins.
			if (serial.equals(tmp.getCertID().getSerialNumber())){
				singleTargetResponse = tmp;
				break;
			}
		}
		
		if (singleTargetResponse == null){
			String msg = "La respuesta OCSP no contiene informacion del certificado " +
					"que desea validarse (" + serial + ").";
			throw new OCSPException(msg);
		}
		
		/*
		 * Si el OCSP no devuelve nada en CertStatus entonces el certificado es valido
		 * Si devuelve UnknownStatus entonces CertState.UNKNOWN
		 * Si devuelve RevokedStatus entonces CertState.REVOKED
		 */
		if (singleTargetResponse.getCertStatus() == null){
			// Bouncy Castle represents the good status as null.
			return CertState.OK;
		}else if (singleTargetResponse.getCertStatus() instanceof UnknownStatus){
			return CertState.UNKNOWN;
		}else if (singleTargetResponse.getCertStatus() instanceof RevokedStatus){
			return CertState.REVOKED;
		}else{
			return CertState.ERROR;
		}
		
	}

	/*
	 * Comprueba la firma de la respuesta con la clave del emisor o, si no es suya, con la del
	 * respondedor incluido en la respuesta que tenga uso OCSPSigning y este firmado por el emisor.
	 */
	private boolean isSignedByIssuer(BasicOCSPResp basicResp, X509Certificate parent) throws OCSPException{
		try {
			// A response signed directly by the issuer is accepted without looking at embedded
			// certificates.
			if (basicResp.verify(parent.getPublicKey(), "BC")){
				return true;
			}
			// Only the first embedded certificate with OCSPSigning usage issued by parent is
			// tried, and its result is final.
			for (X509Certificate responder : basicResp.getCerts("BC")){
				List<String> usages = responder.getExtendedKeyUsage();
				if ((usages != null) && usages.contains(KeyPurposeId.id_kp_OCSPSigning.getId())
						&& responder.getIssuerX500Principal().equals(parent.getSubjectX500Principal())){
					// Throws if the responder was not signed by parent. That surfaces as an
					// OCSPException rather than false.
					responder.verify(parent.getPublicKey());
					return basicResp.verify(responder.getPublicKey(), "BC");
				}
			}
			return false;
		} catch (GeneralSecurityException e) {
			String msg = "No se puede verificar la firma de la respuesta OCSP.";
			throw new OCSPException(msg, e);
		}
	}

}
