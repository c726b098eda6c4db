/*
 * Subtype of LicenciamientoException, so any catch of that base type also handles it; message
 * optional.
 */
package mx.com.fenvanex.err;

public class LicenciamientoArchRefException  extends LicenciamientoException{
	private static final long serialVersionUID = 1L;

	public LicenciamientoArchRefException() {
		super();
	}

	public LicenciamientoArchRefException(String msg) {
		super(msg);
	}

}
