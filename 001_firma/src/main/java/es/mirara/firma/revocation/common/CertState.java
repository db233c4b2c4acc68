/*
 * Possible results of a certificate revocation check, as returned by RevocationInterface.verify.
 */
package es.mirara.firma.revocation.common;

public enum CertState {
    OK, UNKNOWN, REVOKED, ERROR;
}
