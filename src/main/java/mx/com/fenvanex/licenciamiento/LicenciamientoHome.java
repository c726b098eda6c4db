/*
 * Declares no members, so implementing it imposes no methods.
 */
package mx.com.fenvanex.licenciamiento;

public interface LicenciamientoHome  {
}
