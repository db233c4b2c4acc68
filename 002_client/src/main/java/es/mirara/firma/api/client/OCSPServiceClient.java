package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

import java.io.ByteArrayOutputStream;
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
 * Cliente del servicio VerificaOCSP.
 * </p> 
 */
public class OCSPServiceClient extends ApiServiceClient {

	//
	// PROPERTIES
	// -----------------------------------------------------------------------

	/** LOG. */
	private static Logger LOG = 
		Logger.getLogger(OCSPServiceClient.class);


	//
	// MÉTODOS
	// -----------------------------------------------------------------------	
	
	/**
	 * Crea el cliente del servicio OCSP.
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public OCSPServiceClient(ApiConfigurationManager configuration) throws ConfigurationException {
		super(configuration);
		this.endpoint = configuration.getEndPointReference(ApiService.Ocsp); 
	}
	
	
	/**
	 * Representación cliente de la invocación al servicio validaCertificados.
	 * 
	 * @param certificate Certificado a validar
	 * @return Resultado de la invocación del servicio remoto
	 * @throws AxisFault En caso de error en la invocación del servicio.
	 */
	public Map<String, Object> verificarCertificado(DataSource certificate) 
			throws AxisFault {

		LOG.debug("OCSP. Consultando estado de revocacion del certificado.");
		
		String action = "validaCertificados";
	
		// Construir la entrada para validar los certificados
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("certificate", certificate);
		
		OMElement request = 
			marshallRequest(action, parameters, credenciales);		

		// Enviamos la peticion y leemos la respuesta
		ServiceClient sender = createServiceClient(endpoint);
		OMElement response = sender.sendReceive(request);
		
		// The "document" content is read into a local buffer that is never returned, so only the
		// status fields and the elements below reach the caller.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, Object> tmp = unmarshallResponse(response, out, "document");
		
		// These fields are optional; each one is added only when it is present in the response.
		String [] elements = new String [] {
			"method", "subject", "issuer", "not-after",	"interface" 
		};

		for (String	elementName : elements) {
			OMElement e = getFirstChild(response, elementName);
			if (e != null) {
				tmp.put(elementName, e.getText());
			}
		}
		
		return tmp;

	}
	
}
