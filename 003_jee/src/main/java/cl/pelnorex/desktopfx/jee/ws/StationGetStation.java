/*
 * Serializable JAXB bean describing one station with eight string properties, bound as root
 * element stationGetStation. Every field, direccionIp and habilitado included, is a plain String,
 * so no parsing or validation happens here.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "stationGetStation")
@XmlType(name = "StationGetStation")
public class StationGetStation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nombre;

    private String familia;

    private String serieterm;

    /**
     * Held as text; no address parsing or checking is done, so any string passes through.
     */
    private String direccionIp;

    private String nombreUsuario;

    private String ubicacion;

    private String tipo;

    /**
     * A String rather than a boolean, so whatever value the sender puts here passes through
     * unchanged.
     */
    private String habilitado;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getFamilia() {
        return familia;
    }

    public void setFamilia(String familia) {
        this.familia = familia;
    }

    public String getSerieterm() {
        return serieterm;
    }

    public void setSerieterm(String serieterm) {
        this.serieterm = serieterm;
    }

    public String getDireccionIp() {
        return direccionIp;
    }

    public void setDireccionIp(String direccionIp) {
        this.direccionIp = direccionIp;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public void setNombreUsuario(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getHabilitado() {
        return habilitado;
    }

    /**
     * Accepts null or any text.
     */
    public void setHabilitado(String habilitado) {
        this.habilitado = habilitado;
    }

}
