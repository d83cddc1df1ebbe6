/*
 * Turns response text into an ApiResponse by parsing it as a JSON object and wrapping it in
 * JsonObjectWrapper.
 */
package com.norlemex.android.http.parser;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.util.JsonObjectWrapper;
import com.httpkit.core.client.exception.DataParseException;
import com.httpkit.core.client.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataResponseParser implements ResponseParser  
{

	@Override
	public <T> T parse(String source, Class<T> clazz)  
	{
		T finalResult = null;

		// Only the exact ApiResponse class is accepted. Subclasses and any other class reach the
		// RuntimeException below.
		if(clazz == ApiResponse.class)
		{
			try
			{
				JSONObject jsonObj = new JSONObject(source);
				JsonObjectWrapper objWrapper = JsonObjectWrapper.wrap(jsonObj);
				finalResult = (T) new ApiResponse(objWrapper);
			} 
			catch (JSONException e) 
			{
				// Malformed JSON, or text that is not a JSON object, surfaces as
				// DataParseException instead of JSONException.
				throw new DataParseException(e);
			}
		}
		else
		{
			throw new RuntimeException("class must instanceOf " + ApiResponse.class.getName());
		}

		return finalResult;
	}

}
