/*
 * Declares lookups and node creation inside an Axiom element tree, where each implementation
 * decides how it locates its target from the given root element.
 */
package es.mirara.firma.common.axiom;

import java.io.InputStream;
import java.util.List;

import org.apache.axiom.om.OMElement;

public interface AxiomFinder {

    public String findText(OMElement main);
    public InputStream findInputStream(OMElement main);

    public OMElement findOMElement(OMElement main);
    public boolean existsNode(OMElement main);
    public List<OMElement> findOMElements(OMElement main);

    public OMElement createNode(OMElement main);

    public String getName();

}
