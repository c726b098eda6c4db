/*
 * Interface requiring one no-argument method that may throw any exception.
 */
package mx.com.fenvanex;

public interface Referencias {

	public void validaLibrerias() throws Exception;
	
}
