package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;
import es.mirara.firma.common.ConstantesFirma;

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
 * Client for the advanced XAdES service that upgrades an existing signature to another format.
 */
public class XadesAdvServiceClient extends ApiServiceClient {

    // LOGGER
    private static Logger LOG = Logger.getLogger(XadesAdvServiceClient.class);

    // ----- Datos de configuracion -----//
    private String keyTsa = null;

    /**
     * Inicializa el cliente a partir de la configuracion definida en
     * 'configuration'
     * 
     * @param configuration
     * @throws ConfigurationException
     */
    public XadesAdvServiceClient(ApiConfigurationManager configuration)
            throws ConfigurationException {
        super(configuration);
        this.endpoint = configuration
                .getEndPointReference(ApiService.XadesAdvanced);

    }

    /**
     * Inicializa el cliente a partir de la configuracion definida en
     * 'configuration'
     * 
     * @param configuration
     *            Configuracion del API
     * @param keyTsa
     *            Nombre de la clave del TSA
     * @throws ConfigurationException
     */
    public XadesAdvServiceClient(ApiConfigurationManager configuration,
            String keyTsa) throws ConfigurationException {
        // Delegates so the endpoint is resolved the same way; keyTsa stays null when the
        // one-argument constructor is used.
        this(configuration);
        // Nombre de la clave TSA
        this.keyTsa = keyTsa;
    }

    public Map<String, Object> upgrade(DataSource xadesDocument,
            ConstantesFirma.XadesFormat format, String idSignature, OutputStream streamResult)
            throws AxisFault {

        LOG.debug("XAdES. Actualizando formato.");

        // Acción
        final String action = "updateXades";// NON-NLS

        // XML de entrada
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("document", xadesDocument);
        params.put("format", format);
        params.put("idSignature", idSignature);
        // keyTsa is put even when null; how a null value is marshalled depends on marshallRequest.
        params.put("tsaKey", keyTsa);
        OMElement request = marshallRequest(action, params, credenciales);

        // Realizar peticion
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        // The upgraded document is read from the "document" response element and written to
        // streamResult.
        return unmarshallResponse(response, streamResult, "document");
    }
}
