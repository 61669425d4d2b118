/*
 * Drives the web layer through MockMvc against the full application context, covering the index
 * page, the form pre-filled from a deflated SAML request, and the page that posts a SAMLResponse
 * to the consumer URL. Helpers encode requests the way the HTTP-Redirect binding does and unpack
 * responses from the rendered HTML. sendData posts the form and extracts the SAMLResponse field,
 * decode turns it back into text, and parse gives a namespace-aware DOM for schema validation and
 * element checks. The third request in showsFormForAuthnRequest depends on the post just before
 * it, so their order matters.
 */
package com.priritor.testidp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.junit.jupiter.api.Test;
import org.opensaml.common.xml.SAMLSchemaBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SpringBootTest
@AutoConfigureMockMvc
class TestIdPControllerTest {

	/**
	 * Assertion namespace URI; NameID, Attribute, AttributeValue, AuthnStatement and Subject are
	 * all looked up in it.
	 */
	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Autowired
	private MockMvc mvc;

	@Test
	void showsIndexWithoutRequest() throws Exception {
		// Without a SAMLRequest parameter the plain index view is expected instead of the form.
		mvc.perform(get("/")).andExpect(view().name("index"));
	}

	@Test
	void showsFormForAuthnRequest() throws Exception {
		// The AssertionConsumerServiceURL and the RelayState from the request must reappear as
		// input values in the form.
		mvc.perform(get("/").param("SAMLRequest", authnRequest("http://sp.example/acs"))
				.param("RelayState", "state42"))
				.andExpect(view().name("idpForm"))
				.andExpect(content().string(containsString("value=\"http://sp.example/acs\"")))
				.andExpect(content().string(containsString("value=\"state42\"")));

		// A LogoutRequest carries no consumer URL, so the form must not keep the one from the
		// previous request.
		mvc.perform(get("/").param("SAMLRequest", deflate("<samlp:LogoutRequest "
				+ "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"l1\" Version=\"2.0\" "
				+ "IssueInstant=\"2026-01-01T00:00:00Z\"/>")))
				.andExpect(view().name("idpForm"))
				.andExpect(content().string(not(containsString("http://sp.example/acs"))));

		// The result is not checked; this post only supplies the nameid that the next request
		// expects to see.
		mvc.perform(post("/sendData").param("consumerUrl", "http://sp.example/acs")
				.param("nameid", "carol"));
		// The form keeps carol from the earlier post but takes its consumer URL from this new
		// request.
		mvc.perform(get("/").param("SAMLRequest", authnRequest("http://other.example/acs")))
				.andExpect(view().name("idpForm"))
				.andExpect(content().string(containsString("value=\"carol\"")))
				.andExpect(content().string(containsString("value=\"http://other.example/acs\"")));
	}

	@Test
	void sendDataPostsBuiltResponse() throws Exception {
		Document doc = parse(decode(sendData("nameid", "alice",
				"attributes[0].key", "mail", "attributes[0].value", "a@x.org,b@x.org",
				"attributes[1].key", " ", "attributes[1].value", "dropped",
				"attributes[2].key", "role", "attributes[2].value", "admin")));
		// this schema set holds the SAML 2.0 protocol and assertion schemas as well
		SAMLSchemaBuilder.getSAML11Schema().newValidator().validate(new DOMSource(doc));

		assertEquals("alice", doc.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent());
		NodeList attributes = doc.getElementsByTagNameNS(SAML, "Attribute");
		// Two, not three: the row whose key is a single space yields no Attribute.
		assertEquals(2, attributes.getLength());
		assertEquals("mail", ((Element) attributes.item(0)).getAttribute("Name"));
		assertEquals(2, ((Element) attributes.item(0)).getElementsByTagNameNS(SAML, "AttributeValue").getLength());
		assertEquals("role", ((Element) attributes.item(1)).getAttribute("Name"));
		assertEquals(1, ((Element) attributes.item(1)).getElementsByTagNameNS(SAML, "AttributeValue").getLength());
		Element authn = (Element) doc.getElementsByTagNameNS(SAML, "AuthnStatement").item(0);
		// The session end must lie exactly 15 minutes after the authentication instant.
		assertEquals(Duration.ofMinutes(15), Duration.between(Instant.parse(authn.getAttribute("AuthnInstant")),
				Instant.parse(authn.getAttribute("SessionNotOnOrAfter"))));

		// An empty nameid must leave out the Subject, and the result must still pass schema
		// validation.
		Document noSubject = parse(decode(sendData("nameid", "")));
		assertEquals(0, noSubject.getElementsByTagNameNS(SAML, "Subject").getLength());
		SAMLSchemaBuilder.getSAML11Schema().newValidator().validate(new DOMSource(noSubject));
	}

	@Test
	void sendDataPostsGivenXml() throws Exception {
		// Given XML is only Base64-encoded, so decoding returns it unchanged.
		assertEquals("<x>given</x>", decode(sendData("useXml", "true", "xml", "<x>given</x>")));
	}

	@Test
	void sendDataPostsGivenBase64() throws Exception {
		// Given Base64 is posted unchanged, so the raw field is compared without decoding.
		assertEquals("PHk+", sendData("useBase64", "true", "base64", "PHk+"));
	}

	/** Posts the form with the given name/value pairs and returns the SAMLResponse as posted. */
	private String sendData(String... fields) throws Exception {
		var request = post("/sendData").param("consumerUrl", "http://sp.example/acs")
				.param("relayState", "state42");
		// Fields come as name, value pairs; an odd count would index past the end at fields[i +
		// 1].
		for (int i = 0; i < fields.length; i += 2) {
			request.param(fields[i], fields[i + 1]);
		}
		String page = mvc.perform(request)
				.andExpect(view().name("postToSP"))
				.andExpect(content().string(containsString("action=\"http://sp.example/acs\"")))
				.andExpect(content().string(containsString("name=\"RelayState\" value=\"state42\"")))
				.andReturn().getResponse().getContentAsString();
		// Pulls the value attribute of the SAMLResponse input out of the rendered page; if nothing
		// matches, group(1) throws IllegalStateException.
		Matcher m = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
		m.find();
		return m.group(1);
	}

	private static String decode(String samlResponse) {
		// The MIME decoder skips line breaks, so Base64 that is wrapped over several lines still
		// decodes.
		return new String(Base64.getMimeDecoder().decode(samlResponse), StandardCharsets.UTF_8);
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for schema
		// validation.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String authnRequest(String consumerUrl) throws Exception {
		return deflate("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
				+ "ID=\"r1\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\" "
				+ "AssertionConsumerServiceURL=\"" + consumerUrl + "\"/>");
	}

	/** HTTP-Redirect binding: raw deflate without header, then Base64. */
	private static String deflate(String xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources finishes the deflate data before the bytes are
		// read.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			deflater.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
