/*
 * Pairs an application name with a password in a mutable bean; the no-argument constructor leaves
 * both null, while the two-argument one sets both in one step.
 */
package es.mirara.firma.bean;

public class Credenciales {

    public Credenciales() {
        super();
    }

    public Credenciales(String aplicacion, String password) {
        super();
        this.aplicacion = aplicacion;
        this.password = password;
    }

    private String aplicacion;
    private String password;

    public void setAplicacion(String aplicacion) {
        this.aplicacion = aplicacion;
    }

    public String getAplicacion() {
        return aplicacion;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

}
