/*
 * Loads firma-api.properties and checks the endpoint, credentials and namespace prefix it yields,
 * then checks that a service without an endpoint is refused.
 */
package es.mirara.firma.api.config;

import static org.junit.Assert.assertEquals;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

public class ApiConfigurationManagerTest {

	@Test
	public void loadsSettingsAndRefusesMissingEndpoint() throws Exception {
		ApiConfigurationManager config = new ApiConfigurationManager("firma-api.properties");
		assertEquals("http://127.0.0.1:8089/axis2/services/Cades",
				config.getEndPointReference(ApiService.Cades).getAddress());
		assertEquals("aplicacion", config.getCredenciales().getAplicacion());
		assertEquals("password", config.getCredenciales().getPassword());
		assertEquals("fir", config.getConfiguration().getString("services.ns.prefix"));
		config.getConfiguration().clearProperty("services.Tsp.endpoint");
		try {
			config.getEndPointReference(ApiService.Tsp);
			// AssertionError is not a ConfigurationException, so it escapes the catch and fails
			// the test if no exception was thrown.
			throw new AssertionError("Sin endpoint no hay servicio");
		} catch (ConfigurationException expected) {
		}
	}

}
