package cl.pelnorex.desktopfx.core;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/** Detalla una capacidad perteneciente a un &uacute;nico usuario. */
public final class UserCapacity {
    
    private final ReadOnlyStringProperty code;
    private final ReadOnlyStringProperty name;
    private final ReadOnlyIntegerProperty type;
    private final ReadOnlyStringProperty value;
    
    /**
     * All four values are required and are fixed once built. Callers only get read-only
     * properties, so listeners on them never see a change after construction.
     */
    public UserCapacity(String code, String name, Integer type, String value) {
        if (code == null) throw new NullPointerException("capacity code is null");
        if (name == null) throw new NullPointerException("capacity name is null");
        // Null is checked before the sign test so that a missing type gets this message, not a
        // bare unboxing NullPointerException from the next line.
        if (type == null) throw new NullPointerException("capacity type is null");
        // Zero is accepted. Only values below zero are rejected.
        if (type < 0) throw new IllegalArgumentException("capacity type is negative");
        if (value == null) throw new NullPointerException("capacity value is null");
        this.code = new SimpleStringProperty(this, "code", code);
        this.name = new SimpleStringProperty(this, "name", name);
        this.type = new SimpleIntegerProperty(this, "type", type);
        this.value = new SimpleStringProperty(this, "value", value);
    }
    
    /** C&oacute;digo de la capacidad.
     *
     * @return C&oacute;digo */
    public final ReadOnlyStringProperty codeProperty() {
        return code;
    }
    /** C&oacute;digo de la capacidad.
     *
     * @return C&oacute;digo */
    public final String getCode() {
        return code.get();
    }
    
    /** Nombre asociado a la capacidad.
     *
     * @return Nombre */
    public final ReadOnlyStringProperty nameProperty() {
        return name;
    }
    /** Nombre asociado a la capacidad.
     *
     * @return Nombre */
    public final String getName() {
        return name.get();
    }
    
    /** Tipo asociado a la capacidad.
     *
     * @return Tipo */
    public final ReadOnlyIntegerProperty typeProperty() {
        return type;
    }
    /** Tipo asociado a la capacidad.
     *
     * @return Tipo */
    public final int getType() {
        return type.get();
    }
    
    /** El valor asociado a la capacidad.
     *
     * @return Valor */
    public final ReadOnlyStringProperty valueProperty() {
        return value;
    }
    /** El valor asociado a la capacidad.
     *
     * @return Valor */
    public final String getValue() {
        return value.get();
    }
    
}
