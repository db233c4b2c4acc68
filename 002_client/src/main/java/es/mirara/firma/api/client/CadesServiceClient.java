package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;
import es.mirara.firma.common.ConstantesFirma;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * <p>
 * Implementacion del cliente al servicio CAdes de firma.
 * </p> 
 */
public class CadesServiceClient extends ApiServiceClient {
	
	// 
	// PROPIEDADES
	// -----------------------------------------------------------------------
	
	/** LOG. */
	private static Logger LOG = Logger.getLogger(CadesServiceClient.class);
	
	
	//
	// MÉTODOS PÚBLICOS
	// -----------------------------------------------------------------------		
	
	/**
	 * Crea el cliente del servicio CAdES.
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public CadesServiceClient(ApiConfigurationManager configuration) throws ConfigurationException {
		super(configuration);
		this.endpoint = configuration.getEndPointReference(ApiService.Cades); 
	}
	
	
	/** 
	 * Valida una firma CAdES.
	 * 
	 * @param signedData Datos firmados.
	 * @param contentData Contenido original firmado, opcional.
	 */
	public Map<String, Object> validate(
			DataSource signedData, DataSource contentData) 
		throws AxisFault {
		
		// Here the service client is created before the request is marshalled; the order makes no
		// difference to what is sent.
		LOG.debug("CAdES. Validando firma.");

		String action = "validate";
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("signedData", signedData);
		
		if (contentData != null) {
			parameters.put("contentData", contentData);
		}
		
		// Enviamos la peticion y leemos la respuesta
		ServiceClient sender = createServiceClient(endpoint);
		OMElement request = 
			marshallRequest(action, parameters, credenciales);		
		
		OMElement response = sender.sendReceive(request);

		Map<String, Object> resp = 
			unmarshallResponse(response, null, null);
		
		// As in the CMS client, the signer data is added only when the response has a signatures node.
		OMElement omSInfo = getFirstChild(response, "signatures");
		if (omSInfo == null) {
			return resp;
		}
		List<Map<String, String>> signers = new ArrayList<Map<String, String>>();
		List<OMElement>signersInfo = getOMElements(omSInfo, "signature"); 
		for(OMElement e : signersInfo) {
			
			Map<String, String> map = new LinkedHashMap<String, String>();
			signers.add(map);
			Iterator it = e.getChildElements();
			while(it.hasNext()) {
				OMElement ome = (OMElement) it.next();
				String localname = ome.getLocalName();
				String value = ome.getText();
				map.put(localname, value);
			}

		}
		
		// The result key is "signatures", whereas the CMS client uses "signers" for the same
		// structure.
		resp.put("signatures", signers);
		
		return resp;

	}
	
	
	/** Pre-firma de la informacion a traves del servicio de Cades.
	 * 
	 * @param binaryData Datos de entrada a prefirmar.
	 * @param streamResult Datos de salida de la prefirma.
	 * @return Coleccion de Datos generados como resultado
	 * de la invocacion a este metodo del servicio.
	 * @throws AxisFault En caso de error en la invocacion del servicio. 
	 */
	public Map<String, Object> prefirma(
			DataSource binaryData, OutputStream streamResult) 
		throws AxisFault {
		
		LOG.debug("CAdES. Calculando digest de prefirma.");
		
		String action = "presign";

		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("binaryData", binaryData);
		
		OMElement request = 
			marshallRequest(action, parameters, credenciales);
		
		// Enviamos la peticion y leemos la respuesta
		ServiceClient sender = createServiceClient(endpoint); 
		OMElement response = sender.sendReceive(request);		
		
		return unmarshallResponse(
				response, streamResult, "document");

	}
	
	
	/**
	 * Post-signs the data with a given presignature; the "document" node is written to
	 * streamResult and the stream is closed.
	 */
	public Map<String, Object> postfirma(
			DataSource binaryData, DataSource presignature, 
			boolean attached, OutputStream streamResult) 
		throws AxisFault {
		
		LOG.debug("CAdES. Calculando postfirma.");
		
		String action = "postsign";
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("binaryData", binaryData);
		parameters.put("presignature", presignature);
		parameters.put("attached", String.valueOf(attached));
		
		// Enviamos la peticion y leemos la respuesta
		OMElement request = 
			marshallRequest(action, parameters, credenciales);
		
		ServiceClient sender = createServiceClient(endpoint); 
		OMElement response = sender.sendReceive(request);		
		
		return unmarshallResponse(
				response, streamResult, "document");

	}
	
	
	/**
	 * Asks the service to upgrade a signature to the given format and writes the resulting
	 * "document" to streamResult.
	 */
	public Map<String, Object> upgrade(
			DataSource binaryData, ConstantesFirma.CadesFormat format, OutputStream streamResult) 
	throws AxisFault {
		
		LOG.debug("CAdES. Realizando actualizacion de formato.");
		
		String action = "upgrade";

		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("signedData", binaryData);
		// The format enum is sent through its toString, via the final branch of marshallRequest.
		parameters.put("format", format);
		
		// Enviamos la peticion y leemos la respuesta
		OMElement request = 
			marshallRequest(action, parameters, credenciales);
		
		ServiceClient sender = createServiceClient(endpoint); 
		OMElement response = sender.sendReceive(request);		
		
		return unmarshallResponse(
				response, streamResult, "document");
	
	}	

	
}
