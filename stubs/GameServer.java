/*
 * Stand-in for the game's server and for Twitter, which cannot be reached here. It is not the real
 * server: it keeps what it is sent in memory, on loopback, for as long as it runs.
 *   game, signature, count, last50, fastest50: the addresses under Const.sHTTPServer
 *   oauth/request_token, oauth/authenticate, oauth/access_token, 1.1/statuses/update.json: the few
 *   Twitter addresses twitter4j calls (its twitter4j.oauth.* and twitter4j.restBaseURL properties)
 * Start: java stubs/GameServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	/** Games as {closedBox, name}, in the order they came. */
	public final List<String[]> mGames = new CopyOnWriteArrayList<String[]>();
	/** Signature PNGs under the file name they were sent with. */
	public final Map<String, byte[]> mSignatures = new ConcurrentHashMap<String, byte[]>();
	/** Texts posted to statuses/update. */
	public final List<String> mStatuses = new CopyOnWriteArrayList<String>();
	/** Request token to its verifier, once TwitterLogin's callback was offered. */
	private final Map<String, String> mVerifiers = new ConcurrentHashMap<String, String>();
	private HttpServer mServer;
	private int mTokens = 0;

	public static GameServer start(int pPort) throws IOException {
		GameServer g = new GameServer();
		g.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		g.mServer.createContext("/", g::handle);
		g.mServer.start();
		return g;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Game server stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	private void handle(HttpExchange pEx) throws IOException {
		String path = pEx.getRequestURI().getPath();
		byte[] body = pEx.getRequestBody().readAllBytes();
		String type = "text/plain";
		int status = 200;
		String res;
		if (path.equals("/game")) {
			Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
			if (form.containsKey("closedBox") && form.containsKey("name")) {
				mGames.add(new String[] { form.get("closedBox"), form.get("name") });
				res = "success";
			} else {
				res = "missing closedBox or name";
			}
		} else if (path.equals("/signature")) {
			res = keepSignature(pEx.getRequestHeaders().getFirst("Content-Type"), body);
		} else if (path.equals("/count")) {
			int closed = 0;
			for (String[] game : mGames) {
				if (game[0].equals("TRUE")) closed++;
			}
			res = Integer.toString(closed);
		} else if (path.equals("/last50") || path.equals("/fastest50")) {
			type = "text/html";
			res = listSignatures(path.equals("/fastest50"));
		} else if (path.startsWith("/signatures/") && mSignatures.containsKey(path.substring(12))) {
			send(pEx, 200, "image/png", mSignatures.get(path.substring(12)));
			return;
		} else if (path.equals("/oauth/request_token")) {
			// Twitter rejects token requests whose OAuth signature fails; this stub ignores the
			// Authorization header and any oauth_callback and gives every caller a numbered token.
			String token = "request" + (++mTokens);
			mVerifiers.put(token, "verifier" + mTokens);
			res = "oauth_token=" + token + "&oauth_token_secret=secret" + mTokens + "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/authenticate")) {
			// The sign-in page: both links lead to the callback address that TwitterLogin watches.
			String token = parseForm(pEx.getRequestURI().getRawQuery()).get("oauth_token");
			// Twitter's page is a sign-in form that leads to the app's callback; here it is two
			// plain links to this fixed address, whatever callback was asked for.
			String callback = "http://closethebox.example/oauth";
			type = "text/html";
			res = "<html><body><a href=\"" + callback + "?oauth_token=" + token + "&oauth_verifier=" + mVerifiers.get(token)
					+ "\">Authorize</a> <a href=\"" + callback + "?denied=" + token + "\">Deny</a></body></html>";
		} else if (path.equals("/oauth/access_token")) {
			// twitter4j sends the token in the Authorization header and the verifier in the form.
			Map<String, String> oauth = parseOAuthHeader(pEx.getRequestHeaders().getFirst("Authorization"));
			oauth.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
			String verifier = mVerifiers.get(String.valueOf(oauth.get("oauth_token")));
			// Only the token and verifier pair is compared; unlike Twitter, the OAuth signature
			// and the consumer key are never checked.
			if (verifier != null && verifier.equals(oauth.get("oauth_verifier"))) {
				res = "oauth_token=access" + (++mTokens) + "&oauth_token_secret=secret" + mTokens + "&user_id=1&screen_name=player";
			} else {
				status = 401;
				res = "Invalid request token or verifier";
			}
		} else if (path.equals("/1.1/statuses/update.json")) {
			String text = parseForm(new String(body, StandardCharsets.ISO_8859_1)).get("status");
			// Twitter refuses a status that repeats the account's latest one, but this stub keeps
			// every text, duplicates included, and its JSON answer has only a few of Twitter's
			// fields.
			mStatuses.add(text);
			type = "application/json";
			String date = "\"created_at\":\"Sun Dec 13 05:00:00 +0000 2026\"";
			res = "{" + date + ",\"id\":" + mStatuses.size() + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\",\"user\":{\"id\":1,\"name\":\"player\",\"screen_name\":\"player\"," + date + "}}";
		} else {
			status = 404;
			res = "not found";
		}
		send(pEx, status, type, res.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange pEx, int pStatus, String pType, byte[] pBody) throws IOException {
		pEx.getResponseHeaders().set("Content-Type", pType);
		pEx.sendResponseHeaders(pStatus, pBody.length);
		OutputStream os = pEx.getResponseBody();
		os.write(pBody);
		os.close();
	}

	private static Map<String, String> parseForm(String pForm) {
		Map<String, String> map = new HashMap<String, String>();
		if (pForm == null) return map;
		for (String pair : pForm.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static Map<String, String> parseOAuthHeader(String pHeader) {
		Map<String, String> map = new HashMap<String, String>();
		if (pHeader == null) return map;
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(pHeader);
		while (m.find()) {
			map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * Keeps the file of the multipart field userfile; the answer holds "error" when none came.
	 */
	private String keepSignature(String pType, byte[] pBody) {
		int b = pType == null ? -1 : pType.indexOf("boundary=");
		if (b < 0) return "error: not multipart";
		byte[] boundary = ("\r\n--" + pType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(pBody, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("name=\"userfile\";\\s*filename=\"([^\"]+)\"[^\\r]*\\r\\n(?:[^\\r]+\\r\\n)*\\r\\n").matcher(text);
		if (!m.find()) return "error: no file";
		int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), m.end());
		if (end < 0) return "error: unterminated file";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(pBody, m.end(), end - m.end());
		mSignatures.put(m.group(1), png.toByteArray());
		return "uploaded " + m.group(1);
	}

	/**
	 * Names are "yyyy+MM+dd+HH:mm:ss++" + length + "-" + name + ".png": newest first, or shortest
	 * game first.
	 */
	private String listSignatures(boolean pFastest) {
		List<String> names = new ArrayList<String>(mSignatures.keySet());
		Collections.sort(names);
		Collections.reverse(names);
		if (pFastest) {
			names.sort((x, y) -> Long.compare(getLength(x), getLength(y)));
		}
		StringBuilder html = new StringBuilder("<html><body>");
		for (String name : names.subList(0, Math.min(50, names.size()))) {
			html.append("<p><img src=\"signatures/").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append("\"> ").append(name).append("</p>");
		}
		return html.append("</body></html>").toString();
	}

	private static long getLength(String pName) {
		int start = pName.indexOf("++") + 2;
		return Long.parseLong(pName.substring(start, pName.indexOf('-', start)));
	}
}
