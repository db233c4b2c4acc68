/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.service.model.Operacion;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.axiom.om.OMElement;

/**
 * Servicio Registration: guarda las operaciones registradas en memoria.
 */
public class RegistrationService extends StubService {

	private static final AtomicLong IDS = new AtomicLong();

	private static final Map<Long, Operacion> OPERACIONES = new ConcurrentHashMap<Long, Operacion>();

	public OMElement register(OMElement request) {
		try {
			OMElement response = ok(request);
			Operacion operacion = new Operacion();
			operacion.setInicioOperacion(new Date());
			operacion.setId(IDS.incrementAndGet());
			operacion.setAplicacion(text(request, "operationApplication"));
			operacion.setCodOperacion(text(request, "operationCode"));
			operacion.setDsResultado(text(request, "description"));
			operacion.setFinOperacion(new Date());
			OPERACIONES.put(operacion.getId(), operacion);
			add(response, "idOperacion", String.valueOf(operacion.getId()));
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
