/*
 * Holds one content entry's attachment, and Jackson ignores any other JSON properties on the
 * entry.
 */
package com.fensaro.integration_field_mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentVO {
 
	public AttachmentVO getAttachment() {
		return attachment;
	}
	public void setAttachment(AttachmentVO attachment) {
		this.attachment = attachment;
	}
	private AttachmentVO attachment;
	

}
