/*
 * Fetches the status page from the stream's server, reads all of it into memory and maps the first
 * body element's comma-separated fields onto an AudioResult: six integers in a fixed order, then
 * an optional text field. Any failure leaves lookUp by an IOException or a NumberFormatException.
 */
package com.mivorio.dev683406.app1001962;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, /7.html beside the stream:
 * {@code <body>current,status,peak,max,unique,bitrate,song</body>}. A page that is not one fails
 * the lookup.
 */
public class AudioUrlAnalysisTask extends TrackInfoTask<String> {
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public AudioUrlAnalysisTask(BackgroundTaskListener listener) {
		super(listener);
	}

	@Override
	protected AudioResult lookUp(String streamUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; )
				page.write(buffer, 0, count);

			// ISO-8859-1 maps every byte to one character, so no byte of the page can fail to
			// decode.
			Matcher body = BODY.matcher(page.toString(StandardCharsets.ISO_8859_1.name()));
			// The limit of 7 keeps any commas inside the last field, so 1,1,5,100,3,128,A, B gives
			// the name A, B. A page with no body yields an empty array, which the length check
			// rejects.
			String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
			if (fields.length < 6)
				throw new IOException("Not a status page: " + streamUrl);

			// A field that is no number fails the lookup too.
			AudioResult result = new AudioResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.serverName = fields.length > 6 ? fields[6].trim() : "";
			return result;
		} finally {
			connection.disconnect();
		}
	}
}
