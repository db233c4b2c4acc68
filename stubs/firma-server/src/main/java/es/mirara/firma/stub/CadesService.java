/*
 * Servidor sustituto (stand-in) de los servicios web de firma, para pruebas y ejemplos:
 * no es el servicio real.
 */
package es.mirara.firma.stub;

import es.mirara.firma.cades.CadesUpgradeManager;
import es.mirara.firma.cms.CMSParser;
import es.mirara.firma.common.ConstantesFirma;

import java.io.ByteArrayOutputStream;

import org.apache.axiom.om.OMElement;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Servicio Cades: las operaciones de Cms y la actualizacion a CADES_T.
 */
public class CadesService extends CmsService {

	public OMElement upgrade(OMElement request) {
		try {
			OMElement response = ok(request);
			byte[] signature = binary(request, "signedData");
			ConstantesFirma.CadesFormat format = ConstantesFirma.CadesFormat.valueOf(text(request, "format"));
			if (format == ConstantesFirma.CadesFormat.CADES_T) {
				CMSSignedData signedData = new CMSSignedData(signature);
				byte[] value = new CMSParser().getSignatureValue(signedData);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new CadesUpgradeManager().addTimeStamp(signedData, TspService.token(value, null), out);
				signature = out.toByteArray();
			}
			addBinary(response, "document", signature);
			return response;
		} catch (Exception e) {
			return error(request, e);
		}
	}

}
