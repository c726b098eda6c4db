/*
 * Empty interface with no methods, so implementing it adds only a type.
 */
package mx.com.fenvanex;

public interface ConexionHome {
}
