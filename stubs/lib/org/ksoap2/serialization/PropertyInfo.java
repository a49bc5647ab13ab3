// Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo: one named parameter of a SOAP call.
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The type is dropped here, whereas ksoap2 keeps it.
     */
    public void setType(Object type) {
    }
}
