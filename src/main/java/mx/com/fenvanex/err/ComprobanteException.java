package mx.com.fenvanex.err;

/**
 * Clase que define una excepcion general para el componente.
 *
 */
public class ComprobanteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComprobanteException() {
		super();
	}

	public ComprobanteException(String msg) {
		super(msg);
	}

}
