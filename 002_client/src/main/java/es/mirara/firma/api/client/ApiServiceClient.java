package es.mirara.firma.api.client;

import es.mirara.firma.api.config.ApiConfigurationManager;
import es.mirara.firma.bean.Credenciales;
import es.mirara.firma.common.ConstantesFirma;
import es.mirara.firma.common.string.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * <p>
 * Clase base para los clientes de la API de firma.
 * </p> 
 */
public abstract class ApiServiceClient {
	
	// 
	// PROPERTIES
	// ------------------------------------------------------------------------
	
	
	/** LOG */
	private static Logger LOG = Logger.getLogger(ApiServiceClient.class);
	
	/** Configuracion general del comportamiento del cliente. */
	protected ConfigurationContext context;
	
	/** Credenciales de acceso al servicio. */
	protected Credenciales credenciales;
	
	/** Prefijo para los espacios de nombres de la platforma. */
	protected String servicesPrefix;
	
	/** 
	 * Configuracion global de comportamiento del cliente. 
	 */
	protected Configuration configuration;
	
	
	/** Endpoint de acceso al servicio. */
	protected EndpointReference endpoint;
	
	

	/**
	 * Metodo constructor.  
	 * @param config Configuracion especifica para invocar al servicio.
	 */
	protected ApiServiceClient(ApiConfigurationManager config) {
		
		// The config must be non-null; its context, credentials and configuration are copied into
		// fields that every subclass request relies on.
		Validate.notNull(config);
		
		this.context = config.getConfigurationContext();
		this.credenciales = config.getCredenciales();
		this.configuration = config.getConfiguration();
		  
		// The namespace prefix is required, so an absent or empty "services.ns.prefix" setting
		// fails construction here rather than at the first request.
		this.servicesPrefix = this.configuration.getString("services.ns.prefix");
		Validate.notEmpty(this.servicesPrefix);
	}
	
	
	//
	// MÉTODOS
	// ------------------------------------------------------------------------
	
	
	
	/**
	 * Crea el nodo con las credenciales de acceso al servicio de firma. 
	 * @param fac Factoria para la creacion de elementos OM. 
	 * @param ns Espacio de nombres
	 * @param credenciales Credenciales para el acceso al servicio.
	 * @return Un nodo conn las credenciales de acceso al servicio de firma. 
	 */
	protected OMElement createCredenciales(
			OMFactory fac, OMNamespace ns, Credenciales credenciales) {
		
		Validate.notNull(fac);
		Validate.notNull(ns);
		
		// Credentials are sent as an element holding "aplicacion" and "password" children, in that
		// order, in the request namespace.
		OMElement result = 
			fac.createOMElement("credenciales", ns);
		
		OMElement omApp = fac.createOMElement("aplicacion", ns);
		omApp.setText(credenciales.getAplicacion());
		result.addChild(omApp);
		
		OMElement omPwd = fac.createOMElement("password", ns);
		omPwd.setText(credenciales.getPassword());
		result.addChild(omPwd);
		
		return result;
		
	}
	
	
	/**
	 * Recupera el valor del primer nodo con un determinado
	 * nombre del elemento pasado como parametro. 
	 * @param parent Elemento padre.
	 * @param localname Nombre del subnodo.
	 * @return El valor del primer nodo con un determinado nombre. 
	 */
	protected String getOMChildText(OMElement parent, String localname) {
		
		Validate.notNull(parent);
		Validate.notEmpty(localname);
		
		// Lookups always use the fixed service namespace, so a child with the right local name in
		// another namespace is not found.
		QName qname = new QName(ConstantesFirma.WS_NAMESPACEURI, localname);
		
		OMElement first = parent.getFirstChildWithName(qname);
		// No child with that name is an IllegalArgumentException that names it; getFirstChildNotNull
		// gives an AxisFault instead.
		Validate.notNull(first, "No se encuentra el nodo con localname " + localname);
		String result = first.getText();
		
		return result;
		
	}

	
	
	/**
	 * Comprueba si la URL pasada es de un fichero
	 * en el sistema de archivos.
	 * @param url URL a comprobar.
	 * @return true, si la URL es de un fichero y false en otro caso.
	 */
	protected boolean isFile(String url) {
		
		// Any exception while building or checking the path counts as "not a file" instead of
		// propagating.
		try {
			
			return new File(url).exists();
			
		} catch(Exception e) {
			return false;
		}
		
	}


	/**
	 * Crea el cliente para comunicarse con el servicio.
	 * @param epr Endpoint de acceso al servicio.
	 * @return El cliente del servicio.
	 * @throws AxisFault En caso de error.
	 */
	protected ServiceClient createServiceClient(EndpointReference epr) throws AxisFault {

		LOG.debug("Creando cliente del servicio " + epr.toString());
		
		Options options = new Options();
		options.setTo(epr);
		// MTOM is enabled so DataSource parameters, marked optimised in marshallRequest, can
		// travel as binary attachments instead of inline Base64.
		options.setTransportInProtocol("http");
		options.setProperty("enableMTOM", "true");

		// A timeout of zero is passed as is to Axis2 for every call made through this client.
		long timeout = 0;
		options.setTimeOutInMilliSeconds(timeout); 
		
		// Each call builds a new ServiceClient on the shared configuration context; a null service
		// means an anonymous service is used.
		ServiceClient serviceClient = new ServiceClient(context, null);
		serviceClient.setOptions(options);
		
		return serviceClient;
		
	}

	/**
	 * Recupera el primer nodo con el nombre localname
	 * que sea hijo del nodo node. 
	 * @param node Nodo padre.
	 * @param localname Nombre del posible nodo hijo.
	 * @return  El primer nodo con el nombre localname
	 * 			que sea hijo del nodo node, o null si no existe.
	 * @throws AxisFault En caso de error.
	 */
	protected OMElement getFirstChild(OMElement node, String localname) 
		throws AxisFault {
		
		QName qname = new QName(ConstantesFirma.WS_NAMESPACEURI, localname);
		return node.getFirstChildWithName(qname);
		
	}
	
	
	/**
	 * Recupera el array de nodos con el nombre localname
	 * que sean hijos del nodo node. 
	 * @param node Nodo padre.
	 * @param localname Nombre de los nodos hijo.
	 * @return  El array con los nodos con el nombre localname
	 * 			que sean hijos del nodo node.
	 */
	protected List<OMElement> getOMElements(OMElement node, String localname) {
		
		List<OMElement> result = new ArrayList<OMElement>();
		QName qname = new QName(ConstantesFirma.WS_NAMESPACEURI, localname);
		// Only direct children are matched, in document order; no match gives an empty list, never
		// null.
		Iterator it = node.getChildrenWithName(qname);
		
		while (it.hasNext()) {
			result.add((OMElement) it.next());
		}
		
		return result;
		
	}
	
	
	

	/**
	 * Recupera el primer nodo con el nombre localname
	 * que sea hijo del nodo node. 
	 * @param node Nodo padre.
	 * @param localname Nombre del posible nodo hijo.
	 * @return El primer nodo con el nombre localname
	 * 		   que sea hijo del nodo node.
	 * @throws AxisFault Si no encuentra el nodo.
	 */
	protected OMElement getFirstChildNotNull(OMElement node, String localname) 
		throws AxisFault {

		Validate.notNull(node);
		Validate.notEmpty(localname);
		
		OMElement result = getFirstChild(node, localname);
		
		// Missing required nodes are logged and raised as AxisFault so callers see a SOAP-style
		// error and not a null.
		if (result == null) {
			
			String msg = "No se encuentra el nodo con localname " + localname;
			msg += " asociado al espacio de nombres http://impl.services.firma.mirara.es.";
			LOG.warn(msg);
			throw new AxisFault(msg);
		}
		
		return result;

	}
	
	
	/**
	 * Toma los parametros de entrada y crea el XML que
	 * conforma la peticion al servicio.
	 * @param action Operacion a realizar
	 * @param parameters Parametros de la operacion.
	 * @param credenciales Credenciales de acceso al servicio.
	 * @return El Nodo XML con el contenido de la peticion.
	 * @throws AxisFault Si no puede serializar la operacion.
	 */
	protected OMElement marshallRequest(
			String action, Map<String, Object> parameters, 
			Credenciales credenciales) throws AxisFault {
		
		OMFactory f = OMAbstractFactory.getOMFactory();
		// One namespace object is shared by the operation element, the credentials and every
		// parameter.
		OMNamespace ns = f.createOMNamespace(ConstantesFirma.WS_NAMESPACEURI, servicesPrefix);
		OMElement request = f.createOMElement(action, ns);

		// Credentials always come first, followed by the parameters in the map's iteration order;
		// callers pass LinkedHashMap so the order is the insertion order.
		OMElement omCredenciales = createCredenciales(f, ns, credenciales);
		request.addChild(omCredenciales);
		
		for (String key : parameters.keySet()) {
			
			Object value = parameters.get(key);
			// Each value type has its own encoding: String as text, DataSource as an optimised
			// binary node, null as an empty element, anything else through toString.
			if (value instanceof String) {
				OMElement e = f.createOMElement(key, ns);
				e.setText((String) value);
				request.addChild(e);
				
			} else if (value instanceof DataSource) {
				DataHandler handler = new DataHandler((DataSource) value);
				OMElement e = f.createOMElement(key, ns);
				// The true flag marks the content as optimised, so with MTOM on it is sent as an
				// attachment.
				OMText t = f.createOMText(handler, true);
				e.addChild(t);
				request.addChild(e);
			
			} else if (value instanceof Enumeration) {
				Enumeration en = (Enumeration) value;
				// An Enumeration gives one element with the same name for each of its values.
				while (en.hasMoreElements()) {
					OMElement e = f.createOMElement(key, ns);
					e.setText(String.valueOf(en.nextElement()));
					request.addChild(e);
				}
			
			} else if (value == null){
				OMElement e = f.createOMElement(key, ns);
				e.setText("");
				request.addChild(e);
				
			} else {
				OMElement e = f.createOMElement(key, ns);
				e.setText(value.toString());
				request.addChild(e);
			}
			
		}
		
		return request;
		
	}

	
	
	/**
	 * Toma el XML respuesta del servicio y es deserializado 
	 * para Vuelque los datos en el objeto de salida de la 
	 * operacion. 
	 * @param response Respuesta del servicio web.
	 * @param streamResult Objetivo de los datos recuperados de esta operacion.
	 * @param resultNodeName Nombre del nodo XML que representa el dato del resultado.
	 * @return El mapa con los datos de salida de esta operacion.
	 */
	protected Map<String, Object> unmarshallResponse(
			OMElement response, OutputStream streamResult, String resultNodeName) 
		throws AxisFault {
		
		//
		// Recuperar todos los elementos XML necesarios para generar
		// el resultado de la operacion. 
		//		
		OMElement omCode = getFirstChildNotNull(response, "code");
		// code, description and codeDescription are required in every response; if any is missing
		// an AxisFault is thrown before the map is built.
		OMElement omDesc = getFirstChildNotNull(response, "description");
		OMElement omCodeD = getFirstChildNotNull(response, "codeDescription");
		
		//	
		// Vuelque de datos en el mapa de resultados de salida. 
		//
		Map<String, Object> result = new HashMap<String, Object>();
		// "cod" holds an Integer; a non-numeric code raises NumberFormatException, which is not
		// caught here.
		result.put("cod", Integer.parseInt(omCode.getText()));
		result.put("desc", omDesc.getText());
		result.put("descCod", omCodeD.getText());

		//
		// Si se ha pasado un streamResult se genera el resultado
		// en él, si no, el resultado se descartará, sólo se conservarán
		// el resto de resultados.
		//
		if (streamResult != null && resultNodeName != null) {
			
			// Failures while writing the result are logged and swallowed, so the caller still
			// receives the status map even if the stream is incomplete.
			try {
				// When the result node is missing only a warning is logged and the output stream
				// is left untouched and open.
				if (existsNode(response, resultNodeName)) {
					InputStream in = getOMTextInputStream(response, resultNodeName);
					copy(in, streamResult);
				} else {
					String msg = "No se encontro el nodo " + resultNodeName;
					msg += "en la respuesta. No se escribira ningun resultado en ";
					msg += "el stream de salida.";
					LOG.warn(msg);
				}
			
			} catch (Exception e) {
				LOG.error("Error al generar el resultado.", e);
			}
		}

		return result;
		
	}
	
	
	/**
	 * Indica si el nodo localname existe o no.
	 * @param node Nodo padre.
	 * @param localname Nombre del nodo hijo.
	 */
	protected boolean existsNode(OMElement node, String localname) 
		throws AxisFault {
		
		return getFirstChild(node, localname) != null;
		
	}
	
	
	/**
	 * Obtener el resultado del servicio para un elemento
	 * 	
	 * @param node Nodo padre.
	 * @param localname Nombre del nodo con el resultado.
	 * @return El flujo de datos binarios del elemento XML.
	 * @throws AxisFault Si hay problemas durante la generacion.
	 */
	protected InputStream getOMTextInputStream(OMElement node, String localname) 
	throws AxisFault {
		
		OMElement xadesDocument = getFirstChildNotNull(node, localname); 
		
		Validate.notNull(xadesDocument, "Missing node " + localname);
	
		// The node's first child is assumed to be text; any other node type causes a
		// ClassCastException here.
		OMText omText = (OMText) xadesDocument.getFirstOMChild();
		Validate.notNull(omText, "No se encuentra el nodo OMText.");
		
		InputStream result = null;
		
		try {
			
			// A non-binary node deliberately throws so that the catch block reads the text as
			// Base64 instead.
			if (! omText.isBinary()) {
				String msg = "La respuesta del servidor no esta optimizada. ";
				msg += "Se pasa a leer el resultado " + localname + " en modo ";
				msg += "texto codificado en Base64. Revise el fichero ";
				msg += "axis2.xml de configuracion del servidor.";
				LOG.warn(msg);
				throw new Exception("Pasamos a leer en modo texto.");
			}
			
			DataHandler handler = omText.getDataHandler();
			result = handler.getInputStream();
			
		} catch (Exception e) {
			
			// Fallback: the node text is turned into bytes and Base64-decoded in memory, so the
			// whole result is held at once.
			try {
				
				String msg = omText.getText();
				byte[] binB64 = StringUtils.getBytes(msg);
				byte[] bin = Base64.decodeBase64(binB64);
				return new ByteArrayInputStream(bin);
			
			} catch (Exception fatal) {
				
				String msg = "No se puede recuperar el contenido del nodo ";
				msg += localname + " durante su tratamiendo como String.";
				LOG.error(msg, fatal);
				LOG.error("Error previo durante la recuperacion.", e);
				// The exception thrown keeps the decode error as its cause; the first error is
				// only logged.
				throw new IllegalArgumentException(msg, fatal);
			}
		
		}
		
		return result;
		
	}

	
	
	/**
	 * Realiza la copia del contenido del buffer de entrada
	 * hacia el de salida. Los buffers seran cerrados tras esta
	 * operacion.
	 * 
	 * @param in Buffer de entrada
	 * @param out Buffer de salida.
	 * @throws IOException En caso de error.
	 */
	protected void copy(InputStream in, OutputStream out) throws IOException {
		
		byte [] buffer = new byte[8192];
		int readed = -1;
		
		// The loop ends when read returns 0 or less, and both streams are closed, even after an
		// error, so the caller's output stream cannot be reused.
		try {
			while ((readed = in.read(buffer)) > 0) {
				out.write(buffer, 0, readed);
			}
		} finally {
			in.close();
			out.close();
		}
		
	}
	

}
