/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection;

import java.util.Date;

/**
 * Message holder handed to the MDT callback, which may rewrite recipient, callback and content.
 */
public class IBRefObject {

	private String recipientNum;
	private String callback;
	private String content;
	private Date dateClientReq;

	public IBRefObject() {
	}

	public void setData(String recipientNum, String callback, String content) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
	}

	public void setDateClientReq(Date dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	public String getRecipientNum() {
		return recipientNum;
	}

	public String getCallback() {
		return callback;
	}

	public String getContent() {
		return content;
	}
}
