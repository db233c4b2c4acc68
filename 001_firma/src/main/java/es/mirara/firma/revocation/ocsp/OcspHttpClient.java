/*
 * Sends a DER-encoded OCSP request to a configured URL by HTTP POST, reads the whole reply body
 * and parses it into an OCSPResp, which is returned only when its status is successful. One of the
 * two setOcspServer overloads must be called before sendReceiveRequest, because that is the only
 * way the URL gets set. Encoding errors, parsing errors and unsuccessful OCSP statuses are thrown
 * as OCSPException. Connection, HTTP and I/O failures are thrown as ConnectException.
 */
package es.mirara.firma.revocation.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;

/**
 * 
 * Implementacion que realiza peticiones a un servicio OCSP mediante llamadas HTTP.
 *
 */
public class OcspHttpClient implements OcspClient{

	
	/**
	 * The request body is the raw encoded request, posted with this content type, and any HTTP
	 * status other than 200 counts as a failure.
	 */
	private static final String METHOD = "POST";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TYPE_VALUE = "application/ocsp-request";
	private static final int RESPONSE_CODE_OK = 200;	
	
	private static Logger LOG = Logger.getLogger(OcspHttpClient.class);
	
	/**
	 * This stays null until a setOcspServer overload runs.
	 */
	private URL ocspServer;
	
	/**
	 * Establece la URL del servicio OCSP
	 * @param url la url
	 * @throws MalformedURLException si la URL facilitada no es correcta
	 */
	public void setOcspServer(String url)throws MalformedURLException{
		// An unparsable string throws MalformedURLException before the assignment, so the previous
		// URL is kept.
		this.ocspServer = new URL(url);
	}

	/**
	 * Establece la URL del servicio OCSP
	 * @param url la url
	 */
	public void setOcspServer(URL url){
		this.ocspServer = url;
	}
	
	
	/**
	 * Envia una consulta OCSP mediante una llamada HTTP
	 * @param request La consulta
	 * @throws ConnectException si falla la llamada al servicio web
	 * @throws OCSPException si la peticion es incorrecta
	 */
	public OCSPResp sendReceiveRequest(OCSPReq request)throws ConnectException, OCSPException{
		
		LOG.debug("OCSP. Realizando consulta a " + ocspServer);
		
		byte[] requestInput;
		try {
			// Encoding comes first, so a request that cannot be encoded fails with OCSPException
			// before any connection is opened.
			requestInput = request.getEncoded();
		} catch (IOException e) {
			String msg = "Error al obtener el array de bytes del token OCSP.";
			throw new OCSPException(msg, e);
		}

		HttpURLConnection urlConn;
		try {
			urlConn = (HttpURLConnection)ocspServer.openConnection();
		} catch (IOException e) {
			String msg = "Error al conectar al OCSP '" + ocspServer + "'.";
			throw new ConnectException(msg);
		}

		byte [] binaryResponse;
		try {
			urlConn.setRequestMethod(METHOD);
			urlConn.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			// The method, the header and the doOutput flag must all be set before getOutputStream,
			// because that call connects.
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			
			DataOutputStream dout = new DataOutputStream(urlConn.getOutputStream());
			dout.write(requestInput, 0, requestInput.length);
			dout.flush();
			// getResponseCode waits for the server's reply. For example, a 404 becomes a
			// ConnectException saying "...404. Se esperaba 200."
			if(urlConn.getResponseCode() != RESPONSE_CODE_OK){
				String msg = "El servidor OCSP devuelve el mensaje de error "
						+ urlConn.getResponseCode()
						+ ". Se esperaba "
						+ RESPONSE_CODE_OK + ".";
				throw new ConnectException(msg);
			}
			InputStream in = urlConn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			int readed;
			// Reads in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
			// For example, a 2500-byte reply arrives as 1024, 1024 and 452 bytes.
			while((readed = in.read(buffer)) > 0){
				out.write(buffer, 0, readed);
			}
			
			binaryResponse = out.toByteArray();
		} catch (ProtocolException e) {
			throw new ConnectException(e.getMessage());
		} catch (IOException e) {
			throw new ConnectException(e.getMessage());
		} finally {
			// This runs on success and on every exception in the block above, including the
			// ConnectException thrown for a non-200 status.
			urlConn.disconnect();
		}
		
		OCSPResp response;
		try {
			// Bytes that do not form an OCSP response make the constructor throw IOException,
			// which is rethrown as OCSPException.
			response = new OCSPResp(binaryResponse);
		} catch (IOException e) {
			String msg = "Error al generar el token de respuesta OCSP.";
			throw new OCSPException(msg, e);
		}
		
		int status = response.getStatus();

		// Only a successful status is returned. Each known error status gets its own message, and
		// any other code gets a generic one, all thrown as OCSPException. Neither the signature
		// nor the certificate status is checked here.
		if (status == OCSPRespGenerator.SUCCESSFUL){
			return response;
		}else{
			String msg = ""; 
			switch(status) {
				case OCSPRespGenerator.MALFORMED_REQUEST:
					msg = "Your request did not fit the RFC 2560 syntax.";
					break;
				case OCSPRespGenerator.INTERNAL_ERROR:
					msg = "An internal error occured in the OCSP Server.";
					break;
				case OCSPRespGenerator.TRY_LATER:
					msg = "The server was too busy to answer you.";
					break;
				case OCSPRespGenerator.SIG_REQUIRED:
					msg = "Your request was not signed.";
					break;
				case OCSPRespGenerator.UNAUTHORIZED:
					msg = "The server could not authenticate you.";
					break;
				default:
					msg = "Codigo desconocido en el token de respuesta OCSP.";
			}
			throw new OCSPException(msg);
		}
		
	}

}
