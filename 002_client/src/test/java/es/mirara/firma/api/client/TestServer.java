package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.stub.FirmaServer;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Map;

import javax.activation.DataSource;

import org.apache.axiom.attachments.ByteArrayDataSource;

/**
 * Arranca una vez por JVM el servidor sustituto de stubs/firma-server en un
 * puerto libre y da la configuracion de los clientes que apunta a el.
 */
public class TestServer {

	private static int port;

	/**
	 * Configuracion de 002_client con los endpoints en el servidor de pruebas.
	 */
	public static synchronized ApiConfigurationManager config() throws Exception {
		// Port 0 means the server has not been started yet. The method is synchronized, so the
		// server starts once per JVM and every caller shares its port.
		if (port == 0) {
			// Binding to port 0 lets the system choose a free port. The socket is then closed so
			// the server can bind that port.
			ServerSocket socket = new ServerSocket(0);
			port = socket.getLocalPort();
			socket.close();
			FirmaServer.start(port);
		}
		ApiConfigurationManager config = new ApiConfigurationManager("firma-api.properties");
		// Whatever services.url the file holds, it is replaced by the port chosen above.
		config.getConfiguration().setProperty("services.url", "http://127.0.0.1:" + port + "/axis2/services");
		return config;
	}

	public static DataSource ds(byte[] data) {
		return new ByteArrayDataSource(data);
	}

	public static int code(Map<String, Object> response) {
		// A missing "cod" fails on unboxing with a NullPointerException. A value that is not an
		// Integer fails with a ClassCastException.
		return (Integer) response.get("cod");
	}

	/**
	 * Bytes escritos en un flujo de resultado.
	 */
	public static class Result extends ByteArrayOutputStream {
		public DataSource ds() {
			return TestServer.ds(toByteArray());
		}
	}

}
