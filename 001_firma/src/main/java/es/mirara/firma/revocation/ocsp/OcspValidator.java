package es.mirara.firma.revocation.ocsp;

import es.mirara.firma.revocation.common.CertState;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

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
	 * Es decir mira que la respuesta recibida sea correcta y que no este en error.
	 * @param resp el OCSPResp
	 * @param target el certificado cuyo estado se consulta
	 * @return el CertState:
	 * 		OK si el OCSP no devuelve estado para el certificado.
	 * 		UNKNOWN si el OCSP desconoce el certificado.
	 * 		REVOKED si el certificado ha sido revocado.
	 * 		ERROR en cualquier otro caso.
	 * @throws OCSPException si la respuesta no es correcta o no contiene el certificado
	 */
	public CertState validateOcsp(OCSPResp resp, X509Certificate target) throws OCSPException{

		if (resp.getStatus() != OCSPRespGenerator.SUCCESSFUL){
			String msg = "El codigo de la respuesta OCSP no es valido.";
			throw new OCSPException(msg);
		}
		
		BigInteger serial = target.getSerialNumber();

		BasicOCSPResp basicResp = (BasicOCSPResp)resp.getResponseObject();
		SingleResp[] singleResponses = basicResp.getResponses();
		
		/*
		 * De todas las respuestas tiene que haber realmente UNA que sea la del certificado que se pregunto. 
		 */
		SingleResp singleTargetResponse = null;
		for (SingleResp tmp : singleResponses){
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
			return CertState.OK;
		}else if (singleTargetResponse.getCertStatus() instanceof UnknownStatus){
			return CertState.UNKNOWN;
		}else if (singleTargetResponse.getCertStatus() instanceof RevokedStatus){
			return CertState.REVOKED;
		}else{
			return CertState.ERROR;
		}
		
	}

}
