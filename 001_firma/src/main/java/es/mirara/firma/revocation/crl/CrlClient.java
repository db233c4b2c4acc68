package es.mirara.firma.revocation.crl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CrlClient {

    /**
     * Downloads and parses a CRL from the URL with the standard X.509 factory; the stream is closed
     * afterwards.
     */
    public CRL getCRL(URL url) throws IOException,
            CRLException, CertificateException {
        URLConnection con = url.openConnection();
        InputStream stream = con.getInputStream();
        try {
            CRL c = CertificateFactory.getInstance("X.509").generateCRL(stream);
            return c;
        } finally {
            stream.close();
        }
    }

}
