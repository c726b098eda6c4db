/*
 * Checked base exception for the licensing errors, which callers must declare or catch.
 */
package mx.com.fenvanex.err;

public class LicenciamientoException extends Exception{
	private static final long serialVersionUID = 1L;

	public LicenciamientoException() {
		super();
	}

	public LicenciamientoException(String msg) {
		super(msg);
	}

}
