/*
 * Exercises XmlRepositoryManager against repository.xml. It covers lookup by subject DN, chain
 * building up to the CA, reuse of the revocation interface, and failure on an unknown subject or
 * on a root whose self-signature does not verify. A second test runs XmlRepositoryValidator on the
 * same file and on one that names a folder that does not exist.
 */
package es.mirara.firma.cert.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.mirara.firma.TestPki;
import es.mirara.firma.revocation.common.RevocationInterface;
import es.mirara.firma.revocation.interfaces.CRLRevocationInterface;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

public class XmlRepositoryManagerTest {

	/**
	 * This path is relative to the working directory, which must hold both 001_firma and the stubs
	 * folder that TestPki reads.
	 */
	private static final String REPOSITORY = "001_firma/src/test/resources/repository.xml";

	@Test(timeout = 10000)
	public void findsCertificatesChainsAndRevocationInterfaces() throws Exception {
		XmlRepositoryManager manager = new XmlRepositoryManager(REPOSITORY);
		X509Certificate signer = TestPki.cert("signer");
		assertEquals(signer, manager.getX509(signer.getSubjectDN().getName()));
		assertEquals(Arrays.asList(signer, TestPki.cert("ca")), manager.getX509Chain(signer));
		// For the self-signed CA, the expected chain lists the CA twice: once as the certificate
		// asked for and once as its own issuer.
		assertEquals(Arrays.asList(TestPki.cert("ca"), TestPki.cert("ca")), manager.getX509Chain(TestPki.cert("ca")));

		RevocationInterface iface = manager.getRevocationInterface(signer);
		assertTrue(iface instanceof CRLRevocationInterface);
		assertEquals("CRL file:stubs/pki/ca.crl", iface.getName());
		// A second call returns the very same instance, so the manager keeps the interface rather
		// than building one per call.
		assertSame(iface, manager.getRevocationInterface(signer));
		try {
			manager.getX509("CN=Desconocido");
			fail("Subject desconocido");
		} catch (CertificateException expected) {
		}

		File folder = Files.createTempDirectory("repository").toFile();
		folder.deleteOnExit();
		byte[] root = TestPki.cert("ca").getEncoded();
		// Flipping the lowest bit of the last byte alters the end of the encoded signature value.
		// The certificate still parses, but it no longer verifies with its own key.
		root[root.length - 1] ^= 1;
		File rootFile = new File(folder, "ca.crt");
		rootFile.deleteOnExit();
		Files.write(rootFile.toPath(), root);
		File config = new File(folder, "repository.xml");
		config.deleteOnExit();
		// This configuration maps the CA subject to the altered file in the temporary folder, so
		// chain building for signer reaches the broken root and must throw CertificateException.
		Files.write(config.toPath(), ("<configuration><repository><folder>" + folder + "</folder></repository><certificate>"
				+ "<subject>CN=Mirara Test CA, O=Mirara, C=ES</subject><file>ca.crt</file></certificate></configuration>").getBytes());
		try {
			new XmlRepositoryManager(config.getPath()).getX509Chain(signer);
			fail("Raiz que no se verifica con su propia clave");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void validatesTheRepositoryFolder() throws Exception {
		new XmlRepositoryValidator(REPOSITORY).validate();
		File missing = File.createTempFile("repository", ".xml");
		missing.deleteOnExit();
		FileWriter writer = new FileWriter(missing);
		writer.write("<configuration><repository><folder>no/existe</folder></repository></configuration>");
		writer.close();
		try {
			new XmlRepositoryValidator(missing.getPath()).validate();
			fail("Carpeta inexistente");
		} catch (IllegalStateException expected) {
		}
	}

}
