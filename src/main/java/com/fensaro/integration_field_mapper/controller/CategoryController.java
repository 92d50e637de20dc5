/*
 * Receives a JSON document whose content items each carry a base64 attachment, and relays every
 * attachment to an external upload service. For each item the controller decodes the data and
 * writes it to a file in the working directory. It then posts that file as multipart form data to
 * the configured URL. The response body of the last upload is returned to the caller.
 */
package com.fensaro.integration_field_mapper.controller;

import com.fensaro.integration_field_mapper.model.ContentVO;
import com.fensaro.integration_field_mapper.model.DocumentVO;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.tomcat.util.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api")
public class CategoryController {

	/**
	 * The base URL is read from the document.upload.url property, and fixed query parameters are
	 * appended to it on each call.
	 */
	@Value("${document.upload.url}")
	private String documentUploadUrl;

	/*******************HTTP POST method**********************/
	@PostMapping
	public synchronized ResponseEntity<String> storeCategory(@RequestBody DocumentVO documentVO) {
		ResponseEntity<String> result=null;

		   //convert base64 string to binary data
			ContentVO[] docArray = documentVO.getContent();

				// content must be present. An empty array skips the loop and yields 200 with a
				// null body.
				for (int i=0;i<docArray.length;i++) {
					String fileData = docArray[i].getAttachment().getData();
					String fileType = docArray[i].getAttachment().getContentType();
		    		byte[] data = Base64.decodeBase64(fileData);

					try {
						String fileName = "sample."+fileType;
						Path baseDir = Paths.get("").toAbsolutePath().normalize();
						Path target = baseDir.resolve(fileName).normalize();
						// This rejects a content type that escapes or collapses the directory. For
						// example, "a/../../etc" normalizes to the parent's etc, and "x/.."
						// normalizes to baseDir itself. Items handled before the rejection have
						// already been uploaded.
						if (!target.startsWith(baseDir) || target.equals(baseDir)) {
							return ResponseEntity.badRequest().body("Error");
						}
						try (OutputStream stream = new FileOutputStream(target.toFile())) {
							stream.write(data);
						}

						//Restcall to upload the document
							// Set the headers you need send
						    final HttpHeaders headers = new HttpHeaders();
						    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

						    // Create the form data, file system resource
						    MultiValueMap<String, Object> bodyMap = new LinkedMultiValueMap<String, Object>();

						    bodyMap.add("file", new FileSystemResource(target.toFile()));


						    // Note the body object as first parameter!
						    HttpEntity<?> httpEntity = new HttpEntity<Object>(bodyMap, headers);

						    String url = documentUploadUrl;
						            	 // Every item is sent with these same fixed query values.
						            	 url+="?patientId=4&clinicId=1&patientType=1&categoryType=1&admissionAppointmentNo=1&documentName=file1&hospitalId=1";
						    			url+="&path=e/h/p";


						    // Make the HTTP POST request, reading the response as a String
						    RestTemplate template = new RestTemplate();
						    // With RestTemplate's default error handler, a 4xx or 5xx reply throws
						    // a RestClientException, which the IOException catch does not handle.
						    result =  template.postForEntity( url, httpEntity, String.class );

					} catch (IOException exception) {
						exception.printStackTrace();
						return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error");
					}
				}

		// Only the last item's response survives, because result is overwritten on each iteration.
		return ResponseEntity.ok().body(result == null ? null : result.getBody());

	}

}
