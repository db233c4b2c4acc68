package es.mirara.firma.revocation.ocsp;

import java.math.BigInteger;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;

/**
 * 
 * Implementacion de OcspClient que guarda en memoria las consultas realizadas al servicio OCSP.
 *
 */
public class OcspHttpCacheClient extends OcspHttpClient{

	private static Logger LOG = Logger.getLogger(OcspHttpCacheClient.class);
	
	/**
	 * Numero de SEGUNDOS que una peticion al servicio queda en la cache
	 * Una vez este tiempo ha pasado se enviara una nueva peticion.
	 */
	private Long expiresSec;
	
	/**
	 * El numero de elementos maximo con los que trabajara la cache
	 */
	private Integer maxCacheSize;
	
	/**
	 * La cache en si: un array de objetos en el que se guarda la peticion a OCSP
	 * y la respuesta obtenida, junto con la marca de tiempo de cuando se realizo.
	 */
	private Map<Object[], Long> cache = new ConcurrentHashMap<Object[], Long>();
	
	/**
	 * @inheritDoc
	 * Primero intentara recuperar de la cache la respuesta.
	 * Y si no la encuentra se mandara la consulta al servidor OCSP.
	 */
	@Override
	public OCSPResp sendReceiveRequest(OCSPReq request)throws ConnectException, OCSPException{
		
		// Timestamps are in milliseconds while expiresSec is in seconds, hence the times 1000
		// below; for example, expiresSec 300 keeps an entry for 300000 ms.
		Long now = (System.currentTimeMillis());

		OCSPResp result = null;
		
		// Every call also purges expired entries, so the cache only shrinks when it is read.
		// Removing during this loop is allowed by the ConcurrentHashMap iterator.
		for (Map.Entry<Object[], Long> entry : cache.entrySet()){
			Object[] tmp = entry.getKey();
			Long generated = entry.getValue();
			if ((now - generated) > expiresSec * 1000) {
				cache.remove(tmp);
				continue;
			}else {
				OCSPReq auxRequest = (OCSPReq) tmp[0];
				OCSPResp auxResponse = (OCSPResp) tmp[1];
				// Once a match is found, the remaining entries are still visited, but only to
				// purge expired ones.
				if (result == null){
					if (compareOcspRequest(auxRequest, request)){
						result = auxResponse;
					}
				}
			}
		}
		
		if (result != null){
			LOG.debug("OCSP. Recuperada peticion de la cache.");
		}else{
		
			result = super.sendReceiveRequest(request);
			// Lookups scan entries and compare the stored request by content, never by map key, so
			// the array's identity plays no part.
			Object[] key = {request, result};
			// When the cache is full, the new response is returned but not stored. Only expiry
			// frees room.
			if (cache.size() < maxCacheSize){
				cache.put(key, System.currentTimeMillis());
			}
		
		}
		
		return result;
		
	}
	
	/*
	 * Compara dos peticiones OCSP.
	 * Para que dos peticiones sean iguales han de tener el mismo numero de elementos en el 
	 * array de peticiones y estos elementos tener mismo issuer name hash, issuer key hash y serial number.
	 */
	private boolean compareOcspRequest(OCSPReq firstRequest, OCSPReq secondRequest){

		// Requests match only when they list the same certificates in the same order.
		if (firstRequest.getRequestList().length != secondRequest.getRequestList().length){
			return false;
		}
		
		for (int i = 0; i < firstRequest.getRequestList().length; i++){
			
			CertificateID idA = firstRequest.getRequestList()[i].getCertID();
			CertificateID idB = secondRequest.getRequestList()[i].getCertID();
			
			byte[] issuerA = idA.getIssuerKeyHash();
			byte[] issuerB = idB.getIssuerKeyHash();
			
			if (!Arrays.equals(issuerA, issuerB)){
				return false;
			}
			
			byte[] digestA = idA.getIssuerNameHash();
			byte[] digestB = idB.getIssuerNameHash();
			
			if (!Arrays.equals(digestA, digestB)){
				return false;
			}
			
			BigInteger sA = idA.getSerialNumber();
			BigInteger sB = idB.getSerialNumber();
			
			if (!sA.equals(sB)){
				return false;
			}
			
		}
		
		return true;
		
	}

	/**
	 * Establece el numero de SEGUNDOS que una peticion a OCSP se mantiene en la cache
	 * @param expiresSec el numero de SEGUNDOS
	 */
	public void setExpiresSec(Long expiresSec) {
		this.expiresSec = expiresSec;
	}

	/**
	 * Fija el numero maximo de elementos con los que va a trabajar la cache
	 * @param maxCacheSize el maximo
	 */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}
	
}
