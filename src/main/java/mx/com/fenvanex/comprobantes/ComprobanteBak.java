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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/** 
 * El comprobante CFD que soporta la facturacion electronica.
 */
public class ComprobanteBak implements Referencias {


    /**
     * The child elements are kept between calls and attached to a new Comprobante on each
     * construyeComprobante run. A JDOM element can have only one parent, so build them again
     * before each new document.
     */
    private Element Emisor;
    private Element Receptor;  
    private Element Impuestos; 
    private Element Conceptos;  
    private Element Comprobante;
 
    /**
     * Certificate path, private key path and key passphrase, set through the establece methods;
     * all three must be set before construyeComprobante.
     */
    private String strPubKey,strPriKey,strPass;
    private Properties props;
    /**
     * Both stay null until construyeComprobante completes; strCadOrig then holds the text of
     * co.txt read as UTF-8.
     */
    public String strSello,strCadOrig;
    
    
    
    /**
     * strDatos must hold exactly six '|' separated fields: fecha, folio, noAprobacion,
     * noCertificado, sello, version. The certificate is read and its dates checked before the
     * children are tested, so a missing child is only reported once the certificate passes.
     * Children are written in the order Emisor, Receptor, Conceptos, Impuestos.
     */
    public void construyeComprobante(String strDatos,String strDest) throws ComprobanteException,
                  ComprobanteArchRefException,IOException,ParseException,InterruptedException,JDOMException{
        
        if(cuentaCamposSTR(strDatos)!=6)
          throw new ComprobanteException("Numero de campos erroneo.");        
    

        Document docCFD=new Document();
        
        Comprobante=new Element("Comprobante");
        XMLOutputter xmlOutputter = new XMLOutputter();
         
        if(strPubKey==null || strPubKey.length()==0)
          throw new ComprobanteException("Dirección del certificado nula");
         
        String strCer=leeCertificado(strPubKey);
          
        Comprobante.setAttribute("certificado",strCer);
        
        //Guarda los datos relativos a la fecha del comprobante
        Comprobante.setAttribute("fecha",valorEnSTR(strDatos,0));
        //se carga el folio del comprobante
        Comprobante.setAttribute("folio",valorEnSTR(strDatos,1));
        
        //se carga el numero de aprobacion del comprobante
        Comprobante.setAttribute("noAprobacion",valorEnSTR(strDatos,2));
        
        //se carga el numero de certificado con el que se firmo
        Comprobante.setAttribute("noCertificado",valorEnSTR(strDatos,3));
        // insertaSello later overwrites this attribute with the computed signature.
        Comprobante.setAttribute("sello",valorEnSTR(strDatos,4));
        //se determina la version del comprobante
        Comprobante.setAttribute("version",valorEnSTR(strDatos,5));        
        
        // These text nodes are the only layout in the file, since the default XMLOutputter writes
        // whitespace just as it is in the tree.
        Comprobante.addContent("\n\t");
        if(Emisor!=null){
        	
         Comprobante.addContent(Emisor);
         Comprobante.addContent("\n\t");
         if(Receptor!=null){
         
          Comprobante.addContent(Receptor); 
          Comprobante.addContent("\n\t");
          if(Conceptos!=null){
         
           Comprobante.addContent(Conceptos);
           Comprobante.addContent("\n\t");
           if(Impuestos!=null){
         
             Comprobante.addContent(Impuestos);
             Comprobante.addContent("\n");
             // The file is only opened once all four children exist, so a missing one throws and
             // leaves strDest as it was.
             docCFD.addContent(Comprobante);
             
             OutputStreamWriter out=
             new OutputStreamWriter(
             new FileOutputStream(strDest),"UTF-8");
             xmlOutputter.output(docCFD,out);
             out.close();
             
             // The seal is computed from the file just written, so it must be closed first;
             // insertaSello then rewrites the same file with the seal.
             strSello=insertaSello(strDest);
            }
            else
              throw new ComprobanteException("Impuestos nulo");
          }
          else
             throw new ComprobanteException("Conceptos nulo");        		
        }
        else
          throw new ComprobanteException("Receptor nulo");     
       }
       else
         throw new ComprobanteException("Emisor nulo");
      return;          
    }
    
    /**
     * Needs ten fields: nombre, rfc, then calle, codigoPostal, colonia, estado, municipio,
     * noExterior, noInterior, pais. Any other count clears Emisor and returns null, and
     * construyeComprobante then fails with "Emisor nulo".
     */
    public Element creaEmisor(String strDatos){
         Element domicilioFiscal;
       
         if(cuentaCamposSTR(strDatos)!=10){
            Emisor=null; //no tiene el numero de campos correcto
             return null;
         }

       domicilioFiscal=new Element("domicilioFiscal"); 
       Emisor=new Element("Emisor");
       
       //se carga el atributo nombre
       Emisor.setAttribute("nombre",valorEnSTR(strDatos,0));  
       //se carga el rfc
       Emisor.setAttribute("rfc",valorEnSTR(strDatos,1)); 
       
       //se carga la calle
         domicilioFiscal.setAttribute("calle",valorEnSTR(strDatos,2)); 
       //se carga el codigo postal
       domicilioFiscal.setAttribute("codigoPostal",valorEnSTR(strDatos,3));
       //se carga la colonia 
       domicilioFiscal.setAttribute("colonia",valorEnSTR(strDatos,4));       
       //se carga el estado 
       domicilioFiscal.setAttribute("estado",valorEnSTR(strDatos,5));
       //se carga el municipio
       domicilioFiscal.setAttribute("municipio",valorEnSTR(strDatos,6));       
       //Se carga el numero externo
       domicilioFiscal.setAttribute("noExterior",valorEnSTR(strDatos,7));       
       //se carga el numero interior
       domicilioFiscal.setAttribute("noInterior",valorEnSTR(strDatos,8));
       //carga el pais
       domicilioFiscal.setAttribute("pais",valorEnSTR(strDatos,9));
       //Al elemento Emisor se le agrega el domicilio fiscal y se devuelve
       
         
         Emisor.addContent("\n\t\t");
         
        Emisor.addContent(domicilioFiscal);
     Emisor.addContent("\n\t");   
     return Emisor;
    }

    /**
     * Same ten-field layout and rule as creaEmisor, with the address under a domicilio element.
     */
    public Element creaReceptor(String strDatos){
         Element domicilio;
       
         if(cuentaCamposSTR(strDatos)!=10){
            Receptor=null; //no tiene el numero de campos correcto
             return null;
         }

       domicilio=new Element("domicilio"); 
       Receptor=new Element("Receptor");
       
       //se carga el atributo nombre
       Receptor.setAttribute("nombre",valorEnSTR(strDatos,0));  
       //se carga el rfc
       Receptor.setAttribute("rfc",valorEnSTR(strDatos,1)); 
       
       //se carga la calle
         domicilio.setAttribute("calle",valorEnSTR(strDatos,2)); 
       //se carga el codigo postal
       domicilio.setAttribute("codigoPostal",valorEnSTR(strDatos,3));
       //se carga la colonia 
       domicilio.setAttribute("colonia",valorEnSTR(strDatos,4));       
       //se carga el estado 
       domicilio.setAttribute("estado",valorEnSTR(strDatos,5));
       //se carga el municipio
       domicilio.setAttribute("municipio",valorEnSTR(strDatos,6));       
       //Se carga el numero externo
       domicilio.setAttribute("noExterior",valorEnSTR(strDatos,7));       
       //se carga el numero interior
       domicilio.setAttribute("noInterior",valorEnSTR(strDatos,8));
       //carga el pais
       domicilio.setAttribute("pais",valorEnSTR(strDatos,9));
       //Al elemento Receptor se le agrega el domicilio y se devuelve
       
         
         Receptor.addContent("\n\t\t");
         
        Receptor.addContent(domicilio);
     Receptor.addContent("\n\t");   
     return Receptor;
    }

    /**
     * Four fields per concept: cantidad, descripcion, importe, valorUnitario. Example: 8 fields
     * give two concepts, the second read from positions 4 to 7. A count not divisible by 4,
     * including an empty string counted as one field, returns null and leaves the previous
     * Conceptos as it was.
     */
    public Element creaConceptos(String strDatos){
         Element Concepto;
         int totConcept,totReg,i;
         
         totReg=cuentaCamposSTR(strDatos);

         //si el no.reg es inconsistente con el numero de reg de un concepto 
         //se regresa un puntero nulo y entice que no se agrego
         if( totReg % 4 > 0)
             return null;
    
         totConcept=totReg/4;
         
         Conceptos=new Element("Conceptos"); 

         for(i=0;i<totConcept;i++){
     	     Concepto=new Element("Concepto");
             //cantidad
             Concepto.setAttribute("cantidad",valorEnSTR(strDatos,i*4+0));
             //descripcion
             Concepto.setAttribute("descripcion",valorEnSTR(strDatos,i*4+1));
             //importe
             Concepto.setAttribute("importe",valorEnSTR(strDatos,i*4+2));             
             //valorUnitario
             Concepto.setAttribute("valorUnitario",valorEnSTR(strDatos,i*4+3));
             Conceptos.addContent("\n\t\t");              
	     Conceptos.addContent(Concepto);
         }
         Conceptos.addContent("\n\t"); 
         
        return Conceptos;        
    }
    
    //estos tres metodos se encargan de la creacion de los impuestos
    //trasladados y retenidos.
    public Element creaImpuestos(String strTraslados,String strRetenciones){
    //1.- creacion del elemento impuestos
    Impuestos=new Element("Impuestos");
    
    //2.- si existen traslados (cadena no vacia) estos se agregan al área
    //       de "Impuestos" (elemento Impuestos), al igual que con las retenciones.
    //       después de las llamadas a los metodos, los elementos retornados se
    //        agregan mediante el método addContent del padre.
    if(strTraslados.length()>0){
       // An empty string skips its group, so either or both groups may be absent.
       Impuestos.addContent("\n\t\t");
       Impuestos.addContent(creaImpuestosTraslado(strTraslados));
    }

    if(strRetenciones.length()>0){
       Impuestos.addContent("\n\t\t");
       Impuestos.addContent(creaImpuestosRetencion(strRetenciones));   
    }
      
    //3.- el método regresa un puntero a un elemento Element 
    Impuestos.addContent("\n\t");
    return Impuestos;
    }
    
    //estos métodos se encargan del proceso de los impuestos trasladados y
    //retenidos....
    private Element creaImpuestosTraslado(String strDatos){
         // Two fields per entry, importe then impuesto; an odd count returns null.
         Element Traslado;
         Element Traslados=new Element("Traslados"); 
         
         int totTrasl,totReg,i;
         totReg=cuentaCamposSTR(strDatos);

         //si el no.reg es inconsistente con el numero de reg de un traslado
         //se regresa un puntero nulo y entice que no se agrego
         if( totReg % 2 > 0)
             return null;
    
         totTrasl=totReg/2;
         
         for(i=0;i<totTrasl;i++){

     	     Traslado=new Element("Traslado");
             //importe
             Traslado.setAttribute("importe",valorEnSTR(strDatos,i*2+0));
             //impuesto
             Traslado.setAttribute("impuesto",valorEnSTR(strDatos,i*2+1));
             Traslados.addContent("\n\t\t\t");              
	     Traslados.addContent(Traslado);
         }
         Traslados.addContent("\n\t\t"); 
        return Traslados;
    }
    
    private Element creaImpuestosRetencion(String strDatos){
         // Same two-field rule as creaImpuestosTraslado.
         Element Retencion;
         Element Retenciones=new Element("Retenciones"); 
         
         int totReten,totReg,i;
         totReg=cuentaCamposSTR(strDatos);

         //si el no.reg es inconsistente con el numero de reg de una retencion
         //se regresa un puntero nulo y entice que no se agrego
         if( totReg % 2 > 0)
             return null;
    
         totReten=totReg/2;
         
         for(i=0;i<totReten;i++){

     	     Retencion=new Element("Retencion");
             //importe
             Retencion.setAttribute("importe",valorEnSTR(strDatos,i*2+0));
             //impuesto
             Retencion.setAttribute("impuesto",valorEnSTR(strDatos,i*2+1));
             Retenciones.addContent("\n\t\t\t");              
	     Retenciones.addContent(Retencion);
         }
         Retenciones.addContent("\n\t\t"); 
        return Retenciones;        
    }    
 
    public String estableceDirPrivada(String dir,String pass){
        //llave privada
        strPriKey=dir;
         //password de acceso a la llave privada
        strPass=pass;
     // Returns the path as stored.
     return strPriKey;
    }

    public String estableceDirCertificado(String dir){
        //llave publica (certificado)
        strPubKey=dir;
     return strPubKey;
    }
    
    private String leeCertificado(String dir)
               throws ComprobanteException,IOException,ParseException{
     // Parses the openssl notBefore and notAfter text; the US locale makes the month names match.
     SimpleDateFormat sdf=new SimpleDateFormat("MMM d HH:mm:ss yyyy Z",Locale.US); 
     Calendar cal=Calendar.getInstance(TimeZone.getDefault());
         Process data;
         Date dateFechaIni,dateFechaFin,dateHoy;
     String strCer="",strOrg;
         InputStream in;
        int c;
    
    
        //leectura del certificado digital
     //argumentos para invocar comando openssl
     String[] cmdCertificado={"openssl","x509","-inform","DER","-outform","PEM",
                              "-in",dir,
                              "-startdate","-enddate","-issuer","-email",
                              "-nameopt","RFC2253,multiline","-noout"};

     
         data=Runtime.getRuntime().exec(cmdCertificado);
         props=new Properties();
         // Properties.load reads openssl's key=value lines. It ignores leading whitespace and
         // spaces around '=', so the indented multiline issuer lines also become properties, among
         // them x500UniqueIdentifier.
         props.load(data.getInputStream());
         
         dateFechaIni=sdf.parse(props.getProperty("notBefore"));
         dateFechaFin=sdf.parse(props.getProperty("notAfter") );
         dateHoy=cal.getTime();


         strOrg=props.getProperty("x500UniqueIdentifier");   
         // Valid only when notBefore <= now <= notAfter, both ends inclusive; the issuer
         // identifier must also equal the fixed value below.
         if(dateFechaIni.compareTo(dateHoy)<=0 && dateFechaFin.compareTo(dateHoy)>=0){
                 if(!"SAT970701NN3".equals(strOrg))
                   throw new ComprobanteException("!El certificado no fue proporcionado por SAT");  
                 
                 
                 
                  //extrae el certificado
        Process child=Runtime.getRuntime().exec(new String[]{"openssl","enc","-base64","-A","-in",dir});                             
                     in = child.getInputStream();
                     // With -A the base64 text comes on one line; each byte read is appended as a
                     // char.
                     while ((c = in.read()) != -1)
                         strCer+=(char)c;
                     in.close();         
                     
                     return strCer;
         }
         else
                 throw new ComprobanteException("!El certificado ha caducado");  
         

       
    }    
    

    //2.- se procede a insertar el sello al documento
    private String insertaSello(String dir)
               throws ComprobanteException,IOException,InterruptedException,JDOMException{
     Document doc=null;
         Process child;
         SAXBuilder sxb=new SAXBuilder();
     String strSello="",strCO="";
     Element root;
     int c,x;
     FileInputStream fis;
     InputStreamReader isr;
     XMLOutputter xmlOutputter = new XMLOutputter();       
         

        // Steps run in order, each waiting for the last: key to PEM, original chain to co.txt,
        // sign co.txt into sellobin, base64 of sellobin. co.txt, sellobin and the .pem are fixed
        // names in the working directory, so two signings must not run there at the same time.
        if(strPriKey==null || strPriKey=="")
          throw new ComprobanteException("No se ha especificado una direccion de la llave Privada");
        if(strPass==null || strPass=="")
          throw new ComprobanteException("No ha definido el valor de Password");
        if(strPubKey==null || strPubKey=="")
          throw new ComprobanteException("No se ha especificado una direccion de la llave Publica");        
          //acomoda la direccion de la llave privada si viene en un fòrmato DER
          //lo convierte a PEM
          child=Runtime.getRuntime().exec(new String[]{"openssl","pkcs8","-inform","DER","-in",strPriKey,
                                                       "-passin","pass:"+strPass,"-out",strPriKey+".pem"});
        try{
          child.waitFor();
        //Extraccion de la cadena original
          child=Runtime.getRuntime().exec(new String[]{"xsltproc","-output","co.txt","cadena_original.xsl",dir});    
          child.waitFor();

        //reintenta hasta obtener el sello (maximo 20 intentos)
        x=0;
           // Up to 20 attempts, each after a 1 second pause, so about 20 seconds at most; it stops
           // as soon as any base64 output is read.
           do{
          Thread.sleep(1000);
          child=Runtime.getRuntime().exec(new String[]{"openssl","dgst","-md5","-out","sellobin",
                                                       "-sign",strPriKey+".pem","co.txt"}); 
          child.waitFor();
          System.out.println("procesando...");
          //base64 del sello
          child=Runtime.getRuntime().exec("openssl enc -base64 -A -in sellobin");
          InputStream in = child.getInputStream();
    
          while ((c = in.read()) != -1)
              strSello+=(char)c;
          
          
          
          in.close();
          x++;
        }while(strSello.length()==0 && x<20);
          if(strSello.length()==0)
            throw new ComprobanteException("No se pudo generar el sello");
          
          //Lee el comprobante en memoria
          doc=sxb.build(new File(dir));
          root=doc.getRootElement();
          //se asigna el sello
          
          
          System.out.println("Sello: "+strSello);
          // The file is read back so the seal goes into the same document the chain was taken
          // from.
          root.setAttribute("sello",strSello);
          doc.removeContent();
          doc.setContent(root);
          
          OutputStreamWriter out=
              new OutputStreamWriter(
              new FileOutputStream(dir),"UTF-8");
          xmlOutputter.output(doc,out);
          out.close();
          
                   fis=new FileInputStream("co.txt");
                isr=new InputStreamReader(fis,"UTF-8");

                 while ((c = isr.read()) != -1)
                     strCO+=(char)c;
                 isr.close();  

                 strCadOrig=strCO;//asigna la cadena original para que pueda
                                  //ser recuperada desde fuera del objeto
        } finally {
                 //borra la llave descifrada y los temporales, aun si hubo un error
                 Runtime.getRuntime().exec(new String[]{"cmd","/c","del",strPriKey+".pem"}).waitFor();
                 Runtime.getRuntime().exec("cmd /c del sellobin").waitFor();
                 Runtime.getRuntime().exec("cmd /c del co.txt").waitFor();
        }
                 
                 
         return strSello;        
    }
    
    /**
     * strSello is null until construyeComprobante finishes, so call this only afterwards. A value
     * starting with '!' is cleared and returned as empty.
     */
    public String recuperaSello(){
       if(strSello.length()>0 && strSello.charAt(0)=='!')
         strSello="";
    return strSello;    
    }
           
    /**
     * Returns the count of '|' plus one: "a|b|" gives 3, the last field empty, and "" gives 1.
     */
    private int cuentaCamposSTR(String str){
        int idx,i,tam;
        
        idx=-1;
        i=1;//siempre tiene un registro sin separador 
        tam=str.length();
        idx=str.indexOf('|');
        
        while(idx!=-1){
            if(idx+1<tam){
               idx=str.indexOf('|',idx+1);        
               i++;
            }
            else {
                if(idx==tam-1){
                    i++;
                    idx=-1;//para que permita cachar la posicion final
                }
                else
                  break;//no hay mas registros que salir del ciclo
            }//else
        }//while
    return i;   
    }
    
    //el parámetro indica el valor de la posición de un registro dentro de un String
    //con campos separados por '|'
    //nota: la posición 0 es el primer registro
    private String valorEnSTR(String str,int pos){
        // Returns field pos counted from 0: for "x|y|z", pos 2 gives "z". A pos past the last
        // field gives "", and so does any pos on a string with no '|'.
        int idxOld,idxCur,tam,i;//idxOld es el indice anterior idxCur es el indice actual
        String valor;
        
        valor="";
        idxOld=idxCur=-1;
        i=0;
        tam=str.length();
        idxCur=str.indexOf('|');
        
        while(idxCur!=-1){
            if(i!=pos){
                idxOld=idxCur;
                if(idxCur+1<tam){
                       idxCur=str.indexOf('|',idxCur+1); 
                       
                       // The last field has no closing '|', so the string end serves as its end
                       // index.
                       if(idxCur==-1)
                         idxCur=tam;
                }
                i++;
            }
            else{
               if(idxOld+1<tam) 
                 valor=str.substring(idxOld+1,idxCur);
               else
               	 valor="";
               break;
           }
        }//while
    return valor;  
    }     
    
    /**
     * Checks each file in the working directory and lists every missing one as "[name]" on its own
     * line, then throws once.
     */
    public void validaLibrerias() throws ComprobanteArchRefException{
       String strMissing="";   
       File f;   
                
       //archivos de verificación de librerias comienza
               
       f=new File("cadena_original.xsl");
       if(!f.exists())
         strMissing="[cadena_original.xsl]\n";
       
       f=new File("cygwin1.dll");
       if(!f.exists())
         strMissing+="[cygwin1.dll]\n";     
       
       f=new File("iconv.dll");
       if(!f.exists())
         strMissing+="[iconv.dll]\n"; 
       
       f=new File("libexslt.dll");
       if(!f.exists())
         strMissing+="[libexslt.dll]\n"; 
       
       f=new File("libxml2.dll");
       if(!f.exists())
         strMissing+="[libxml2.dll]\n"; 
       
       f=new File("libxslt.dll");
       if(!f.exists())
         strMissing+="[libxslt.dll]\n"; 
       
       f=new File("minigzip.exe");
       if(!f.exists())
         strMissing+="[minigzip.exe]\n"; 
       
       f=new File("openssl.exe");
       if(!f.exists())
         strMissing+="[openssl.exe]\n"; 
       
       f=new File("sello.xsl");
       if(!f.exists())
         strMissing+="[sello.xsl]\n"; 
       
       f=new File("xmlcatalog.exe");
       if(!f.exists())
         strMissing+="[xmlcatalog.exe]\n";
       
       f=new File("xmllint.exe");
       if(!f.exists())
         strMissing+="[xmllint.exe]\n"; 
       
       f=new File("xsltproc.exe");
       if(!f.exists())
         strMissing+="[xsltproc.exe]\n"; 
       
       f=new File("zlib1.dll");
       if(!f.exists())
         strMissing+="[zlib1.dll]\n"; 
       
       //archivos de verificación de librerias finalizad          

       if(strMissing.length()>0)
         throw new ComprobanteArchRefException("Faltan los siguientes archivos:\n"+strMissing);
    }  

}
