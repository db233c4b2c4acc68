package es.mirara.firma.api.client;

import es.mirara.firma.api.common.InputStreamComparer;
import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

import java.io.IOException;
import java.io.InputStream;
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
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Operaciones:
 * 
 * <ul>
 * <li>{@link #validate(DataSource, String)}</li>
 * <li>{@link #verifyOriginalDocument(InputStream, InputStream)}</li>
 * </ul>
 * 
 * 
 */
public class XadesValidationServiceClient extends ApiServiceClient {

    // LOGGER
    private static Logger LOG = Logger
            .getLogger(XadesValidationServiceClient.class);

    /**
     * Inicializa el cliente a partir de la configuracion definida en
     * 'configuration'
     * 
     * @param config
     *            Configuracion
     * @throws ConfigurationException
     */
    public XadesValidationServiceClient(ApiConfigurationManager config)
            throws ConfigurationException {
        // The base constructor runs first; the endpoint for XadesValidation is then read from the
        // same configuration.
        super(config);
        this.endpoint = config.getEndPointReference(ApiService.XadesValidation);
    }

    // =============================================
    // OPERACIONES
    // =============================================
    /**
     * Validacion de una firma XAdES generada previamente.
     * 
     * @param xadesDocument
     * @param idSignature
     * @throws AxisFault
     */
    public Map<String, Object> validate(DataSource xadesDocument,
            String idSignature) throws AxisFault {
        LOG.debug("XAdES. Realizando peticion de validacion de firma.");

        final String action = "validate";

        // Parametros de entrada
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("document", xadesDocument);
        // Unlike the XMLDSig client, idSignature is put even when null, so null handling depends
        // on marshallRequest.
        params.put("idSignature", idSignature);

        // Invocar al servicio
        OMElement request = marshallRequest(action, params, credenciales);
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        // Obtener la respuesta
        Map<String, Object> result = unmarshallResponse(response, null, null);

        // Obtener la lista de firmas
        OMElement nodes = getFirstChild(response, "signatures");
        // An absent "signatures" element returns the map without that key, matching the XMLDSig
        // client.
        if (nodes == null)
            return result;

        List<Map<String, String>> signatures = new ArrayList<Map<String, String>>();

        Iterator<?> itSignature = nodes.getChildElements();
        // Iterar sobre las firmas
        while (itSignature.hasNext()) {
            OMElement sig = (OMElement) itSignature.next();
            Iterator<?> itKey = sig.getChildElements();
            // Properties keep response order; a repeated child name keeps only its last text
            // value.
            Map<String, String> map = new LinkedHashMap<String, String>();
            // Iterar sobre los valores:
            while (itKey.hasNext()) {
                OMElement omKey = (OMElement) itKey.next();
                String key = omKey.getLocalName();
                String value = omKey.getText();
                map.put(key, value);
            }
            signatures.add(map);
        }
        // Present but empty "signatures" yields an empty list rather than no key.
        result.put("signatures", signatures);
        return result;
    }

    /**
     * Verifica que un fichero binario y un XAdES tienen un contenido firmado
     * igual.
     * 
     * @param binaryDocument
     * @param xadesDocument
     * @throws SAXException
     * @throws IOException
     */
    public boolean verifyOriginalDocument(InputStream binaryDocument,
            InputStream xadesDocument) throws SAXException, IOException {
        LOG.debug("XAdES. Verificando integridad del documento original.");
        // Both streams are required; a null one fails with IllegalArgumentException carrying the
        // message given.
        Validate.notNull(binaryDocument,
                "No se ha definido el documento binario a comparar.");
        Validate.notNull(xadesDocument,
                "No se ha definido el documento XAdES a comparar.");
        InputStreamComparer comparer = new InputStreamComparer();
        // The comparison runs locally; whether the streams are consumed or closed is up to
        // InputStreamComparer.
        return comparer.compareXades(binaryDocument, xadesDocument);
    }

}
