// Stands in for the app's HTTP API server (HTTPServicesApi routes, ServerMethod legacy calls, Giphy search): a small working server on loopback.
package com.zalrebex.zangi.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The app's API server, on 127.0.0.1 and a free port. {@link #start()} starts it (once) and sets the system
 * property {@link ZangiWrapper#BASE_LINK_SETTING} to its base URL, which the engine stand-in hands to the app as
 * the BASE_LINK URL (and, with the lowercased ServerMethod name appended, as every other API method's URL).
 * Its state (accounts, codes, networks) lives as long as it runs.
 *
 * Routes (paths under the base URL):
 *   GET  api/location                        country of the caller
 *   POST api/email/validate, api/email/signin e-mail code, e-mail sign-in
 *   POST api/signin, api/signin/password     sign-in with the PIN, or with the password
 *   GET  api/networks/{token}; POST api/networks/join, api/networks/leave   virtual networks
 *   POST {ServerMethod name, lowercased}     the legacy calls (get_verify, set_verify, check_number, send_sms, ...)
 *   GET  giphy/search?q=&offset=, giphy/gif/{id}, giphy/media/{id}.gif, giphy/thumb/{id}.jpg
 *   POST get_stickers_country; GET stickers/{pack}/{n}.png   sticker packs and their pictures (a sold pack's: 402)
 * Calls that act for a user need the headers x-access-number and x-access-token of a signed-in account.
 */
public final class StubServer {

    private static StubServer running;

    private final HttpServer http;
    private final String baseUrl;
    private volatile SignInService signIn = new SignInService();
    private volatile VirtualNetworks networks = new VirtualNetworks();
    private volatile UserData users = new UserData();
    private final GifLibrary gifs = new GifLibrary();

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---------------------------------------------------------------- lifecycle and test hooks

    /** Starts the server unless it runs already; returns its base URL and publishes it as a system property. */
    public static synchronized String start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("Can't open the loopback API server", e);
            }
            running.http.start();
        }
        System.setProperty(ZangiWrapper.BASE_LINK_SETTING, running.baseUrl);
        return running.baseUrl;
    }

    /** Forgets every account, code and network; the server keeps running on its port. */
    public static synchronized void reset() {
        StubServer server = server();
        server.signIn = new SignInService();
        server.networks = new VirtualNetworks();
        server.users = new UserData();
    }

    /** Base URL of the running server, or null. */
    public static synchronized String url() {
        return running == null ? null : running.baseUrl;
    }

    private static synchronized StubServer server() {
        if (running == null) {
            throw new IllegalStateException("StubServer is not started");
        }
        return running;
    }

    /** The last PIN sent to the number (by SMS or call), as the phone would receive it; null if none. */
    public static String pinFor(String number) {
        return server().signIn.lastCodeFor(number);
    }

    /** The last code mailed to the address; null if none. */
    public static String emailCodeFor(String email) {
        return server().signIn.lastCodeFor(email);
    }

    /** Text of the last SMS the server sent to the number (e.g. to hand to the app's SMS receiver); null if none. */
    public static String lastSmsTextTo(String number) {
        return server().signIn.lastSmsTextTo(number);
    }

    /** Creates a virtual network; returns the invitation token its invitation link carries. */
    public static String createVirtualNetwork(String nickname, String description) {
        return server().networks.create(nickname, description).invitationToken;
    }

    /** Numbers that are members of the network the invitation token names. */
    public static List<String> virtualNetworkMembers(String invitationToken) {
        VirtualNetworks.Network n = server().networks.byToken(invitationToken);
        return n == null ? Collections.<String>emptyList() : new ArrayList<>(n.members);
    }

    /** The account's user setting (e.g. joinNotification) as last set; null if never set. */
    public static String userSetting(String number, String name) {
        return server().users.setting(SignInService.digits(number), name);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String p = exchange.getRequestURI().getPath();
            this.path = p.startsWith("/") ? p.substring(1) : p;
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            body = readAll(exchange.getRequestBody());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        boolean flag(String name) {
            String v = get(name);
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String method() {
            return exchange.getRequestMethod();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(new Request(exchange));
        } catch (RuntimeException e) {
            reply = Reply.json(500, serviceResult(false, "Server error: " + e, null));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // ---------------------------------------------------------------- replies as the app reads them

    /** The ServiceResult the app's clients parse: whether the call succeeded, a message, and the body. */
    static JsonObject serviceResult(boolean ok, String message, JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        if (message != null) o.addProperty("message", message);
        o.add("body", body == null ? JsonNull.INSTANCE : body);
        return o;
    }

    /** The RequestResponse the app's clients parse: an error flag and the result. */
    static JsonObject requestResponse(boolean error, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.add("result", result == null ? JsonNull.INSTANCE : result);
        return o;
    }

    private static Reply fail(String message) {
        return Reply.json(serviceResult(false, message, null));
    }

    private static Reply ok(String message, JsonElement body) {
        return Reply.json(serviceResult(true, message, body));
    }

    private static Reply notFound(Request r) {
        return Reply.json(404, serviceResult(false, "No such call: " + r.method() + " /" + r.path, null));
    }

    // ---------------------------------------------------------------- routes

    private Reply route(Request r) {
        String p = r.path;
        if (p.startsWith("api/")) return api(r, p.substring(4));
        if (p.startsWith("giphy/")) return giphy(r, p.substring(6));
        if (p.startsWith("stickers/")) return sticker(r, p.substring(9).split("/"));
        if (p.matches("[a-z0-9_]+")) return legacy(r, p.toUpperCase(Locale.ROOT));
        return notFound(r);
    }

    private SignInService.Account caller(Request r) {
        return signIn.authenticate(r.header("x-access-number"), r.header("x-access-token"));
    }

    private Reply api(Request r, String p) {
        switch (p) {
            case "location":
                return location();
            case "email/validate": {
                SignInService.Outcome o = signIn.requestEmailCode(r.get("email"));
                return o.ok ? ok(null, new JsonPrimitive("true")) : fail(o.message);
            }
            case "email/signin": {
                SignInService.Outcome o = signIn.signInWithEmail(r.get("email"), r.get("verifyCode"));
                if (!o.ok) return fail(o.message);
                JsonObject body = new JsonObject();
                body.addProperty("username", o.account.number);
                body.addProperty("deviceToken", o.account.token);
                return ok(null, body);
            }
            case "signin": {
                SignInService.Outcome o = signIn.signInWithPin(r.get("username"), r.get("verifyCode"));
                // The PIN sign-in names its success in the message, which the client requires.
                return o.ok ? ok("OK", signInResponse(o.account, r.get("prefix"))) : fail(o.message);
            }
            case "signin/password": {
                SignInService.Outcome o = signIn.login(r.get("username"), r.get("password"));
                if (!o.ok) return fail(o.message);
                if (!o.account.verified) return fail("Please verify user.");
                return ok(null, signInResponse(o.account, r.get("prefix")));
            }
            case "networks/join": {
                SignInService.Account a = caller(r);
                if (a == null) return Reply.json(401, requestResponse(true, null));
                VirtualNetworks.Network n = networks.join(r.get("token"), a.number);
                if (n == null) return Reply.json(requestResponse(true, null));
                JsonObject result = new JsonObject();
                result.addProperty("networkId", n.id);
                return Reply.json(requestResponse(false, result));
            }
            case "networks/leave": {
                SignInService.Account a = caller(r);
                if (a == null) return Reply.json(401, requestResponse(true, null));
                long id;
                try {
                    id = Long.parseLong(r.get("networkId"));
                } catch (NumberFormatException e) {
                    return Reply.json(requestResponse(true, null));
                }
                if (!networks.exists(id)) return Reply.json(requestResponse(true, null));
                JsonObject result = new JsonObject();
                result.addProperty("leave", networks.leave(id, a.number));
                return Reply.json(requestResponse(false, result));
            }
            case "rates":
                return countriesRates(r.get("currency"));
            case "rates/country":
                return countryRate(r.get("currency"), r.get("countryCode"));
            case "profile/picture": {
                SignInService.Account a = caller(r);
                if (a == null) return Reply.json(401, serviceResult(false, "Invalid access token", null));
                String type = "image".equals(r.get("type")) ? "image" : "avatar";
                if (r.method().equals("DELETE")) {
                    return users.deletePicture(a.number, type) ? ok(null, new JsonPrimitive("true")) : fail("No picture");
                }
                if (r.body.length == 0) return fail("Picture is empty");
                return ok(null, new JsonPrimitive(users.putPicture(a.number, type, r.body)));
            }
            default:
                if (p.startsWith("profile/picture/")) {
                    byte[] picture = users.picture(SignInService.digits(p.substring("profile/picture/".length())),
                            "image".equals(r.get("type")) ? "image" : "avatar");
                    return picture == null ? notFound(r) : new Reply(200, "image/png", picture);
                }
                if (p.startsWith("networks/")) {
                    VirtualNetworks.Network n = networks.byToken(p.substring("networks/".length()));
                    return Reply.json(n == null ? requestResponse(true, null) : requestResponse(false, network(n)));
                }
                return notFound(r);
        }
    }

    /** The price list in the currency (CountriesRateResponse); an unknown currency is refused. */
    private static Reply countriesRates(String currency) {
        double rate = Rates.rate(currency);
        if (rate == 0) return Reply.json(requestResponse(true, null));
        JsonArray countries = new JsonArray();
        for (Rates.Country c : Rates.COUNTRIES) {
            JsonObject o = new JsonObject();
            o.addProperty("lendline", Rates.in(c.landline, rate));
            o.addProperty("mobile", Rates.in(c.mobile, rate));
            o.addProperty("description", c.name);
            o.addProperty("phoneCode", c.phoneCode);
            o.addProperty("countryCode", c.iso);
            countries.add(o);
        }
        JsonArray top = new JsonArray();
        for (String iso : Rates.top()) top.add(iso);
        JsonObject result = new JsonObject();
        result.add("countries", countries);
        result.addProperty("code", currency.toUpperCase(Locale.ROOT));
        result.addProperty("rate", String.valueOf(rate));
        result.add("top", top);
        return Reply.json(requestResponse(false, result));
    }

    /** One country's prices in the currency (CountryRateResponse); a country or currency without prices is refused. */
    private static Reply countryRate(String currency, String iso) {
        double rate = Rates.rate(currency);
        Rates.Country c = Rates.byIso(iso);
        if (rate == 0 || c == null) return Reply.json(requestResponse(true, null));
        JsonArray prices = new JsonArray();
        String[] destinations = {"Landline", "Mobile", "SMS"};
        double[] usd = {c.landline, c.mobile, c.sms};
        for (int i = 0; i < destinations.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("code", c.phoneCode);
            o.addProperty("destination", destinations[i]);
            o.addProperty("price", Rates.in(usd[i], rate));
            prices.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("price", prices);
        result.addProperty("code", currency.toUpperCase(Locale.ROOT));
        result.addProperty("rate", rate);
        result.addProperty("description", c.name);
        result.addProperty("countryCode", c.iso);
        return Reply.json(requestResponse(false, result));
    }

    /** Country of the caller: this machine's. */
    private static Reply location() {
        String iso = Locale.getDefault().getCountry();
        if (iso.isEmpty()) return fail("Location unknown");
        JsonObject body = new JsonObject();
        body.addProperty("countryCode", iso.toUpperCase(Locale.ROOT));
        return ok(null, body);
    }

    private JsonObject signInResponse(SignInService.Account a, String prefix) {
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", a.token);
        body.addProperty("prefix", prefix == null ? "" : prefix);
        body.addProperty("number", a.number);
        JsonArray list = new JsonArray();
        for (VirtualNetworks.Network n : networks.of(a.number)) {
            list.add(network(n));
        }
        body.add("virtualNetworkList", list);
        return body;
    }

    private static JsonObject network(VirtualNetworks.Network n) {
        JsonObject o = new JsonObject();
        o.addProperty("nickname", n.nickname);
        o.addProperty("description", n.description);
        o.addProperty("networkId", n.id);
        return o;
    }

    /** The calls the app names by ServerMethod, posted as forms to the lowercased name. */
    private Reply legacy(Request r, String method) {
        switch (method) {
            case "LOCATION":
                return location();
            case "GET_STICKERS_COUNTRY":
                return ok(null, StickerPacks.list(baseUrl));
            case "GET_VERIFY": {
                SignInService.Outcome o = signIn.requestPin(fullNumber(r), r.flag("call"));
                return o.ok ? ok(null, new JsonPrimitive("true")) : fail(o.message);
            }
            case "SET_VERIFY": {
                SignInService.Outcome o = signIn.setVerify(r.get("username"), r.get("password"), r.get("pin"));
                return o.ok ? ok(null, new JsonPrimitive(o.account.token)) : fail(o.message);
            }
            case "CHECK_NUMBER":
                return ok(null, new JsonPrimitive(signIn.checkNumber(fullNumber(r))));
            case "CHECK_IS_PASSWORD_EXIST":
                return ok(null, new JsonPrimitive(signIn.checkPasswordExists(fullNumber(r))));
            case "LOGIN_BY_PASSWORD": {
                SignInService.Account known = signIn.account(r.get("username"));
                if (known == null || !known.verified) {
                    // Register-or-login (REGISTER3): a number not yet verified is registered with this
                    // password and sent its PIN, which the client then asks for.
                    SignInService.Outcome reg = signIn.register(r.get("username"), r.get("password"));
                    if (!reg.ok) return fail(reg.message);
                    SignInService.Outcome pin = signIn.requestPin(r.get("username"), false);
                    return pin.ok ? ok("Please verify user.", null) : fail(pin.message);
                }
                SignInService.Outcome o = signIn.login(r.get("username"), r.get("password"));
                if (!o.ok) return fail(o.message);
                if (!o.account.verified) return ok("Please verify user.", null);
                JsonObject body = new JsonObject();
                body.addProperty("dummy", false);
                body.addProperty("accessToken", o.account.token);
                return ok(null, body);
            }
            case "CHECK_NUMBERS": {
                JsonArray body = new JsonArray();
                for (String n : signIn.registeredAmong(r.all("number"))) body.add(n);
                return ok(null, body);
            }
            case "PROFILE_GET": {
                SignInService.Account a = signIn.account(r.get("number"));
                if (a == null || !a.verified) return fail("User not found");
                JsonObject body = new JsonObject();
                body.addProperty("number", a.number);
                body.addProperty("firstName", a.firstName);
                body.addProperty("lastName", a.lastName);
                body.addProperty("img", users.pictureHash(a.number));
                return ok(null, body);
            }
            default:
                return legacyForUser(r, method);
        }
    }

    /** Legacy calls that act for the signed-in caller. */
    private Reply legacyForUser(Request r, String method) {
        SignInService.Account a = caller(r);
        switch (method) {
            case "SET_PASSWORD":
            case "PROFILE_EDIT":
            case "ADD_TO_FAVORITE":
            case "SEND_SMS":
            case "SET_USER_SETTINGS":
            case "ANDROID_PURCHASES":
            case "UNREGISTER_PUSH_NOTIFICATION":
                if (a == null) return Reply.json(401, serviceResult(false, "Invalid access token", null));
                break;
            default:
                return notFound(r);
        }
        switch (method) {
            case "SET_PASSWORD":
                if (r.get("password") == null || r.get("password").isEmpty()) return fail("Password is empty");
                signIn.setPassword(a, r.get("password"));
                return ok(null, new JsonPrimitive("true"));
            case "PROFILE_EDIT":
                signIn.editProfile(a, r.get("firstName"), r.get("lastName"));
                return ok(null, new JsonPrimitive("true"));
            case "ADD_TO_FAVORITE":
                if (r.all("number").isEmpty()) return fail("No number");
                users.setFavorite(a.number, r.all("number"), !"false".equals(r.get("favorite")));
                return ok(null, new JsonPrimitive("OK"));
            case "SET_USER_SETTINGS": {
                String join = r.get("joinNotification");
                if (!"true".equals(join) && !"false".equals(join)) return fail("Invalid setting");
                users.putSetting(a.number, "joinNotification", join);
                return ok(null, new JsonPrimitive(join));
            }
            case "ANDROID_PURCHASES":
                return purchase(r);
            case "UNREGISTER_PUSH_NOTIFICATION": // no device registers a push token with this server: none is left to send to
                return ok(null, new JsonPrimitive("true"));
            default: { // SEND_SMS: paid from the account's credit, by the destination's price
                Rates.Country to = Rates.byNumber(r.get("to"));
                if (to == null) return fail("No price for the destination");
                if (!users.charge(a.number, Rates.smsCents(to, r.get("message")))) return fail("Not enough credit");
                return ok(null, new JsonPrimitive("OK"));
            }
        }
    }

    /** Validates a store purchase: only one the billing stand-in sold (it sells nothing) is verified. */
    private Reply purchase(Request r) {
        String product = r.get("productId");
        String token = r.get("token");
        if (product == null || product.isEmpty() || token == null || token.isEmpty()) return fail("Invalid purchase");
        if (!com.zalrebex.zangi.billing.utils.IabHelper.sold(product, token)) return fail("Purchase not verified");
        return ok(null, new JsonPrimitive(true));
    }

    /** The number a form names: countryCode followed by number, or number alone when it has no country code. */
    private static String fullNumber(Request r) {
        String code = SignInService.digits(r.get("countryCode"));
        return code + SignInService.digits(r.get("number"));
    }

    private Reply giphy(Request r, String p) {
        if (p.equals("search")) {
            List<GifLibrary.Gif> found = GifLibrary.search(r.get("q"));
            JsonArray data = new JsonArray();
            // Every match from the offset on is returned, with no limit and no pagination or meta
            // object. Giphy's own search returns a page of limited size along with pagination
            // data.
            for (int i = Math.max(0, intParam(r.get("offset"))); i < found.size(); i++) {
                data.add(gifJson(found.get(i)));
            }
            JsonObject o = new JsonObject();
            o.add("data", data);
            return Reply.json(o);
        }
        if (p.startsWith("gif/")) {
            GifLibrary.Gif g = GifLibrary.byId(p.substring(4));
            if (g == null) return notFound(r);
            JsonObject o = new JsonObject();
            o.add("data", gifJson(g));
            return Reply.json(o);
        }
        if (p.startsWith("media/") && p.endsWith(".gif")) {
            GifLibrary.Gif g = GifLibrary.byId(p.substring(6, p.length() - 4));
            if (g == null) return notFound(r);
            return new Reply(200, "image/gif", gifs.gifBytes(g));
        }
        if (p.startsWith("thumb/") && p.endsWith(".jpg")) {
            GifLibrary.Gif g = GifLibrary.byId(p.substring(6, p.length() - 4));
            if (g == null) return notFound(r);
            return new Reply(200, "image/jpeg", gifs.thumbBytes(g));
        }
        return notFound(r);
    }

    /** A sticker's picture (path: pack id, then number.png); a sold pack's are not handed out, as nothing was paid. */
    private static Reply sticker(Request r, String[] path) {
        StickerPacks.Pack pack = path.length == 2 ? StickerPacks.byId(path[0]) : null;
        if (pack != null && pack.price != null) return Reply.json(402, serviceResult(false, "Not purchased", null));
        byte[] png = pack == null ? null : StickerPacks.png(pack, intParam(path[1].replace(".png", "")));
        return png == null ? notFound(r) : new Reply(200, "image/png", png);
    }

    private JsonObject gifJson(GifLibrary.Gif g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        // Here "url" links straight to the GIF file, and the thumbnail is a flat field. In Giphy's
        // GIF objects, "url" is the GIF's page on Giphy's site, and the media links sit under
        // "images".
        o.addProperty("url", baseUrl + "giphy/media/" + g.id + ".gif");
        o.addProperty("thumb", baseUrl + "giphy/thumb/" + g.id + ".jpg");
        o.addProperty("width", g.width);
        o.addProperty("height", g.height);
        return o;
    }

    private static int intParam(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
