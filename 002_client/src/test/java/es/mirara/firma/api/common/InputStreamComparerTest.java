/*
 * Checks that compareXades matches a binary document against the content signed inside a small XML
 * signature, accepting the matching bytes and rejecting others.
 */
package es.mirara.firma.api.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class InputStreamComparerTest {

	/**
	 * The signature holds two references: one typed as SignedProperties pointing at p1, and one
	 * plain reference to the d1 data element.
	 */
	private static final String XADES = "<doc><data Id='d1'>aG9sYQ==</data>"
			+ "<ds:Signature xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:SignedInfo>"
			+ "<ds:Reference URI='#p1' Type='http://uri.etsi.org/01903#SignedProperties'/>"
			+ "<ds:Reference URI='#d1'/></ds:SignedInfo></ds:Signature>"
			+ "<props Id='p1'>b3Rybw==</props></doc>";

	@Test
	public void comparesSignedContent() throws Exception {
		InputStreamComparer comparer = new InputStreamComparer();
		assertTrue(comparer.compareXades(new ByteArrayInputStream("hola".getBytes("UTF-8")),
				new ByteArrayInputStream(XADES.getBytes("UTF-8"))));
		assertFalse(comparer.compareXades(new ByteArrayInputStream("otro".getBytes("UTF-8")),
				new ByteArrayInputStream(XADES.getBytes("UTF-8"))));
	}

}
