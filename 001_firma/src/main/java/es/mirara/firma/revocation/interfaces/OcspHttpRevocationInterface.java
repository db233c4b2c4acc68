/*
 * Checks revocation by building an OCSP request, sending it over HTTP and validating the reply.
 * init sets up three collaborators in order: a request generator (signing when a keystore file and
 * password are set), the HTTP client bound to the URL, and the validator. The setters must run
 * before init, and verify and getOcsp need init first because they use these collaborators.
 * Subclasses change the client by overriding initOcspClient, and CRLs are not offered.
 */
package es.mirara.firma.revocation.interfaces;

import es.mirara.firma.revocation.common.CertState;
import es.mirara.firma.revocation.common.RevocationInterface;
import es.mirara.firma.revocation.ocsp.OcspHttpClient;
import es.mirara.firma.revocation.ocsp.OcspRequestGenerator;
import es.mirara.firma.revocation.ocsp.OcspValidator;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

/**
 * Interfaz de revocacion que consulta un servidor OCSP por HTTP.
 */
public class OcspHttpRevocationInterface implements RevocationInterface {

    /**
     * Set by init, or by a subclass's initOcspClient, and shared by verify and getOcsp.
     */
    protected OcspHttpClient client;
    protected OcspRequestGenerator requestGenerator;
    protected OcspValidator validator;

    protected String url;
    /**
     * Keystore settings read only by initRequestGenerator. File and password together switch on
     * signed requests, and the type must then be set as well.
     */
    protected String keystoreFile;
    protected String keystorePass;
    protected String keystoreType;
    protected String keystoreProv;

    public void init() {
        initRequestGenerator();
        initOcspClient();
        this.validator  = new OcspValidator();
    }

    protected void initRequestGenerator() {
        if ((this.keystoreFile != null) && (this.keystorePass != null)) {
            //Disponemos de clave privada para firmar...
            char[] pwd = this.keystorePass.toCharArray();
            X509Certificate cert;
            PrivateKey key;
            try {
                KeyStore store;
                // A provider name selects that provider's keystore implementation; without it the
                // default lookup for the type is used.
                if (this.keystoreProv != null) {
                    store = KeyStore.getInstance(keystoreType, keystoreProv);
                } else {
                    store = KeyStore.getInstance(keystoreType);
                }
                // The stream is closed even when load fails, for example on a wrong password.
                FileInputStream in = new FileInputStream(keystoreFile);
                try {
                    store.load(in, pwd);
                } finally {
                    in.close();
                }
                // Only the first alias is read, so a keystore with several entries signs with
                // whichever one its enumeration yields first, and an empty keystore makes
                // nextElement throw NoSuchElementException.
                String alias = store.aliases().nextElement();
                cert = (X509Certificate) store.getCertificate(alias);
                key = (PrivateKey) store.getKey(alias, pwd);
            } catch (KeyStoreException e) {
                throw new RuntimeException(e);
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (UnrecoverableKeyException e) {
                throw new RuntimeException(e);
            }
            this.requestGenerator = new OcspRequestGenerator(cert, key);
        } else {
            //Sin clave privada (OCSP UNSIGNED...)
            this.requestGenerator = new OcspRequestGenerator();
        }
    }

    /**
     * Overridden by the cache subclass; a malformed URL turns into an IllegalArgumentException
     * during init.
     */
    protected void initOcspClient() {
        this.client = new OcspHttpClient();
        try {
            this.client.setOcspServer(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public void setKeystorePass(String keystorePass) {
        this.keystorePass = keystorePass;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public void setKeystoreProv(String keystoreProv) {
        this.keystoreProv = keystoreProv;
    }

    public CertState verify(X509Certificate target, X509Certificate parent)
            throws CertificateException, OCSPException, ConnectException  {
        // Builds the request for target with its issuer, sends it and checks the response against
        // target and its issuer.
        OCSPReq req = this.requestGenerator.generateOcspRequest(target, parent);
        OCSPResp resp = this.client.sendReceiveRequest(req);
        return this.validator.validateOcsp(resp, target, parent);
    }

    public String getName() {
        return "Ocsp " + this.url;
    }

    /**
     * Always throws, matching supportCRL returning false.
     */
    public X509CRL getCRL() {
        throw new RuntimeException("Invalid method");
    }

    /**
     * Returns the raw OCSP reply without validating it, for callers that keep or inspect the
     * response itself.
     */
    public OCSPResp getOcsp(X509Certificate target, X509Certificate parent)
            throws OCSPException, ConnectException, CertificateException  {
        OCSPReq req = this.requestGenerator.generateOcspRequest(target, parent);
        return this.client.sendReceiveRequest(req);
    }

    public boolean supportCRL() {
        return false;
    }

    public boolean supportOcsp() {
        return true;
    }

    public CertState verify(
            X509Certificate target, X509Certificate parent, Date dateRef)
            throws OCSPException, ConnectException,
            CertificateException, CRLException, IOException {
        // Fetches the reply once and reuses it for both validation and the revocation-time lookup.
        OCSPResp resp = getOcsp(target, parent);
        CertState state = this.validator.validateOcsp(resp, target, parent);
        if (state == CertState.REVOKED) {
            // Revocado despues de la fecha de referencia: en esa fecha era valido.
            BasicOCSPResp basicResp = (BasicOCSPResp) resp.getResponseObject();
            // Only a single response whose serial matches the target counts. For that serial, a
            // revocation ten days after dateRef gives OK, while one before dateRef keeps REVOKED.
            for (SingleResp single : basicResp.getResponses()) {
                if (target.getSerialNumber().equals(single.getCertID().getSerialNumber())
                        && ((RevokedStatus) single.getCertStatus()).getRevocationTime().after(dateRef)) {
                    return CertState.OK;
                }
            }
        }
        return state;
    }


}
