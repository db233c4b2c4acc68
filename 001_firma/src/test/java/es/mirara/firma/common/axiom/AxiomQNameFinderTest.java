/*
 * Builds a small Axiom tree in one namespace and checks how AxiomQNameFinder resolves
 * slash-separated paths under a root element. The checks cover reading text, decoding Base64 text
 * to a stream, testing whether a node exists, listing repeated children and creating missing
 * nodes.
 */
package es.mirara.firma.common.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.junit.Test;

public class AxiomQNameFinderTest {

	private static final String NS = "urn:prueba";

	/**
	 * Each finder uses the test namespace and prefix, and the path is passed in as the local name.
	 */
	private static AxiomQNameFinder finder(String path) {
		AxiomQNameFinder finder = new AxiomQNameFinder();
		finder.setXmlns(NS);
		finder.setPrefix("p");
		finder.setLocalname(path);
		return finder;
	}

	@Test
	public void findsReadsAndCreatesNodes() throws Exception {
		OMFactory f = OMAbstractFactory.getOMFactory();
		OMNamespace ns = f.createOMNamespace(NS, "p");
		OMElement root = f.createOMElement("root", ns);
		OMElement a = f.createOMElement("a", ns, root);
		f.createOMElement("b", ns, a).setText("texto");
		f.createOMElement("vacio", ns, a);
		f.createOMElement("bin", ns, root).setText("aG9sYQ==");
		f.createOMElement("item", ns, root);
		f.createOMElement("item", ns, root);

		assertEquals("texto", finder("/a/b").findText(root));
		assertNull(finder("/a/c").findText(root));
		// An element with no text reads as null, the same as an element that is absent.
		assertNull(finder("/a/vacio").findText(root));
		InputStream in = finder("/bin").findInputStream(root);
		byte[] bin = new byte[10];
		// The test expects the Base64 text of bin to decode to exactly four bytes, all returned by
		// a single read.
		assertEquals(4, in.read(bin));
		assertEquals("hola", new String(bin, 0, 4, "UTF-8"));
		assertTrue(finder("/a/b").existsNode(root));
		assertFalse(finder("/a/c").existsNode(root));
		// A missing intermediate step also gives null and false, without an exception.
		assertNull(finder("/a/x/c").findText(root));
		assertFalse(finder("/a/x/c").existsNode(root));
		// A path without a leading slash matches both item children of root.
		assertEquals(2, finder("item").findOMElements(root).size());

		OMElement created = finder("/x/y").createNode(root);
		assertEquals("y", created.getLocalName());
		// Creating a path that already exists returns the element already there, so createNode
		// makes no duplicate.
		assertSame(created, finder("/x/y").createNode(root));
		assertSame(created, finder("/x/y").findOMElement(root));
	}

}
