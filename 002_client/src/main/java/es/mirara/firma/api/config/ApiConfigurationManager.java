package es.mirara.firma.api.config;

import es.mirara.firma.bean.Credenciales;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * <p>
 * Configuracion comun de los clientes de la API de firma, leida de un
 * fichero de propiedades: endpoints de los servicios, credenciales de
 * acceso y prefijo de los espacios de nombres.
 * </p>
 */
public class ApiConfigurationManager {
	
	/** Clave de la aplicacion en las credenciales. */
	private static final String CREDENCIALES_APLICACION = "credenciales.aplicacion";
	
	/** Clave de la password en las credenciales. */
	private static final String CREDENCIALES_PASSWORD = "credenciales.password";
	
	/** Configuracion leida del fichero. */
	private Configuration configuration;
	
	/** Contexto de Axis2 compartido por los clientes. */
	private ConfigurationContext context;

	/**
	 * Carga la configuracion del fichero, del sistema de archivos o del
	 * classpath, y crea el contexto de Axis2 con su configuracion por defecto.
	 * @param filename Nombre del fichero de propiedades.
	 * @throws ConfigurationException Si no se puede cargar la configuracion.
	 */
	public ApiConfigurationManager(String filename) throws ConfigurationException {
		// Loading errors surface as ConfigurationException from here.
		this.configuration = new PropertiesConfiguration(filename);
		try {
			// Any failure creating the Axis2 context is turned into ConfigurationException, so
			// callers catch one type.
			this.context = ConfigurationContextFactory.createDefaultConfigurationContext();
		} catch (Exception e) {
			throw new ConfigurationException("No se puede crear el contexto de Axis2.", e);
		}
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public ConfigurationContext getConfigurationContext() {
		return context;
	}

	/**
	 * Credenciales de acceso a los servicios.
	 */
	public Credenciales getCredenciales() {
		// Read on every call, so a change to the properties applies to later calls.
		return new Credenciales(
				configuration.getString(CREDENCIALES_APLICACION),
				configuration.getString(CREDENCIALES_PASSWORD));
	}

	/**
	 * Endpoint del servicio, de la clave services.NOMBRE.endpoint.
	 * @param service Servicio.
	 * @return El endpoint del servicio.
	 * @throws ConfigurationException Si el endpoint no esta definido.
	 */
	public EndpointReference getEndPointReference(ApiService service) throws ConfigurationException {
		// The key uses the constant's declared name, e.g. services.Cms.endpoint for Cms.
		String url = configuration.getString("services." + service.name() + ".endpoint");
		// Missing and empty endpoints are both refused here, before any call is made.
		if (url == null || "".equals(url)) {
			String msg = "No se ha definido el endpoint del servicio " + service + ".";
			throw new ConfigurationException(msg);
		}
		return new EndpointReference(url);
	}

}
