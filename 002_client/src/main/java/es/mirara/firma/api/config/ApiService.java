package es.mirara.firma.api.config;

/**
 * <p>
 * Servicios de la plataforma de firma a los que acceden los clientes; cada
 * nombre es el que identifica su endpoint en la configuracion.
 * </p>
 */
public enum ApiService {
	/**
	 * name() forms the configuration key, so renaming a constant changes the key that must be in
	 * the file.
	 */
	Cms, Cades, Ocsp, Pdf, Registration, Tsp, XMLDSig, XadesAdvanced, XadesPhases, XadesValidation;
}
