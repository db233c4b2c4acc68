/*
 * Serves certificates and revocation-checking objects from an XML configuration file loaded into a
 * DOM at construction. A certificate entry is found by exact subject text; its file name is
 * resolved against the repository folder and parsed with an optional named crypto provider.
 * getX509Chain walks issuer names through getX509 until a certificate verifies with its own key.
 * Revocation interfaces are reached by a ref from a certificate entry to a definition with a
 * matching id, instantiated by reflection, configured through set methods named after param
 * elements, initialised, and cached per subject up to a fixed count.
 */
package es.mirara.firma.cert.repository;

import es.mirara.firma.revocation.common.RevocationInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlRepositoryManager implements RepositoryManager {
	
	/**
	 * Once the cache holds this many entries, new interfaces are still built and returned but not
	 * stored, so later calls for those subjects build them again.
	 */
	private static final int MAX_SIZE_CACHE_INTERFACES = 1000;
	
	private static final Logger LOG = Logger.getLogger(XmlRepositoryManager.class);	
	private Document doc = null;
	/**
	 * Keyed by the string passed to getRevocationInterface; for the certificate overload that is
	 * the issuer name, not the certificate's own subject.
	 */
	private Map<String, RevocationInterface> cacheInterfaces;

	/**
	 * Constructor que recibe el fichero de configuracion y lo carga
	 * en memoria.
	 * @param filename Nombre del fichero.
	 * @throws ParserConfigurationException Excepcion genérica.
	 * @throws FileNotFoundException Excepcion controlada.
	 * @throws SAXException Excepcion controlada.
	 * @throws IOException Excepcion controlada.
	 */
	public XmlRepositoryManager(String filename) 
		throws ParserConfigurationException, FileNotFoundException, SAXException, IOException {

		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		// No se resuelven entidades externas
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = fac.newDocumentBuilder();
		this.doc = builder.parse(new FileInputStream(filename));
		this.cacheInterfaces = new HashMap<String, RevocationInterface>();
		
	}
	
	/**
	 * Returns the first certificate element having any descendant subject whose text equals the
	 * argument exactly, so the same name with different spacing or attribute order does not match.
	 * Validate.notEmpty rejects a null or empty subject with IllegalArgumentException.
	 */
	private Element findElementBySubject(String subject) throws CertificateException {
		
		Validate.notEmpty(subject);
		
		Element root = this.doc.getDocumentElement();				
		NodeList certs = root.getElementsByTagName("certificate");
		
		for (int i = 0; i < certs.getLength(); i++) {
			
			Element cert = (Element)certs.item(i);
			NodeList subjects = cert.getElementsByTagName("subject");
			
			for (int k = 0; k < subjects.getLength(); k++) {
				
				Element e = (Element)subjects.item(k);
				String name = e.getTextContent();
				
				if (subject.equals(name)) {
					return cert;
				}
			}
		}
		
		String msg = "No se encuentra en el repositorio el ";
		msg += "certificado '" + subject + "'. Revise la configuracion.";
		throw new CertificateException(msg);
	}
	
	/**
	 * Searches every revocation-interface element in the document by its id attribute;
	 * getAttribute yields an empty string when id is absent, which never equals a non-empty id.
	 */
	private Element findElementInterface(String id) throws CertificateException {
		
		Validate.notEmpty(id);
		
		Element root = this.doc.getDocumentElement();				
		NodeList interfaces = root.getElementsByTagName("revocation-interface");
		
		for (int i = 0; i < interfaces.getLength(); i++) {
			Element iface = (Element)interfaces.item(i);
			String idFace = iface.getAttribute("id");
			if (id.equals(idFace)) {
				return iface;
			}
		}
		
		String msg = "No se encuentra la interfaz de revocacion " + id; 
		throw new CertificateException(msg);
		
	}

	/**
	 * A cache hit returns the same instance built earlier, already initialised, so all callers for
	 * one subject share it.
	 */
	public RevocationInterface getRevocationInterface(String subject)
			throws CertificateException {

		// Se busca la interfaz en la cache 
		if (this.cacheInterfaces.containsKey(subject)) {			
			return this.cacheInterfaces.get(subject);
		}
		
		// Si no ha sido obtenida anteriormente se carga del repositorio
		Element cert = findElementBySubject(subject);
		NodeList nodes = cert.getElementsByTagName("revocation-interface");
		
		// The certificate entry must hold exactly one revocation-interface element; zero or
		// several raise IllegalArgumentException.
		Validate.isTrue(nodes.getLength() == 1);				
		String ifaceRef = ((Element)nodes.item(0)).getAttribute("ref");
		
		Element iface = findElementInterface(ifaceRef);
		String classname = iface.getAttribute("class");
		
		Map<String, String> params = new HashMap<String, String>();
		nodes = iface.getElementsByTagName("param");
		
		for (int i = 0; i < nodes.getLength(); i++) {
			
			Element p = (Element)nodes.item(i);
			String name = p.getAttribute("name");
			String value = p.getAttribute("value");
			// A repeated name overwrites the earlier value, so only the last one is applied.
			params.put(name, value);
			
		}
		
		try {

			Class<?> clazz = Class.forName(classname);
			// Needs a public no-argument constructor; the cast fails with ClassCastException if
			// the class does not implement RevocationInterface.
			Object instance = clazz.newInstance();
			RevocationInterface rIface = (RevocationInterface)instance;
			Iterator<String> iter = params.keySet().iterator();
			
			// Setters run in HashMap key order, which is unspecified, so no setter can count on
			// another having run first.
			while (iter.hasNext() == true) {
				
				String name = iter.next();
				String value = params.get(name);
				
				// The param name is appended unchanged: name "Url" calls setUrl(String), while
				// "url" looks for seturl and ends in NoSuchMethodException.
				String methodName = "set" + name;
				Method method = rIface.getClass().getMethod(methodName, String.class);
				method.invoke(rIface, value);
			}			
			
			// init runs after every parameter is set and before the instance is cached or
			// returned.
			rIface.init();
			
			// Se almacena la interfaz en la cache
			if (this.cacheInterfaces.size() < XmlRepositoryManager.MAX_SIZE_CACHE_INTERFACES) {
				this.cacheInterfaces.put(subject, rIface);				
				String msg = "Interfaz de revocacion " + rIface.getName();
				msg += " insertada en la cache del repositorio.";				
				LOG.debug(msg);
			}
			
			return rIface;

		} catch (ClassNotFoundException e) {
			// Reflection failures surface as unchecked RuntimeException, not CertificateException,
			// so callers catching only the declared exception still see them propagate.
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the first file element of the entry is used, as a name relative to the repository
	 * folder.
	 */
	public X509Certificate getX509(String subject) throws CertificateException {				
		Element cert = findElementBySubject(subject);		
		NodeList nodes = cert.getElementsByTagName("file");		
		String filename = ((Element)nodes.item(0)).getTextContent();
		String provider = null;
		
		// Se obtine el proveedor de criptografia
		nodes = cert.getElementsByTagName("java-provider");
		
		// A provider is used only when exactly one java-provider element exists; with none or
		// several the default factory is chosen.
		if (nodes.getLength() == 1) {
			provider = ((Element)nodes.item(0)).getTextContent();
		}
		
		return parseCertificate(filename, provider);
	}
	
	/**
	 * Obtiene una lista con todos los certificados de la jerarquia
	 * de certificacion del certificado X.509 pasado como parametro.
	 * @param x509 Certificado en formato X.509.
	 * @return Lista de certificados desde el pasado hasta el autofirmado.
	 * @throws CertificateException Excepcion en caso de error.
	 */
	public List<X509Certificate> getX509Chain(X509Certificate x509) throws CertificateException {
		
		List<X509Certificate> result = new ArrayList<X509Certificate>();		
		// For A issued by B, B by self-signed R, the result is [A, B, R]; a self-signed input
		// comes back twice, since its issuer lookup finds itself.
		result.add(x509);
		String tmp = x509.getIssuerDN().getName();		
		boolean verified = false;
		
		while(verified == false) {
			
			X509Certificate cert = getX509(tmp);
			// Checked before the add, so a certificate counts as repeated only if already listed;
			// Certificate.equals compares encoded forms.
			boolean repeated = result.contains(cert);
			result.add(cert);
			
			try {
				cert.verify(cert.getPublicKey());
				// Verifying against its own key marks a self-signed certificate and ends the walk
				// after it has been added, so the root is included.
				verified = true;
			} catch (Exception ignore) {
				verified = false;
			}
			// A certificate seen before that does not verify with its own key, such as a damaged
			// root, would repeat the walk forever.
			if (repeated && !verified) {
				String msg = "No se puede verificar la cadena de certificacion: el certificado '";
				msg += tmp + "' se repite sin llegar a un certificado autofirmado.";
				throw new CertificateException(msg);
			}
					
			// The next lookup uses this certificate's issuer DN string, which must equal a
			// configured subject text exactly or getX509 throws.
			tmp = cert.getIssuerDN().getName();
		}
		
		return result;
	}
	
	/**
	 * Reads the text of the first folder inside the first repository element, fetched again on
	 * every certificate parse.
	 */
	private String getRepositoryFolder() {
		
		Element root = this.doc.getDocumentElement();				
		NodeList nodes = root.getElementsByTagName("repository");				
		Element repository = (Element)nodes.item(0);		
		nodes = repository.getElementsByTagName("folder");		
		Element folder = (Element)nodes.item(0);		
		
		return folder.getTextContent();
	}
	
	private X509Certificate parseCertificate(String filename, String provider) 
		throws CertificateException {
		
		CertificateFactory factory = null;
		
		// Null or empty picks the default provider; a named provider that is not installed becomes
		// CertificateException.
		if (provider == null || "".equals(provider)) {			
			factory = CertificateFactory.getInstance("X.509");			
		} else {
			
			try {
				factory = CertificateFactory.getInstance("X.509", provider);
			} catch (NoSuchProviderException e) {
				String msg = "No se puede crear la factoria de certificados ";
				msg += "asociada al provedor " + provider;
				throw new CertificateException(msg);
			}
		}
		
		String folder = getRepositoryFolder();
		// A relative folder path resolves against the process working directory.
		File fileFolder = new File(folder);
		
		if (fileFolder.exists() == false) {
			String msg = "No se encuentra el repositorio " + folder;
			throw new CertificateException(msg);
		}
		
		File certFile = new File(fileFolder, filename);
		
		if (certFile.exists() == false) {
			String msg = "No se encuentra el certificado " + filename;
			throw new CertificateException(msg);			
		}
		
		try {
			
			// The stream is closed in finally whether parsing succeeds or throws.
			InputStream in = new FileInputStream(certFile);
			try {
				Certificate cert = factory.generateCertificate(in);			
				return (X509Certificate)cert;			
			} finally {
				in.close();
			}
			
		} catch (IOException e) {
			String msg = "No se encuentra el certificado " + filename;
			throw new CertificateException(msg);			
		}
		
	}

	public RevocationInterface getRevocationInterface(X509Certificate x509)
			throws CertificateException {
		
		// Uses the issuer name, so the entry consulted and the cache key are those of the issuing
		// CA.
		return getRevocationInterface(x509.getIssuerDN().getName());
		
	}

}
