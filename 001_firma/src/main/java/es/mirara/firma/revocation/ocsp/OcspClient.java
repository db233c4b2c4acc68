package es.mirara.firma.revocation.ocsp;

import java.net.ConnectException;

import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;

/**
 * 
 * Interfaz que define la operacion de envio de peticiones OCSP
 * 
 */
public interface OcspClient {

	/**
	 * Envia una peticion OCSP.
	 * @param request La peticion a enviar. 
	 * @return La respuesta a la peticion
	 * @throws ConnectException si no se puede conectar al servicio OCSP
	 * @throws OCSPException si la respuesta no es valida o la peticion es incorrecta
	 */
	OCSPResp sendReceiveRequest(OCSPReq request)throws ConnectException, OCSPException;
	
}
