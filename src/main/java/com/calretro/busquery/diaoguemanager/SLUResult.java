package com.calretro.busquery.diaoguemanager;

import java.util.HashMap;

//-- Spoken-language-understanding result: the utterance, its intent, parameters and the reply template
public class SLUResult {

	private String inputSpeech;
	private String intentionId;
	private String responseText;
	private HashMap parameters = new HashMap();

	/**
	 * @param intentionId intent id ("" or null = no intent found)
	 * @param responseText reply template with @@route, @@time, @@station
	 */
	public SLUResult(String inputSpeech, String intentionId, String responseText) {
		this.inputSpeech = inputSpeech == null ? "" : inputSpeech;
		this.intentionId = intentionId == null ? "" : intentionId;
		this.responseText = responseText == null ? "" : responseText;
	}

	public String getInputSpeech() {
		return inputSpeech;
	}

	public String getIntentionId() {
		return intentionId;
	}

	public String getResponseText() {
		return responseText;
	}

	/**
	 * A parameter (station, routeid, fromstation, tostation), null when not given
	 */
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value) {
		if (value == null || value.isEmpty()) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}
}
