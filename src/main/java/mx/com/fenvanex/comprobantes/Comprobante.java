/*
 * Builds an electronic invoice XML document, signs it and checks its signature by running openssl
 * and xsltproc as external processes in the working directory. Callers first set the certificate
 * and private key paths and build the Emisor, Receptor, Conceptos and Impuestos elements from
 * pipe-separated strings; construyeComprobante then assembles the root element, writes the file
 * and calls insertaSello, which computes the seal and rewrites the file with it. The processes
 * share fixed temporary file names in the working directory, so two runs in the same directory
 * must not overlap.
 */
package mx.com.fenvanex.comprobantes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import mx.com.fenvanex.Referencias;
import mx.com.fenvanex.err.ComprobanteArchRefException;
import mx.com.fenvanex.err.ComprobanteException;
import mx.com.fenvanex.err.LicenciamientoArchRefException;
import mx.com.fenvanex.licenciamiento.Licenciamiento;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class Comprobante implements Referencias{
    /**
     * Emisor, Receptor, Impuestos and Conceptos hold the last elements built by the crea* methods
     * and are read by construyeComprobante; JDOM lets an element have only one parent, so each
     * must be rebuilt before assembling another document.
     */
    private Element Emisor; 
    private Element Receptor; 
    private Element Impuestos; 
    private Element Conceptos; 
    private Element Comprobante; 
    /**
     * Path of the DER certificate file, set by estableceDirCertificado and needed by
     * construyeComprobante, insertaSello and validaComprobante.
     */
    private String strPubKey;
    /**
     * strPriKey and strPass are set together by estableceDirPrivada; insertaSello refuses to run
     * unless both are non-null.
     */
    private String strPriKey;
    private String strPass;
    
    /**
     * Holds the key=value lines that openssl printed for the last certificate read by
     * leeCertificado.
     */
    private Properties p;
    
    /**
     * Receives insertaSello's result as the last step of construyeComprobante; recuperaSello is
     * the guarded way to read it.
     */
    public  String strSello;
    /**
     * Set by insertaSello to the text of co.txt, which is the string the seal was computed over.
     */
    public  String strCadOrig;
   
    Licenciamiento lic = new Licenciamiento ();
    
    /**
     * Relative names resolve against the working directory, the same directory the external
     * commands use. Every check runs before the single throw, so the message lists all missing
     * files at once: if only sello.xsl and zlib1.dll are missing, the message has "[sello.xsl]"
     * and "[zlib1.dll]" on separate lines.
     */
    public void validaLibrerias() throws ComprobanteArchRefException{
        String strMissing = "";
        File f;
        f = new File("cadena_original.xsl");
        if(!f.exists())
            strMissing ="[cadena_original.xsl]\n";
        f = new File("cygwin1.dll");
        if(!f.exists())
            strMissing += "[cygwin1.dll]\n";
        f = new File("iconv.dll");
        if(!f.exists())
            strMissing += "[iconv.dll]\n";
        f = new File("libexslt.dll");
        if(!f.exists())
            strMissing += "[libexslt.dll]\n";
        f = new File("libxml2.dll");
        if(!f.exists())
            strMissing += "[libxml2.dll]\n";
        f = new File("libxslt.dll");
        if(!f.exists())
            strMissing += "[libxslt.dll]\n";
        f = new File("minigzip.exe");
        if(!f.exists())
            strMissing += "[minigzip.exe]\n";
        f = new File("openssl.exe");
        if(!f.exists())
            strMissing += "[openssl.exe]\n";
        f = new File("sello.xsl");
        if(!f.exists())
            strMissing += "[sello.xsl]\n";
        f = new File("xmlcatalog.exe");
        if(!f.exists())
            strMissing += "[xmlcatalog.exe]\n";
        f = new File("xmllint.exe");
        if(!f.exists())
            strMissing += "[xmllint.exe]\n";
        f = new File("xsltproc.exe");
        if(!f.exists())
            strMissing += "[xsltproc.exe]\n";
        f = new File("zlib1.dll");
        if(!f.exists())
            strMissing += "[zlib1.dll]\n";
        if(strMissing.length() >0)
            throw new ComprobanteArchRefException("Faltan los siguientes archivos:\n" + strMissing);
    }
    /*  Recibe el valor de los campos del comprobante separados por el simbolo | en el siguiente orden:
     *  Fecha | Folio | Numero Aprobacion | Certificado | Sello | Version | Serie
     */
    public void construyeComprobante(String strDatos, String strDest) throws ComprobanteException,
                                                                            ComprobanteArchRefException, 
                                                                            IOException, 
                                                                            ParseException, 
                                                                            InterruptedException, 
                                                                            JDOMException, 
                                                                            LicenciamientoArchRefException
    {
        //Valida el funcionamiento de las librerias:
        validaLibrerias();
        //Valida el numero de datos obtenidos:
        if(cuentaCamposSTR(strDatos)!=7) throw new ComprobanteException("Numero de campos erroneo.");
        //Construccion del comprobante:
        Document docCFD = new Document();
        // Replaces any root element left from an earlier call.
        Comprobante = new Element("Comprobante");
        XMLOutputter xmlOutputter = new XMLOutputter();
        String strCer;
        // The certificate is read and checked before anything is written, so an out-of-range or
        // wrongly issued certificate aborts with no output file.
        if(strPubKey!=null && strPubKey!=""){
            strCer = leeCertificado(strPubKey);
            Comprobante.setAttribute("certificado", strCer);
        } else {
            throw new ComprobanteException("Dirección del certificado nula");
        }
        // Field indexes map as 0 fecha, 1 folio, 2 noAprobacion, 3 noCertificado, 4 sello, 5
        // version, 6 serie.
        Comprobante.setAttribute("version", valorEnSTR(strDatos,5));
        String strSerie = valorEnSTR(strDatos,6);
        // A blank serie, such as "  ", leaves the attribute out entirely.
        if(!strSerie.trim().equals(""))
            Comprobante.setAttribute("serie", strSerie);
        Comprobante.setAttribute("folio", valorEnSTR(strDatos,1));
        Comprobante.setAttribute("fecha", valorEnSTR(strDatos,0));
        // This value is later replaced by the seal that insertaSello computes from the written
        // file.
        Comprobante.setAttribute("sello", valorEnSTR(strDatos,4));
        Comprobante.setAttribute("noAprobacion", valorEnSTR(strDatos,2));
        Comprobante.setAttribute("noCertificado", valorEnSTR(strDatos,3));
        // The default XMLOutputter writes text nodes as they are, so these newline and tab nodes
        // are what indent the output file.
        Comprobante.addContent("\n\t");
        // Children are added in the fixed order Emisor, Receptor, Conceptos, Impuestos; any
        // missing one throws before the file is written.
        if(Emisor!=null){
            Comprobante.addContent(Emisor);
            Comprobante.addContent("\n\t");
        }else{
            throw new ComprobanteException("Emisor nulo");
        }
        if(Receptor!=null){
            Comprobante.addContent(Receptor);
            Comprobante.addContent("\n\t");
        } else{
            throw new ComprobanteException("Receptor nulo");
        }
        if(Conceptos!=null){
            Comprobante.addContent(Conceptos);
            Comprobante.addContent("\n\t");
        } else{
            throw new ComprobanteException("Conceptos nulo");
        }
        if(Impuestos!=null){
            Comprobante.addContent(Impuestos);
            Comprobante.addContent("\n");
        } else {
            throw new ComprobanteException("Impuestos nulo");
        }
        docCFD.addContent(Comprobante);
       
        // The writer is closed before insertaSello runs, because insertaSello reads the same path
        // back through xsltproc and SAXBuilder.
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(strDest), "UTF-8"); 
        xmlOutputter.output(docCFD, out); //Crea el xml
        out.close();
        strSello = insertaSello(strDest);
    }
    /*
     * Recibe los valores de los datos del emisor del comprobante separados por el símbolo (|)
     * en las siguiente posiciones:
     * 0-Nombre | 1-RFC | 2-Calle | 3-Codigo Postal | 4-Colonia | 5-Estado | 6-Municipio | 7-Numero Exterior
     * 8-Numero Interior | 9-Pais
     */
    public Element creaEmisor(String strDatos){
        // The count must be exactly 10. On a mismatch the field is reset to null, so a later
        // construyeComprobante throws "Emisor nulo" rather than use an older element.
        if(cuentaCamposSTR(strDatos)!=10) {
            Emisor = null;
            return null;
        }
        Element DomicilioFiscal = new Element("DomicilioFiscal");
        Emisor = new Element("Emisor");                                    
        Emisor.setAttribute("nombre", valorEnSTR(strDatos, 0));
        Emisor.setAttribute("rfc", valorEnSTR(strDatos, 1));
        DomicilioFiscal.setAttribute("calle", valorEnSTR(strDatos, 2));
        DomicilioFiscal.setAttribute("codigoPostal", valorEnSTR(strDatos, 3));
        DomicilioFiscal.setAttribute("colonia", valorEnSTR(strDatos, 4));
        DomicilioFiscal.setAttribute("estado", valorEnSTR(strDatos, 5));
        DomicilioFiscal.setAttribute("municipio", valorEnSTR(strDatos, 6));
        DomicilioFiscal.setAttribute("noExterior", valorEnSTR(strDatos, 7));
        DomicilioFiscal.setAttribute("noInterior", valorEnSTR(strDatos, 8));
        DomicilioFiscal.setAttribute("pais", valorEnSTR(strDatos, 9));
        // Whitespace nodes indent DomicilioFiscal one level deeper than Emisor.
        Emisor.addContent("\n\t\t");
        Emisor.addContent(DomicilioFiscal);
        Emisor.addContent("\n\t");
        return Emisor;
    }
    /*
     * Recibe los valores de los datos del receptor separados por el símbolo (|)
     * en las siguientes posiciones:
     * 0-Nombre | 1-RFC | 2-Calle | 3-Codigo Postal | 4-Colonia | 5-Estado | 6-Municipio | 7-Numero Exterior
     * 8-Numero Interior | 9-Pais
     */
    public Element creaReceptor(String strDatos){
        // Same 10-field rule as creaEmisor; the null field makes construyeComprobante throw
        // "Receptor nulo".
        if(cuentaCamposSTR(strDatos)!=10) {
            Receptor = null;
            return null;
        }
        Element Domicilio = new Element("Domicilio");
        Receptor = new Element("Receptor");
        Receptor.setAttribute("nombre", valorEnSTR(strDatos, 0));
        String rfc = valorEnSTR(strDatos,1);
        // Spaces and hyphens are removed from the RFC only here, so "ABC-123 456" becomes
        // "ABC123456"; the Emisor RFC is kept as given.
        rfc = rfc.replaceAll(" ", "");
        rfc = rfc.replaceAll("-", "");        
        Receptor.setAttribute("rfc", rfc);
        Domicilio.setAttribute("calle", valorEnSTR(strDatos, 2));
        Domicilio.setAttribute("codigoPostal", valorEnSTR(strDatos, 3));
        Domicilio.setAttribute("colonia", valorEnSTR(strDatos, 4));
        Domicilio.setAttribute("estado", valorEnSTR(strDatos, 5));
        Domicilio.setAttribute("municipio", valorEnSTR(strDatos, 6));
        Domicilio.setAttribute("noExterior", valorEnSTR(strDatos, 7));
        Domicilio.setAttribute("noInterior", valorEnSTR(strDatos, 8));
        Domicilio.setAttribute("pais", valorEnSTR(strDatos, 9));
        Receptor.addContent("\n\t\t");
        Receptor.addContent(Domicilio);
        Receptor.addContent("\n\t");
        return Receptor;
    }
    /*
     * Recibe los valores de los conceptos del comprobante separados por el símbolo (|)
     * en las siguiente posiciones (para cada concepto):
     * 0-Cantidad | 1-Descripción | 2-Importe | 3-Valor Unitario
     */
    public Element creaConceptos(String strDatos){
        int totConcept, i;
        int totReg = cuentaCamposSTR(strDatos);
        // The field count must be a multiple of 4; an empty string counts as one field and returns
        // null. On this path the Conceptos field keeps whatever it held before.
        if((totReg%4)>0) return null;
        totConcept = totReg/4;
        Conceptos = new Element("Conceptos");
        // Concept i reads fields 4i to 4i+3, so the second concept (i=1) takes fields 4, 5, 6 and
        // 7.
        for(i=0; i<totConcept; i++){
            Element Concepto = new Element("Concepto");
            Concepto.setAttribute("cantidad", valorEnSTR(strDatos, ((i*4)+0)));
            Concepto.setAttribute("descripcion", valorEnSTR(strDatos, ((i*4)+1)));
            Concepto.setAttribute("importe", valorEnSTR(strDatos, ((i*4)+2)));
            Concepto.setAttribute("valorUnitario", valorEnSTR(strDatos, ((i*4)+3)));
            Conceptos.addContent("\n\t\t");
            Conceptos.addContent(Concepto);
        }
        Conceptos.addContent("\n\t");
        return Conceptos;
    }
    /*
     * Recibe los traslados y las retenciones
     * en las siguiente posiciones (para cada impuesto):
     * 0-Importe | 1-Impuesto
     */
    public Element creaImpuestos(String strTraslados, String strRetenciones){
        Impuestos = new Element("Impuestos");
        // An empty string leaves that section out. A non-empty string whose field count is odd
        // makes the helper return null.
        if(strTraslados.length()>0){
            Impuestos.addContent("\n\t\t");
            Impuestos.addContent(creaImpuestosTraslado(strTraslados));
        }
        if(strRetenciones.length()>0){
            Impuestos.addContent("\n\t\t");
            Impuestos.addContent(creaImpuestosRetencion(strRetenciones));
        }
        Impuestos.addContent("\n\t");
        return Impuestos;
    }
    private Element creaImpuestosTraslado(String strDatos){
        int totTrasl, i;
        Element Traslados = new Element("Traslados");
        int totReg = cuentaCamposSTR(strDatos);
        // Pairs are importe then impuesto, so 4 fields give 2 Traslado elements taken from fields
        // 0–1 and 2–3.
        if((totReg%2)>0) return null;
        totTrasl = totReg/2;
        for(i=0; i<totTrasl; i++){
            Element Traslado = new Element("Traslado");
            Traslado.setAttribute("importe", valorEnSTR(strDatos, (2*i)+0));
            Traslado.setAttribute("impuesto", valorEnSTR(strDatos, (2*i)+1));   
            Traslados.addContent("\n\t\t\t");
            Traslados.addContent(Traslado);
        }
        Traslados.addContent("\n\t\t");
        return Traslados;
    }
    private Element creaImpuestosRetencion(String strDatos){
        int totReten, i;
        Element Retenciones = new Element("Retenciones");
        int totReg = cuentaCamposSTR(strDatos);
        // Same pairing rule as creaImpuestosTraslado, applied to retentions.
        if((totReg%2)>0) return null;
        totReten = totReg/2;
        for(i=0; i<totReten; i++){
            Element Retencion = new Element("Retencion");
            Retencion.setAttribute("importe", valorEnSTR(strDatos, (2*i)+0));
            Retencion.setAttribute("impuesto", valorEnSTR(strDatos, (2*i)+1));
            Retenciones.addContent("\n\t\t\t");
            Retenciones.addContent(Retencion);
        }
        Retenciones.addContent("\n\t\t");
        return Retenciones;
    }
    
    /**
     * Only stores the values; insertaSello uses them when the seal is computed.
     */
    public String estableceDirPrivada(String dir, String pass){
        strPriKey = dir;
        strPass = pass;
        return strPriKey;
    }
    
    public String estableceDirCertificado(String dir){
        strPubKey = dir;
        return strPubKey;
    }
    
    private String leeCertificado(String dir) 
    throws ComprobanteException, IOException, ParseException, InterruptedException{
        InputStream in;
   
        // Parses openssl's notBefore/notAfter text: English month abbreviation, day, time, year
        // and zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d HH:mm:ss yyyy ZZZ", Locale.US); //Convierte las fechas de formato texto a formato objeto
        Calendar cal = Calendar.getInstance(TimeZone.getDefault()); //Obtiene la fecha del sistema
        
        String strCer = "";
        int c;  
        //Obtiene los datos del certificado
        Process data = Runtime.getRuntime().exec
        (   
              new String[]{"openssl","x509","-inform","DER","-outform","PEM","-in",dir,
                           "-startdate","-enddate","-issuer","-email",
                           "-nameopt","RFC2253,multiline","-noout"}
        );
        /*
         * Se guardan los datos del certificado en un objeto Properties de la siguiente forma:
         * name1=value1
         * name2=value2
         * email=...
         * ...
         */
        p = new Properties();
        // The output is read to end of stream before waitFor, so the child never blocks on a full
        // output pipe. Properties.load skips leading whitespace, so the indented issuer lines of
        // the multiline name also become keys.
        p.load( data.getInputStream() );
        data.waitFor();
        //Obtiene las fechas de aprobacion, caducacion y el Issuer
        Date dateFechaIni = sdf.parse(p.getProperty("notBefore"));
        // The current time must fall inside the certificate's validity range, otherwise
        // construyeComprobante stops.
        Date dateFechaFin = sdf.parse(p.getProperty("notAfter"));
        Date dateHoy = cal.getTime();
        // The issuer's x500UniqueIdentifier must equal the fixed value checked below.
        String strOrg = p.getProperty("x500UniqueIdentifier");
        //Verifica la fecha del sistema:
        if( dateFechaIni.compareTo(dateHoy)>0 || dateFechaFin.compareTo(dateHoy)<0)
            throw new ComprobanteException("!El certificado ha caducado");
        //Verifica el Issuer:
        if(!"SAT970701NN3".equals(strOrg))
            throw new ComprobanteException("!El certificado no fue proporcionado por SAT");
        //Obtiene y devuelve el certificado en Base64
        Process child = Runtime.getRuntime().exec(new String[]{"openssl","enc","-base64","-A","-in",dir});
        in = child.getInputStream();
        // Output of "-A" is base64 on a single line, built up one character at a time into the
        // certificate attribute value.
        while ((c = in.read()) != -1)
            strCer += (char) c;
        in.close();
        child.waitFor();
        return strCer;
    }
    
    private String insertaSello(String dir) 
    throws ComprobanteException, IOException, InterruptedException, JDOMException{
        Document doc = null;
        SAXBuilder sxb = new SAXBuilder();
        String strSello = "";
        String strCO = "";
        int c;
        InputStream in;
        XMLOutputter xmlOutputter = new XMLOutputter();
        // Private key path, password and certificate path must all be set, in that order of
        // checking.
        if (strPriKey==null || strPriKey=="")
            throw new ComprobanteException("No se ha especificado una direccion de la llave Privada");
        else if (strPass==null || strPass=="")
            throw new ComprobanteException("No ha definido el valor de Password");
        else if (strPubKey==null || strPubKey=="")
            throw new ComprobanteException("No se ha especificado una direccion de la llave Publica");
        int x;
        
        // Converts the DER PKCS#8 key into a PEM file next to the original, named strPriKey +
        // ".pem". The signing command uses that file, and the finally block deletes it.
        Process child = Runtime.getRuntime().exec
               ( 
                   new String[]{"openssl","pkcs8","-inform","DER","-in",strPriKey,
                                "-passin","pass:"+strPass,"-out",strPriKey+".pem"}
                        ); 
        try{
        child.waitFor();
        // Applies cadena_original.xsl to the written XML, producing co.txt, the string that is
        // signed.
        child = Runtime.getRuntime().exec(new String[]{"xsltproc","-output","co.txt","cadena_original.xsl",dir});//Crea la cadena original
        child.waitFor();
        x = 0;
        //Reintenta hasta obtener el sello (maximo 20 intentos)
        do{
            // Each attempt waits one second first. With up to 20 attempts, a seal that never
            // appears costs at least about 20 seconds before the exception.
            Thread.sleep(1000);
            //Genera el sello.
            child = Runtime.getRuntime().exec(
            new String[]{"openssl","dgst","-md5","-out","sellobin","-sign",strPriKey+".pem","co.txt"}
                );
            child.waitFor();
            System.out.println("procesando...");
            // Base64-encodes the binary signature on one line; the loop ends as soon as this
            // output is non-empty.
            child = Runtime.getRuntime().exec("openssl enc -base64 -A -in sellobin");//Convierte el sello en base 64
            in = child.getInputStream();
            while ((c = in.read()) != -1)
                strSello += (char) c;
            in.close();
            child.waitFor();
            x++;
        } while ((strSello.length()==0) && (x<20));    
        if(strSello.length()==0)
            throw new ComprobanteException("No se pudo generar el sello");
        // The file written by construyeComprobante is parsed again so only the sello attribute
        // changes before it is rewritten.
        doc = sxb.build( new File(dir) );
        Element root = doc.getRootElement();
        System.out.println("Sello: " + strSello);
        root.setAttribute("sello", strSello);//Establece el valor del sello
        // Detaches the root from the document so it can be set back as the document's only
        // content.
        doc.removeContent();
        doc.setContent(root);
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(dir), "UTF-8"); 
        xmlOutputter.output(doc, out);//Guarda el xml con el sello
        out.close();

        // co.txt is read back as UTF-8 before the finally block deletes it; its text becomes
        // strCadOrig.
        FileInputStream fis = new FileInputStream("co.txt");
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        while ((c = isr.read()) != -1)//Recupera la cadena Original a un string
            strCO += (char) c;
        isr.close();
        strCadOrig = strCO;
        } finally {
        //Elimina archivos creados, aun si hubo un error
        Runtime.getRuntime().exec( 
             new String[]{"cmd","/c","del",strPriKey+".pem"}
             ).waitFor();
        // These deletions use cmd, so cleanup runs only on a Windows-style shell, and they run
        // even when an earlier step threw.
        Runtime.getRuntime().exec("cmd /c del sellobin").waitFor();
        Runtime.getRuntime().exec ("cmd /c del co.txt").waitFor(); //Borra co.txt
        }
        // Returns the local seal; construyeComprobante stores it in the strSello field.
        return strSello;
    }
    
    public String recuperaSello(){
        // A null seal, or one starting with '!', is reported as "", while "abc=" is returned
        // unchanged.
        if(strSello==null || (strSello.length()>0 && strSello.charAt(0)=='!'))
            strSello = "";
        return strSello;
    }
    
    /*
     * Valida el comprobante
     */
    public String validaComprobante() throws IOException, ComprobanteException, InterruptedException{
        Process child;
        InputStream in;
        String strVerifica = "";
        //Valida el funcionamiento de las librerias:
        validaLibrerias();
        // The command runs through cmd /c so that ">" redirects the extracted public key into
        // key.cer.pem; Runtime.exec alone does not interpret redirection.
        child = Runtime.getRuntime().exec
        (
            new String[]{"cmd","/c","openssl","x509","-inform","DER","-outform","PEM","-in",strPubKey,
                         "-pubkey",">","key.cer.pem"});//Extrae la llave publica
        child.waitFor();
        // Works on factura.xml in the working directory, not on any path passed to
        // construyeComprobante.
        child = Runtime.getRuntime().exec("xsltproc -output selloxml.txt sello.xsl  factura.xml");//Extrae el sello
        child.waitFor();
        child = Runtime.getRuntime().exec("openssl enc -base64 -d -A -in selloxml.txt -out sellobin");//Decodifica el sello
        child.waitFor();
        child = Runtime.getRuntime().exec("xsltproc -output coxml.txt cadena_original.xsl factura.xml");//Crea la cadena original
        child.waitFor();
        // The result is whatever openssl prints for the verification; only empty output is treated
        // as a failure below.
        child = Runtime.getRuntime().exec("openssl dgst -md5 -verify key.cer.pem  -signature sellobin coxml.txt");
        in = child.getInputStream();
        int c;
        while ((c = in.read()) != -1)
            strVerifica += (char) c;
        in.close();
        child.waitFor();
        // Removes the key and text files made by this method once verification output has been
        // read.
        Runtime.getRuntime().exec("cmd /c del key.cer.pem").waitFor();
        Runtime.getRuntime().exec("cmd /c del selloxml.txt").waitFor();
        Runtime.getRuntime().exec("cmd /c del coxml.txt").waitFor();
        if(strVerifica.length()<=0) throw new ComprobanteException("No se pudo verificar el documento");
        return strVerifica;
    }
    /*
     * Cuenta los campos dentro de la cadena $strDatos.
     * Cada campo debe estar separado del otro por el símbolo |.
     */
    private int cuentaCamposSTR(String str){
        // The result is the number of '|' plus one, which matches the length of split("\\|", -1):
        // "a|b|" gives 3, "" gives 1 and "|" gives 2.
        int tam = str.length();
        int idx = str.indexOf('|');
        int i = 1;
        while(idx!=-1){
            if(idx+1<tam){
                idx = str.indexOf('|',idx+1);
                i++;
            } else {
                // In this branch idx is always the last index, so the trailing separator adds one
                // empty field.
                if(idx==(tam-1)) i++;
                break;
            }
        }
        return i;
    }
    /*
     * Devuelve el valor del dato al que se apunta, para ello los campos dentro
     * de la string deben estar separados por el símbolo |
     */
    private String valorEnSTR(String str, int pos){
        String[] val;
        // A limit of -1 keeps trailing empty fields, so "a||" splits into "a", "" and "". A pos at
        // or past the count throws ArrayIndexOutOfBoundsException, which the callers avoid by
        // checking the count first.
        val = str.split("\\|", -1);
        return val[pos].trim();
    }
}
