package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// A synonym table: each value (e.g. a nearby type name, or "01Japan" for a country group of airports)
// has a list of synonyms (display names, or the station names of the group).
// Text form read by readSynonym, one entry a line: value,synonym1,synonym2,...
// (UTF-8; a leading BOM, empty lines and lines starting with # are skipped)
public class SynonymProcess {
	private HashMap synonymMap = new HashMap();

	public SynonymProcess() {
	}

	public SynonymProcess(HashMap valueSynonyms) {
		if (valueSynonyms != null) synonymMap.putAll(valueSynonyms);
	}

	public void readSynonym(InputStream inputStream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (first && line.startsWith("\uFEFF")) line = line.substring(1);
				first = false;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String items[] = line.split(",");
				String value = items[0].trim();
				if (value.isEmpty()) continue;
				ArrayList synonyms = (ArrayList) synonymMap.get(value);
				if (synonyms == null) {
					synonyms = new ArrayList();
					synonymMap.put(value, synonyms);
				}
				for (int i = 1; i < items.length; i++) {
					String synonym = items[i].trim();
					if (synonym.isEmpty() == false) synonyms.add(synonym);
				}
			}
			reader.close();
		} catch (Exception e) {
		}
	}

	// All synonyms of a value; null when the value is not in the table
	public ArrayList getSynonyms(String value) {
		return (ArrayList) synonymMap.get(value);
	}

	// The first synonym of a value; null when the value is not in the table or has no synonym
	public String getSynonym(String value) {
		ArrayList synonyms = (ArrayList) synonymMap.get(value);
		if (synonyms == null || synonyms.size() == 0) return null;
		return (String) synonyms.get(0);
	}

	// All values in string order (so "01..", "02.." keys come in their given order)
	public ArrayList getValues() {
		ArrayList values = new ArrayList(synonymMap.keySet());
		Collections.sort(values, new StringOrderComparator());
		return values;
	}
}
