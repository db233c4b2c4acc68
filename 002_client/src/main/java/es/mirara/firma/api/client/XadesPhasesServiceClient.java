/*
 * Client for a two-phase XAdES signing service: a presign call writes a presignature, and a
 * postsign call takes that presignature with data and writes the resulting XAdES document. Each
 * operation follows the same steps. It builds an ordered parameter map and marshals it with the
 * inherited credentials. It then creates a sender for the endpoint set in the constructor, sends
 * synchronously and unmarshals the reply, naming the response element whose content goes to the
 * caller's stream. The parallel and series variants differ in whether they send raw binary data or
 * an existing XAdES document, and under which keys.
 */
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
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class XadesPhasesServiceClient extends ApiServiceClient {

    // LOGGER
    private static Logger LOG = Logger
            .getLogger(XadesPhasesServiceClient.class);

    // Constantes de acciones
    private static final String ACTION_PREFIRMA_PARALELO = "presignParallel";// NON-NLS
    private static final String ACTION_PREFIRMA_SERIE = "presignSeries";// NON-NLS
    /**
     * Binary postsign has no parallel or series suffix; postfirmaBinario is the only method that
     * uses it.
     */
    private static final String ACTION_POSTFIRMA = "postsignBinary";// NON-NLS
    private static final String ACTION_POSTFIRMA_PARALELO = "postsignParallel";// NON-NLS
    private static final String ACTION_POSTFIRMA_SERIE = "postsignSeries";// NON-NLS

    // Claves de parametros
    private static final String PREFIRMA_XADES = "prefirmaXades";// NON-NLS
    /**
     * Serves twice: as the request key for an XAdES input, and as the response element that all
     * three postsign methods write to streamResult.
     */
    private static final String XADES_DOCUMENT = "xadesDocument";// NON-NLS
    /**
     * Key for any binary input, including the already signed data that postfirmaSerie sends.
     */
    private static final String BINARY_DATA = "binaryData";// NON-NLS
    /**
     * Used only as a response element name, shared by both presign methods.
     */
    private static final String PRESIGNATURE = "presignature";// NON-NLS

    public XadesPhasesServiceClient(ApiConfigurationManager configuration)
            throws ConfigurationException {
        super(configuration);
        // Every operation creates a fresh ServiceClient from this endpoint, so it must be set
        // before any call.
        this.endpoint = configuration.getEndPointReference(ApiService.XadesPhases);
    }

    public Map<String, Object> prefirmaParalelo(DataSource binaryData,
            OutputStream streamResult) throws AxisFault {
        LOG.debug("XAdES. Calculando prefirma para firma en paralelo.");

        final String action = ACTION_PREFIRMA_PARALELO;

        // Parametros de entrada
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        parameters.put(BINARY_DATA, binaryData);
        OMElement request = marshallRequest(action, parameters, credenciales);

        // Realizar peticion
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        // The presignature element is passed with streamResult so that its content goes to the
        // caller's stream.
        return unmarshallResponse(response, streamResult, PRESIGNATURE);

    }

    public Map<String, Object> prefirmaSerie(DataSource xadesDocument,
            OutputStream streamResult) throws AxisFault {
        LOG.debug("XAdES. Calculando prefirma para firma en serie.");

        final String action = ACTION_PREFIRMA_SERIE;

        // Parametros de entrada
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        // Unlike the parallel variant, series presign sends an existing XAdES document rather than
        // raw binary data.
        parameters.put(XADES_DOCUMENT, xadesDocument);
        OMElement request = marshallRequest(action, parameters, credenciales);

        // Realizar peticion
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        return unmarshallResponse(response, streamResult, PRESIGNATURE);
    }

    public Map<String, Object> postfirmaBinario(DataSource binaryData,
            DataSource xadesPrefirma, OutputStream streamResult)
            throws AxisFault {
        LOG.debug("XAdES. Calculando postfirma sobre datos binarios.");
        final String action = ACTION_POSTFIRMA;

        // Parametros de entrada
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        parameters.put(BINARY_DATA, binaryData);
        // Insertion order is kept, so the binary data precedes the presignature in the marshalled
        // request.
        parameters.put(PREFIRMA_XADES, xadesPrefirma);
        OMElement request = marshallRequest(action, parameters, credenciales);

        // Realizar peticion
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        return unmarshallResponse(response, streamResult, XADES_DOCUMENT);
    }

    public Map<String, Object> postfirmaParalelo(DataSource xadesDocument,
            DataSource xadesPrefirma, OutputStream streamResult)
            throws AxisFault {
        LOG.debug("XAdES. Calculando postfirma de firma en paralelo.");

        // These checks throw IllegalArgumentException before any request is built. This method is
        // the only one here that checks its arguments, including the output stream; the others
        // pass nulls through to marshallRequest.
        Validate.notNull(xadesDocument);
        Validate.notNull(xadesPrefirma);
        Validate.notNull(streamResult);

        final String action = ACTION_POSTFIRMA_PARALELO;

        // Parametros de entrada
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        // The XAdES document from a parallel signing goes under the XAdES key, together with the
        // presignature.
        parameters.put(XADES_DOCUMENT, xadesDocument);
        parameters.put(PREFIRMA_XADES, xadesPrefirma);
        OMElement request = marshallRequest(action, parameters, credenciales);

        // Realizar peticion
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        return unmarshallResponse(response, streamResult, XADES_DOCUMENT);
    }

    public Map<String, Object> postfirmaSerie(DataSource binarySignedData,
            DataSource xmlPrefirma, OutputStream streamResult)
            throws AxisFault {
        LOG.debug("XAdES. Calculando prefirma para firma en serie.");

        final String action = ACTION_POSTFIRMA_SERIE;

        // Parametros de entrada
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        // Series postsign sends its signed data under the binary key rather than the XAdES key, so
        // its request matches postfirmaBinario in shape and differs only in the action name.
        parameters.put(BINARY_DATA, binarySignedData);
        parameters.put(PREFIRMA_XADES, xmlPrefirma);
        OMElement request = marshallRequest(action, parameters, credenciales);

        // Realizar peticion
        ServiceClient sender = createServiceClient(endpoint);
        OMElement response = sender.sendReceive(request);

        // The new XAdES document is written to streamResult, as in the other postsign methods.
        return unmarshallResponse(response, streamResult, XADES_DOCUMENT);
    }

}
