package mx.com.fenvanex.err;

/**
 * Clase que define una excepcion al no encontrar referencia a 
 * un archivo del sistema, se ha creado para tener un manejo mas claro
 * de errores.
 *
 */
public class ComprobanteArchRefException extends ComprobanteException {
	private static final long serialVersionUID = 1L;

	public ComprobanteArchRefException() {
		super();
	}

	public ComprobanteArchRefException(String msg) {
		super(msg);
	}

}
