/*
 * Sustituto del puente JDBC-ODBC (sun.jdbc.odbc.JdbcOdbcDriver) que Java quito en la version 8.
 * Acepta URLs jdbc:odbc:DSN, lee la seccion del DSN (SERVER, PORT, DATABASE, USER, PASSWORD)
 * del odbc.ini que indica $ODBCINI (si no, ~/.odbc.ini, si no, /etc/odbc.ini) y entrega la
 * conexion al controlador de MySQL.
 */
package sun.jdbc.odbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

	private static final String PREFIJO = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String dsn = url.substring(PREFIJO.length());
		Properties p = leeDSN(dsn);
		if (p.isEmpty()) throw new SQLException("DSN desconocido: " + dsn);
		String mysql = new StringBuffer("jdbc:mysql://").append(p.getProperty("SERVER", "localhost"))
				.append(":").append(p.getProperty("PORT", "3306"))
				.append("/").append(p.getProperty("DATABASE", "")).toString();
		// The info argument is ignored here, so user and password come only from the DSN section
		// of odbc.ini (empty when absent), unlike the real JDBC-ODBC bridge, which took them from
		// the properties passed to connect.
		return DriverManager.getConnection(mysql, p.getProperty("USER", ""), p.getProperty("PASSWORD", ""));
	}

	// Lee las claves de la seccion [dsn] del odbc.ini
	private Properties leeDSN(String dsn) throws SQLException {
		String ini = System.getenv("ODBCINI");
		if (ini == null || !new File(ini).exists()) ini = System.getProperty("user.home") + "/.odbc.ini";
		if (!new File(ini).exists()) ini = "/etc/odbc.ini";
		Properties p = new Properties();
		String seccion = null;
		try (BufferedReader br = new BufferedReader(new FileReader(ini))) {
			for (String linea = br.readLine(); linea != null; linea = br.readLine()) {
				linea = linea.trim();
				if (linea.startsWith("[") && linea.endsWith("]")) {
					seccion = linea.substring(1, linea.length() - 1).trim();
				} else if (dsn.equalsIgnoreCase(seccion) && linea.indexOf('=') > 0 && !linea.startsWith(";") && !linea.startsWith("#")) {
					int i = linea.indexOf('=');
					p.setProperty(linea.substring(0, i).trim().toUpperCase(), linea.substring(i + 1).trim());
				}
			}
		} catch (IOException e) {
			throw new SQLException("No se pudo leer " + ini, e);
		}
		return p;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIJO);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
