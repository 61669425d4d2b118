/*
 * Serves the test identity provider's two web steps. An incoming SAMLRequest yields a form
 * prefilled with the requester's consumer URL and RelayState. The submitted form is turned into an
 * encoded SAML response for the postToSP view. The last submitted form data is kept between
 * requests, so the next form starts from it.
 */
package com.priritor.testidp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TestIdPController {

	private static Logger log = LoggerFactory
			.getLogger(TestIdPController.class);

	@Autowired
	private TestIdpComponent testIdp;

	/**
	 * Holds the last form posted to sendData. With Spring's default singleton controller it is
	 * shared by all clients, and showForm overwrites only its consumer URL and RelayState.
	 */
	private ResponseData responseData;
	private String responseXml;

	@RequestMapping("/")
	public String showForm(
			@RequestParam(required = false) String SAMLRequest,
			@RequestParam(required = false) String RelayState, Model model) {
		if (SAMLRequest != null) {
			if (responseData == null) {
				responseData = new ResponseData();
			}
			model.addAttribute("responseData", responseData);
			String decodedRequest = testIdp.decodeRequest(SAMLRequest);
			log.debug(decodedRequest);
			String consumerUrl = testIdp.readConsumerUrl(SAMLRequest);
			log.debug("Consumer URL is {}", consumerUrl);
			responseData.setConsumerUrl(consumerUrl);
			responseData.setRelayState(RelayState);
			return "idpForm";
		} else {
			log.debug("No SAMLRequest");
			return "index";
		}
	}

	@RequestMapping("/sendData")
	public String sendData(@ModelAttribute ResponseData responseData, Model model) {
		this.responseData = responseData;
		model.addAttribute("responseData", responseData);
		
		String encoded;
		if (responseData.isUseBase64()) {
			encoded = responseData.getBase64();
		} else {
			encoded = testIdp.createEncodedResponse(responseData);
		}
		model.addAttribute("samlResponse", encoded);

		return "postToSP";
	}
}
