/*
 * Adds response caching to the HTTP OCSP source by overriding initOcspClient, which the parent's
 * init calls, to build an OcspHttpCacheClient with the expiry and the maximum cache size. These
 * setters parse strings, so a non-numeric value throws NumberFormatException. Values that are
 * never set reach the client as null.
 */
package es.mirara.firma.revocation.interfaces;

import es.mirara.firma.revocation.ocsp.OcspHttpCacheClient;

import java.net.MalformedURLException;

/**
 * Interfaz de revocacion OCSP por HTTP con cache de respuestas.
 */
public class OcspHttpCacheRevocationInterface extends OcspHttpRevocationInterface {

    protected Long expiresSec;

    protected Integer maxCacheSize;

    @Override
    protected void initOcspClient() {
        OcspHttpCacheClient ocspClient = new OcspHttpCacheClient();
        ocspClient.setExpiresSec(expiresSec);
        ocspClient.setMaxCacheSize(maxCacheSize);
        try {
            ocspClient.setOcspServer(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        this.client = ocspClient;
    }

    public void setExpiresSec(String expiresSec) {
        this.expiresSec = Long.parseLong(expiresSec);
    }

    public void setMaxCacheSize(String maxCacheSize) {
        this.maxCacheSize = Integer.parseInt(maxCacheSize);
    }

}
