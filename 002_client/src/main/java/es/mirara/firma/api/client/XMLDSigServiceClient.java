/*
 * Sends an XMLDSig signature validation request to the endpoint that the configuration gives for
 * ApiService.XMLDSig, and returns the reply as a map. The constructor stores that endpoint in the
 * inherited endpoint field, and validate creates its sender from it. validate builds ordered
 * parameters, marshals them with the inherited credentials and sends them synchronously. It
 * unmarshals the general reply with no output stream, then adds a "signatures" list with one
 * ordered map of child-element name to text per signature.
 */
package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.api.config.ApiService;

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

public class XMLDSigServiceClient extends ApiServiceClient {

    // LOGGER
    private Logger LOG = Logger.getLogger(XMLDSigServiceClient.class);

    public XMLDSigServiceClient(ApiConfigurationManager config)
            throws ConfigurationException {
        super(config);
        // endpoint
        this.endpoint = config.getEndPointReference(ApiService.XMLDSig);

    }

    public Map<String, Object> validate(DataSource xmldsigDocument,
            String idSignature) throws AxisFault {
        // Action
        LOG.debug("XMLDSig. Realizando validacion de firma.");
        final String action = "validate";// NON-NLS

        // Parametros de entrada
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("document", xmldsigDocument);
        // idSignature is optional: when it is null the key is left out of the request rather than
        // sent empty, and the LinkedHashMap keeps "document" first.
        if (idSignature != null)
            params.put("idSignature", idSignature);

        // Invocar al servicio
        OMElement request = marshallRequest(action, params, credenciales);
        ServiceClient sender = createServiceClient(endpoint);
        // sendReceive blocks until the reply arrives; a transport or service fault surfaces as the
        // declared AxisFault.
        OMElement response = sender.sendReceive(request);

        // Leer la respuesta
        Map<String, Object> result = unmarshallResponse(response, null, null);

        // Leer la lista de firmas
        List<Map<String, String>> signatures = new ArrayList<Map<String, String>>();
        OMElement nodes = getFirstChild(response, "signatures");
        // With no signatures element the result has no "signatures" key at all, so callers must
        // allow for it being absent rather than empty.
        if (nodes != null) {
            Iterator<?> it = nodes.getChildElements();
            // Recorrer las firmas
            while (it.hasNext()) {
                Map<String, String> map = new LinkedHashMap<String, String>();
                OMElement omSig = (OMElement) it.next();
                Iterator<?> itt = omSig.getChildElements();
                // Recorrer las propiedades
                while (itt.hasNext()) {
                    OMElement e = (OMElement) itt.next();
                    String key = e.getLocalName();
                    String value = e.getText();
                    // A repeated child name overwrites the earlier value; two "status" children
                    // keep only the second text.
                    map.put(key, value);
                }
                signatures.add(map);
            }
            result.put("signatures", signatures);
        }
        return result;

    }

}
