/*
 * Signs a file in two CMS phases using the client settings. prefirma writes a presignature for the
 * file, and postfirma gets it back as a data source together with the same file, then writes the
 * signature.
 */
import es.mirara.firma.api.client.CMSServiceClient;
import es.mirara.firma.api.config.ApiConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.activation.FileDataSource;

import org.apache.axiom.attachments.ByteArrayDataSource;

/**
 * Ejemplo: prefirma y postfirma CMS de un fichero con la configuracion de 002_client
 * (firma-api.properties), contra el servidor sustituto en marcha.
 */
public class CmsExample {

	public static void main(String[] args) throws Exception {
		ApiConfigurationManager config = new ApiConfigurationManager("firma-api.properties");
		CMSServiceClient client = new CMSServiceClient(config);
		FileDataSource file = new FileDataSource(args[0]);

		ByteArrayOutputStream presignature = new ByteArrayOutputStream();
		Map<String, Object> presign = client.prefirma(file, presignature);
		System.out.println("presign: " + presign);

		ByteArrayOutputStream signature = new ByteArrayOutputStream();
		Map<String, Object> postsign = client.postfirma(file,
				new ByteArrayDataSource(presignature.toByteArray()), true, signature);
		// The response maps are printed, not checked, so a failed call still reaches this line
		// with whatever the stream holds.
		System.out.println("postsign: " + postsign + ", firma de " + signature.size() + " bytes");
	}

}
