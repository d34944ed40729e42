/*
 * Builds an Authorization header from a mailbox configuration and, in fetchAndSync, asks
 * NorveLixEngine for that configuration, downloads one message over HTTPS and passes it back to
 * the engine as a sync command. The path runs: config command, id and URL checks, header, GET with
 * redirects off, status triage, size-capped body read, id match, then the sync command. Failed
 * input checks call Preconditions.reject and return null. A bad status, an oversized body or a
 * mismatched id raises IllegalStateException.
 */
package unnamed;

import android.util.Base64;

import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates mailbox credentials, fetches one message over HTTPS and hands it to NorveLixEngine
 * for syncing.
 */
public abstract class ByoSyncClient {

	/**
	 * Determines the Authorization HTTP header value based on BYO config.
	 * For: bearer, basic auth.
	 */
	public static String authorizationHeader(JSONObject byoConfig) throws JSONException {
		// Only webservice mode reads authmode. Any other mode, including a missing one, needs a
		// token of exactly 43 letters, digits, '_' or '-'.
		if (Objects.equals(byoConfig.optString("mode"), "webservice")) {
			String authMode = byoConfig.optString("authmode", "bearer");
			if (Objects.equals(authMode, "basic")) {
				String user = byoConfig.getString("authusername");
				String pass = byoConfig.getString("authpassword");
				// Basic needs a non-empty user of at most 1024 UTF-8 bytes with no control
				// characters and no ':', because the colon separates user from password in the
				// encoded pair. The password may use at most 4096 bytes.
				if (isBoundedPrintable(1024, user) && StringsKt.indexOf(user, ':', 0, false) < 0) {
					if (isBoundedPrintable(4096, pass)) {
						byte[] bytes = StringUtils.concat(user, ":", pass).getBytes(StandardCharsets.UTF_8);
						// NO_WRAP keeps the encoded credentials on one header line.
						return StringUtils.concat("Basic ", Base64.encodeToString(bytes, Base64.NO_WRAP));
					}
				}
				Preconditions.reject("Failed requirement.");
				return null;
			} else if (Objects.equals(authMode, "bearer")) {
				String token = byoConfig.getString("token");
				// A bearer token must be 1 to 4096 characters, each in the range 33 to 126, so
				// spaces, control characters and non-ASCII characters are refused.
				if (1 <= token.length() && token.length() < 4097) {
					for (int i = 0; i < token.length(); i++) {
						char c = token.charAt(i);
						if (33 > c || c >= 127) {
							Preconditions.reject("Failed requirement.");
							return null;
						}
					}
					return "Bearer ".concat(token);
				} else {
					Preconditions.reject("Failed requirement.");
					return null;
				}
			}
			// Reached when authmode is neither basic nor bearer.
			Preconditions.reject("Unsupported messaging authentication");
			return null;
		} else {
			String token = byoConfig.getString("token");
			Pattern tokenPattern = Pattern.compile("[A-Za-z0-9_-]{43}");
			if (tokenPattern.matcher(token).matches()) {
				return "Bearer ".concat(token);
			}
			Preconditions.reject("Failed requirement.");
			return null;
		}
	}

	/**
	 * Returns true only for a non-empty string whose UTF-8 encoding fits in maxBytes and which has
	 * no character below space or equal to DEL. Non-ASCII characters count by their encoded size,
	 * so 'é' uses 2 bytes.
	 */
	public static final boolean isBoundedPrintable(int maxBytes, String s) {
		if (s.length() > 0) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			if (bytes.length <= maxBytes) {
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					if (c < ' ' || c == '\u007f') {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
	public static final ConcurrentHashMap.KeySetView inFlightKeys = ConcurrentHashMap.newKeySet();

	public static JSONObject fetchAndSync(JSONObject messageInfo) throws IOException, URISyntaxException, JSONException {
		// The first round trip asks the engine for the mailbox configuration. A null reply makes
		// the whole call return null.
		JSONObject byoConfig = new JSONObject()
			.put("op", "byoFetchConfig")
			.put("profileId", messageInfo.getInt("profileId"))
			.put("byoMailboxId", messageInfo.getString("byoMailboxId"));

		NorveLixEngine engine = NorveLixEngine.INSTANCE;
		String command = byoConfig.toString();
		command.getClass();

		String reply = engine.handleCommand(command);
		if (reply == null) {
			return null;
		}

		byoConfig = new JSONObject(reply);
		// The engine can mark the mailbox as discarded, and then no fetch happens.
		if (byoConfig.optBoolean("discarded")) {
			return new JSONObject().put("discarded", true);
		}

		// Extract original message id
		String idStr = messageInfo.getString("id");
		// Takes the text after the first ':', or the whole id if there is none. For example
		// 'x:123e4567-e89b-12d3-a456-426614174000' gives the UUID, which must then match the
		// 8-4-4-4-12 hex form.
		String messageId = StringsKt.substringAfter(idStr, ':', idStr);
		Pattern idPattern = Pattern.compile("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
		if (idPattern.matcher(messageId).matches()) {
			boolean isWebservice = Objects.equals(byoConfig.optString("mode"), "webservice");
			String base = byoConfig.getString(isWebservice ? "fetchurl" : "apiurl");
			URI uri = new URI(base);
			// The endpoint must be https with a non-empty host and no user info, query or
			// fragment, because the message id is appended to it as a path.
			if (Objects.equals(uri.getScheme(), "https")) {
				String host = uri.getHost();
				if (host != null && host.length() != 0 && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
					if (!isWebservice) {
						String path = uri.getPath();
						path.getClass();
						// In API mode the path, ignoring trailing slashes, must end with
						// /api/v1/byo-messaging.
						if (!StringsKt.endsWith(StringsKt.trimEnd(path, '/'), "/api/v1/byo-messaging", false)) {
							Preconditions.reject("Failed requirement.");
							return null;
						}
					}
					// Runs the credential checks before any connection is opened. The returned
					// header is not kept here.
					authorizationHeader(byoConfig);
					base = uri.toString();
					String urlString = StringUtils.concat(StringsKt.trimEnd(base, '/'), isWebservice ? "/" : "/messages/", messageId);
					URLConnection urlConnection = new URI(urlString).toURL().openConnection();
					urlConnection.getClass();

					HttpsURLConnection conn = (HttpsURLConnection) urlConnection;
					// Redirects are not followed, so a 3xx response falls through to the non-200
					// failure below. Connect and read each wait at most 5 seconds.
					conn.setInstanceFollowRedirects(false);
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);

					String header = authorizationHeader(byoConfig);
					conn.setRequestProperty("Authorization", header);

					try {
						Integer[] errorCodes = {401, 403, 404};
						// These statuses end the fetch with the same discarded result the engine
						// can return. Any other non-200 status throws.
						if (Arrays.asList(errorCodes).contains(conn.getResponseCode())) {
							return new JSONObject().put("discarded", true);
						}

						if (conn.getResponseCode() != 200) {
							throw new IllegalStateException("Check failed.");
						}
						InputStream inputStream = conn.getInputStream();
						byte[] bodyBytes;
						try {
							inputStream.getClass();

							ByteArrayOutputStream os = new ByteArrayOutputStream();
							int n = 0;
							byte[] buf = new byte[8192];
							while ((n = inputStream.read(buf)) >= 0) {
								// The body is capped at 262144 bytes (256 KiB). A read that would
								// push it past the cap throws instead of buffering more.
								if (os.size() + n <= 1024 * 256) {
									os.write(buf, 0, n);
								} else {
									throw new IllegalStateException("Check failed.");
								}
							}

							bodyBytes = os.toByteArray();
						} catch (Throwable error) {
							// Closes the stream with the original error attached and rethrows it.
							// On success the stream is closed right after the loop.
							try {
								throw error;
							} catch (Throwable t) {
								CloseableKt.closeFinally(inputStream, error);
								throw t;
							}
						}
						inputStream.close();

						String response = new String(bodyBytes, StandardCharsets.UTF_8);

						JSONObject data = new JSONObject(response);
						JSONObject inner = data.getJSONObject("message");
						// The returned message's id must equal the requested one before it goes to
						// the engine.
						if (!Objects.equals(inner.getString("id"), messageId)) {
							throw new IllegalStateException("Check failed.");
						}

						JSONObject fetchedMessage = new JSONObject()
							.put("op", "byoSyncMessage")
							.put("profileId", messageInfo.getInt("profileId"))
							.put("byoMailboxId", messageInfo.getString("byoMailboxId"))
							.put("message", inner);

						String mode = byoConfig.optString("mode");
						// Webservice mode also passes the fetched configuration along as
						// webConfiguration.
						if (Objects.equals(mode, "webservice")) {
							fetchedMessage.put("webConfiguration", byoConfig);
						}

						command = fetchedMessage.toString();
						command.getClass();

						reply = engine.handleCommand(command);
						if (reply != null) {
							return new JSONObject(reply);
						}
						return null;
					} finally {
						// Runs on every exit from the request block, including the discarded and
						// exception paths.
						conn.disconnect();
					}
				}
			}
		}

		Preconditions.reject("Failed requirement.");
		return null;
	}
}
