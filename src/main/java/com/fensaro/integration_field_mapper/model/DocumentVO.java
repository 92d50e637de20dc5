/*
 * Bound from the request body by Jackson, with unknown properties ignored. The controller reads
 * only the content array, whose items each hold an attachment to upload.
 */
package com.fensaro.integration_field_mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentVO {

	private String resourceType;

	private ContentVO[] content;

	public String getResourceType() {
		return resourceType;
	}
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	public ContentVO[] getContent() {
		return content;
	}
	public void setContent(ContentVO[] content) {
		this.content = content;
	}

}
