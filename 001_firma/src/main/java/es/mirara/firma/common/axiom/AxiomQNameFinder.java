package es.mirara.firma.common.axiom;

import es.mirara.firma.common.string.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Busca nodos por ruta de QNames dentro de un elemento Axiom.
 */
public class AxiomQNameFinder implements AxiomFinder {

    /**
     * Finder configured through setters; localname is a path such as "/a/b", and one leading "/"
     * is dropped before splitting.
     */
    private static Logger LOG = Logger.getLogger(AxiomQNameFinder.class);

    private String localname;
    private String xmlns;
    private String prefix;

    /**
     * Devuelve el contenido binario del nodo buscado; si no esta optimizado
     * se lee como texto codificado en Base64.
     * @param main
     * @return
     */
    public InputStream findInputStream(OMElement main) {
        // Reads the node as an optimized binary attachment when possible; otherwise the exception
        // path decodes its text as Base64.
        Validate.notNull(main, "Undefined main node.");
        OMElement target = this.findOMElement(main);
        Validate.notNull(target, "Missing node " + localname);
        // Assumes the first child of the node is a text node; any other child type fails the cast.
        OMText text = (OMText) target.getFirstOMChild();
        Validate.notNull(text, "Missing OMText node " + localname);
        try {
            if (!text.isBinary()) {
                String msg = "La respuesta del servidor no esta optimizada. ";
                msg += "Se pasa a leer el resultado " + localname + " en modo ";
                msg += "texto codificado en Base64. Revise el fichero ";
                msg += "axis2.xml de configuracion.";
                LOG.warn(msg);
                // Thrown on purpose so the catch below reuses the Base64 text path.
                throw new Exception("Pasamos a leer en modo texto.");
            }
            DataHandler handler = text.getDataHandler();
            return handler.getInputStream();
        } catch (Exception e) {
            // Text fallback: the node text is decoded from Base64 and returned from memory.
            try {
                String msg = text.getText();
                byte[] binB64 = StringUtils.getBytes(msg);
                byte[] bin = Base64.decodeBase64(binB64);
                return new ByteArrayInputStream(bin);
            } catch (Exception fatal) {
                String msg = "No se puede recuperar el contenido del nodo ";
                msg += localname + " durante su tratamiendo como String.";
                LOG.error(msg, fatal);
                LOG.error("Error previo durante la recuperacion.", e);
                // The decode failure is kept as the cause; the first one is only logged.
                throw new IllegalArgumentException(msg, fatal);
            }
        }
    }

    /**
     * Devuelve el texto del nodo buscado, o null si no existe o esta vacio.
     * @param main
     * @return
     */
    public String findText(OMElement main) {
        OMElement node = findOMElement(main);
        if (node == null) {
            return null;
        } else {
            // An empty text is reported as null, the same as a missing node.
            String result = node.getText();
            return "".equals(result) ? null : result;
        }
    }

    public OMElement findOMElement(OMElement main) {
        //Limpiamos la root si es necesario.
        String[] nodes = localname.replaceFirst("/", "").split("/");
        OMElement tmp = main;
        for (String name : nodes) {
            QName qname = new QName(xmlns, name);
            // Takes the first matching child at each level; a missing level ends the search with null.
            tmp = tmp.getFirstChildWithName(qname);
            if (tmp == null) {
                return null;
            }
        }
        return tmp;
    }

    public boolean existsNode(OMElement main) {
        OMElement e = findOMElement(main);
        return e != null;
    }

    /**
     * Unlike findOMElement, localname is used as one name here, not a path, and only direct
     * children are matched.
     */
    public List<OMElement> findOMElements(OMElement main) {
        QName qname = new QName(xmlns, localname);
        Iterator<?> it = main.getChildrenWithName(qname);
        List<OMElement> nodes = new ArrayList<OMElement>();
        while (it.hasNext()) {
            nodes.add((OMElement) it.next());
        }
        return nodes;
    }

    /**
     * Crea, si no existen, los nodos de la ruta separada por "/" en el
     * namespace configurado y devuelve el ultimo.
     * @param main
     * @return
     */
    public OMElement createNode(OMElement main) {
        // The prefix is required because new nodes are created in that namespace.
        Validate.notEmpty(prefix);

        //Limpiamos la root si es necesario.
        String[] nodes = localname.replaceFirst("/", "").split("/");
        OMElement tmp = main;
        OMElement newNode = null;

        OMFactory f = OMAbstractFactory.getOMFactory();
        OMNamespace ns = f.createOMNamespace(xmlns, prefix);

        for (String name : nodes) {
            QName qname = new QName(xmlns, name);
            // Existing nodes are reused, so repeated calls do not add duplicates.
            newNode = tmp.getFirstChildWithName(qname);
            if (newNode == null) {
                newNode = f.createOMElement(name, ns);
                tmp.addChild(newNode);
            }
            tmp = newNode;
        }
        return newNode;
    }

    /**
     * Asigna el localname de la etiqueta que es buscada.
     * @param localname
     */
    public void setLocalname(String localname) {
        this.localname = localname;
    }

    /**
     * Asigna el xmlns de la etiqueta que es buscada.
     * @param xmlns
     */
    public void setXmlns(String xmlns) {
        this.xmlns = xmlns;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return "AxiomFinder('" + localname + "')";
    }

}
