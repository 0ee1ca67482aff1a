/*
 * Holds a REST result as a code, a content string and a message, and serializes them as JSON. The
 * constructor goes through the setters, so the message is stored already serialized as a small
 * JSON object of message ID and text, which toString then embeds as a string value.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.JSONObject;

public class Result {
	public static final String RESULT_CODE = "ResultCode";
	public static final String RESULT_CONTENT = "ResultContent";
	public static final String RESULT_MESSAGE = "ResultMessage";
	
	/**
	 * Values for resultCode are 0 for success, 1 for failure and 2 for warning;
	 * Util.handleException picks 1 or 2.
	 */
	public static final int RESULT_CODE_SUCCESS = 0;
	public static final int RESULT_CODE_FAILURE = 1;
	public static final int RESULT_CODE_WARNING = 2;
	
    public static final String MESSAGE_ID = "MessageId"; 
    public static final String MESSAGE = "Message";
   	
	private int resultCode;
	private String resultContent;
	private String resultMessage;
			
	public Result(int code, String content, String messageID, String message) {
		super();
		setResultCode(code);
		setResultContent(content);
		setResultMessage(messageID, message);
	}
	
	public void setResultCode(int code) {
		this.resultCode = code;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public void setResultContent(String content) {
		this.resultContent = content;
	}
	
	public String getResultContent() {
		return resultContent;
	}
	
	@SuppressWarnings("unchecked")
	public void setResultMessage(String messageID, String message) {
		JSONObject jsonMessage = new JSONObject();
		jsonMessage.put(MESSAGE_ID, messageID);
		jsonMessage.put(MESSAGE, message);
	    resultMessage = jsonMessage.toString();
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
	
	/**
	 * ResultMessage holds the text of the message object, so with ID X and message m it is a
	 * quoted, escaped string containing {"MessageId":"X","Message":"m"}, not a nested object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		JSONObject content = new JSONObject();
		content.put(RESULT_CODE, getResultCode());
		content.put(RESULT_CONTENT, getResultContent());
		content.put(RESULT_MESSAGE, getResultMessage());
		return content.toString();
	}
}
