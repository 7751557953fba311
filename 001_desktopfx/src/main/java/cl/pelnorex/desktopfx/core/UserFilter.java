package cl.pelnorex.desktopfx.core;

/** Define un filtro para determinar si un usuario particular debe ser ingresado. */
public interface UserFilter {
    
    /** Determina si un usuario debe ser o no ingresado.
     *
     * @param user Usuario a revisar
     * @return
     *  verdadero si y s&oacute;lo si el usuario debe ser ingresado, falso en otro caso
     * @throws Exception
     *  Si ocurre un error durante el proceso */
    public abstract boolean matchUser(DesktopUser user) throws Exception;
    
}
