/*
 * Stand-in for the app's content server, which can't be had here. It serves the lists, details,
 * update documents, web packages, images, cart infos, coupons and subscription checks the app asks
 * url_base (and the update host) for, each computed from its data file (stubs/server/data/content.json,
 * images in stubs/server/data/images) and the request's parameters. JDK only (com.sun.net.httpserver).
 *
 * Run alone from the repository root:
 *   java stubs/server/java/de/evlator/stubs/server/ContentServer.java [port]
 * The data folder is read from the system property "contentserver.data" (default stubs/server/data).
 */
package de.evlator.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The content stand-in. Tests call start(port) before the app runs and stop() afterwards.
 */
@SuppressWarnings("unchecked")
public final class ContentServer {

	/** Port url_base names. */
	public static final int DEFAULT_PORT = 8089;
	/** Prefix the header gives for every image path. */
	private static final String IMAGE_PREFIX = "medium/";

	private static HttpServer sServer;
	private static ExecutorService sPool;

	private final Map<String, Object> aData;
	private final Path aImageDir;
	private final String aBase;

	private ContentServer(final Path pDataDir, final int pPort) throws IOException {
		aData = (Map<String, Object>) new Json(Files.readString(pDataDir.resolve("content.json"), StandardCharsets.UTF_8)).value();
		aImageDir = pDataDir.resolve("images");
		aBase = "http://127.0.0.1:" + pPort + "/";
	}

	/**
	 * Runs the stand-in alone: an optional argument gives the port.
	 */
	public static void main(final String[] pArgs) throws IOException {
		final int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("ContentServer on http://127.0.0.1:" + port + "/");
	}

	/**
	 * Starts the stand-in on 127.0.0.1 at the given port, reading its data anew. A running one is
	 * stopped first.
	 */
	public static synchronized void start(final int pPort) throws IOException {
		stop();
		final ContentServer content = new ContentServer(Paths.get(System.getProperty("contentserver.data", "stubs/server/data")), pPort);
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		sServer.createContext("/", content::handle);
		sPool = Executors.newCachedThreadPool(r -> {
			final Thread t = new Thread(r, "ContentServer");
			t.setDaemon(true);
			return t;
		});
		sServer.setExecutor(sPool);
		sServer.start();
	}

	/**
	 * Stops the stand-in; does nothing when it is not running.
	 */
	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sPool.shutdownNow();
			sServer = null;
			sPool = null;
		}
	}


	private void handle(final HttpExchange pExchange) throws IOException {
		try {
			final String path = pExchange.getRequestURI().getRawPath().substring(1);
			final Map<String, String> query = parseQuery(pExchange.getRequestURI().getRawQuery());
			if (path.startsWith("images/")) {
				final String file = path.substring(path.lastIndexOf('/') + 1);
				final Path image = aImageDir.resolve(file);
				if (file.isEmpty() || !Files.isRegularFile(image)) {
					send(pExchange, 404, "text/plain", null);
				} else {
					send(pExchange, 200, "image/png", Files.readAllBytes(image));
				} // fi
			} else if (path.startsWith("videos/") && path.endsWith(".mp4")) {
				final var video = find("videos", toInt(path.substring(7, path.length() - 4)));
				// a bare "ftyp" box stands for the stream
				send(pExchange, video == null ? 404 : 200, "video/mp4", video == null ? null
						: new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' });
			} else if (path.isEmpty()) {
				if ("com_pituser".equals(query.get("option")) && "checkSubscription".equals(query.get("task"))) {
					send(pExchange, 200, "text/plain", bytes(Boolean.toString(list("subscribers").contains(query.get("snr")))));
				} else {
					send(pExchange, 404, "text/plain", null);
				} // fi
			} else if (path.equals("checkCoupon")) {
				send(pExchange, 200, "application/json", bytes(Json.write(coupon(query.get("cnr")))));
			} else if (path.equals("getpackage")) {
				servePackage(pExchange, query);
			} else if (path.equals("getarticle") || path.equals("getrecipedetail") || path.equals("getexpert") || path.equals("getorder")) {
				final String html = page(path, query);
				send(pExchange, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? null : bytes(html));
			} else {
				final var json = answer(path, query);
				send(pExchange, json == null ? 404 : 200, "application/json", json == null ? null : bytes(Json.write(json)));
			} // fi
		} catch (final RuntimeException e) {
			e.printStackTrace();
			send(pExchange, 404, "text/plain", null);
		}
	}

	private static void send(final HttpExchange pExchange, final int pStatus, final String pType, final byte[] pBody) throws IOException {
		// the JDK server adds the Date header itself
		pExchange.getResponseHeaders().set("Content-Type", pStatus == 404 ? "text/plain; charset=utf-8" : pType);
		final byte[] body = pStatus == 404 ? bytes("nicht gefunden") : pBody;
		pExchange.sendResponseHeaders(pStatus, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = pExchange.getResponseBody()) {
				out.write(body);
			}
		} // fi
		pExchange.close();
	}

	private static Map<String, String> parseQuery(final String pRawQuery) {
		final Map<String, String> query = new LinkedHashMap<>();
		if (pRawQuery != null && !pRawQuery.isEmpty()) {
			for (final String pair : pRawQuery.split("&")) {
				final int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			} // rof
		} // fi
		return query;
	}

	private static byte[] bytes(final String pText) {
		return pText.getBytes(StandardCharsets.UTF_8);
	}


	/**
	 * The JSON object for a request name and its parameters, or null when the data holds nothing for
	 * it. The update documents are built from the very same answers.
	 */
	private Map<String, Object> answer(final String pName, final Map<String, String> pQuery) {
		final int id = toInt(pQuery.get("id"));
		switch (pName) {
			case "getstartpage": {
				final var entries = new ArrayList<>();
				for (final var entry : maps(list("startpage"))) {
					final String type = str(entry, "type");
					final var item = find("tipGroup".equals(type) ? "tipgroups" : type + "s", num(entry, "itemId"));
					if (item == null) continue;
					final var out = obj("itemId", item.get("id"), "type", type, "sortOrder", entry.get("sortOrder"));
					out.put("description", entry.containsKey("description") ? entry.get("description") : name(item));
					out.put("picture", entry.containsKey("picture") ? entry.get("picture") : item.get("image"));
					entries.add(out);
				} // rof
				return doc("startpageObj", entries);
			}
			case "gettopics":
				return doc("topics", each("topics", null, -1, this::plain));
			case "gettopiccontents": {
				final var topic = find("topics", id);
				if (topic == null) return null;
				final var out = doc("topic", List.of(plain(topic)));
				out.put("articles", each("articles", "topicId", id, a -> article(a, false)));
				out.put("recipes", each("recipes", "topicId", id, r -> recipe(r, false)));
				out.put("tipgroups", each("tipgroups", "topicId", id, g -> tipGroup(g, false)));
				return out;
			}
			case "getmagazines":
				return doc("images", each("magazines", null, -1, this::magazine));
			case "getfreecontent": {
				final var magazines = new ArrayList<>();
				for (final var magazine : maps(list("magazines"))) {
					final var articles = new ArrayList<>();
					for (final var article : maps(list("articles"))) {
						if (num(article, "magazineId") == num(magazine, "id") && isFree(article)) articles.add(article(article, false));
					} // rof
					if (articles.isEmpty()) continue;
					final var out = magazine(magazine);
					out.put("articles", articles);
					magazines.add(out);
				} // rof
				return doc("magazines", magazines);
			}
			case "getmagazinecontents": {
				final var magazine = find("magazines", id);
				if (magazine == null) return null;
				final var out = doc("magazine", List.of(magazine(magazine)));
				out.put("articles", each("articles", "magazineId", id, a -> article(a, false)));
				out.put("recipes", each("recipes", "magazineId", id, r -> recipe(r, false)));
				putOrders(out, "magazineId", id);
				out.put("tipgroups", each("tipgroups", "magazineId", id, g -> tipGroup(g, false)));
				final Set<Object> experts = new LinkedHashSet<>();
				for (final var article : maps(list("articles"))) {
					final var expert = find("experts", num(article, "expertId"));
					if (num(article, "magazineId") == id && expert != null) experts.add(expert(expert, false));
				} // rof
				out.put("experts", new ArrayList<>(experts));
				return out;
			}
			case "gettipgroups":
				if (pQuery.containsKey("categoryId") && !holds("categoryId", pQuery)) return null;
				return doc("tipGroups", each("tipgroups", pQuery.containsKey("categoryId") ? "categoryId" : null, toInt(pQuery.get("categoryId")), g -> tipGroup(g, false)));
			case "gettipgroup": {
				final var group = pQuery.containsKey("tipId") ? groupOfTip(toInt(pQuery.get("tipId"))) : find("tipgroups", id);
				return group == null ? null : withHeader(tipGroup(group, true));
			}
			case "gettip": {
				final var group = groupOfTip(id);
				return group == null ? null : withHeader(tip(find(maps((List<Object>) group.get("tips")), id)));
			}
			case "getexperts":
				return doc("startpageObj", each("experts", null, -1, e -> expert(e, false)));
			case "getexpert.json": {
				final var expert = find("experts", id);
				return expert == null ? null : withHeader(expert(expert, true));
			}
			case "getexpertfromarticle": {
				final var article = find("articles", id);
				if (article == null || find("experts", num(article, "expertId")) == null) return null;
				return withHeader(obj("expert", obj("expertId", num(article, "expertId"))));
			}
			case "getorders": {
				if (pQuery.containsKey("articleId") && !holds("articleId", pQuery)) return null;
				final var out = withHeader(new LinkedHashMap<>());
				putOrders(out, pQuery.containsKey("articleId") ? "articleId" : null, toInt(pQuery.get("articleId")));
				return out;
			}
			case "getorder.json": {
				final var order = find("orders", id);
				return order == null ? null : withHeader(order(order, true));
			}
			case "getbooktipfromarticle": {
				final var booktips = new ArrayList<>();
				for (final var order : maps(list("orders"))) {
					if (bool(order, "booktip") && num(order, "articleId") == id) booktips.add(obj("id", order.get("id")));
				} // rof
				return booktips.isEmpty() ? null : withHeader(obj("booktip", booktips));
			}
			case "getrecipes":
				return recipes(pQuery);
			case "getrecipe": {
				final var recipe = find("recipes", id);
				return recipe == null ? null : withHeader(recipe(recipe, true));
			}
			case "getnaturalcosmetics": {
				final List<Map<String, Object>> cosmetics = new ArrayList<>();
				for (final var recipe : maps(list("recipes"))) {
					if (bool(recipe, "cosmetic")) cosmetics.add(recipe(recipe, false));
				} // rof
				return doc("recipes", byName(cosmetics));
			}
			case "getingredients":
				return doc("categories", byName(categories("ingredient", false)));
			case "getsymptoms":
				// without type=both only the symptoms that recipes are sorted by
				return doc("symptoms", byName(categories("symptom", !"both".equals(pQuery.get("type")))));
			case "getcategories": {
				final var sections = each("categories", "parentId", id, this::plain);
				return sections.isEmpty() ? null : doc("categories", sections);
			}
			case "getvideos":
				return doc("videos", each("videos", null, -1, this::video));
			case "getrecipecharactermap": {
				final var out = withHeader(new LinkedHashMap<>());
				out.putAll(characterMap());
				return out;
			}
			case "search":
				return search(pQuery.get("key"));
			case "getarticles": {
				final String filter = filterOf(pQuery, "categoryId", "expertId", "articleId", "topicId", "magazineId");
				if (filter == null || !holds(filter, pQuery)) return null;
				return doc("articles", each("articles", filter, toInt(pQuery.get(filter)), a -> article(a, false)));
			}
			case "getarticle.json": {
				final var article = find("articles", id);
				return article == null ? null : withHeader(article(article, true));
			}
			case "getarticleimages": {
				final var article = find("articles", id);
				return article == null ? null : doc("pages", pages(article));
			}
			case "getcartinfo":
				return cartInfo(pQuery);
			case "getlatestchanges": {
				final var kinds = new ArrayList<>();
				final long since = pQuery.containsKey("since") ? Long.parseLong(pQuery.get("since")) : 0;
				for (final Map.Entry<String, Object> change : ((Map<String, Object>) aData.get("changes")).entrySet()) {
					if (((Number) change.getValue()).longValue() > since) kinds.add(change.getKey());
				} // rof
				return doc("latestchanges", kinds);
			}
			default:
				final String kind = pName.matches("get\\w+data") ? pName.substring(3, pName.length() - 4) : "";
				return KEYS.containsKey(kind) ? updateData(kind) : null;
		}
	}

	private Map<String, Object> recipes(final Map<String, String> pQuery) {
		final String filter = filterOf(pQuery, "categoryId", "isNewestFirst", "characterId", "articleId", "expertId");
		List<Map<String, Object>> recipes = maps(list("recipes"));
		if ("isNewestFirst".equals(filter)) {
			recipes = new ArrayList<>(recipes);
			recipes.sort(Comparator.comparing((Map<String, Object> r) -> str(r, "date")).reversed());
		} else if ("characterId".equals(filter)) {
			final List<String> letters = new ArrayList<>(characterMap().keySet());
			final int n = toInt(pQuery.get(filter));
			if (n < 1 || n > letters.size()) return null;
			final List<Map<String, Object>> found = new ArrayList<>();
			for (final var recipe : recipes) {
				if (initial(str(recipe, "name")).equals(letters.get(n - 1))) found.add(recipe);
			} // rof
			recipes = found;
		} else if (filter != null) {
			if (!holds(filter, pQuery)) return null;
			final List<Map<String, Object>> found = new ArrayList<>();
			for (final var recipe : recipes) {
				if (matches("recipes", recipe, filter, toInt(pQuery.get(filter)))) found.add(recipe);
			} // rof
			recipes = found;
		} // fi
		final var out = new ArrayList<>();
		for (final var recipe : recipes) out.add(recipe(recipe, false));
		return doc("recipes", out);
	}

	private Map<String, Object> search(final String pKey) {
		if (pKey == null) return null;
		final List<String> words = new ArrayList<>();
		for (final String word : pKey.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) words.add(word);
		} // rof
		final var results = new ArrayList<>();
		final List<Map<String, Object>> tips = new ArrayList<>();
		for (final var group : maps(list("tipgroups"))) tips.addAll(maps((List<Object>) group.get("tips")));
		for (final String kind : new String[] { "article", "recipe", "tip" }) {
			for (final var item : kind.equals("tip") ? tips : maps(list(kind + "s"))) {
				final String text = (str(item, "name") + ' ' + str(item, "text") + ' ' + str(item, "detailText")).toLowerCase(Locale.GERMAN);
				boolean all = !words.isEmpty();
				for (final String word : words) all &= text.contains(word);
				if (!all) continue;
				final var out = kind.equals("article") ? article(item, false) : kind.equals("recipe") ? recipe(item, false) : tip(item);
				out.put("type", kind);
				results.add(out);
			} // rof
		} // rof
		return doc("results", results);
	}

	private Map<String, Object> cartInfo(final Map<String, String> pQuery) {
		final String param = filterOf(pQuery, "magazineId", "topicId", "articleId", "tipgroupId", "orderId", "recipeId", "tipId");
		if (param == null) return null;
		final int id = toInt(pQuery.get(param));
		final var item = param.equals("tipId") ? tipWithGroup(id) : find(param.substring(0, param.length() - 2).toLowerCase(Locale.ROOT) + "s", id);
		if (item == null) return null;
		// the info of a magazine or special itself has id 0 and no name
		final boolean own = param.equals("magazineId") || param.equals("topicId");
		final var info = own ? obj("id", 0) : obj("id", id, "name", name(item));
		final var magazine = param.equals("magazineId") ? item : find("magazines", num(item, "magazineId"));
		final var topic = param.equals("topicId") ? item : find("topics", num(item, "topicId"));
		if (magazine != null) info.putAll(obj("magazineId", magazine.get("id"), "magazineName", name(magazine)));
		if (topic != null) info.putAll(obj("topicId", topic.get("id"), "topicName", name(topic)));
		info.put("isFree", isFree(item));
		return doc("cartInfo", List.of(info));
	}

	/** [true, type, value] for a coupon of the data, else [false, message]. */
	private List<Object> coupon(final String pNumber) {
		for (final var coupon : maps(list("coupons"))) {
			if (str(coupon, "cnr").equals(pNumber)) return List.of(true, coupon.get("type"), coupon.get("value"));
		} // rof
		return List.of(false, aData.get("couponMessage"));
	}


	/**
	 * The request keys of each update kind, as the app builds them after url_base; "@x" stands for
	 * every id of x in the data (parents: the section groups, letters: the character map's numbers).
	 */
	private static final Map<String, String> KEYS = Map.of(
			"category", "getcategories?id=@parents getingredients getsymptoms getsymptoms?type=both",
			"article", "getarticles?categoryId=@categories getarticles?expertId=@experts getarticles?topicId=@topics getarticles?magazineId=@magazines"
					+ " getarticles?articleId=@articles getarticle.json?id=@articles getarticleimages?id=@articles getcartinfo?articleId=@articles",
			"magazine", "getmagazines getfreecontent getmagazinecontents?id=@magazines getcartinfo?magazineId=@magazines",
			"expert", "getexperts getexpert.json?id=@experts getexpertfromarticle?id=@articles",
			"order", "getorders getorders?articleId=@articles getorder.json?id=@orders getbooktipfromarticle?id=@articles getcartinfo?orderId=@orders",
			"recipe", "getrecipes?categoryId=@categories getrecipes?isNewestFirst=true getrecipes?characterId=@letters getrecipes?articleId=@articles"
					+ " getrecipes?expertId=@experts getrecipe?id=@recipes getnaturalcosmetics getrecipecharactermap getcartinfo?recipeId=@recipes",
			"topic", "gettopics gettopiccontents?id=@topics getcartinfo?topicId=@topics",
			"startpage", "getstartpage getvideos",
			"tipgroup", "gettipgroups gettipgroups?categoryId=@categories gettipgroup?id=@tipgroups gettipgroup?tipId=@tips gettip?id=@tips"
					+ " getcartinfo?tipgroupId=@tipgroups getcartinfo?tipId=@tips");

	private List<Integer> ids(final String pKind) {
		final Set<Integer> ids = new LinkedHashSet<>();
		if (pKind.equals("letters")) {
			for (int n = 1; n <= characterMap().size(); ++n) ids.add(n);
		} else if (pKind.equals("tips")) {
			for (final var group : maps(list("tipgroups"))) {
				for (final var tip : maps((List<Object>) group.get("tips"))) ids.add(num(tip, "id"));
			} // rof
		} else {
			for (final var item : maps(list(pKind.equals("parents") ? "categories" : pKind))) {
				if (!pKind.equals("parents") || item.containsKey("parentId")) ids.add(num(item, pKind.equals("parents") ? "parentId" : "id"));
			} // rof
		} // fi
		return new ArrayList<>(ids);
	}

	private Map<String, Object> updateData(final String pKind) {
		final List<String> keys = new ArrayList<>();
		for (final String key : KEYS.get(pKind).split(" ")) {
			if (key.contains("@")) {
				for (final int id : ids(key.substring(key.indexOf('@') + 1))) keys.add(key.substring(0, key.indexOf('@')) + id);
			} else {
				keys.add(key);
			} // fi
		} // rof
		final var documents = new ArrayList<>();
		for (final String key : keys) {
			final int q = key.indexOf('?');
			final var body = answer(key.substring(0, q < 0 ? key.length() : q), parseQuery(q < 0 ? null : key.substring(q + 1)));
			if (body != null) documents.add(obj("request", key, "body", body));
		} // rof
		final var out = withHeader(new LinkedHashMap<>());
		out.put("updatekind", pKind);
		out.put("documents", documents);
		return out;
	}

	private String page(final String pName, final Map<String, String> pQuery) {
		final String imageBase = aBase + "images/" + IMAGE_PREFIX;
		if (pName.equals("getorder") && pQuery.containsKey("articleId")) {
			final StringBuilder html = new StringBuilder();
			for (final var order : maps(list("orders"))) {
				if (num(order, "articleId") == toInt(pQuery.get("articleId"))) html.append(body(order, false, imageBase, "order"));
			} // rof
			return html.length() == 0 ? null : wrap(name(find("articles", toInt(pQuery.get("articleId")))), html.toString());
		} // fi
		final String type = pName.equals("getrecipedetail") ? "recipe" : pName.substring(3);
		final var item = find(type + "s", toInt(pQuery.get("id")));
		return item == null ? null : wrap(name(item), body(item, "true".equals(pQuery.get("preview")), imageBase, type));
	}

	private void servePackage(final HttpExchange pExchange, final Map<String, String> pQuery) throws IOException {
		final String type = pQuery.getOrDefault("type", "");
		final var item = List.of("article", "recipe", "expert", "order").contains(type) ? find(type + "s", toInt(pQuery.get("id"))) : null;
		if (item == null) {
			send(pExchange, 404, "text/plain", null);
			return;
		} // fi
		final long changed = ((Number) ((Map<String, Object>) aData.get("changes")).get(type)).longValue();
		if (pQuery.containsKey("downloadTime") && Long.parseLong(pQuery.get("downloadTime")) >= changed) {
			send(pExchange, 304, "application/zip", null);
			return;
		} // fi
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("index.html"));
			// unpacked to <root>/webcontent/<code>/, while images/ goes to <root>/images/
			out.write(bytes(wrap(name(item), body(item, "true".equals(pQuery.get("preview")), "../../images/", type))));
			final Set<String> images = new LinkedHashSet<>();
			if (item.containsKey("image")) images.add(str(item, "image"));
			for (final var p : maps(pages(item))) images.add(str(p, "image"));
			for (final String image : images) {
				out.putNextEntry(new ZipEntry("images/" + image));
				out.write(Files.readAllBytes(aImageDir.resolve(image)));
			} // rof
		}
		send(pExchange, 200, "application/zip", zip.toByteArray());
	}

	private String body(final Map<String, Object> pItem, final boolean pPreview, final String pImageBase, final String pType) {
		String text = item(pItem, "detailText", str(pItem, "text"));
		final String[] words = text.split(" ");
		// a preview shows the first eight words
		if (pPreview && words.length > 8) text = String.join(" ", List.of(words).subList(0, 8)) + " \u2026";
		final StringBuilder html = new StringBuilder("<h1>").append(esc(name(pItem))).append("</h1>");
		if (pItem.containsKey("image")) html.append("<img src=\"").append(pImageBase).append(str(pItem, "image")).append("\"/>");
		html.append("<p>").append(esc(text)).append("</p>");
		for (final var p : maps(pages(pItem))) {
			html.append("<a href=\"pit://showGallery/").append(num(pItem, "id")).append('/').append(num(p, "id")).append("\"><img src=\"")
					.append(pImageBase).append(str(p, "image")).append("\"/>").append(esc(str(p, "text"))).append("</a>");
		} // rof
		if (pPreview) html.append("<p><a href=\"pit://showPaymentDialog/\">Jetzt freischalten</a></p>");
		if (pType.equals("recipe") && find("articles", num(pItem, "articleId")) != null) {
			html.append("<p><a href=\"pit://linkTo?type=article&amp;id=").append(num(pItem, "articleId")).append("\">Zum Artikel</a></p>");
		} // fi
		return html.toString();
	}

	private static String wrap(final String pTitle, final String pBody) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(pTitle) + "</title></head><body>" + pBody + "</body></html>";
	}

	private static String esc(final String pText) {
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	private Map<String, Object> header() {
		return obj("lastUpdate", System.currentTimeMillis() / 1000, "imageServer", aBase + "images/", "imagePrefix", IMAGE_PREFIX);
	}

	private Map<String, Object> withHeader(final Map<String, Object> pBody) {
		final var out = obj("header", header());
		out.putAll(pBody);
		return out;
	}

	private Map<String, Object> doc(final String pArray, final List<?> pItems) {
		return withHeader(obj(pArray, pItems));
	}

	private Map<String, Object> plain(final Map<String, Object> pItem) {
		return copy(pItem, "id", "name", "image");
	}

	private Map<String, Object> magazine(final Map<String, Object> pMagazine) {
		return copy(pMagazine, "id", "title", "image");
	}

	private Map<String, Object> expert(final Map<String, Object> pExpert, final boolean pDetail) {
		return copy(pExpert, "id", "name", "image", "text", pDetail ? "detailText" : "-");
	}

	private Map<String, Object> article(final Map<String, Object> pArticle, final boolean pDetail) {
		final var out = copy(pArticle, "id", "name", "image", "text", pDetail ? "detailText" : "-");
		final int id = num(pArticle, "id");
		out.put("isFree", isFree(pArticle));
		out.put("hasExpert", find("experts", num(pArticle, "expertId")) != null);
		out.put("hasRecipes", !each("recipes", "articleId", id, r -> r).isEmpty());
		out.put("hasOrders", hasOrders(id, false));
		out.put("hasBooktips", hasOrders(id, true));
		return out;
	}

	private Map<String, Object> recipe(final Map<String, Object> pRecipe, final boolean pDetail) {
		final var out = copy(pRecipe, "id", "name", "image", "text", pDetail ? "detailText" : "-");
		final var article = find("articles", num(pRecipe, "articleId"));
		out.put("isFree", isFree(pRecipe));
		if (article != null) out.put("articleId", article.get("id"));
		// the detail's tabs ask by the recipe's article
		out.put("hasExpert", article != null && find("experts", num(article, "expertId")) != null);
		out.put("hasOrders", article != null && hasOrders(num(article, "id"), false));
		out.put("hasBooktips", article != null && hasOrders(num(article, "id"), true));
		if (pDetail) out.put("pages", pages(pRecipe));
		return out;
	}

	private Map<String, Object> order(final Map<String, Object> pOrder, final boolean pDetail) {
		return copy(pOrder, "id", "name", "image", "articleId", "text", pDetail ? "detailText" : "-");
	}

	private Map<String, Object> tipGroup(final Map<String, Object> pGroup, final boolean pDetail) {
		final var out = plain(pGroup);
		if (pDetail) out.put("tips", each(maps((List<Object>) pGroup.get("tips")), this::tip));
		return out;
	}

	private Map<String, Object> tip(final Map<String, Object> pTip) {
		return copy(pTip, "id", "name", "image", "text");
	}

	private Map<String, Object> video(final Map<String, Object> pVideo) {
		final var out = copy(pVideo, "id", "name", "image", "caster", "date", "description", "sortOrder");
		out.put("url", aBase + "videos/" + num(pVideo, "id") + ".mp4");
		return out;
	}

	private List<Object> pages(final Map<String, Object> pItem) {
		return pItem.containsKey("pages") ? each(maps((List<Object>) pItem.get("pages")), p -> copy(p, "id", "text", "image")) : new ArrayList<>();
	}

	private void putOrders(final Map<String, Object> pOut, final String pFilter, final int pValue) {
		final var orders = new ArrayList<>();
		final var booktips = new ArrayList<>();
		for (final var order : maps(list("orders"))) {
			if (pFilter == null || num(order, pFilter) == pValue) (bool(order, "booktip") ? booktips : orders).add(order(order, false));
		} // rof
		pOut.put("orders", orders);
		pOut.put("booktips", booktips);
	}

	private boolean hasOrders(final int pArticleId, final boolean pBooktip) {
		for (final var order : maps(list("orders"))) {
			if (num(order, "articleId") == pArticleId && bool(order, "booktip") == pBooktip) return true;
		} // rof
		return false;
	}

	/** Categories of one type; with pWithRecipes only those some recipe is filed under. */
	private List<Map<String, Object>> categories(final String pType, final boolean pWithRecipes) {
		final List<Map<String, Object>> out = new ArrayList<>();
		for (final var category : maps(list("categories"))) {
			if (!pType.equals(category.get("type"))) continue;
			if (pWithRecipes && each("recipes", "categoryId", num(category, "id"), r -> r).isEmpty()) continue;
			out.add(plain(category));
		} // rof
		return out;
	}

	/** Initial letters A..Z, true where a recipe name starts with it (umlauts count as their vowel). */
	private TreeMap<String, Object> characterMap() {
		final TreeMap<String, Object> map = new TreeMap<>();
		for (char c = 'A'; c <= 'Z'; ++c) map.put(String.valueOf(c), false);
		for (final var recipe : maps(list("recipes"))) map.put(initial(str(recipe, "name")), true);
		return map;
	}

	private static String initial(final String pName) {
		final String c = pName.substring(0, 1).toUpperCase(Locale.GERMAN);
		return c.equals("\u00c4") ? "A" : c.equals("\u00d6") ? "O" : c.equals("\u00dc") ? "U" : c;
	}


	/** An item is free by its own flag, its magazine's or its topic's; a tip by its group's. */
	private boolean isFree(final Map<String, Object> pItem) {
		final var magazine = find("magazines", num(pItem, "magazineId"));
		final var topic = find("topics", num(pItem, "topicId"));
		return bool(pItem, "isFree") || (magazine != null && bool(magazine, "isFree")) || (topic != null && bool(topic, "isFree"));
	}

	/**
	 * Whether an item of a kind passes a filter parameter: its categories, an article's own id, a
	 * recipe's expert through its article, else the field of that name.
	 */
	private boolean matches(final String pKind, final Map<String, Object> pItem, final String pFilter, final int pValue) {
		if (pFilter.equals("categoryId")) return pItem.containsKey("categories") && ((List<Object>) pItem.get("categories")).contains((long) pValue);
		if (pFilter.equals("articleId") && pKind.equals("articles")) return num(pItem, "id") == pValue;
		if (pFilter.equals("expertId") && pKind.equals("recipes")) {
			final var article = find("articles", num(pItem, "articleId"));
			return article != null && num(article, "expertId") == pValue;
		} // fi
		return num(pItem, pFilter) == pValue;
	}

	/** Whether the data holds the item a filter parameter names. */
	private boolean holds(final String pFilter, final Map<String, String> pQuery) {
		final String kind = pFilter.equals("categoryId") ? "categories" : pFilter.substring(0, pFilter.length() - 2) + "s";
		return find(kind, toInt(pQuery.get(pFilter))) != null;
	}

	private static String filterOf(final Map<String, String> pQuery, final String... pNames) {
		for (final String name : pNames) {
			if (pQuery.containsKey(name)) return name;
		} // rof
		return null;
	}

	private Map<String, Object> groupOfTip(final int pTipId) {
		for (final var group : maps(list("tipgroups"))) {
			if (find(maps((List<Object>) group.get("tips")), pTipId) != null) return group;
		} // rof
		return null;
	}

	/** The tip with its group's magazine, topic and flag, for its cart info. */
	private Map<String, Object> tipWithGroup(final int pTipId) {
		final var group = groupOfTip(pTipId);
		if (group == null) return null;
		final var tip = new LinkedHashMap<>(group);
		tip.putAll(find(maps((List<Object>) group.get("tips")), pTipId));
		return tip;
	}


	private List<Object> list(final String pKind) {
		final Object list = aData.get(pKind);
		return list == null ? List.of() : (List<Object>) list;
	}

	private static List<Map<String, Object>> maps(final List<Object> pList) {
		return (List<Map<String, Object>>) (List<?>) pList;
	}

	private Map<String, Object> find(final String pKind, final int pId) {
		return find(maps(list(pKind)), pId);
	}

	private static Map<String, Object> find(final List<Map<String, Object>> pItems, final int pId) {
		for (final var item : pItems) {
			if (num(item, "id") == pId) return item;
		} // rof
		return null;
	}

	private interface Shape {
		Map<String, Object> of(Map<String, Object> pItem);
	}

	/** The items of a kind that pass the filter (all for a null filter), each in the given shape. */
	private List<Object> each(final String pKind, final String pFilter, final int pValue, final Shape pShape) {
		final var out = new ArrayList<>();
		for (final var item : maps(list(pKind))) {
			if (pFilter == null || matches(pKind, item, pFilter, pValue)) out.add(pShape.of(item));
		} // rof
		return out;
	}

	private static List<Object> each(final List<Map<String, Object>> pItems, final Shape pShape) {
		final var out = new ArrayList<>();
		for (final var item : pItems) out.add(pShape.of(item));
		return out;
	}

	private static List<Object> byName(final List<Map<String, Object>> pItems) {
		pItems.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
		return new ArrayList<>(pItems);
	}

	private static Map<String, Object> copy(final Map<String, Object> pItem, final String... pKeys) {
		final var out = new LinkedHashMap<String, Object>();
		for (final String key : pKeys) {
			if (pItem.containsKey(key)) out.put(key, pItem.get(key));
		} // rof
		return out;
	}

	private static Map<String, Object> obj(final Object... pPairs) {
		final var out = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pPairs.length; i += 2) out.put((String) pPairs[i], pPairs[i + 1]);
		return out;
	}

	private static String name(final Map<String, Object> pItem) {
		return item(pItem, "name", str(pItem, "title"));
	}

	private static String item(final Map<String, Object> pItem, final String pKey, final String pDefault) {
		return pItem.containsKey(pKey) ? (String) pItem.get(pKey) : pDefault;
	}

	private static String str(final Map<String, Object> pItem, final String pKey) {
		return item(pItem, pKey, "");
	}

	private static int num(final Map<String, Object> pItem, final String pKey) {
		return pItem.get(pKey) instanceof Number ? ((Number) pItem.get(pKey)).intValue() : 0;
	}

	private static boolean bool(final Map<String, Object> pItem, final String pKey) {
		return Boolean.TRUE.equals(pItem.get(pKey));
	}

	private static int toInt(final String pText) {
		try {
			return pText == null ? 0 : Integer.parseInt(pText.trim());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}


	/** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
	private static final class Json {
		private final String aText;
		private int aPos;

		private Json(final String pText) {
			aText = pText;
		}

		private Object value() {
			skip();
			final char c = aText.charAt(aPos);
			if (c == '{') {
				final var map = new LinkedHashMap<String, Object>();
				++aPos;
				skip();
				if (aText.charAt(aPos) == '}') { ++aPos; return map; }
				do {
					skip();
					final String key = (String) value();
					skip();
					++aPos; // ':'
					map.put(key, value());
					skip();
				} while (aText.charAt(aPos++) == ',');
				return map;
			} else if (c == '[') {
				final var list = new ArrayList<>();
				++aPos;
				skip();
				if (aText.charAt(aPos) == ']') { ++aPos; return list; }
				do {
					list.add(value());
					skip();
				} while (aText.charAt(aPos++) == ',');
				return list;
			} else if (c == '"') {
				final StringBuilder s = new StringBuilder();
				for (char d = aText.charAt(++aPos); d != '"'; d = aText.charAt(++aPos)) {
					if (d == '\\') {
						d = aText.charAt(++aPos);
						if (d == 'u') {
							s.append((char) Integer.parseInt(aText.substring(aPos + 1, aPos + 5), 16));
							aPos += 4;
						} else {
							s.append(d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d);
						} // fi
					} else {
						s.append(d);
					} // fi
				} // rof
				++aPos;
				return s.toString();
			} // fi
			final int start = aPos;
			while (aPos < aText.length() && ",]} \t\r\n".indexOf(aText.charAt(aPos)) < 0) ++aPos;
			final String word = aText.substring(start, aPos);
			if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
			if (word.equals("null")) return null;
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private void skip() {
			while (aPos < aText.length() && Character.isWhitespace(aText.charAt(aPos))) ++aPos;
		}

		/** Writes ASCII only: other characters as \\u escapes, so the app's platform charset does not matter. */
		private static String write(final Object pValue) {
			final StringBuilder out = new StringBuilder();
			write(pValue, out);
			return out.toString();
		}

		private static void write(final Object pValue, final StringBuilder pOut) {
			if (pValue instanceof Map) {
				pOut.append('{');
				String comma = "";
				for (final Map.Entry<?, ?> entry : ((Map<?, ?>) pValue).entrySet()) {
					pOut.append(comma);
					write(entry.getKey(), pOut);
					pOut.append(':');
					write(entry.getValue(), pOut);
					comma = ",";
				} // rof
				pOut.append('}');
			} else if (pValue instanceof List) {
				pOut.append('[');
				String comma = "";
				for (final Object item : (List<?>) pValue) {
					pOut.append(comma);
					write(item, pOut);
					comma = ",";
				} // rof
				pOut.append(']');
			} else if (pValue instanceof String) {
				pOut.append('"');
				for (final char c : ((String) pValue).toCharArray()) {
					if (c == '"' || c == '\\') pOut.append('\\').append(c);
					else if (c < 0x20 || c > 0x7e) pOut.append(String.format("\\u%04x", (int) c));
					else pOut.append(c);
				} // rof
				pOut.append('"');
			} else {
				pOut.append(pValue);
			} // fi
		}
	}
}
