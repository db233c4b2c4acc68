/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real. Hace el trabajo con Bouncy Castle y las clases de 001_firma.
 */
package es.mirara.firma.stub;

import es.mirara.firma.cert.repository.RepositoryManager;
import es.mirara.firma.cert.repository.XmlRepositoryManager;
import es.mirara.firma.cms.SignerCMS;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.Constants;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.receivers.RawXMLINOutMessageReceiver;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Arranca el servidor HTTP de Axis2 con cada servicio publicado con su
 * nombre de ApiService y guarda la configuracion y las claves que usan.
 */
public class FirmaServer {

	/** Configuracion del servidor, leida desde la raiz del repositorio. */
	public static final String SETTINGS = "stubs/firma-server/firma-server.properties";

	private static Configuration settings;
	private static KeyStore signerStore;
	private static KeyStore tsaStore;
	private static RepositoryManager repository;

	/**
	 * Arranca el servidor en el puerto de la configuracion.
	 */
	public static void main(String[] args) throws Exception {
		start(-1);
		System.out.println("Servidor sustituto de firma escuchando en http://"
				+ settings.getString("server.host") + ":" + settings.getInt("server.port") + "/axis2/services/");
		Thread.currentThread().join();
	}

	/**
	 * Arranca el servidor; con un puerto negativo usa el de la configuracion.
	 */
	public static synchronized SimpleHTTPServer start(int port) throws Exception {
		if (settings == null) {
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			settings = new PropertiesConfiguration(SETTINGS);
			signerStore = load("signer");
			tsaStore = load("tsa");
			repository = new XmlRepositoryManager(settings.getString("repository"));
		}
		ConfigurationContext context = ConfigurationContextFactory.createDefaultConfigurationContext();
		AxisConfiguration axis = context.getAxisConfiguration();
		axis.addParameter(Constants.Configuration.ENABLE_MTOM, "true");
		deploy(axis, "Cms", CmsService.class);
		deploy(axis, "Cades", CadesService.class);
		deploy(axis, "Ocsp", OcspService.class);
		deploy(axis, "Pdf", PdfService.class);
		deploy(axis, "Registration", RegistrationService.class);
		deploy(axis, "Tsp", TspService.class);
		deploy(axis, "XMLDSig", XmlDSigService.class);
		deploy(axis, "XadesValidation", XmlDSigService.class);
		deploy(axis, "XadesPhases", XadesPhasesService.class);
		deploy(axis, "XadesAdvanced", XadesAdvancedService.class);
		SimpleHTTPServer server = new SimpleHTTPServer(context, port < 0 ? settings.getInt("server.port") : port);
		server.getHttpFactory().setHostAddress(settings.getString("server.host"));
		server.start();
		return server;
	}

	/**
	 * Publica como operaciones los metodos publicos que reciben y devuelven un OMElement.
	 */
	private static void deploy(AxisConfiguration axis, String name, Class<?> clazz) throws Exception {
		AxisService service = new AxisService(name);
		service.addParameter(Constants.SERVICE_CLASS, clazz.getName());
		service.setClassLoader(clazz.getClassLoader());
		for (Method method : clazz.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (method.getReturnType() == OMElement.class && params.length == 1 && params[0] == OMElement.class) {
				AxisOperation operation = new InOutAxisOperation(new QName(method.getName()));
				operation.setMessageReceiver(new RawXMLINOutMessageReceiver());
				service.addOperation(operation);
			}
		}
		axis.addService(service);
	}

	private static KeyStore load(String prefix) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(settings.getString(prefix + ".keystore"));
		try {
			store.load(in, password(prefix));
		} finally {
			in.close();
		}
		return store;
	}

	private static char[] password(String prefix) {
		return settings.getString(prefix + ".password").toCharArray();
	}

	private static String alias(KeyStore store) throws Exception {
		return store.aliases().nextElement();
	}

	public static Configuration settings() {
		return settings;
	}

	public static RepositoryManager repository() {
		return repository;
	}

	public static X509Certificate signerCertificate() throws Exception {
		return (X509Certificate) signerStore.getCertificate(alias(signerStore));
	}

	public static PrivateKey signerKey() throws Exception {
		return (PrivateKey) signerStore.getKey(alias(signerStore), password("signer"));
	}

	/**
	 * Firmante CMS con la clave y el certificado del firmante.
	 */
	public static SignerCMS signerCMS(boolean attached) throws Exception {
		return new SignerCMS(signerCertificate(), signerKey(), signerStore, alias(signerStore), attached);
	}

	public static X509Certificate tsaCertificate() throws Exception {
		return (X509Certificate) tsaStore.getCertificate(alias(tsaStore));
	}

	public static PrivateKey tsaKey() throws Exception {
		return (PrivateKey) tsaStore.getKey(alias(tsaStore), password("tsa"));
	}

}
