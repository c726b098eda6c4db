/*
 * Wraps one JDBC connection, opened against MySQL or an ODBC data source with auto-commit off, so
 * every change made through consulta stays pending until commit or rollback is called. consulta
 * makes a Statement on each call and keeps it, along with the last query's ResultSet, in fields
 * that libera closes. revisaCnxMySql runs the mysqladmin tool and counts processlist entries for a
 * user and database.
 */
package mx.com.fenvanex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.com.fenvanex.err.LicenciamientoArchRefException;

public class Conexion {

	/**
	 * Null until a conectar method succeeds; every method except revisaCnxMySql needs it set.
	 */
	private Connection con = null;
	private Statement stmt = null;
	ResultSet rs = null;
	
	public void conectarMySQL(String maquina,String bd,String usuario,String contraseña) 
				throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		
		String url = new StringBuffer("jdbc:mysql://").append(maquina).append("/").append(bd).toString();
	    Class.forName("com.mysql.jdbc.Driver").newInstance();
	    con = DriverManager.getConnection(url,usuario,contraseña);
	    // With auto-commit off, statements run through consulta stay in one transaction until
	    // commit or rollback.
	    con.setAutoCommit(false);
	}// Fin del metodo conectarMySQL
	
	public void conectarODBC(String DSN) 
				throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		
		String url = new StringBuffer("jdbc:odbc:").append(DSN).toString();
	    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
	    con = DriverManager.getConnection(url);
	    con.setAutoCommit(false);
	}// Fin del metodo conectarODBC
	
	
	public ResultSet consulta(String qry, boolean result)
				throws SQLException {
		// Each call stores a new Statement in stmt, which libera later closes.
		stmt = con.createStatement();
		if(result){
			rs = stmt.executeQuery(qry);
		}else{
			stmt.execute(qry);
		}
		return rs;
	}// Fin del metodo consulta
	
	public void libera(ResultSet rs) 
				throws SQLException {
		if(rs != null){ rs.close(); }
		if(this.rs != null){ this.rs.close(); }
		if(stmt != null){ stmt.close(); }
		rs = null;
		stmt = null;
	}
	
	public void commit() throws SQLException{
		con.commit();
	}// Fin del metodo commit
	
	public String rollback(){
		
		try {
			con.rollback();
			
		} catch (SQLException e) {
			// Returns the driver's message instead of throwing, so callers can roll back inside
			// their own catch blocks; an empty string means success.
			return e.getMessage();
		}
		return "";
	}
	
	// Cuenta las conexiones del usuario a la base de datos segun el processlist de mysqladmin
	public int revisaCnxMySql(String srv, String db, String usr) 
			throws IOException, LicenciamientoArchRefException{
		
		String val = "";
		String data = "";
		File f;
		
		f = new File("mysqladmin.exe");
		if (!f.exists()){
			throw new LicenciamientoArchRefException("Falta el archivo:\n[mysqladmin.exe]");
		}
		// Example: usr "app" and db "ventas" give " app([\w\s\|\.])*:([\w\s\|\.])*ventas ", which
		// matches the user, a colon, and the database, separated only by word characters, spaces,
		// pipes and dots.
		String patron = new StringBuffer(" ").append(usr).append(
				"([\\w\\s\\|\\.])*:([\\w\\s\\|\\.])*").append(db).append(" ").toString();
		Pattern pat = Pattern.compile(patron);
		int conexiones = 0;
		Process child = Runtime.getRuntime().exec(new 
				StringBuffer("mysqladmin -uroot -h").append(srv).append(" processlist").toString());
		InputStream in = child.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		// Lines are joined without separators, so matching runs over the whole output as one
		// string.
		while(val != null)
		{
			val = br.readLine();
			data = data + val;
		}
		
		Matcher mat = pat.matcher(data);
		// Each non-overlapping match counts as one connection.
		while(mat.find()){
			conexiones++;
		}
		
		br.close();
		in.close();
		
		return conexiones;
	}
}
