/*
 * Holds the string names, parameter keys and operation codes that the signing web services share,
 * plus enums for signature formats, digest algorithms and operations. Callers compare or look up
 * values against these constants, so changing a string changes what the services read or write
 * under that key.
 */
package es.mirara.firma.common;

/**
 * <p>Constantes de formatos de firma, claves de parametros y operaciones
 * usadas por los servicios WEB de firma.</p>
 */
public abstract class ConstantesFirma {

    /**
     * Signature format names, each equal to its constant name; the XAdES, XMLDSig and
     * attached/detached ones match the value names of the XadesFormat, XMLDSigFormat and
     * PKCS7Format enums below.
     */
    public static final String PKCS7 = "PKCS7";
    public static final String PDF = "PDF";
    public static final String XMLDSIG = "XMLDSIG";
    public static final String XADES = "XADES";
    public static final String XADES_BES = "XADES_BES";
    public static final String XADES_T = "XADES_T";
    public static final String XADES_C = "XADES_C";
    public static final String XADES_X = "XADES_X";
    public static final String XADES_X_L = "XADES_X_L";
    public static final String XADES_A = "XADES_A";
    public static final String ENVELOPED = "ENVELOPED";
    public static final String ENVELOPING = "ENVELOPING";
    public static final String DETACHED = "DETACHED";
    public static final String ATTACHED = "ATTACHED";
    /**
     * Keys of the parameter and result maps exchanged by the services; the stored string, not the
     * constant name, is what matters, so K_SIGTIME reads and writes the entry "fechaFirma".
     */
    public static final String K_CODE = "cod";
    public static final String K_DESC = "desc";
    public static final String K_CODEDESC = "descCod";
    public static final String K_SIGTIME = "fechaFirma";
    public static final String K_NOTAFTER = "fechaCaducidad";
    public static final String K_SUBJECT = "firmante";
    public static final String K_ISSUER = "entidadEmisora";
    public static final String K_OCSPRESP = "respOCSP";
    public static final String K_SIG_TYPE = "tipoFirma";
    public static final String K_XADES_SUBTYPE = "subTipoFirma";
    public static final String K_IDREFERENCE = "idreference";
    public static final String K_IDSIGNATURE = "idsignature";
    public static final String K_VALIDATION_FORMAT = "FORMAT_SIG";
    public static final String K_PKCS7_SIGNATURE = "PKCS_SIGNATURE";
    public static final String K_PKCS7_DETACHED_DATA = "PKCS_DETACHED_DATA";
    public static final String K_PKCS7_VALIDATE_OCSP = "PKCS_VALIDATE_OCSP";
    public static final String K_XADES_XML = "XADES_XML";
    /**
     * K_XADES_CERT_VALIDATION, K_XMLDSIG_VALIDATE_OCSP and K_PDF_VALIDATE_OCSP hold the same
     * string, so all three name one and the same entry in a parameter map.
     */
    public static final String K_XADES_CERT_VALIDATION = "CERT_VALIDATION";
    public static final String K_XMLDSIG_XML = "XMLDSIG_XML";
    public static final String K_XMLDSIG_VALIDATE_OCSP = "CERT_VALIDATION";
    public static final String K_PDF_B64CONTENT = "PDF_B64CONTENT";
    public static final String K_PDF_URLCONTENT = "PDF_URLCONTENT";
    public static final String K_PDF_VALIDATE_OCSP = "CERT_VALIDATION";
    public static final String K_OCSP_VALID = "valid";
    public static final String K_OCSP_RESPONSE = "resp";
    public static final String K_TSP_RESP = "respTSP";
    public static final String K_XADESADV_XMLB64 = "b64Content";
    public static final String K_IDDOCUMENT = "idDoc";
    public static final String K_IDOPERATION = "numOp";
    public static final String K_PRESIG_DIGESTVALUE = "digest";
    public static final String K_POST_SIG_RESULT = "resultadoB64";
    public static final String WS_NAMESPACEURI = "http://impl.services.firma.mirara.es";
    /**
     * Codes of completion and validation operations; each VALIDAR_ code names one format by a
     * short suffix, such as "XL" for XADES_X_L.
     */
    public static final String COMPLETAR_PDF = "COMPLE_PDF";
    public static final String COMPLETAR_PKCS = "COMPLE_PKCS7";
    public static final String COMPLETAR_XADES = "COMPLE_XADES";
    public static final String COMPLETAR_XMLDSIG = "COMPLE_XMLDSIG";
    public static final String VALIDAR_PKCS7 = "VALIDAR_PK";
    public static final String VALIDAR_XADES_A = "VALIDAR_XA";
    public static final String VALIDAR_XADES_XL = "VALIDAR_XL";
    public static final String VALIDAR_XADES_X = "VALIDAR_XX";
    public static final String VALIDAR_XADES_C = "VALIDAR_XC";
    public static final String VALIDAR_XADES_T = "VALIDAR_XT";
    public static final String VALIDAR_XADES_BES = "VALIDAR_XB";
    /**
     * Deprecated strings; the DigestAlgorithm enum below offers the same two names as enum values.
     */
    @Deprecated
    public static final String MD5 = "MD5";
    @Deprecated
    public static final String SHA1 = "SHA1";
    public static final String NS_XMLDSIG = "http://www.w3.org/2000/09/xmldsig#";

    public static enum XMLDSigFormat {
        ENVELOPED, ENVELOPING, DETACHED;
    }
    public static enum XadesFormat {
        XADES_BES, XADES_T, XADES_C, XADES_X, XADES_X_L, XADES_A;
    }
    public static enum CadesFormat {
        CADES_BES, CADES_T;
    }
    public static enum PKCS7Format {
        ATTACHED, DETACHED;
    }
    /**
     * Each operation carries a separate service code that toString returns instead of the enum
     * name: Operacion.Ocsp prints "VALIDAR_C" and ValidarPdf prints "PDF". valueOf and name()
     * still work with the Java identifier, not the code.
     */
    public static enum Operacion {
        Ocsp("VALIDAR_C"),
        SelladoTiempo("TIMESTAMP"),
        ValidarXades("XADES_VALIDAR"),
        XadesAvanzado("XADES_AVANZADO"),
        FirmaEtapasXades("XADES_ETAPAS"),
        CMS("CMS"),
        ValidarXmldsig("XMLDSIG"),
        ValidarPdf("PDF"), 
        Cades("CADES"),
        Registro("REGISTRO"),
        Undefined("UNDEFINED");
        private final String code;
        private Operacion(String code){
            this.code = code;
        }
        @Override public String toString(){
            return code;
        }
    }
    public static enum DigestAlgorithm {
        MD5, SHA1;
    }

}
