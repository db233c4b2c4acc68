/*
 * Holds the outcome of validating one signature as a plain mutable bean: an identifier, a validity
 * flag, certificate subject, issuer and expiry, the signing time and a message. Dates are kept as
 * strings, so nothing here parses or formats them; their form is whatever the caller sets.
 */
package es.mirara.firma.bean;

public class BXadesValidacionFirma {

	private String idSignature;
	/**
	 * Defaults to false until set, so a bean that is never filled in reports an invalid signature.
	 */
	private boolean validSignature;
	private String certSubject;
	private String certIssuer;
	private String certNotAfter;
	private String signingTime;
	private String validationMessage;

	public String getIdSignature() {
		return idSignature;
	}

	public void setIdSignature(String idSignature) {
		this.idSignature = idSignature;
	}

	public boolean isValidSignature() {
		return validSignature;
	}

	public void setValidSignature(boolean validSignature) {
		this.validSignature = validSignature;
	}

	public String getCertSubject() {
		return certSubject;
	}

	public void setCertSubject(String certSubject) {
		this.certSubject = certSubject;
	}

	public String getCertIssuer() {
		return certIssuer;
	}

	public void setCertIssuer(String certIssuer) {
		this.certIssuer = certIssuer;
	}

	public String getCertNotAfter() {
		return certNotAfter;
	}

	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}

	public String getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(String signingTime) {
		this.signingTime = signingTime;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

	public void setValidationMessage(String validationMessage) {
		this.validationMessage = validationMessage;
	}

}
