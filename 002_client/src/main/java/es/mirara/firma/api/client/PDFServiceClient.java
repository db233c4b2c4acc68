/*
 * Asks the PDF signature service to validate the signatures of a PDF and returns its status map.
 * The constructor binds the base setup to the Pdf endpoint, and validate marshals the request,
 * sends it over a new ServiceClient and unmarshals only the status fields.
 */
package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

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
 * Cliente del servicio PAdES de firma.
 * </p> 
 */
public class PDFServiceClient extends ApiServiceClient {

	//
	// PROPERTIES
	// -----------------------------------------------------------------------

	/** LOG. */
	private static Logger LOG = 
		Logger.getLogger(PDFServiceClient.class);


	//
	// MÉTODOS
	// -----------------------------------------------------------------------

	/**
	 * Crea el cliente del servicio PDF.
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public PDFServiceClient(ApiConfigurationManager configuration) 
			throws ConfigurationException {
		super(configuration);
		this.endpoint = configuration.getEndPointReference(ApiService.Pdf); 
	}
	
	// 
	// MÉTODOS PÚBLICOS
	// -----------------------------------------------------------------------

	/***
	 * Valida las firmas de un documento PDF.
	 * @param pdfContent
	 */
	public Map<String, Object> validate(DataSource pdfContent) 
			throws AxisFault {

		LOG.debug("PDF. Realizando validacion de firma.");

		String action = "validate";

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// A DataSource value becomes an MTOM-optimised binary attachment in marshallRequest, and a
		// null value is sent as an empty pdfContent element.
		params.put("pdfContent", pdfContent);

		OMElement request = 
				marshallRequest(action, params, credenciales);			

		ServiceClient sender = createServiceClient(endpoint);
		OMElement response = sender.sendReceive(request);

		// With no output stream and no result node name, only cod, desc and descCod are returned;
		// a missing code, description or codeDescription node raises AxisFault, and a non-numeric
		// code throws NumberFormatException.
		return unmarshallResponse(response, null, NODE_NONE);

	}
	
	// 
	// PROPIOS
	// -----------------------------------------------------------------------	
	
	private static final String NODE_NONE = null;
}
