package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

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

/**
 * <p>
 * Cliente del servicio CMS
 * </p> 
 */
public class CMSServiceClient extends ApiServiceClient {
	
	// 
	// PROPERTIES
	// -----------------------------------------------------------------------
	
	/** Nombre de nodo utilizado en la construccion del resultado. */
	private static final String NODE_DOCUMENT = "document";
	
	/**
	 * These keys become element names in the postsign request, so they must match the service's
	 * parameter names.
	 */
	public static final String BINARY_DATA = "binaryData";
	public static final String PRESIGNATURE = "presignature";	
	public static final String ATTACHED = "attached";
	
	//
	// MÉTODOS PÚBLICOS
	// -----------------------------------------------------------------------		
	
	
	/**
	 * Crea el cliente del servicio CMS.
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public CMSServiceClient(ApiConfigurationManager configuration) throws ConfigurationException {
		super(configuration);
		this.endpoint = configuration.getEndPointReference(ApiService.Cms); 
	}
	
	
	/** 
	 * Valida una firma CMS.
	 * 
	 * @param signedData Datos firmados.
	 * @param contentData Contenido original firmado, opcional.
	  */
	public Map<String, Object> validate(
			DataSource signedData, DataSource contentData) 
		throws AxisFault {

		String action = "validate";
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("signedData", signedData);
		
		// contentData is optional and, when absent, no element is sent at all, not even an empty
		// one.
		if (contentData != null) {
			parameters.put("contentData", contentData);
		}
		
		OMElement request = 
			marshallRequest(action, parameters, credenciales);

		// Enviamos la peticion y leemos la respuesta
		ServiceClient sender = createServiceClient(endpoint); 
		OMElement response = sender.sendReceive(request);

		// No stream is passed, so only cod, desc and descCod come from the base parser; signer
		// data is added below.
		Map<String, Object> resp = 
			unmarshallResponse(response, null, null);
		
		// The "signers" key appears only when the response has a signatures node.
		OMElement omSInfo = getFirstChild(response, "signatures");
		if (omSInfo != null) {
			
			List<Map<String, String>> signers = new ArrayList<Map<String, String>>();
			List<OMElement>signersInfo = getOMElements(omSInfo, "signature"); 
			
			for(OMElement e : signersInfo) {
				
				// Each signer becomes a map from child local name to text, in document order; a
				// repeated name keeps the last value.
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
			
			resp.put("signers", signers);
			
		}	
		
		return resp;
		
	}
	
	
	/** Pre-firma de la informacion a traves del servicio de Cms.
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
		
		String action = "presign";

		Map<String, Object> parameters = 
			new LinkedHashMap<String, Object>();
		parameters.put("binaryData", binaryData);
		
		OMElement request = 
			marshallRequest(action, parameters, credenciales);

		// Enviamos la peticion y leemos la respuesta
		ServiceClient sender = createServiceClient(endpoint);
		OMElement response = sender.sendReceive(request);

		// The binary content of the "document" node is copied to streamResult, which is then
		// closed.
		return unmarshallResponse(response, streamResult, NODE_DOCUMENT);
		
		
	}


	/**
	 * Post-firma de la informacion a traves del servicio de Cms.
	 */	
	public Map<String, Object> postfirma(
			DataSource binaryData, DataSource presignature, 
			boolean attached, OutputStream streamResult) 
		throws AxisFault {
		
		String action = "postsign";
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put(BINARY_DATA, binaryData);
		parameters.put(PRESIGNATURE, presignature);
		// The boolean is sent as the text "true" or "false".
		parameters.put(ATTACHED, String.valueOf(attached));

		OMElement request = 
			marshallRequest(action, parameters, credenciales);			
		
		// Enviamos la peticion y leemos la respuesta
		ServiceClient sender = createServiceClient(endpoint);
		OMElement response = sender.sendReceive(request);

		return unmarshallResponse(response, streamResult, NODE_DOCUMENT);
		
	}
	
	
}
