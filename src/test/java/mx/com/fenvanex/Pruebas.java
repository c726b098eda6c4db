package mx.com.fenvanex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

/*
 * Ayudantes de las pruebas: comandos externos, la base de datos y los archivos de la carpeta de trabajo.
 */
public class Pruebas {

	// Ejecuta un comando (openssl) y espera a que termine bien
	public static void ejecuta(String... cmd) throws Exception {
		// Output is discarded so a full pipe cannot block waitFor
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The message is the command line, so a failing command names itself
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
	}

	/**
	 * Static, so the schema is loaded once per JVM for all test classes
	 */
	private static boolean esquema = false;

	// Carga una vez el esquema de src/main/sql y conecta a estadisticosDesarrollo en esta maquina
	public static Conexion conecta() throws Exception {
		Conexion cn = new Conexion();
		if (!esquema) {
			// No database is chosen yet; the script runs before estadisticosDesarrollo is opened
			cn.conectarMySQL("127.0.0.1", "", "root", "");
			String sql = new String(Files.readAllBytes(new File("../../src/main/sql/estadisticos.sql").toPath()), "UTF-8");
			// The script may use ';' only to end statements
			for (String sentencia : sql.split(";")) {
				if (!sentencia.trim().isEmpty()) cn.consulta(sentencia, false);
			}
			esquema = true;
			// New connection, so the returned one is opened on estadisticosDesarrollo
			cn = new Conexion();
		}
		cn.conectarMySQL("127.0.0.1", "estadisticosDesarrollo", "root", "");
		return cn;
	}

	// Quita y devuelve un archivo de la carpeta de trabajo
	public static void oculta(String nombre) {
		// renameTo returns false when the file is missing, and that result is ignored
		new File(nombre).renameTo(new File(nombre + ".oculto"));
	}

	public static void restaura(String nombre) {
		new File(nombre + ".oculto").renameTo(new File(nombre));
	}
}
