/*
 * Checks Conexion against the local MySQL database prepared by Pruebas.conecta: committed rows
 * must be visible from a second connection and rolled-back ones must disappear, an ODBC DSN must
 * reach the same database, and revisaCnxMySql must count a user's open connections. The last test
 * hides mysqladmin.exe in the working directory and restores it in a finally block, so the file is
 * back for later tests even when an assertion fails.
 */
package mx.com.fenvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;

import mx.com.fenvanex.err.LicenciamientoArchRefException;

import org.junit.Test;

public class ConexionTest {

	/**
	 * True when ssPB has at least one row for the object. consulta is given true here, as for
	 * every query in these tests that returns rows, and the result set is handed back to libera
	 * before returning.
	 */
	private boolean existe(Conexion cn, String objeto) throws SQLException {
		ResultSet rs = cn.consulta("SELECT * FROM ssPB WHERE objeto = '" + objeto + "'", true);
		boolean hay = rs.next();
		cn.libera(rs);
		return hay;
	}

	@Test
	public void commitGuardaYRollbackDeshace() throws Exception {
		Conexion cn = Pruebas.conecta();
		Conexion otra = Pruebas.conecta();
		cn.consulta("DELETE FROM ssPB WHERE usuario = 'pruebaCnx'", false);
		cn.consulta("INSERT INTO ssPB VALUES('guardado.srw', 'pruebaCnx', '2008/03/14 16:15', 1, 2, 3)", false);
		cn.commit();
		assertTrue(existe(otra, "guardado.srw"));
		otra.commit();

		cn.consulta("INSERT INTO ssPB VALUES('deshecho.srw', 'pruebaCnx', '2008/03/14 16:15', 1, 2, 3)", false);
		assertTrue(existe(cn, "deshecho.srw"));
		// rollback reports success with an empty string. The uncommitted row goes away, while the
		// row committed above stays.
		assertEquals("", cn.rollback());
		assertFalse(existe(cn, "deshecho.srw"));
		assertTrue(existe(cn, "guardado.srw"));
	}

	@Test
	public void conectarODBCUsaElDSNDelOdbcIni() throws Exception {
		Pruebas.conecta();
		Conexion cn = new Conexion();
		cn.conectarODBC("fenvanex");
		ResultSet rs = cn.consulta("SELECT DATABASE()", true);
		assertTrue(rs.next());
		assertEquals("estadisticosDesarrollo", rs.getString(1));
		try {
			new Conexion().conectarODBC("noExiste");
			fail("un DSN desconocido debe fallar");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("noExiste"));
		}
	}

	@Test
	public void revisaCnxMySqlCuentaLasConexionesDelUsuario() throws Exception {
		Conexion cn = Pruebas.conecta();
		// The extra connection opened below is never closed, so the second count must be exactly
		// one higher than this one.
		int antes = cn.revisaCnxMySql("127.0.0.1", "estadisticosDesarrollo", "root");
		new Conexion().conectarMySQL("127.0.0.1", "estadisticosDesarrollo", "root", "");
		assertEquals(antes + 1, cn.revisaCnxMySql("127.0.0.1", "estadisticosDesarrollo", "root"));
		assertEquals(0, cn.revisaCnxMySql("127.0.0.1", "baseSinConexiones", "root"));

		Pruebas.oculta("mysqladmin.exe");
		try {
			cn.revisaCnxMySql("127.0.0.1", "estadisticosDesarrollo", "root");
			fail("sin mysqladmin.exe debe fallar");
		} catch (LicenciamientoArchRefException e) {
			assertTrue(e.getMessage().contains("[mysqladmin.exe]"));
		} finally {
			Pruebas.restaura("mysqladmin.exe");
		}
	}
}
