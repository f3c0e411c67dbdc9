package ncar.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendRequest {

	private static final Logger log = LoggerFactory.getLogger(SendRequest.class);

	/**
	 * Instances can't be made, since the constructor always throws; callers use only the static
	 * methods.
	 */
	private SendRequest() {
		throw new IllegalStateException("Send requests Utility class");
	}

	public static String sendPost(String urlString) {
		return sendPostRequest(urlString, null, null);
	}

	/**
	 * An empty delimiter joins the body's lines with nothing between them, because readLine drops
	 * the line breaks.
	 */
	public static String sendGet(String urlStr) {
		return sendGetRequest(urlStr, "");
	}

	public static String sendGet(String urlStr, String delimeter) {
		return sendGetRequest(urlStr, delimeter);
	}

	public static String sendPostWithParam(String urlString, String paramStr) {
		return sendPostRequest(urlString, paramStr, null);
	}

	public static String sendPostWithJson(String urlString, String jsonStr) {
		return sendPostRequest(urlString, jsonStr, "application/json");
	}

	/**
	 * Returns an empty string when the connection can't be built, when I/O fails, or when the
	 * status isn't 200, so callers can't tell these cases from an empty body.
	 */
	private static String sendPostRequest(String urlString, String paramStr, String contentType) {
		String response = "";
		HttpURLConnection conn = createConnection(urlString, "POST");
		if (conn != null) {
			// The Content-Type header is sent only when a type is given, so plain parameter posts
			// leave the type to the connection's default.
			if(null != contentType)
				conn.setRequestProperty("Content-Type", contentType);
			// The body must be written and flushed before getResponse, because asking for the
			// status code sends the request.
			try(OutputStreamWriter osr = new OutputStreamWriter(conn.getOutputStream())) {
				if(null != paramStr)
					osr.write(paramStr);
				osr.flush();
				response = getResponse(conn, "");
			} catch (IOException exception) {
				log.error(exception.getMessage());
			} finally {
				conn.disconnect();
			}
		}
		return response;
	}
	
	private static String sendGetRequest(String urlStr, String delimeter) {
		String response = "";
		HttpURLConnection urlConnection = createConnection(urlStr, "GET");
		if (urlConnection != null) {
			try {
				response = getResponse(urlConnection, delimeter);
			} catch (IOException e) {
				log.error(e.getMessage());
			} finally {
				urlConnection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Yields null if the URL is malformed or opening fails, and both senders skip the call in that
	 * case; connecting and reading each time out after 5000 ms.
	 */
	private static HttpURLConnection createConnection(String urlStr, String method) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
		} catch (IOException exception) {
			log.error(exception.getMessage());
		}
		return connection;
	}

	private static String getResponse(HttpURLConnection connection, String delimeter) throws IOException {
		StringBuilder response = new StringBuilder();
		int statusCode = connection.getResponseCode();
		// Only status 200 is read; any other code is logged and gives an empty string.
		if (HttpURLConnection.HTTP_OK == statusCode) {
			try (InputStream is = connection.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);) {
				String line = null;
				while ((line = br.readLine()) != null) {
					response.append(line);
					// The delimiter follows every line, the last one too: body "a\nb" with ","
					// gives "a,b,".
					response.append(delimeter);
				}
			}
		} else {
			log.error("{} Response Code : {}", connection.getRequestMethod(), statusCode);
			log.error("URL: {} ", connection.getURL());
		}
		return response.toString();
	}

}
