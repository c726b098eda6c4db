package mx.com.fenvanex.licenciamiento;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import mx.com.fenvanex.Referencias;
import mx.com.fenvanex.err.LicenciamientoArchRefException;
import mx.com.fenvanex.err.LicenciamientoException;

public class Licenciamiento implements Referencias {

	String privKey;
	String pubKey;
    Properties pINI = new Properties();

    /**
     * Metodo usado para sellar el archivo INI con la firma a expedir, el metodo tambien toma 
     * el numero de serie de un HDD y lo anade a la informacion sellandola tambien.
     * @param hdd
     * @param dir
     * @return
     * @throws mx.com.fenvanex.err.LicenciamientoException
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public String selloINI( String hdd, String dir ) throws LicenciamientoException, FileNotFoundException, IOException, InterruptedException{

        Properties p = new Properties();
        String cadOriginal = "";
        String sello = "";

        validaLibrerias();
        	
            //carga licenciamiento inicial
            p.load( new FileInputStream( dir ) );
            
            String hddSerie = hdd;
            
    		p.setProperty("95hdd", hdd);

            cadOriginal = obtenCadOriginal( p );

            //Si se especifico llave privada
            if ( privKey != null && !privKey.equals("") ){
            	Runtime.getRuntime().exec( "openssl pkcs8 -inform DER -in "+privKey+" -passin pass:"+"secret"+" -out " + privKey + ".pem" ).waitFor();

    			FileWriter fw = new FileWriter( "co.txt" );
                BufferedWriter bw = new BufferedWriter( fw );
                bw.write( cadOriginal );
                bw.close();

                boolean done = false;

                do{
                     Process child = Runtime.getRuntime().exec( "openssl dgst -md5 -out sellobin -sign "+privKey +".pem co.txt" );
                     child.waitFor();
                     child = Runtime.getRuntime().exec( "openssl enc -base64 -A -in sellobin" );
                     int c;
                     InputStream in = child.getInputStream();


                     while ((c = in.read()) != -1) {
                         sello += (char)c;
                     }
                     child.waitFor();
                    if( !sello.equals("") ){
                        done = true;
                    }
                }while( done == false );

                //se guarda el sello sin sus primeros 20 caracteres
               	p.setProperty( "99sello",sello.substring( 20, sello.length() ) );

                //Graba el sello y el serial en el INI
                FileOutputStream ini = new FileOutputStream( dir );
                p.store( ini, null );
                ini.close();

                Runtime.getRuntime().exec( "cmd /c del "+privKey+".pem" ).waitFor();
                Runtime.getRuntime().exec( "cmd /c del co.txt" ).waitFor();
                Runtime.getRuntime().exec( "cmd /c del sellobin" ).waitFor(); 
             
                return hddSerie;

            } else throw new LicenciamientoException("No se ha especificado una llave privada");

    }
    
    
    
    /**
     * Método para completar el selloIni.
     * @param selloInicial
     */
    public void completaSelloINI( String selloInicial, String dirINI ) throws FileNotFoundException, IOException{
    	
    	Properties p = new Properties();
    	
    		//carga licenciamiento inicial
            p.load( new FileInputStream( dirINI ) );
            
            // Obten el final del Sello del INI
            String sello = p.getProperty("99sello");
            sello = selloInicial + sello;
            
            // Pon el sello completo en el INI
            p.setProperty("99sello", sello);
            
            //Graba el sello y el serial en el INI
            FileOutputStream ini = new FileOutputStream( dirINI );
            p.store( ini, null );
            ini.close();
    }

    /**
     * Metodo para generar un codigo corto firmado a partir de la informacion de instalacion,
     * toma el numero de serie del HDD y regresa los primeros 20 caracteres de la firma.
     * @param hdd
     * @param ini
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws mx.com.fenvanex.err.LicenciamientoException
     * @throws java.lang.InterruptedException
     */
    public String generaCodigoINI( String hdd, String ini ) throws FileNotFoundException, IOException, LicenciamientoException, InterruptedException{

        String sello = "";
        String inicioSello = "";
        Properties p = new Properties();

        p.load( new FileInputStream( ini ) );
        
        String hddSerie = hdd;

		p.setProperty("95hdd", hddSerie);

        String cadOriginal = obtenCadOriginal( p );
        
        
        
        //Si se especifico llave privada
        if ( privKey != null && !privKey.equals("") ){

            Runtime.getRuntime().exec( "openssl pkcs8 -inform DER -in "+privKey+" -passin pass:"+"secret"+" -out " +privKey+ ".pem" ).waitFor();

			FileWriter fw = new FileWriter( "co.txt" );
            BufferedWriter bw = new BufferedWriter( fw );
            bw.write( cadOriginal );
            bw.close();

            boolean done = false;

            do{
                 Process child = Runtime.getRuntime().exec( "openssl dgst -md5 -out sellobin -sign "+privKey +".pem co.txt" );
                 child.waitFor();
                 child = Runtime.getRuntime().exec( "openssl enc -base64 -A -in sellobin" );
                 int c;
                 InputStream in = child.getInputStream();


                 while ((c = in.read()) != -1) {
                     sello += (char)c;
                 }
                 child.waitFor();
                 if( !sello.equals("") ){
                    done = true;
                 }
            }while( done == false );

           //solo se regresan los primeros 20 caracteres del sello
           inicioSello = sello.substring( 0, 20 );

            Runtime.getRuntime().exec( "cmd /c del "+privKey+".pem" ).waitFor();
            Runtime.getRuntime().exec( "cmd /c del co.txt" ).waitFor();
            Runtime.getRuntime().exec( "cmd /c del sellobin" ).waitFor();

        } else throw new LicenciamientoException("No se ha especificado una llave privada");

        return inicioSello;
    }


    /**
     * Metodo para validar si un UUID ( Codigo de licenciamiento inicial )
     * es valido con respecto a la llave publica previamente ingresada y a la firma
     * almacenada en la misma UUID. La funcionalidad del metodo es la de detectar
     * cualquier alteracion al UUID.
     * El metodo regresa la salida de la verificacion hecha por openssl.
     * @param dir
     * @return
     * @throws mx.com.fenvanex.err.LicenciamientoArchRefException
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public String validaINI( String dir ) throws LicenciamientoArchRefException, FileNotFoundException, IOException, InterruptedException{

        Properties p = new Properties();
        String sello = "";
        String cadOriginal = "";
        String res = "";

        validaLibrerias();

        p.load( new FileInputStream( dir ) );

        cadOriginal = obtenCadOriginal( p );

		FileWriter fw = new FileWriter( "coini.txt" );
        BufferedWriter bw = new BufferedWriter( fw );
        bw.write( cadOriginal );
        bw.close();

        sello = p.getProperty("99sello");

		fw = new FileWriter( "selloini.txt" );
        bw = new BufferedWriter( fw );
        bw.write( sello );
        bw.close();

        Runtime.getRuntime().exec( "openssl enc -base64 -d -A -in selloini.txt -out sellobin" ).waitFor();

        boolean done = false;

        do{

             Process child = Runtime.getRuntime().exec("openssl dgst -md5 -verify "+pubKey+" -signature sellobin coini.txt" );

             int c;
             InputStream in = child.getInputStream();

             while ((c = in.read()) != -1) {
                 res += (char)c;
             }
             child.waitFor();
             if( !res.equals("") ){
                done = true;
             }
        }while( done == false );

        Runtime.getRuntime().exec( "cmd /c del coini.txt" ).waitFor();
        Runtime.getRuntime().exec( "cmd /c del selloini.txt" ).waitFor();
        Runtime.getRuntime().exec( "cmd /c del sellobin" ).waitFor();


        return res;
    }
	/**
	 * Establece el directorio para buscar las llaves publicas.
	 * @param dir
	 */
	public void setPubKeyDir(String dir){
		pubKey = dir;
	}

	/**
	 * Establece el directorio para buscar las llaves privadas.
	 * @param dir
	 */
	public void setPrivKeyDir(String dir){
		privKey = dir;
	}


	public void validaLibrerias() throws LicenciamientoArchRefException{
		String missing = "";
		File f = new File( "openssl.exe" );
		if ( !f.exists() ) missing = "[openssl.exe]\n";

		f = new File( "cygwin1.dll" );
		if ( !f.exists() ) missing += "[cygwin1.dll]\n";

		if ( missing.length() > 0 ){
			throw new LicenciamientoArchRefException( "Faltan los archivos:\n"+missing );
		}
	}


    /**
     * Metodo que carga un perfil de una INI segun el directorio que se pase 
     * como parametro.
     * @param ini Direccion + nombre del perfil
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void jLoadProfile( String ini ) throws FileNotFoundException, IOException{
        pINI.load( new FileInputStream( ini ) );
    }

    /**
     * Devuelve el valor de la propiedad almacenada en la variable
     * de Properties que fue obtenida con el metodo jLoadProfile
     * @param llave Palabra llave a la cual se desea obtener su valor.
     * @param base Valor default que se regresa si no se encuentra nada.
     * @return PropertyValue
     */
    public String jProfileString( String llave, String base ){
        return pINI.getProperty( llave, base );
    }
    
    /**
     * Método para obtener Cadena Original.
     * @param p
     * @return
     * @throws java.io.IOException
     */
    private String obtenCadOriginal(Properties p) throws IOException{
            String cadOriginal = "";
            Enumeration en = p.keys();
            List keyList = Collections.list(en);
            Collections.sort(keyList);

            Enumeration enSorted = Collections.enumeration(keyList);
            while (enSorted.hasMoreElements()){
                String strData = p.getProperty( (String)enSorted.nextElement() );
                if ( !strData.equals("") ){
                    cadOriginal += "|" + strData;
                }
            }
            // se descarta el ultimo valor (el de la llave que ordena al final)
            int pos = cadOriginal.lastIndexOf("|");
            cadOriginal = cadOriginal.substring( 0, pos );
            return cadOriginal;
    }
}
