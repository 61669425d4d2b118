/*
 * Acts as a minimal SAML 2.0 identity provider built on OpenSAML. Incoming requests are
 * Base64-decoded, raw-inflated, parsed and unmarshalled into an AuthnRequest so the assertion
 * consumer URL can be read. Outgoing responses are either taken verbatim from form XML or built as
 * a Response holding one assertion with a subject, an authentication statement and form-supplied
 * attributes. The built response is then marshalled and Base64-encoded. OpenSAML must be
 * bootstrapped, which the constructor does, before any builder or unmarshaller is used.
 */
package com.priritor.testidp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.RandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.ResponseMarshaller;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Component
public class TestIdpComponent {

	private static TestIdpComponent instance = new TestIdpComponent();

	public static TestIdpComponent getInstance() {
		return instance;
	}

	private static final Logger logger = LoggerFactory
			.getLogger(TestIdpComponent.class);

	/**
	 * Builder factory from the bootstrapped OpenSAML configuration. It stays null if bootstrapping
	 * failed, and createResponse then fails with a NullPointerException at its first builder
	 * lookup.
	 */
	private XMLObjectBuilderFactory builderFactory;

	// bootstraps OpenSAML and fetches the builder factory
	private TestIdpComponent() {
		try {
			// Registers OpenSAML's builders, marshallers and unmarshallers globally, and
			// readConsumerUrl and createResponse depend on that registry. A failure is only
			// logged, and the object is still constructed.
			DefaultBootstrap.bootstrap();
			builderFactory = Configuration.getBuilderFactory();
		} catch (Exception e) {
			logger.error("Dumm gelaufen", e);
		}
	}

	/**
	 * Parses a BASE64 encoded deflated string and provides the inflated string
	 * back.
	 * 
	 * @param encodedSamlRequest
	 *            the encoded SAMLRequest
	 * @return the inflated request string
	 */
	public String decodeRequest(String encodedSamlRequest) {
		// Null input returns null without logging, so callers get the same result as for a
		// decoding failure.
		if (encodedSamlRequest == null)
			return null;
		try {
			byte[] decodedBytes = Base64.decode(encodedSamlRequest);

			// prepare a buffer
			ByteArrayOutputStream boStream = new ByteArrayOutputStream();

			// prepare the inflater
			Inflater inflater = new Inflater(true);
			// The nowrap inflater created above reads raw DEFLATE data without a zlib header or
			// checksum, which is the form the SAML HTTP-Redirect binding uses. A standard zlib
			// inflater would reject such input.
			InflaterOutputStream infStream = new InflaterOutputStream(boStream,
					inflater);
			infStream.write(decodedBytes);

			// close output stream
			infStream.close();
			// The stream does not end an inflater it was given, so its native memory is released
			// here, after close has flushed the last inflated bytes.
			inflater.end();
			byte[] inflatedBytes = boStream.toByteArray();
			// The inflated bytes are read as UTF-8 whatever encoding the XML declares.
			String decodedRequest = new String(inflatedBytes, StandardCharsets.UTF_8);
			logger.debug(decodedRequest);
			return decodedRequest;

		} catch (IOException e) {
			// IOException also covers corrupt deflate data, which InflaterOutputStream reports as
			// a ZipException; the method then falls through to return null.
			logger.error("Error decoding SAMLRequest", e);

		}
		return null;
	}

	/**
	 * Decodes the request again rather than taking decoded text. It parses the XML
	 * namespace-aware, because OpenSAML unmarshalling needs namespaces, and asks the registry for
	 * the unmarshaller that matches the root element. Any failure is logged and yields null,
	 * including a null decode, a missing unmarshaller, or a root that is not an AuthnRequest
	 * (ClassCastException).
	 */
	public String readConsumerUrl(String samlRequest) {
		try {
			String decodedRequest = decodeRequest(samlRequest);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			// reject DOCTYPE declarations to keep external entities out
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = documentBuilderFactory
					.newDocumentBuilder();

			ByteArrayInputStream is = new ByteArrayInputStream(
					decodedRequest.getBytes(StandardCharsets.UTF_8));
			Document document = docBuilder.parse(is);

			Element element = document.getDocumentElement();
			UnmarshallerFactory unmarshallerFactory = Configuration
					.getUnmarshallerFactory();

			Unmarshaller unmarshaller = unmarshallerFactory
					.getUnmarshaller(element);

			XMLObject requestXmlObj = unmarshaller.unmarshall(element);

			logMessage("Request", requestXmlObj.getDOM());
			AuthnRequest authnRequest = (AuthnRequest) requestXmlObj;
			// Returns null when the request has no AssertionConsumerServiceURL attribute, for
			// example one that names its endpoint by index instead.
			String consumerUrl = authnRequest.getAssertionConsumerServiceURL();
			logger.debug(consumerUrl);
			return consumerUrl;
		} catch (Exception e) {
			logger.error("Error parsing SAMLRequest", e);
		}
		return null;
	}

	/**
	 * Base64 of the UTF-8 bytes of the XML, the value the HTTP-POST binding expects in the
	 * SAMLResponse field. Unlike requests, the response is not deflated.
	 */
	public String createEncodedResponse(ResponseData responseData) {
		String response = createResponseString(responseData);
		return Base64.encodeBytes(response.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Same encoding as createEncodedResponse, for XML that already exists as a string.
	 */
	public String encodeResponse(String responseString) {		
		return Base64.encodeBytes(responseString.getBytes(StandardCharsets.UTF_8));
	}
	
	public String createResponseString(ResponseData responseData) {
		// With the XML option set, the form's text is returned unchanged and is not parsed, so any
		// test payload, well-formed or not, can be sent.
		if (responseData.isUseXml()) {
			logger.debug("Using XML String");
			return responseData.getXml();
		}

		try {
			Response response = createResponse(responseData);

			ResponseMarshaller marshaller = new ResponseMarshaller();
			// Marshalling turns the OpenSAML object tree into a DOM element. On failure the error
			// is logged and null is returned.
			Element plaintextElement = marshaller.marshall(response);
			String responseString = XMLHelper
					.nodeToString(plaintextElement);
			logger.debug(responseString);
			return responseString;
		} catch (MarshallingException e) {
			logger.error("Dumm gelaufen", e);
		}

		return null;
	}

	/**
	 * Builds the object tree bottom-up: a subject with bearer confirmation, an authentication
	 * statement with a password context, and an attribute statement, then the assertion and the
	 * success Response that wraps it. Issuer, name qualifier and session index are fixed values;
	 * only the name ID and the attributes come from responseData.
	 */
	public Response createResponse(ResponseData responseData) {
		String strIssuer = "http://testidp.example";
		String strNameID = responseData.getNameid();
		String strNameQualifier = "Dummy IDP";
		String sessionId = "abcdedf1234567";
		// in minutes after the authn instant
		int maxSessionTimeout = 15;
		RandomIdentifierGenerator idGenerator = new RandomIdentifierGenerator();

		XMLObjectBuilder<NameID> nameIdBuilder = builderFactory
				.<NameID> getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID nameId = nameIdBuilder
				.buildObject(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue(strNameID);
		nameId.setNameQualifier(strNameQualifier);
		nameId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");

		XMLObjectBuilder<SubjectConfirmationData> confirmationDataBuilder = builderFactory
				.<SubjectConfirmationData> getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		SubjectConfirmationData confirmationData = confirmationDataBuilder
				.buildObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);

		// One timestamp serves as NotBefore, as both issue instants and as the start of the
		// confirmation window.
		DateTime now = new DateTime();

		confirmationData.setNotBefore(now);
		// Bearer confirmation is valid for two minutes: issued at T, it is accepted until just
		// before T+2 min.
		confirmationData.setNotOnOrAfter(now.plusMinutes(2));

		XMLObjectBuilder<SubjectConfirmation> subjectConfirmationBuilder = builderFactory
				.<SubjectConfirmation> getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmation subjectConfirmation = subjectConfirmationBuilder
				.buildObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		subjectConfirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		subjectConfirmation.setSubjectConfirmationData(confirmationData);

		XMLObjectBuilder<Subject> subjectBuilder = builderFactory
				.<Subject> getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		Subject subject = subjectBuilder.buildObject(Subject.DEFAULT_ELEMENT_NAME);
		subject.setNameID(nameId);
		subject.getSubjectConfirmations().add(subjectConfirmation);

		// Builder authnstatement...
		XMLObjectBuilder<AuthnStatement> authStatementBuilder = builderFactory
				.<AuthnStatement> getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
		AuthnStatement authnStatement = authStatementBuilder
				.buildObject(AuthnStatement.DEFAULT_ELEMENT_NAME);
		// Taken separately from now, so it may lie a few milliseconds later. The session ends 15
		// minutes after it, so authentication at T gives SessionNotOnOrAfter T+15 min.
		DateTime authnInstant = new DateTime();
		authnStatement.setAuthnInstant(authnInstant);
		authnStatement.setSessionIndex(sessionId);
		authnStatement.setSessionNotOnOrAfter(authnInstant.plusMinutes(maxSessionTimeout));

		// Builder attribute statements
		XMLObjectBuilder<AttributeStatement> attrStmtBuilder = builderFactory
				.<AttributeStatement> getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		AttributeStatement attrStatement = attrStmtBuilder
				.buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME);

		for (ResponseData.Pair pair : responseData.getAttributes()) {
			// Rows with a null or blank key are skipped, so empty form rows produce no attribute.
			if (pair.getKey() == null || pair.getKey().trim().isEmpty())
				continue;
			// Builder attribute
			XMLObjectBuilder<Attribute> attrBuilder = builderFactory
					.<Attribute> getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
			Attribute attribute = attrBuilder
					.buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			attribute.setName(pair.getKey());

			String valueString = pair.getValue();
			String[] values = new String[0];
			if (valueString != null) {
				// Comma-separated values become one AttributeValue each, without trimming: "a, b"
				// gives "a" and " b". split drops trailing empty pieces, so "a,," gives only "a",
				// while "" gives a single empty value and null gives an attribute with no values.
				values = valueString.split(",");
			}
			
			XSStringBuilder stringBuilder = (XSStringBuilder) Configuration
					.getBuilderFactory().getBuilder(XSString.TYPE_NAME);
			
			for (int i = 0; i < values.length; i++) {
				// Each value is an AttributeValue element typed xs:string through xsi:type.
				XSString stringValue = stringBuilder.buildObject(
						AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				stringValue.setValue(values[i]);
				attribute.getAttributeValues().add(stringValue);
			}
			
			attrStatement.getAttributes().add(attribute);
		}

		// Builder authncontext
		XMLObjectBuilder<AuthnContext> authContextBuilder = builderFactory
				.<AuthnContext> getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContext authnContext = authContextBuilder
				.buildObject(AuthnContext.DEFAULT_ELEMENT_NAME);

		// Builder authncontext class ref
		XMLObjectBuilder<AuthnContextClassRef> authContextClassRefBuilder = builderFactory
				.<AuthnContextClassRef> getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef authnContextClassRef = authContextClassRefBuilder
				.buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		authnContextClassRef
				.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

		authnContext.setAuthnContextClassRef(authnContextClassRef);
		authnStatement.setAuthnContext(authnContext);

		// Builder Issuer
		XMLObjectBuilder<Issuer> issuerBuilder = builderFactory
				.<Issuer> getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuer = issuerBuilder
				.buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(strIssuer);

		// Create the assertion
		XMLObjectBuilder<Assertion> assertionBuilder = builderFactory
				.<Assertion> getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion assertion = assertionBuilder
				.buildObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setIssuer(issuer);
		assertion.setIssueInstant(now);
		assertion.setVersion(SAMLVersion.VERSION_20);
		// The generator returns a fresh random ID on each call, so the assertion and the response
		// below get different IDs.
		assertion.setID(idGenerator.generateIdentifier());

		// only attach a subject when a name id was given
		if (strNameID != null && !strNameID.isEmpty()) {
			// Without a name ID, the subject built above, including its bearer confirmation, is
			// left out of the assertion.
			assertion.setSubject(subject);
		}

		// An empty AttributeStatement is schema-invalid, so it is only added when it holds attributes.
		if (!attrStatement.getAttributes().isEmpty()) {
			assertion.getAttributeStatements().add(attrStatement);
		}

		// add all statements to assertion
		assertion.getAuthnStatements().add(authnStatement);

		// Builder Response
		XMLObjectBuilder<Response> responseBuilder = builderFactory
				.<Response> getBuilder(Response.DEFAULT_ELEMENT_NAME);
		Response response = responseBuilder
				.buildObject(Response.DEFAULT_ELEMENT_NAME);

		// Builder Issuer
		XMLObjectBuilder<Issuer> respIssuerBuilder = builderFactory
				.<Issuer> getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer respIssuer = respIssuerBuilder
				.buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		respIssuer.setValue(strIssuer);

		response.setIssuer(respIssuer);
		response.setID(idGenerator.generateIdentifier());
		response.setIssueInstant(now);

		// Builder Status
		XMLObjectBuilder<StatusCode> statusCodeBuilder = builderFactory
				.<StatusCode> getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode statusCode = statusCodeBuilder
				.buildObject(StatusCode.DEFAULT_ELEMENT_NAME);
		// The status is set to Success whatever the input.
		statusCode.setValue(StatusCode.SUCCESS_URI);
		XMLObjectBuilder<Status> statusBuilder = builderFactory
				.<Status> getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status status = statusBuilder.buildObject(Status.DEFAULT_ELEMENT_NAME);
		status.setStatusCode(statusCode);
		response.setStatus(status);

		response.getAssertions().add(assertion);

		return response;

	}

	/**
	 * Pretty-prints a DOM element at debug level with a two-space indent and no XML declaration;
	 * the indent-amount key is an Apache transformer extension property. The transform runs only
	 * when debug is on. Transformation and encoding errors are logged as warnings and not
	 * rethrown, so logging cannot break request handling.
	 */
	static void logMessage (String desc, Element xml) {

		if (logger.isDebugEnabled()) { 
			try {
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer t = tf.newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				t.transform(new DOMSource(xml),
						new StreamResult(new OutputStreamWriter (bo, "utf-8")));

				// Decoded with the same UTF-8 charset the writer used to encode it.
				String ret = bo.toString("UTF8");
				logger.debug(desc + "\n" +ret);
			}
			catch (TransformerException e) {
				logger.warn("Exception during logging XML", e);
			} catch (UnsupportedEncodingException e) {
				logger.warn("Exception during logging XML", e);
			}
		}
	}

}
