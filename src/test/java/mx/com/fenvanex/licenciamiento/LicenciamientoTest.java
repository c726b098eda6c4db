/*
 * Tests Licenciamiento on license INI files with a throwaway RSA pair: sealing, the 20-character
 * code, completing the seal and verifying it, plus the errors for a missing private key or a
 * missing cygwin1.dll, and plain reading of INI values. The first test keeps a fixed order,
 * selloINI then generaCodigoINI then completaSelloINI, before validaINI reports the result as
 * text.
 */
package mx.com.fenvanex.licenciamiento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import mx.com.fenvanex.Pruebas;
import mx.com.fenvanex.err.LicenciamientoArchRefException;
import mx.com.fenvanex.err.LicenciamientoException;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicenciamientoTest {

	private static String dir;

	// Par de llaves desechable: privada PKCS#8 DER cifrada con "secret", publica PEM
	@BeforeClass
	public static void creaLlaves() throws Exception {
		dir = Files.createTempDirectory("lic").toString();
		Pruebas.ejecuta("openssl", "genrsa", "-out", dir + "/par.pem", "2048");
		Pruebas.ejecuta("openssl", "pkcs8", "-topk8", "-in", dir + "/par.pem", "-outform", "DER",
				"-passout", "pass:secret", "-out", dir + "/priv.key");
		Pruebas.ejecuta("openssl", "rsa", "-in", dir + "/par.pem", "-pubout", "-out", dir + "/pub.pem");
	}

	private String creaINI(String nombre) throws Exception {
		String ini = dir + "/" + nombre;
		FileWriter fw = new FileWriter(ini);
		// Keys carry two-digit prefixes, as does 95hdd, which sealing adds later.
		fw.write("10cliente=Fenvanex\n20usuarios=5\n30vence=2027-12-31\n99sello=pendiente\n");
		fw.close();
		return ini;
	}

	private Licenciamiento licenciamiento() {
		Licenciamiento lic = new Licenciamiento();
		lic.setPrivKeyDir(dir + "/priv.key");
		lic.setPubKeyDir(dir + "/pub.pem");
		return lic;
	}

	@Test
	public void sellaCodificaCompletaYValida() throws Exception {
		String ini = creaINI("licencia.ini");
		Licenciamiento lic = licenciamiento();
		// selloINI returns its first argument, and that value later appears in the file under
		// 95hdd.
		assertEquals("WD-12345", lic.selloINI("WD-12345", ini));
		String codigo = lic.generaCodigoINI("WD-12345", ini);
		assertEquals(20, codigo.length());
		lic.completaSelloINI(codigo, ini);
		assertEquals("Verified OK\n", lic.validaINI(ini));

		Properties p = new Properties();
		p.load(new FileInputStream(ini));
		assertEquals("WD-12345", p.getProperty("95hdd"));
		// Raising 20usuarios from 5 to 50 and rewriting the file through Properties makes
		// validaINI return the failure text, which shows that the seal covers that value.
		p.setProperty("20usuarios", "50");
		FileOutputStream out = new FileOutputStream(ini);
		p.store(out, null);
		out.close();
		assertEquals("Verification failure\n", lic.validaINI(ini));
	}

	@Test
	public void rechazaSinLlaveOSinArchivos() throws Exception {
		String ini = creaINI("sinllave.ini");
		try {
			new Licenciamiento().selloINI("WD-12345", ini);
			fail("sin llave privada");
		} catch (LicenciamientoException e) {
			assertEquals("No se ha especificado una llave privada", e.getMessage());
		}
		Pruebas.oculta("cygwin1.dll");
		try {
			licenciamiento().validaINI(ini);
			fail("falta cygwin1.dll");
		} catch (LicenciamientoArchRefException e) {
			// This message reads Faltan los archivos, unlike the longer wording Comprobante uses
			// for its own missing files.
			assertEquals("Faltan los archivos:\n[cygwin1.dll]\n", e.getMessage());
		} finally {
			Pruebas.restaura("cygwin1.dll");
		}
	}

	@Test
	public void leeElPerfil() throws Exception {
		Licenciamiento lic = new Licenciamiento();
		lic.jLoadProfile(creaINI("perfil.ini"));
		// Values come back as strings, and an absent key yields the default that was passed in.
		assertEquals("5", lic.jProfileString("20usuarios", "0"));
		assertEquals("nada", lic.jProfileString("noExiste", "nada"));
	}
}
