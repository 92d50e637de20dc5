package com.fensaro.integration_field_mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One attachment: contentType is used as the file's extension, data is the base64 content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentVO {

	private String contentType;

	private String data;

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}

}
