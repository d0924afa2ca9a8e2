package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.ordenanzavirtual.util.Util;

/** "Verificar y enviar" from the context menu with the user's NIF configured. */
class SendAndSignTest extends ProgramTestBase {

	@BeforeAll
	static void startMenu() throws Exception {
		startMenuSignedIn("12345678Z");
	}

	@Test
	void verifyAndSendStartsFreeSignCircuitForTheUser() throws Exception {
		openDossier("2026/0013");
		robot.clickOn("#buttonSign");
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		assertTrue(find("#buttonSign").isVisible());
		List<Document> sent = documents("2");
		assertEquals(1, sent.size());
		assertEquals("informe", sent.get(0).getName());
		HttpURLConnection get = (HttpURLConnection) new URL(sent.get(0).getLinks().get("circuit")).openConnection();
		get.setRequestProperty("X-Gestiona-Access-Token", Util.getInstance().getToken());
		JSONObject circuit = (JSONObject) new JSONParser().parse(new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8));
		JSONArray signers = (JSONArray) circuit.get("signers");
		assertEquals(1, signers.size());
		assertEquals(server.url() + "users/1", ((JSONObject) signers.get(0)).get("href"));
	}
}
