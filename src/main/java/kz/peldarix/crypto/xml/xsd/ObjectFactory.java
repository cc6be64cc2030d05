/*
 * Serves as the JAXB object factory for the classes of this package. The @XmlRegistry annotation
 * lets a JAXBContext built for the package find it, and JAXB or application code can call its
 * create methods to get new, empty instances of the bound types. Every method only calls the
 * no-argument constructor of its type, so the factory holds no state and shares nothing between
 * calls. Message types appear as Doc…In and Doc…Out pairs, alongside plain data types and the
 * nested PkiMessageResponse.Error class.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * A public no-argument constructor lets JAXB create the factory reflectively. There are no
     * fields to set up.
     */
    public ObjectFactory() {
    }

    /**
     * Each call returns a distinct new object, so the caller owns it and changes to it never reach
     * other callers.
     */
    public DocUpdatePersonIn createDocUpdatePersonIn() {
        return new DocUpdatePersonIn();
    }

    public DocGetRolesOut createDocGetRolesOut() {
        return new DocGetRolesOut();
    }

    public TariffDetail createTariffDetail() {
        return new TariffDetail();
    }

    public Person createPerson() {
        return new Person();
    }

    public DocGetPersonListIn createDocGetPersonListIn() {
        return new DocGetPersonListIn();
    }

    public DocRequestListIn createDocRequestListIn() {
        return new DocRequestListIn();
    }

    public DocGetCertListOut createDocGetCertListOut() {
        return new DocGetCertListOut();
    }

    public DocSetDNIn createDocSetDNIn() {
        return new DocSetDNIn();
    }

    public Tariff createTariff() {
        return new Tariff();
    }

    public DocGetRolesIn createDocGetRolesIn() {
        return new DocGetRolesIn();
    }

    public DocUpdatePersonOut createDocUpdatePersonOut() {
        return new DocUpdatePersonOut();
    }

    public DocOrderListOut createDocOrderListOut() {
        return new DocOrderListOut();
    }

    public DocConfirmOrderOut createDocConfirmOrderOut() {
        return new DocConfirmOrderOut();
    }

    public DocRequestCertOut createDocRequestCertOut() {
        return new DocRequestCertOut();
    }

    public DocGetOrganizationIn createDocGetOrganizationIn() {
        return new DocGetOrganizationIn();
    }

    public DocBankListIn createDocBankListIn() {
        return new DocBankListIn();
    }

    /**
     * Method names are create plus the simple class name, so X509 gives createX509, the pattern
     * JAXB expects when matching factory methods to types.
     */
    public X509 createX509() {
        return new X509();
    }

    public DocGetCertListIn createDocGetCertListIn() {
        return new DocGetCertListIn();
    }

    public DocLoadPersonOut createDocLoadPersonOut() {
        return new DocLoadPersonOut();
    }

    public DocGetOrganizationOut createDocGetOrganizationOut() {
        return new DocGetOrganizationOut();
    }

    public DocCreateOrderOut createDocCreateOrderOut() {
        return new DocCreateOrderOut();
    }

    public DocConfirmOrderIn createDocConfirmOrderIn() {
        return new DocConfirmOrderIn();
    }

    public DocTariffListOut createDocTariffListOut() {
        return new DocTariffListOut();
    }

    public Role createRole() {
        return new Role();
    }

    public DocRequestCertIn createDocRequestCertIn() {
        return new DocRequestCertIn();
    }

    public DocLoadPersonIn createDocLoadPersonIn() {
        return new DocLoadPersonIn();
    }

    public RequestDetail createRequestDetail() {
        return new RequestDetail();
    }

    public Organization createOrganization() {
        return new Organization();
    }

    public Order createOrder() {
        return new Order();
    }

    public DocCreatePersonIn createDocCreatePersonIn() {
        return new DocCreatePersonIn();
    }

    public DocRevokeCertIn createDocRevokeCertIn() {
        return new DocRevokeCertIn();
    }

    public PkiMessageResponse createPkiMessageResponse() {
        return new PkiMessageResponse();
    }

    public RequestPkiService createRequestPkiService() {
        return new RequestPkiService();
    }

    /**
     * For a nested class the outer and inner names are joined, so PkiMessageResponse.Error becomes
     * createPkiMessageResponseError. The call needs no PkiMessageResponse instance, which the
     * language allows only because Error is a static nested class.
     */
    public PkiMessageResponse.Error createPkiMessageResponseError() {
        return new PkiMessageResponse.Error();
    }

    public Bank createBank() {
        return new Bank();
    }

    public DocCreatePersonOut createDocCreatePersonOut() {
        return new DocCreatePersonOut();
    }

    public Request createRequest() {
        return new Request();
    }

    public DocFindPersonOut createDocFindPersonOut() {
        return new DocFindPersonOut();
    }

    public DocOrderListIn createDocOrderListIn() {
        return new DocOrderListIn();
    }

    public DocChangePasswordOut createDocChangePasswordOut() {
        return new DocChangePasswordOut();
    }

    public ResponsePkiService createResponsePkiService() {
        return new ResponsePkiService();
    }

    public DocChangePasswordIn createDocChangePasswordIn() {
        return new DocChangePasswordIn();
    }

    public DocRevokeCertOut createDocRevokeCertOut() {
        return new DocRevokeCertOut();
    }

    public DocGetTumarIn createDocGetTumarIn() {
        return new DocGetTumarIn();
    }

    public DocCreateOrderIn createDocCreateOrderIn() {
        return new DocCreateOrderIn();
    }

    public DocGetPersonListOut createDocGetPersonListOut() {
        return new DocGetPersonListOut();
    }

    public Legal createLegal() {
        return new Legal();
    }

    public DocTariffListIn createDocTariffListIn() {
        return new DocTariffListIn();
    }

    public DocRequestListOut createDocRequestListOut() {
        return new DocRequestListOut();
    }

    public DocGetTumarOut createDocGetTumarOut() {
        return new DocGetTumarOut();
    }

    public DocBankListOut createDocBankListOut() {
        return new DocBankListOut();
    }

    public DocSetDNOut createDocSetDNOut() {
        return new DocSetDNOut();
    }

    /**
     * Returns a PkiDocument with whatever defaults its own constructor sets. No fields are filled
     * here.
     */
    public PkiDocument createPkiDocument() {
        return new PkiDocument();
    }

    public OrderDetail createOrderDetail() {
        return new OrderDetail();
    }

    public DocFindPersonIn createDocFindPersonIn() {
        return new DocFindPersonIn();
    }

    /**
     * The methods follow no particular order, so a create method for a new bound type can go
     * anywhere in the class as long as it keeps the same naming pattern.
     */
    public PkiMessageRequest createPkiMessageRequest() {
        return new PkiMessageRequest();
    }

}
