/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.types;

public class UDN {
    public final org.jupnp.model.types.UDN udn;

    public UDN(String identifierString) {
        udn = new org.jupnp.model.types.UDN(identifierString);
    }

    /** "uuid:" and the identifier. */
    @Override
    public String toString() {
        return udn.toString();
    }
}
