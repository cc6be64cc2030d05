package kz.peldarix.crypto.xml.jaxws;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The registration web service of the certificate authority, as Service.wsdl describes it.
 */
@WebService(name = "WebraWS", targetNamespace = WebraWS.NAMESPACE)
public interface WebraWS {

	String NAMESPACE = "urn:kz:peldarix:webra";

	@WebMethod
	@WebResult(name = "return")
	String echo(@WebParam(name = "message") String message);

	@WebMethod
	@WebResult(name = "return")
	List<String> getVersion();

	@WebMethod
	@WebResult(name = "return")
	String getDocumentXSD();

	@WebMethod
	@WebResult(name = "return")
	String getTypeXSD();

	/**
	 * Carries one signed document of pki_document.xsd and answers the server's signed document.
	 */
	@WebMethod
	@WebResult(name = "return")
	@RequestWrapper(localName = "pkiService", targetNamespace = NAMESPACE, className = "kz.peldarix.crypto.xml.jaxws.PkiService")
	@ResponseWrapper(localName = "pkiServiceResponse", targetNamespace = NAMESPACE, className = "kz.peldarix.crypto.xml.jaxws.PkiServiceResponse")
	PkiServiceResponse.Return pkiService(@WebParam(name = "request") PkiService.Request request);
}
