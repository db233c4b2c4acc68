/*
 * Checks certificate revocation against a CRL downloaded from a configured URL. verify fetches the
 * CRL on every call, checks its signature with the issuer's public key and its validity window
 * against the current clock, then looks up the target's serial number. The date-based verify adds
 * a second download to read the revocation date. setUrl must run before getCRL, getName or verify,
 * because they reject a null or empty URL. OCSP is not offered.
 */
package es.mirara.firma.revocation.interfaces;

import es.mirara.firma.revocation.common.CertState;
import es.mirara.firma.revocation.common.RevocationInterface;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPResp;

public class CRLRevocationInterface implements RevocationInterface {

    private static Logger LOG = Logger.getLogger(CRLRevocationInterface.class);

    private String url;

    /**
     * Opens a fresh connection and parses the response as an X.509 CRL, with no caching, so each
     * call costs a network round trip.
     */
    public X509CRL getCRL() throws IOException, CRLException {
        Validate.notEmpty(url);
        InputStream stream;
        try {
            URL tmp = new URL(url);
            URLConnection urlCon = tmp.openConnection();
            stream = urlCon.getInputStream();
        } catch(Exception e) {
            String msg = "Error al obtener la CRL a traves de la ";
            msg += "conexion " + url + ".";
            //Unificamos la excepcion
            throw new IOException(msg + e.getMessage());
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509CRL crl = (X509CRL) cf.generateCRL(stream);
            return crl;
        } catch(Exception e) {
            String msg = "Se produjo un error al recuperar la CRL ";
            msg += "desde la conexion " + url + ".";
            throw new CRLException(msg, e);
        } finally {
            stream.close();
        }
    }


    public void init() {

    }

    public String getName() {
        Validate.notEmpty(url);
        return "CRL " + url;
    }

    public OCSPResp getOcsp(X509Certificate target, X509Certificate parent)
            throws OCSPException, ConnectException, CertificateException {
        String msg = "Esta interfaz no soporta OCSP.";
        throw new UnsupportedOperationException(msg);
    }

    public boolean supportCRL() {
        return true;
    }

    public boolean supportOcsp() {
        return false;
    }

    public CertState verify(X509Certificate target, X509Certificate parent)
            throws OCSPException, CertificateException,
                CRLException, IOException {
        Validate.notNull(target);
        LOG.debug("CRL. Verificando " + target.getSubjectDN() + ".");
        X509CRL crl = getCRL();
        verifyCrlSignature(crl, parent);
        Date nextUpdate = crl.getNextUpdate();
        Date currentUpdate = crl.getThisUpdate();
        Date now = Calendar.getInstance().getTime();
        // The CRL is used only inside its window from thisUpdate to nextUpdate. A CRL stamped an
        // hour ahead of this server's clock, or one past its next update, ends the check with a
        // CRLException instead of a state.
        if(now.before(currentUpdate)) {
            String err = "No se puede verificar la validez del ";
            err += "certificado. El periodo de validez de la CRL obtenida ";
            err += "comienza en " + currentUpdate + ".";
            throw new CRLException(err);
        }
        if(now.after(nextUpdate)) {
            String err = "No se puede verificar la validez del ";
            err += "certificado. El periodo de validez de la CRL obtenida ";
            err += "finaliza en " + nextUpdate + ".";
            throw new CRLException(err);
        }
        BigInteger serialNumber = target.getSerialNumber();
        X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);
        // No entry for the serial means OK, so this method returns only OK or REVOKED, or throws.
        if (entry == null) {
            return CertState.OK;
        }
        String msg = "El certificado con numero de serie ";
        msg += serialNumber + " ha sido revocado en la fecha ";
        msg += entry.getRevocationDate() + ".";
        LOG.warn(msg);
        return CertState.REVOKED;
    }

    private void verifyCrlSignature(X509CRL crl, X509Certificate parent)
            throws CRLException {
        // Without the issuer the signature cannot be checked, so a null parent fails here before
        // any serial lookup.
        if (parent == null) {
            throw new CRLException("No se dispone del certificado emisor "
                    + "para verificar la firma de la CRL " + url + ".");
        }
        try {
            crl.verify(parent.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new CRLException("La firma de la CRL obtenida desde "
                    + url + " no es valida.", e);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CertState verify(
            X509Certificate target, X509Certificate parent, Date dateRef)
            throws OCSPException, ConnectException,
            CertificateException, CRLException, IOException {
        // Example: a certificate revoked ten days after dateRef returns OK, while one revoked
        // before dateRef stays REVOKED. The revocation date is read from a second download of the
        // CRL.
        CertState state = verify(target, parent);
        // Revocado despues de la fecha de referencia: en esa fecha era valido.
        if (state == CertState.REVOKED && getCRL().getRevokedCertificate(
                target.getSerialNumber()).getRevocationDate().after(dateRef)) {
            return CertState.OK;
        }
        return state;
    }

}
