/*
 * Serializable record of one operation: its id, the id of the document it concerns, its start and
 * end times, a result description, an application and an operation code. Every field is set and
 * read through plain accessors with no validation.
 */
package es.mirara.firma.service.model;

import java.io.Serializable;
import java.util.Date;

public class Operacion implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long idDocumento;
	/**
	 * The Date fields are stored by reference, so a getter returns the same mutable instance its
	 * setter received, and later changes to that Date show here.
	 */
	private Date inicioOperacion;
	private Date finOperacion;
	private String dsResultado;
	private String aplicacion;
	private String codOperacion;
	
	
	public Long getId() {
		return id;
	}
	/**
	 * The parameter is named idOperacion, but it sets the field id.
	 */
	public void setId(Long idOperacion) {
		this.id = idOperacion;
	}
	public Long getIdDocumento() {
		return idDocumento;
	}
	public void setIdDocumento(Long idDocumento) {
		this.idDocumento = idDocumento;
	}
	public Date getInicioOperacion() {
		return inicioOperacion;
	}
	public void setInicioOperacion(Date inicioOperacion) {
		this.inicioOperacion = inicioOperacion;
	}
	public Date getFinOperacion() {
		return finOperacion;
	}
	public void setFinOperacion(Date finOperacion) {
		this.finOperacion = finOperacion;
	}
	public String getDsResultado() {
		return dsResultado;
	}
	public void setDsResultado(String dsResultado) {
		this.dsResultado = dsResultado;
	}
	public String getAplicacion() {
		return aplicacion;
	}
	public void setAplicacion(String aplicacion) {
		this.aplicacion = aplicacion;
	}
	public String getCodOperacion() {
		return codOperacion;
	}
	public void setCodOperacion(String codOperacion) {
		this.codOperacion = codOperacion;
	}
	
	
}
