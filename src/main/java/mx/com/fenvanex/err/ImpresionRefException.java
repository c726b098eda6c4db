package mx.com.fenvanex.err;

/**
 * Clase que define una excepcion al no encontrar referencia a 
 * un archivo del sistema, se ha creado para tener un manejo mas claro
 * de errores.
 *
 */
public class ImpresionRefException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ImpresionRefException() {
		super();
	}

	public ImpresionRefException(String s) {
		super(s);
	}
}
