/*
 * Runs Patrones.main end to end over a report written to ssreport_coto.txt in the working
 * directory, then checks the ssPB rows it commits. Each report block opens with the object name
 * between asterisks, then a User, Date and Time line, then Change, Ins and Del lines. Every test
 * user starts with "prueba", so those rows are deleted and committed before each run to keep
 * counts exact.
 */
package mx.com.fenvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.Locale;

import org.junit.Test;

public class PatronesTest {

	// Corre el programa sobre el reporte dado, con el idioma del sistema en espanol
	private Conexion corre(String reporte) throws Exception {
		Conexion cn = Pruebas.conecta();
		cn.consulta("DELETE FROM ssPB WHERE usuario LIKE 'prueba%'", false);
		cn.commit();
		FileWriter fw = new FileWriter("ssreport_coto.txt");
		fw.write(reporte);
		fw.close();

		System.setProperty("servidor", "127.0.0.1");
		Locale idioma = Locale.getDefault();
		Locale.setDefault(new Locale("es", "MX"));
		try {
			Patrones.main(new String[0]);
		} finally {
			Locale.setDefault(idioma);
		}
		return cn;
	}

	@Test
	public void mainEscribeUnRenglonPorObjetoConCambiosIncluidoElUltimo() throws Exception {
		// Each Ins, Del or Change line counts once, whatever its number, so w_clientes gets 2
		// inserted, 1 deleted and 1 changed. d_sin_cambios has no such lines and gets no row at
		// all. n_util is last in the file with no blank line after it, and it is still written.
		// Time 4:15p is stored as 16:15, and the Date field is read day first.
		Conexion cn = corre("*****  w_clientes.srw  *****\nVersion 3\n"
				+ "User: pruebaA      Date: 14/03/08   Time:  4:15p\n"
				+ "Change: 12\nIns: 20\nIns: 25\nDel: 30\n\n"
				+ "*****  d_sin_cambios.srd  *****\n"
				+ "User: pruebaB      Date: 15/03/08   Time: 10:05a\n\n"
				+ "*****  n_util.sru  *****\n"
				+ "User: pruebaC      Date: 16/03/08   Time: 12:30p\nDel: 3\n");

		ResultSet rs = cn.consulta("SELECT TRIM(objeto), usuario, fecha, insertadas, borradas, cambiadas "
				+ "FROM ssPB WHERE usuario LIKE 'prueba%' ORDER BY fecha", true);
		assertTrue(rs.next());
		assertEquals("w_clientes.srw", rs.getString(1));
		assertEquals("pruebaA", rs.getString(2));
		assertEquals("2008-03-14 16:15:00.0", rs.getTimestamp(3).toString());
		assertEquals(2, rs.getInt(4));
		assertEquals(1, rs.getInt(5));
		assertEquals(1, rs.getInt(6));
		assertTrue(rs.next());
		assertEquals("n_util.sru", rs.getString(1));
		assertEquals("pruebaC", rs.getString(2));
		assertEquals("2008-03-16 12:30:00.0", rs.getTimestamp(3).toString());
		assertEquals(1, rs.getInt(5));
		assertFalse(rs.next());
		cn.libera(rs);
	}

	@Test
	public void unaInsercionFallidaNoConfirmaLasDemas() throws Exception {
		Conexion cn = corre("*****  w_clientes.srw  *****\n"
				+ "User: pruebaConUnNombreDeUsuarioMasLargoQueLaColumnaDeLaTabla      Date: 14/03/08   Time:  4:15p\n"
				+ "Ins: 20\n\n"
				+ "*****  n_util.sru  *****\n"
				+ "User: pruebaC      Date: 16/03/08   Time: 12:30p\nDel: 3\n");

		ResultSet rs = cn.consulta("SELECT COUNT(*) FROM ssPB WHERE usuario LIKE 'prueba%'", true);
		assertTrue(rs.next());
		// The overlong user name makes the first insert fail. A count of zero shows that the valid
		// n_util row was not committed either.
		assertEquals(0, rs.getInt(1));
		cn.libera(rs);
	}
}
