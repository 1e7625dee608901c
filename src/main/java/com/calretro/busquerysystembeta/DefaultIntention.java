package com.calretro.busquerysystembeta;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.diaoguemanager.SLUResult;

import java.util.ArrayList;

// Canned queries for the dialogue manager, so that a tile answers without the speech service.
// A canned query is the list {utterance, intent id, reply template} (DialogueManager fills @@route, @@time, @@station);
// MainActivity.performQuery passes it on as its toString() "[utterance, intentId, template]", and getSLUResult
// turns that text (or a spoken "[text]") back into the SLUResult that DialogueManager.process takes.
public class DefaultIntention {

	// zh: the utterance; intentName: the intent's name ("NearestBus", "NearStop", ...)
	public static ArrayList<String> getDefautIntention(String zh, String intentName) {
		ArrayList<String> query = new ArrayList<String>();
		query.add(zh);
		query.add(intentId(intentName));
		query.add(responseText(intentName));
		return query;
	}

	// the intent id of the loaded city database (ApiAiId.prepareApiAiId may have mapped the names)
	static String intentId(String intentName) {
		if (intentName.equals("NearestBus")) return ApiAiId.IntentNearestBus;
		if (intentName.equals("NearStop")) return ApiAiId.IntentNearStop;
		return intentName;
	}

	static String responseText(String intentName) {
		if (intentName.equals("NearStop")) return "附近的站牌有@@station";
		return "@@route公車約@@time後到達@@station";
	}

	// the SLUResult of a query text: a canned query "[utterance, intentId, template]", or a spoken "[text]"
	// (no intent: the dialogue manager looks for a stop name in it)
	public static SLUResult getSLUResult(String query) {
		String text = query == null ? "" : query.trim();
		if (text.startsWith("[") && text.endsWith("]")) {
			text = text.substring(1, text.length() - 1);
		}
		String[] items = text.split(", ");
		if (items.length == 3 && !items[1].isEmpty() && items[1].indexOf(' ') < 0 && items[2].contains("@@")) {
			return new SLUResult(items[0], items[1], items[2]);
		}
		return new SLUResult(text, "", responseText("NearestBus"));
	}
}
