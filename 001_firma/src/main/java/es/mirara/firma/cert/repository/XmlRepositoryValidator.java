/*
 * Parses the repository configuration file with external entities disabled and, on demand, checks
 * its basic shape: exactly one repository element, exactly one folder inside it, non-empty, naming
 * a path that exists.
 */
package es.mirara.firma.cert.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlRepositoryValidator {
	
	private Document config = null;
	
	public XmlRepositoryValidator(String configFile) 
	throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
	
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		// No se resuelven entidades externas
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = fac.newDocumentBuilder();
		// The document is parsed once here; validate only reads it and can be called repeatedly.
		this.config = builder.parse(new FileInputStream(configFile));
	}

	public void validate() {
		
		NodeList nodes = this.config.getElementsByTagName("repository");		
		// Validate failures throw IllegalArgumentException, while an absent path throws
		// IllegalStateException, so a malformed file can be told apart from a missing folder.
		Validate.isTrue(nodes.getLength() == 1);
		
		Element repo = (Element)nodes.item(0);
		nodes = repo.getElementsByTagName("folder");
		
		Validate.isTrue(nodes.getLength() == 1);		
		Element folder = (Element)nodes.item(0);
		Validate.notEmpty(folder.getTextContent());
		
		File file = new File(folder.getTextContent());
		
		// Only existence is tested, so the path may name a plain file; a relative path resolves
		// against the working directory.
		if (file.exists() == false) {
			String msg = "No se encuentra el repositorio ";
			msg += folder.getTextContent() + ".";
			throw new IllegalStateException(msg);			
		}
		
	}
	
}
