/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.axiom.om.OMElement;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Servicio Tsp: sello de tiempo sobre el digest SHA-256 de los datos, con la
 * clave de la TSA de la configuracion.
 */
public class TspService extends StubService {

	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	public OMElement timestamp(OMElement request) {
		try {
			OMElement response = ok(request);
			TimeStampToken token = token(binary(request, "binaryData"), text(request, "tsaKey"));
			addBinary(response, "timestamp", token.getEncoded());
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

	/**
	 * Sello de tiempo de los datos; tsaKey vacia usa la TSA de la configuracion.
	 */
	public static TimeStampToken token(byte[] data, String tsaKey) throws Exception {
		String name = FirmaServer.settings().getString("tsa.name");
		if (tsaKey != null && !tsaKey.equals(name)) {
			throw new GeneralSecurityException("No se conoce la TSA " + tsaKey + ".");
		}
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(FirmaServer.tsaKey(),
				FirmaServer.tsaCertificate(), TSPAlgorithms.SHA256, FirmaServer.settings().getString("tsa.policy"));
		generator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(FirmaServer.tsaCertificate()))));
		return generator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256,
				digest("SHA-256", data)), BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(), "BC");
	}

}
