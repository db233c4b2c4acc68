/*
 * Records an operation with the registration service and returns its status map plus, when the
 * service sends one, the operation id. The constructor binds the base setup to the Registration
 * endpoint, and register checks its inputs, marshals them with the credentials, sends them over a
 * new ServiceClient and reads the response.
 */
package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.Validate;

/**
 * <p>
 * Cliente del servicio Register.
 * </p> 
 */
public class RegistrationServiceClient extends ApiServiceClient {
	
	public RegistrationServiceClient(ApiConfigurationManager configuration) throws ConfigurationException {
		super(configuration);
		this.endpoint = configuration.getEndPointReference(ApiService.Registration);
	}
	
	
	/**
	 * Registra una operacion en el servicio de registro.
	 * @param application
	 * @param operationCode
	 * @param description
	 * @param resultCode
	 * @return
	 * @throws AxisFault
	 */
	public Map<String, Object> register(
			String application, String operationCode, String description, String resultCode) 
		throws AxisFault {
		
		
		// resultCode is not checked here, so a null one is sent as an empty code element by
		// marshallRequest.
		Validate.notEmpty(application);
		Validate.notEmpty(operationCode);
		Validate.notEmpty(description);
		

		String action = "register";

		// The LinkedHashMap keeps insertion order, so the request holds credenciales and then
		// these four elements in this order.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("operationApplication", application);
		params.put("operationCode", operationCode);
		params.put("description", description);
		params.put("code", resultCode);
		
		OMElement request = 
			marshallRequest(action, params, credenciales);
		
		ServiceClient sender = createServiceClient(endpoint);
		OMElement response = sender.sendReceive(request);		
		Map<String, Object> result = 
			unmarshallResponse(response, null, NODE_NONE);

		// idOperacion is optional: when it is absent the map holds only cod, desc and descCod.
		OMElement omIdOperation = getFirstChild(response, "idOperacion");
		if (omIdOperation != null) {
			result.put("idOperacion", omIdOperation.getText());	
		}
		
		return result;
		
	}	
	
	
	// 
	// PROPIOS
	// -----------------------------------------------------------------------
	
	private static final String NODE_NONE = null;

}
