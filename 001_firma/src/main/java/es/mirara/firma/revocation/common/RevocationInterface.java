/*
 * Contract for revocation sources that check a certificate against its issuer by CRL, by OCSP or
 * both. supportCRL and supportOcsp tell callers which of getCRL and getOcsp a source can serve,
 * and the shown implementations throw from the one they do not support. The CRL implementation
 * needs only its URL setter, while the OCSP one must have init called before verify or getOcsp.
 */
package es.mirara.firma.revocation.common;

import java.io.IOException;
import java.net.ConnectException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPResp;

public interface RevocationInterface {

    public String getName();
    public boolean supportCRL();
    public boolean supportOcsp();
    public void init();

    public CertState verify(
            X509Certificate target, X509Certificate parent)
            throws OCSPException, ConnectException,
            CertificateException, CRLException, IOException;

    public CertState verify(
            X509Certificate target, X509Certificate parent, Date dateRef)
            throws OCSPException, ConnectException,
            CertificateException, CRLException, IOException;

    public OCSPResp getOcsp(
            X509Certificate target, X509Certificate parent)
            throws OCSPException, ConnectException, CertificateException;

    public X509CRL getCRL() throws IOException, CRLException;

}
