package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.common.ConstantesFirma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.activation.DataSource;

import org.apache.axis2.AxisFault;
import org.apache.commons.configuration.ConfigurationException;
import org.xml.sax.SAXException;

/**
 * Facade over the three XAdES service clients; each public method delegates to exactly one of them
 * and adds no logic.
 */
public class XadesServiceClient {

    // =============================================
    // ATRIBUTOS INTERNOS
    // =============================================
    // Clientes de cada servicio
    private XadesPhasesServiceClient phasesClient;
    private XadesValidationServiceClient validationClient;
    private XadesAdvServiceClient upgradeClient;

    // =============================================
    // OPERACIONES DE VALIDACION
    // =============================================

    /**
     * Realiza la validacion de un XAdES generado previamente
     * 
     * @param xadesDocument
     * @param idSignature
     * @throws AxisFault
     */
    public Map<String, Object> validar(DataSource xadesDocument,
            String idSignature) throws AxisFault {

        // Validation goes through the remote service; a fault from the call is thrown as
        // AxisFault.
        return validationClient.validate(xadesDocument, idSignature);

    }

    /**
     * Permite comprueba que los documentos binario y XAdES coinciden en su
     * contenido firmado.
     * 
     * @param binaryDocument
     * @param xadesDocument
     * @throws SAXException
     * @throws IOException
     */
    public boolean verificarContenidoFirmado(InputStream binaryDocument,
            InputStream xadesDocument) throws SAXException, IOException {
        // Runs locally through the validation client without calling any service; null streams are
        // rejected there.
        return validationClient.verifyOriginalDocument(binaryDocument,
                xadesDocument);
    }

    // constructor
    /**
     * Constructor
     * 
     * @param configManager
     * @throws ConfigurationException
     */
    public XadesServiceClient(ApiConfigurationManager configManager)
            throws ConfigurationException {
        // All three clients are built from the same configuration, so any missing endpoint makes
        // the whole facade fail with ConfigurationException.
        phasesClient = new XadesPhasesServiceClient(configManager);
        validationClient = new XadesValidationServiceClient(configManager);
        // Built with the one-argument constructor, so upgrades from this facade never carry a TSA
        // key name.
        upgradeClient = new XadesAdvServiceClient(configManager);
    }

    // --------------------------------------------------//
    // OPERACIONES --- //
    // --------------------------------------------------//

    /**
     * Actualiza un fichero XAdES al formato especificado
     * 
     * @param xadesDocument
     *            Documento XAdES original
     * @param format
     *            Nuevo formato
     * @param idSignature
     *            Identificador de la firma a actualizar
     * @param streamResult
     *            {@link OutputStream} donde se almacenara el resultado
     * @throws AxisFault
     */
    public Map<String, Object> actualizarFormato(DataSource xadesDocument,
            ConstantesFirma.XadesFormat format, String idSignature, OutputStream streamResult)
            throws AxisFault {
        // The upgraded XAdES is written to streamResult, and the returned map holds the remaining
        // response values.
        return upgradeClient.upgrade(xadesDocument, format, idSignature,
                streamResult);
    }

    /**
     * Metodo usado para realizar la prefirma en paralelo.
     * 
     * @param binaryData
     *            Datos a firmar
     * @param streamResult
     *            Flujo de salida donde se almacenara la prefima XAdES
     * @return Map con los metadatos de la prefirma
     * @throws AxisFault
     */
    public Map<String, Object> prefirmaParalelo(DataSource binaryData,
            OutputStream streamResult) throws AxisFault {
        // The presignature written to streamResult is the input later expected by
        // postfirmaParalelo.
        return phasesClient.prefirmaParalelo(binaryData, streamResult);
    }

    /**
     * Metodo usado para realizar la prefirma en serie.
     * 
     * @param xadesDocument
     *            Datos a firmar
     * @param streamResult
     *            Flujo de salida donde se almacenara la prefima XAdES
     * @return Map con los metadatos de la prefirma
     * @throws AxisFault
     */
    public Map<String, Object> prefirmaSerie(DataSource xadesDocument,
            OutputStream streamResult) throws AxisFault {
        // Serial presign starts from an existing XAdES document, so a prior signature must already
        // exist.
        return phasesClient.prefirmaSerie(xadesDocument, streamResult);
    }

    /**
     * Metodo usado para realizar la postfirma sobre datos binarios.
     * 
     * @param binaryData
     *            Datos originales firmados
     * @param xadesPrefirma
     *            Prefirma XAdES usada para la postfirma
     * @param streamResult
     *            Flujo de salida donde se almacenara el XAdES resultante
     * @return Map con los metadatos de la firma generada.
     * @throws AxisFault
     */
    public Map<String, Object> postfirmaBinario(DataSource binaryData,
            DataSource xadesPrefirma, OutputStream streamResult)
            throws AxisFault {
        // Pairs the original data with a presignature obtained earlier; both are sent in the same
        // request.
        return phasesClient.postfirmaBinario(binaryData, xadesPrefirma,
                streamResult);
    }

    /**
     * Metodo usado para realizar la postfirma de un fichero XAdES generado a
     * partir de una firma en paralelo.
     * 
     * @param xadesDocument
     *            Documento XAdES comodin
     * @param xadesPrefirma
     *            Prefirma XAdES usada para la firma
     * @param streamResult
     *            Flujo de salida donde se almacenara el nuevo XAdES
     * @return Map con los metadatos de la firma generada.
     * @throws AxisFault
     */
    public Map<String, Object> postfirmaParalelo(DataSource xadesDocument,
            DataSource xadesPrefirma, OutputStream streamResult)
            throws AxisFault {
        // Arguments are null-checked in the phases client before any call is made.
        return phasesClient.postfirmaParalelo(xadesDocument, xadesPrefirma,
                streamResult);
    }

    /**
     * Metodo usado para realizar la postfirma sobre un fichero XAdES generado a
     * partir de una firma en serie.
     * 
     * @param binaryData
     *            Datos originales firmados
     * @param xmlPrefirma
     *            Prefirma XAdES usada para la firma
     * @param streamResult
     *            Flujo de salida donde se almacenara el nuevo XAdES
     * @return Map con los metadatos de la firma generada.
     * @throws AxisFault
     */
    public Map<String, Object> postfirmaSerie(DataSource binaryData,
            DataSource xmlPrefirma, OutputStream streamResult)
            throws AxisFault {
        // The output of prefirmaSerie should be passed here as the presignature.
        return phasesClient.postfirmaSerie(binaryData,
                xmlPrefirma, streamResult);
    }

}
