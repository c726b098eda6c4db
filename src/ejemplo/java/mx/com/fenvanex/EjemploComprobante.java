package mx.com.fenvanex;

import mx.com.fenvanex.comprobantes.Comprobante;

/*
 * Ejemplo de uso de la libreria: construye, sella y verifica factura.xml en la carpeta actual.
 * Argumentos: certificado (DER) | llave privada (PKCS#8 DER cifrada) | password de la llave
 */
public class EjemploComprobante {

	public static void main(String[] args) throws Exception {
		Comprobante cfd = new Comprobante();
		cfd.estableceDirCertificado(args[0]);
		cfd.estableceDirPrivada(args[1], args[2]);
		cfd.creaEmisor("Fenvanex SA de CV|FEN080101AB1|Reforma|06600|Juarez|DF|Cuauhtemoc|100|2|Mexico");
		cfd.creaReceptor("Cliente SA|CLI-900101-XY2|Insurgentes|03100|Del Valle|DF|Benito Juarez|20||Mexico");
		cfd.creaConceptos("2|Licencia anual|2000.00|1000.00|1|Soporte|500.00|500.00");
		cfd.creaImpuestos("375.00|IVA", "");
		cfd.construyeComprobante("2008-03-14T16:15:00|1|12345|00001000000000000001||2.0|A", "factura.xml");
		System.out.println("recuperaSello: " + cfd.recuperaSello());
		System.out.println("Cadena original: " + cfd.strCadOrig);
		System.out.println("Verificacion: " + cfd.validaComprobante());
	}
}
