/*
 * Declares an empty public interface with no methods or constants, so implementing it requires
 * nothing.
 */
package mx.com.fenvanex.comprobantes;

public interface ComprobanteBDHome {
}
