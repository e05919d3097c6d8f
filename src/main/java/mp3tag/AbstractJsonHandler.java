/*
 * Downloads a URL over HTTP, with optional request headers, and parses the body into org.json
 * structures for subclasses. Each of the three readers calls makeHTTPRequest to get the whole body
 * as text, then parses it as XML, as a JSON object or as a JSON array.
 */
package mp3tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import mp3tag.items.HeaderParameter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public abstract class AbstractJsonHandler {

	private final Logger logger = Logger.getLogger(AbstractJsonHandler.class);

	protected JSONObject readXMLFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {
		logger.info("Load XML from " + url);
		StringBuilder response = makeHTTPRequest(url, headerParameters);

		// Passing true makes org.json keep element and attribute values as strings instead of
		// turning numeric- or boolean-looking text into numbers or booleans.
		return XML.toJSONObject(response.toString(), true);
	}

	@NotNull
	private StringBuilder makeHTTPRequest(String url, HeaderParameter[] headerParameters) throws IOException {
		logger.info("Read request from " + url);
		URL urlObject = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
		// Only connecting is limited to 3000 ms; no read timeout is set on this connection.
		urlConnection.setConnectTimeout(3000);

		// A caller can pass an explicit null array to the varargs readers, so it is checked before
		// looping.
		if (headerParameters != null) {
			for (HeaderParameter headerParameter : headerParameters) {
				urlConnection.setRequestProperty(headerParameter.getKey(), headerParameter.getValue());
			}
		}

		// Uses the platform default charset. Each line keeps its line break, so multi-line texts
		// such as lyrics in XML answers arrive intact.
		String inputLine;
		StringBuilder response = new StringBuilder();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
		}
		return response;
	}

	protected JSONObject readJsonFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {
		logger.info("Load JSON from " + url);
		StringBuilder response = makeHTTPRequest(url, headerParameters);

		return new JSONObject(response.toString());
	}

	protected JSONArray readJsonArrayFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {
		StringBuilder response = makeHTTPRequest(url, headerParameters);

		// Every line read is appended with '\n', so the body is empty only when the server sent no
		// lines at all; then an empty array is returned instead of letting the parser fail.
		if (response.toString().isEmpty()) {
			return new JSONArray();
		} else {
			return new JSONArray(response.toString());
		}
	}

	private String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}
}
