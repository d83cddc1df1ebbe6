/*
 * Maps response text onto any requested class with one shared Gson instance.
 */
package com.norlemex.android.http.parser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.httpkit.core.client.exception.DataParseException;
import com.httpkit.core.client.parser.ResponseParser;

public class GsonParser implements ResponseParser {

	Gson gson = new Gson();

	@Override
	public <T> T parse(String source, Class<T> clazz) {
		T finalResult = null;
		try {
			// Gson returns null for empty input, so callers can receive null without an exception.
			// Syntax errors are JsonParseException subclasses and are rethrown as
			// DataParseException.
			finalResult = gson.fromJson(source, clazz);
		} catch (JsonParseException e) {
			throw new DataParseException(e);
		}
		return finalResult;
	}

}
