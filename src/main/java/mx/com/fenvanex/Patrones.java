/*
 * Reads a text report line by line and turns it into rows of the ssPB table through the Conexion
 * given to conectarBD. A line with an object name ending in .sr plus one of d, w, f, e, a, u or m
 * starts a new object. User, Date and Time lines update the latest values, and Ins, Del and Change
 * lines add to that object's counters. When the object changes or the file ends, the previous
 * object's counters are inserted if any is above zero, then reset. Nothing is committed here; main
 * commits after the whole file is read.
 */
package mx.com.fenvanex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Patrones {

	/**
	 * Compiled again on each ssEstadistica call; m is reused for each pattern in turn.
	 */
	Pattern pattPbobject, pattUser, pattFecha, pattHora, pattIns, pattDel, pattMod;
	Matcher m;
	Conexion cnx;
	
	public void conectarBD(Conexion cnx){
		
		this.cnx = cnx;
	}
	
	public void ssEstadistica(String ssFile) 
			throws IOException, ParseException, SQLException{
	
		String line;
		String objOld,objeto,qry,usuario,sFecha,sHora;
		int ins,mod,del;
		SimpleDateFormat sdfRead,sdfForm;
		objeto = objOld = qry = usuario = sFecha = sHora = "";
		ins = mod = del = 0;
		// Report times look like "3:45p", so an "m" is appended before parsing with the aa marker.
		sdfRead = new SimpleDateFormat("dd/MM/yy h:mmaa", Locale.US);
		sdfForm = new SimpleDateFormat("yyyy/MM/dd kk:mm");
		
		FileReader fr = new FileReader(ssFile);
		BufferedReader br = new BufferedReader(fr);
		
		pattPbobject = Pattern.compile("\\s[\\w]+.sr[dwfeaum]\\s");
		pattUser = Pattern.compile("User:\\s[\\w]+");
		pattFecha = Pattern.compile("Date:[\\s]+\\d\\d/\\d\\d/\\d\\d");
		pattHora = Pattern.compile("Time:[\\s]+[\\d]+:\\d\\d[ap]");
		pattIns = Pattern.compile("Ins:\\s");
		pattDel = Pattern.compile("Del:\\s");
		pattMod = Pattern.compile("Change:\\s");
		
		line = br.readLine();
		boolean fin = false;
		// One extra pass runs after end of file with an empty line so the last object is flushed.
		while (!fin){
			//al final del archivo se cierra el ultimo objeto para insertar su estadistica
			fin = (line == null);
			if(fin) line = "";
			m = pattPbobject.matcher(line);
			if(fin || m.find()){
				objeto = fin ? "" : m.group();
				
				// The match keeps its surrounding spaces, so names are compared and stored with
				// them.
				if(!objOld.equals(objeto)){
					//insertar la estadistica una vez que tenemos el objeto encontrado
					if(!objOld.equals("")){
						if(ins > 0 || mod > 0 || del > 0){

							
							// Example: Date "12/03/09" and Time "3:45p" become "12/03/09 3:45pm",
							// formatted as "2009/03/12 15:45". Single quotes in the object name
							// are doubled for the SQL literal.
							qry = new StringBuffer("INSERT INTO ssPB VALUES( '").
									append(objOld.replace("'", "''")).append("', '").
									append(usuario).append("', '").
									append(sdfForm.format(sdfRead.parse(
											new StringBuffer(sFecha).append(" ").append(sHora).append("m").toString()))).
									append("', ").append(ins).append(", ").append(del).append(", ").append(mod).append(")").toString();
							
							try {
								cnx.consulta(qry, false);
							} catch (SQLException e) {
								System.out.println(e.getMessage());
								throw e;
							}
						}
					}
					// This check runs before the User, Date and Time patterns, so the insert uses
					// values from earlier lines, and counters on this line go to the new object.
					objOld = objeto;
					del = mod = ins = 0;
				}
			}
			
			m = pattUser.matcher(line);
			if(m.find()){
				// Skips the six characters of "User: "; Date and Time also drop six characters,
				// and trim removes any extra spaces.
				usuario = m.group().substring(6).trim();
			}
			
			m = pattFecha.matcher(line);
			if(m.find()){
				sFecha = m.group().substring(6).trim();
			}
			
			m = pattHora.matcher(line);
			if(m.find()){
				sHora = m.group().substring(6).trim();
			}
			
			m = pattIns.matcher(line);
			if(m.find()){
				ins ++;
			}
			
			m = pattMod.matcher(line);
			if(m.find()){
				mod ++;
			}
			
			m = pattDel.matcher(line);
			if(m.find()){
				del ++;
			}
			
			//Siguiente linea
			line = br.readLine();
		}
		
		//cerrar el archivo
		br.close();
		fr.close();
	}
	
public static void main(String[] args) {
		
		Patrones pp = new Patrones();
		Conexion cn = new Conexion();
		try {
			// The server, user and password come from system properties, with defaults.
			cn.conectarMySQL(System.getProperty("servidor", "10.1.2.38"), "estadisticosDesarrollo",
					System.getProperty("usuario", "root"), System.getProperty("clave", ""));
			pp.conectarBD(cn);
			pp.ssEstadistica("ssreport_coto.txt");
			cn.commit();
			System.out.println("Success!");
			
		} catch (IOException e) {
			// Every failure except SQLException rolls back the open transaction.
			cn.rollback();
			e.printStackTrace();
		} catch (InstantiationException e) {
			cn.rollback();
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			cn.rollback();
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			cn.rollback();
			e.printStackTrace();
		} catch (ParseException e) {
			cn.rollback();
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
