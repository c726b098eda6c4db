/*
 * Tests Comprobante and ComprobanteBak end to end with throwaway certificates made by openssl: a
 * factura.xml is built and sealed, its cadena original is checked piece by piece and its seal is
 * verified, and each failure path must throw with an exact message. The helper fills emisor,
 * receptor, conceptos and impuestos from pipe-separated strings, and each test then calls
 * construyeComprobante with the header fields. The sat certificate carries the SAT RFC as
 * x500UniqueIdentifier and is accepted, while otro lacks it and is refused. Files hidden from the
 * working directory are restored in finally blocks.
 */
package mx.com.fenvanex.comprobantes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import mx.com.fenvanex.Pruebas;
import mx.com.fenvanex.err.ComprobanteArchRefException;
import mx.com.fenvanex.err.ComprobanteException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComprobanteTest {

	private static String dir;

	// Certificados de prueba (DER) y su llave (PKCS#8 DER cifrada), hechos con openssl al correr,
	// en una carpeta con un espacio en el nombre
	@BeforeClass
	public static void creaCertificados() throws Exception {
		dir = Files.createTempDirectory("cfd prueba").toString();
		creaCertificado("sat", "/CN=Prueba/x500UniqueIdentifier=SAT970701NN3");
		creaCertificado("otro", "/CN=Prueba");
	}

	private static void creaCertificado(String nombre, String sujeto) throws Exception {
		String base = dir + "/" + nombre;
		// The key is written unencrypted first and then converted to PKCS#8 DER under a password,
		// which is the form estableceDirPrivada is given.
		Pruebas.ejecuta("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", base + ".pem",
				"-subj", sujeto, "-days", "30", "-outform", "DER", "-out", base + ".cer");
		Pruebas.ejecuta("openssl", "pkcs8", "-topk8", "-in", base + ".pem", "-outform", "DER",
				"-passout", "pass:secret", "-out", base + ".key");
	}

	private Comprobante comprobante(String certificado) {
		Comprobante cfd = new Comprobante();
		cfd.estableceDirCertificado(dir + "/" + certificado + ".cer");
		cfd.estableceDirPrivada(dir + "/" + certificado + ".key", "secret");
		cfd.creaEmisor("Fenvanex SA|FEN080101AB1|Reforma|06600|Juarez|DF|Cuauhtemoc|100|2|Mexico");
		cfd.creaReceptor("Cliente SA|CLI-900101-XY2|Insurgentes|03100|Del Valle|DF|Benito Juarez|20||Mexico");
		cfd.creaConceptos("2|Licencia|2000.00|1000.00|1|Soporte|500.00|500.00");
		cfd.creaImpuestos("375.00|IVA", "");
		return cfd;
	}

	@Test
	public void construyeSellaYValida() throws Exception {
		Comprobante cfd = comprobante("sat");
		// The cadena original takes the sixth and seventh fields first, then the second field (7),
		// the date, and the third and fourth fields. The fifth field, ignorado, does not appear in
		// it.
		cfd.construyeComprobante("2008-03-14T16:15:00|7|12345|00001|ignorado|2.0|A", "factura.xml");
		assertTrue(cfd.strCadOrig.startsWith("||2.0|A|7|2008-03-14T16:15:00|12345|00001|Fenvanex SA|FEN080101AB1|"));
		// The receptor RFC, given as CLI-900101-XY2, appears without its dashes.
		assertTrue(cfd.strCadOrig.contains("|CLI900101XY2|"));
		assertTrue(cfd.strCadOrig.endsWith("|Soporte|500.00|500.00|375.00|IVA||"));
		assertTrue(cfd.recuperaSello().length() > 100);
		// Sealing leaves no PEM copy of the key beside the certificate.
		assertFalse(new File(dir + "/sat.key.pem").exists());
		assertTrue(cfd.validaComprobante().startsWith("Verified OK"));
	}

	@Test
	public void claveErroneaNoDejaSelloVacio() throws Exception {
		Comprobante cfd = comprobante("sat");
		// The wrong password overrides the one set by the helper. Sealing must fail without
		// leaving co.txt in the working directory, and the seal must come back empty.
		cfd.estableceDirPrivada(dir + "/sat.key", "mala");
		esperaError(cfd, "2008-03-14T16:15:00|7|12345|00001||2.0|A", "No se pudo generar el sello");
		assertFalse(new File("co.txt").exists());
		assertEquals("", cfd.recuperaSello());
	}

	// El comprobante anterior (6 campos), con el idioma del sistema en espanol
	@Test
	public void respaldoSellaYRechazaCamposErroneos() throws Exception {
		Locale idioma = Locale.getDefault();
		Locale.setDefault(new Locale("es", "MX"));
		try {
			// ComprobanteBak expects six header fields, with no serie, and rejects three.
			esperaErrorRespaldo("secret", "2008-03-14T16:15:00|7|12345", "Numero de campos erroneo.");
			respaldo("secret").construyeComprobante("2008-03-14T16:15:00|7|12345|00001||2.0", "factura.xml");
			assertFalse(new File(dir + "/sat.key.pem").exists());
			// A fresh Comprobante validates the factura.xml written just above by ComprobanteBak.
			assertTrue(comprobante("sat").validaComprobante().startsWith("Verified OK"));
			esperaErrorRespaldo("mala", "2008-03-14T16:15:00|7|12345|00001||2.0", "No se pudo generar el sello");
		} finally {
			Locale.setDefault(idioma);
		}
	}

	private ComprobanteBak respaldo(String clave) {
		ComprobanteBak bak = new ComprobanteBak();
		bak.estableceDirCertificado(dir + "/sat.cer");
		bak.estableceDirPrivada(dir + "/sat.key", clave);
		bak.creaEmisor("Fenvanex SA|FEN080101AB1|Reforma|06600|Juarez|DF|Cuauhtemoc|100|2|Mexico");
		bak.creaReceptor("Cliente SA|CLI900101XY2|Insurgentes|03100|Del Valle|DF|Benito Juarez|20||Mexico");
		bak.creaConceptos("2|Licencia|2000.00|1000.00");
		bak.creaImpuestos("375.00|IVA", "");
		return bak;
	}

	private void esperaErrorRespaldo(String clave, String datos, String mensaje) throws Exception {
		try {
			respaldo(clave).construyeComprobante(datos, "factura.xml");
			fail(mensaje);
		} catch (ComprobanteException e) {
			assertEquals(mensaje, e.getMessage());
		}
	}

	@Test
	public void serieVaciaAlFinal() throws Exception {
		Comprobante cfd = comprobante("sat");
		// An empty seventh field leaves no serie in the cadena, which goes straight from 2.0 to
		// the 8 of the second field, and no serie attribute in the XML.
		cfd.construyeComprobante("2008-03-14T16:15:00|8|12345|00001||2.0|", "factura.xml");
		assertTrue(cfd.strCadOrig.startsWith("||2.0|8|"));
		assertFalse(new String(Files.readAllBytes(new File("factura.xml").toPath()), "UTF-8").contains("serie="));
		assertTrue(cfd.validaComprobante().startsWith("Verified OK"));
	}

	@Test
	public void rechazaCamposErroneosYPartesFaltantes() throws Exception {
		Comprobante cfd = comprobante("sat");
		// Too few fields make the crea methods return null instead of throwing, and the null
		// emisor replaces the good one set by the helper.
		assertNull(cfd.creaConceptos("2|Licencia|2000.00"));
		assertNull(cfd.creaEmisor("Fenvanex SA|FEN080101AB1"));
		// The field count is checked before the emisor, since six fields give this message even
		// though the emisor is already null.
		esperaError(cfd, "2008-03-14T16:15:00|7|12345|00001||2.0", "Numero de campos erroneo.");
		esperaError(cfd, "2008-03-14T16:15:00|7|12345|00001||2.0|A", "Emisor nulo");
		cfd = comprobante("sat");
		assertNull(cfd.creaReceptor("Cliente SA|CLI900101XY2|Insurgentes"));
		esperaError(cfd, "2008-03-14T16:15:00|7|12345|00001||2.0|A", "Receptor nulo");
		// The certificate without the SAT identifier is refused with this message, which starts
		// with an exclamation mark.
		esperaError(comprobante("otro"), "2008-03-14T16:15:00|7|12345|00001||2.0|A",
				"!El certificado no fue proporcionado por SAT");
	}

	private void esperaError(Comprobante cfd, String datos, String mensaje) throws Exception {
		try {
			cfd.construyeComprobante(datos, "factura.xml");
			fail(mensaje);
		} catch (ComprobanteException e) {
			assertEquals(mensaje, e.getMessage());
		}
	}

	@Test
	public void nombraLosArchivosFaltantes() throws Exception {
		Pruebas.oculta("sello.xsl");
		Pruebas.oculta("zlib1.dll");
		try {
			new Comprobante().validaLibrerias();
			fail("faltan archivos");
		} catch (ComprobanteArchRefException e) {
			// Both hidden files are named, each in brackets on its own line, with sello.xsl before
			// zlib1.dll.
			assertEquals("Faltan los siguientes archivos:\n[sello.xsl]\n[zlib1.dll]\n", e.getMessage());
		} finally {
			Pruebas.restaura("sello.xsl");
			Pruebas.restaura("zlib1.dll");
		}
	}
}
