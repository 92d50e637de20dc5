/*
 * Drives POST /api end to end on a random port with JSON DocumentReference bodies, and checks what
 * reaches a local HttpServer that stands in as document.upload.url. uploadUrl starts that server
 * before the Spring context is built, so its real port can go into the property. Each request the
 * server handles is recorded in uploads, which clearUploads empties before every test and which
 * stopPeer ends after all of them. The tests cover one upload per attachment, the reply being the
 * last upload's answer, concurrent requests keeping their own content, rejected contentTypes, and
 * which paths and users security allows.
 */
package com.fensaro.integration_field_mapper.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.integration_field_mapper.configuration.SpringSecurityConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * POST /api through the running application, with no credentials and no CSRF token; the document
 * upload service is played by an HttpServer that records each request as "query\nbody".
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CategoryControllerTest {

	/**
	 * The trailing newline is the separator the recorder puts after the query, so
	 * startsWith(QUERY) checks the whole query string exactly rather than a prefix of it.
	 */
	private static final String QUERY = "patientId=4&clinicId=1&patientType=1&categoryType=1"
			+ "&admissionAppointmentNo=1&documentName=file1&hospitalId=1&path=e/h/p\n";

	/**
	 * The handler adds on the server's own thread while tests read on theirs, hence a concurrent
	 * list; it is static because uploadUrl is static.
	 */
	private static final List<String> uploads = new CopyOnWriteArrayList<>();

	private static HttpServer peer;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private SpringSecurityConfig security;

	@DynamicPropertySource
	static void uploadUrl(DynamicPropertyRegistry registry) throws IOException {
		// Port 0 lets the system pick a free port; the supplier below reads the chosen one back.
		peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		peer.createContext("/v1/document/upload", exchange -> {
			// ISO-8859-1 turns each byte into one char, so the recorded body can be compared with
			// data built from ISO-8859-1 bytes in the concurrency test.
			uploads.add(exchange.getRequestURI().getRawQuery() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// The answer carries the running count, so with two attachments the second reply is
			// "upload 2", which the controller must pass back as its body.
			byte[] answer = ("upload " + uploads.size()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		peer.start();
		// The supplier is evaluated only when the property is read, after the server has started.
		registry.add("document.upload.url",
				() -> "http://localhost:" + peer.getAddress().getPort() + "/v1/document/upload");
	}

	@AfterAll
	static void stopPeer() {
		peer.stop(0);
	}

	@BeforeEach
	void clearUploads() {
		// The context and the peer are shared by every test in the class, so records from earlier
		// tests must go.
		uploads.clear();
	}

	private ResponseEntity<String> post(String... attachments) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// With no arguments this sends "content":[], which the empty-post check relies on.
		String body = "{\"resourceType\":\"DocumentReference\",\"content\":[" + String.join(",", attachments) + "]}";
		return rest.postForEntity("/api", new HttpEntity<>(body, headers), String.class);
	}

	private static String attachment(String contentType, String base64) {
		return "{\"attachment\":{\"contentType\":\"" + contentType + "\",\"data\":\"" + base64 + "\"}}";
	}

	@Test
	void uploadsEachAttachmentAndAnswersWithTheLastResponse() {
		// Each contentType becomes the extension of sample.<type>, and each data value arrives
		// decoded, as the asserts below show.
		ResponseEntity<String> response = post(attachment("txt", "aGVsbG8="), attachment("csv", "YSxiCjEsMgo="));

		assertEquals(200, response.getStatusCodeValue());
		assertEquals("upload 2", response.getBody());
		assertEquals(2, uploads.size());
		assertThat(uploads.get(0)).startsWith(QUERY)
				.contains("name=\"file\"; filename=\"sample.txt\"", "\r\n\r\nhello\r\n");
		assertThat(uploads.get(1)).startsWith(QUERY)
				.contains("name=\"file\"; filename=\"sample.csv\"", "\r\n\r\na,b\n1,2\n\r\n");

		ResponseEntity<String> empty = post();
		assertEquals(200, empty.getStatusCodeValue());
		assertEquals(2, uploads.size());
	}

	@Test
	void concurrentRequestsOfOneTypeEachUploadTheirOwnAttachment() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<String> sent = new ArrayList<>();
		List<Future<ResponseEntity<String>>> answers = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// Every payload has a different length, for example i=2 gives "2" plus 60000 x's, and
			// the \r\n on both sides of the match stops a shorter payload from matching inside a
			// longer one.
			String data = i + "x".repeat(20000 * (i + 1));
			sent.add(data);
			String base64 = Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.ISO_8859_1));
			answers.add(pool.submit(() -> post(attachment("txt", base64))));
		}
		for (Future<ResponseEntity<String>> answer : answers) {
			assertEquals(200, answer.get().getStatusCodeValue());
		}
		pool.shutdown();
		for (String data : sent) {
			// A count of exactly one fails if two requests swapped, merged or lost their contents.
			assertEquals(1, uploads.stream().filter(upload -> upload.contains("\r\n\r\n" + data + "\r\n")).count());
		}
	}

	@Test
	void refusesATypeOutsideTheFolderAndReportsAFailedWrite() {
		// An extension climbing out of the folder gets 400, while one naming a missing subfolder
		// fails on write and gets 500; neither reaches the peer.
		ResponseEntity<String> outside = post(attachment("/../../x", "aGVsbG8="));
		assertEquals(400, outside.getStatusCodeValue());
		assertEquals("Error", outside.getBody());

		ResponseEntity<String> missingFolder = post(attachment("nodir/x", "aGVsbG8="));
		assertEquals(500, missingFolder.getStatusCodeValue());
		assertEquals("Error", missingFolder.getBody());

		assertTrue(uploads.isEmpty());
	}

	@Test
	void opensOnlyApiAndRegistersBothUsers() throws Exception {
		// Any path other than /api is refused even without a CSRF token in play, and both users
		// are checked directly against the authentication manager.
		assertEquals(403, rest.postForEntity("/other", null, String.class).getStatusCodeValue());
		for (String name : new String[] {"user", "admin"}) {
			assertTrue(security.authenticationManagerBean()
					.authenticate(new UsernamePasswordAuthenticationToken(name, "password")).isAuthenticated());
		}
	}

}
