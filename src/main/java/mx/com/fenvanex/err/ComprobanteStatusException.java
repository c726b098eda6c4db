/*
 * Checked exception with an optional message; it extends Exception directly, outside the
 * LicenciamientoException hierarchy.
 */
package mx.com.fenvanex.err;

public class ComprobanteStatusException  extends Exception{
	private static final long serialVersionUID = 1L;

	public ComprobanteStatusException() {
		super();
	}

	public ComprobanteStatusException(String msg) {
		super(msg);
	}
}
