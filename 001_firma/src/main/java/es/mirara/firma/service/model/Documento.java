/*
 * Serializable holder for a document's id, description and signature string, set and read through
 * plain accessors with no validation.
 */
package es.mirara.firma.service.model;

import java.io.Serializable;

public class Documento implements Serializable{

	private static final long serialVersionUID = 1L;

	private Long idDocumento;
	private String desc;
	private String firma;
	public Long getIdDocumento() {
		return idDocumento;
	}
	public void setIdDocumento(Long idDocumento) {
		this.idDocumento = idDocumento;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getFirma() {
		return firma;
	}
	public void setFirma(String firma) {
		this.firma = firma;
	}
	
	
	
}
