package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataSource;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * <p>
 * Cliente del servicio TSP
 * </p> 
 */
public class TSPServiceClient extends ApiServiceClient {
	
	//
	// PROPERTIES
	// -----------------------------------------------------------------------
	
	/** LOG. */
	private static Logger LOG = Logger.getLogger(TSPServiceClient.class);
	
	/**
	 * Optional TSA key; null when the one-argument constructor is used.
	 */
	private String keyTsa;
	
	
	//
	// MÉTODOS PÚBLICOS
	// -----------------------------------------------------------------------	

	/**
	 * Crea el cliente del servicio TSP.
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public TSPServiceClient(ApiConfigurationManager configuration) 
			throws ConfigurationException {
		super(configuration);
		this.keyTsa = null;
		this.endpoint = configuration.getEndPointReference(ApiService.Tsp); 
	}
	
	/**
	 * Crea el cliente del servicio TSP con una clave de TSA.
	 * @param configuration
	 * @param keyTsa
	 * @throws ConfigurationException
	 */
	public TSPServiceClient(ApiConfigurationManager configuration, String keyTsa) 
			throws ConfigurationException {
		this(configuration);
		// Set after the delegate constructor, which first clears it to null.
		this.keyTsa = keyTsa; 
	}

	/**
	 * Solicita un timestamp para los datos binarios.
	 * @param binaryData
	 * @param streamResult
	 * @return
	 * @throws AxisFault
	 */
	public Map<String, Object> timestamp(DataSource binaryData, OutputStream streamResult) 
			throws AxisFault {
		
		LOG.debug("TSP. Realizando peticion de sellado de tiempo.");
		
		String action = "timestamp";

		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("binaryData", binaryData);
		// A null key is still sent, as an empty tsaKey element.
		parameters.put("tsaKey", keyTsa);
		
		OMElement request = marshallRequest(action, parameters, credenciales);			
		
		ServiceClient sender = createServiceClient(endpoint);
		OMElement response = sender.sendReceive(request);

		// The result node here is "timestamp", not "document"; the stream is closed after the
		// copy.
		return unmarshallResponse(response, streamResult, "timestamp");

	}
	
	
	

}
