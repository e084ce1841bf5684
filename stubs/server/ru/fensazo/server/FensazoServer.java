/*
 * The replacement server of the app: a small stand-in for its backend, written here from the app's
 * ApiInterface and WebInterface and their callers. One process serves both path sets on one port
 * of this machine (default 18080): "v1/..." (ApiInterface) and "api/v1/..." (WebInterface), plus the
 * placeholder files under "files/...". Data: data.json beside this file. Start it with
 * FensazoServer.main (port = args[0], default 18080) or, from test code, start(port) / stop().
 */
package ru.fensazo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FensazoServer {
    public static final int DEFAULT_PORT = 18080;
    /** The key of the profile.set-photo signature (the one the app signs with). */
    private static final String PHOTO_KEY = "YOUR_PHOTO_SIGNATURE_KEY";

    private static final int DEFAULT_COUNT = 20;
    private static final long DAY = 24L * 60 * 60 * 1000;
    // sizes [s, m, h] as {width, height}
    private static final int[][] COVER = {{120, 160}, {240, 320}, {480, 640}};
    private static final int[][] WIDE = {{160, 90}, {320, 180}, {640, 360}};
    private static final int[][] PAGE_SIZES = {{90, 120}, {300, 400}, {600, 800}};
    private static final int[] PAGE = PAGE_SIZES[2];
    private static final int[] THUMB = PAGE_SIZES[0];
    private static final String[] SIZES = {"s", "m", "h"};
    private static final int[] PROMO_COLOURS = {0x34495e, 0xd35400, 0x16a085, 0x7f8c8d, 0x2c3e50};

    private final HttpServer http;
    private final ExecutorService executor;
    private final Data data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> api = new HashMap<>();
    private final Map<String, Route> web = new HashMap<>();

    // state, reset on every start
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Integer, Integer> issueOpens = new HashMap<>();
    private final Map<Integer, Integer> articleReads = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Integer> guestPushDisabled = new HashMap<>();
    private final Map<String, String> guestDevices = new HashMap<>();
    private long tokenLifetime;
    private boolean smsGatewayDown;
    private boolean articleIssuesLeftOut;
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Long> slowCalls = new HashMap<>();
    private String operatorPhone;

    private FensazoServer(int port) throws IOException {
        data = Data.load();
        tokenLifetime = data.token_lifetime_days * DAY;
        routes();
        // Bound to the loopback address only, so only this machine reaches it; a backlog of 0 asks
        // for the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fensazo-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server with fresh state (data.json read anew) on the port of this machine's loopback address. */
    public static FensazoServer start(int port) {
        try {
            FensazoServer server = new FensazoServer(port);
            log("listening on http://localhost:" + port + "/");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    // ---- calls for tests (state the app cannot set up or see) ----

    /** The stand-in SMS gateway: the last login code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(digits(phone));
    }

    /** Gives the user of this phone an active subscription (for the configured number of days from today) or ends it. */
    public synchronized void setSubscription(String phone, boolean active) {
        Data.User u = userByPhone(digits(phone));
        if (u == null)
            throw new IllegalArgumentException("no user with phone " + phone);
        // LocalDate.toString gives yyyy-MM-dd, the form that subscribed and subscriptionInfo parse
        // back; the end day itself still counts as active.
        u.paid_till = active ? LocalDate.now().plusDays(data.subscription_days).toString() : null;
    }

    /** The lifetime of the tokens issued from now on (auth.login, auth.refresh). */
    public synchronized void setTokenLifetime(long millis) {
        tokenLifetime = millis;
    }

    /** The phone that profile.get-operator-phone reports for this device (the mobile operator's number of its SIM), or null for none. */
    public synchronized void setOperatorPhone(String phone) {
        operatorPhone = phone;
    }

    /** Makes the article lists leave out the issues of their articles (as for an issue taken down since), or give them again. */
    public synchronized void setArticleIssuesLeftOut(boolean leftOut) {
        articleIssuesLeftOut = leftOut;
    }

    /** The calls received so far, each as its path and query, e.g. "v1/article.popular?count=12&offset=12" (a copy). */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Answers the calls whose path and query contain this text (e.g. "q=th&") that many milliseconds late, others still on time (0: on time again). */
    public synchronized void setSlowCalls(String part, long millis) {
        slowCalls.put(part, millis);
    }

    /** Makes the stand-in SMS gateway fail (auth.get-login-code then answers code 17) or work again. */
    public synchronized void setSmsGatewayDown(boolean down) {
        smsGatewayDown = down;
    }

    /** The statistic entries a reading session received (in arrival order; an entry sent again appears again), or null if there is no such session. */
    public synchronized List<String> sessionEntries(String session) {
        Session s = sessions.get(session);
        return s == null ? null : new ArrayList<>(s.entries);
    }

    /** The reading sessions opened by statistic.issue-open, in the order they were opened. */
    public synchronized List<String> sessionIds() {
        return new ArrayList<>(sessions.keySet());
    }

    /** Whether the reading session was closed by statistic.issue-close. */
    public synchronized boolean sessionClosed(String session) {
        Session s = sessions.get(session);
        return s != null && s.closed;
    }

    /** The devices registered for the pushes of the user of this phone: device id to device token (a copy). */
    public synchronized Map<String, String> pushDevices(String phone) {
        return new HashMap<>(userByPhone(digits(phone)).devices);
    }

    // ---- routes ----

    private void routes() {
        for (String m : new String[]{"issue.list", "issue.popular", "issue.history", "issue.recommended", "issue.bookmarked"})
            api.put(m, new Route("GET", r -> issues(m, r)));
        for (String m : new String[]{"article.list", "article.popular", "article.history", "article.recommended"})
            api.put(m, new Route("GET", r -> articles(m, r)));
        api.put("issue.get", new Route("GET", this::issueGet));
        api.put("issue.buy", new Route("GET", this::issueBuy));
        api.put("issue.download", new Route("GET", this::issueDownload));
        api.put("issue.articles", new Route("GET", this::issueArticles));
        api.put("issue.download-article", new Route("GET", this::downloadArticle));
        api.put("issue.favorite", new Route("GET", r -> favorite(r, true, true)));
        api.put("issue.unfavorite", new Route("GET", r -> favorite(r, true, false)));
        api.put("article.favorite", new Route("GET", r -> favorite(r, false, true)));
        api.put("article.unfavorite", new Route("GET", r -> favorite(r, false, false)));
        api.put("event.article-readed", new Route("GET", this::articleRead));
        api.put("bookmark.add", new Route("GET", r -> bookmark(r, true)));
        api.put("bookmark.remove", new Route("GET", r -> bookmark(r, false)));
        api.put("bookmark.pages", new Route("GET", this::bookmarkPages));
        api.put("category.list", new Route("GET", this::categories));
        api.put("user.get-interesting-category", new Route("GET", this::userCategories));
        api.put("user.set-interesting-category", new Route("GET", this::setUserCategories));
        api.put("promo.list", new Route("GET", this::promos));
        api.put("share.issue", new Route("GET", this::shareIssue));
        api.put("mdg/user.info", new Route("GET", r -> profile(requireUser(r), r.base)));
        api.put("push.get", new Route("GET", this::pushGet));
        api.put("push.set", new Route("GET", this::pushSet));
        api.put("push.topics", new Route("GET", this::pushTopics));
        api.put("push.register-device", new Route("GET", r -> device(r, true)));
        api.put("push.unregister-device", new Route("GET", r -> device(r, false)));
        api.put("database.city-get", new Route("GET", this::cityGet));
        api.put("database.cities-search", new Route("GET", this::citiesSearch));
        api.put("search", new Route("GET", this::search));
        api.put("search.autocomplete", new Route("GET", this::autocomplete));
        api.put("statistic.issue-open", new Route("POST", this::statisticOpen));
        api.put("statistic.issue-update", new Route("POST", r -> statisticCollect(r, false)));
        api.put("statistic.issue-close", new Route("POST", r -> statisticCollect(r, true)));

        web.put("auth.get-login-code", new Route("GET", this::loginCode));
        web.put("auth.login", new Route("GET", this::login));
        web.put("auth.refresh", new Route("GET", this::refresh));
        web.put("profile.get-operator-phone", new Route("GET", r -> operatorPhone == null ? new LinkedHashMap<>() : map("msisdn", operatorPhone)));
        web.put("subscription.info", new Route("GET", this::subscriptionInfo));
        web.put("profile.info", new Route("GET", r -> profile(requireUser(r), r.base)));
        web.put("profile.save", new Route("GET", this::profileSave));
        web.put("profile.set-photo", new Route("POST", this::setPhoto));
        web.put("android.promo-code", new Route("GET", this::promoCode));
        web.put("special-page.offer", new Route("GET", this::terms));
    }

    private void exchange(HttpExchange ex) {
        int status = 500;
        try {
            Request r = new Request(ex);
            Reply reply;
            long late = 0;
            try {
                synchronized (this) {
                    // getQuery returns the decoded query, or null when there is none, so such a
                    // call is recorded as "path?null". slowCalls are matched against this string,
                    // and when several parts match, the one the HashMap visits last sets the
                    // delay.
                    String call = r.path + "?" + ex.getRequestURI().getQuery();
                    calls.add(call);
                    for (Map.Entry<String, Long> slow : slowCalls.entrySet())
                        if (call.contains(slow.getKey()))
                            late = slow.getValue();
                    reply = route(r);
                }
            } catch (ApiError e) {
                reply = new Reply(e.status, "application/json; charset=utf-8",
                        gson.toJson(map("code", e.code, "message", e.getMessage())).getBytes(StandardCharsets.UTF_8));
            }
            // The delay runs outside the lock, so one slow answer does not hold back the other
            // calls.
            Thread.sleep(late);
            status = reply.status;
            ex.getResponseHeaders().set("Content-Type", reply.type);
            // A length of -1 tells HttpExchange there is no body, which an empty reply needs.
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // When the headers were already sent, this second call throws IOException, which
                // is ignored; the exchange is still closed below.
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
            log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        }
    }

    private Reply route(Request r) {
        String path = r.path;
        Route route = null;
        if (path.startsWith("api/v1/"))
            route = web.get(path.substring(7));
        else if (path.startsWith("v1/"))
            route = api.get(path.substring(3));
        else if (path.startsWith("files/") && r.method.equals("GET"))
            return file(path.substring(6).split("/"));
        else if (path.startsWith("issue/") && r.method.equals("GET"))
            return issuePage(r, path.substring(6));
        if (route == null)
            throw new ApiError(404, 404, "no such method: " + path);
        if (!route.method.equals(r.method))
            throw new ApiError(405, 405, path + " takes " + route.method);
        // Anything but a Reply is serialized by Gson as a 200 JSON body, so handlers may return
        // maps, sets, lists or plain numbers.
        Object result = route.handler.handle(r);
        if (result instanceof Reply)
            return (Reply) result;
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    // ---- auth ----

    private Object loginCode(Request r) {
        String phone = r.str("phone");
        checkPhone(phone);
        if (smsGatewayDown)
            throw new ApiError(400, 17, "the code could not be sent");
        // %04d keeps leading zeros, so every code has four digits, from 0000 to 9999.
        String code = String.format("%04d", random.nextInt(10000));
        String authToken = randomHex(16);
        logins.put(authToken, new Login(phone, code));
        lastCodes.put(phone, code);
        log("SMS to " + phone + ": your login code is " + code);
        return map("auth_token", authToken);
    }

    private Object login(Request r) {
        Login attempt = logins.get(r.str("auth_token"));
        if (attempt == null || !attempt.code.equals(r.str("code")))
            throw new ApiError(400, 1111, "wrong code");
        // Only a right code uses up the auth token; a wrong one leaves it, so another attempt with
        // the same token can follow.
        logins.remove(r.str("auth_token"));
        Data.User u = userByPhone(attempt.phone);
        if (u == null) {
            u = data.new_user.copy();
            // A new id is one past the largest known id: 1 with no users, 8 when the largest is 7.
            u.id = data.users.stream().mapToLong(x -> x.id).max().orElse(0) + 1;
            u.phone = attempt.phone;
            data.users.add(u);
        }
        return issueToken(u);
    }

    private Object refresh(Request r) {
        Data.User u = requireUser(r);
        // requireUser runs first, so an expired or unknown token gets 401 and cannot be refreshed;
        // the old token stops working once the new one is issued.
        tokens.remove(r.str("token"));
        return issueToken(u);
    }

    private Map<String, Object> issueToken(Data.User u) {
        Token t = new Token(randomHex(20), u.id, System.currentTimeMillis() + tokenLifetime);
        tokens.put(t.token, t);
        return map("token", t.token, "expire", t.expire, "status", status(u), "credit", u.credit);
    }

    /** 1 when the user has paid access: an active subscription, or an account that buys issues with credit. */
    private int status(Data.User u) {
        return subscribed(u) || u.distribution_model == 2 ? 1 : 0;
    }

    /** The user of the request's token; null for guests (no token); 401 for an unknown or expired token. */
    private Data.User user(Request r) {
        return user(r.str("token"));
    }

    private Data.User user(String token) {
        if (token == null || token.isEmpty())
            return null;
        Token t = tokens.get(token);
        if (t == null || t.expire < System.currentTimeMillis())
            throw new ApiError(401, 401, t == null ? "invalid token" : "token expired");
        Data.User u = userById(t.userId);
        if (u == null)
            throw new ApiError(401, 401, "invalid token");
        return u;
    }

    private Data.User requireUser(Request r) {
        return requireUser(r.str("token"));
    }

    private Data.User requireUser(String token) {
        Data.User u = user(token);
        if (u == null)
            throw new ApiError(401, 401, "token required");
        return u;
    }

    private Data.User userById(long id) {
        for (Data.User u : data.users)
            if (u.id == id)
                return u;
        return null;
    }

    private static void checkPhone(String phone) {
        if (phone == null || !phone.matches("7\\d{10}"))
            throw new ApiError(400, 16, "phone incorrect");
    }

    private Data.User userByPhone(String phone) {
        for (Data.User u : data.users)
            if (phone.equals(u.phone))
                return u;
        return null;
    }

    // ---- profile and subscription ----

    private Object profile(Data.User u, String base) {
        Map<String, Object> m = map("id", u.id, "first_name", u.first_name, "last_name", u.last_name, "phone", u.phone,
                "email", u.email, "sex", u.sex, "birth_date", u.birth_date, "country_id", u.country_id, "city_id", u.city_id,
                "categories", u.categories,
                "social_accounts", u.social_accounts.stream().map(s -> map("source", s)).collect(Collectors.toList()),
                "empty_password", u.empty_password, "credit", u.credit, "distribution_model", u.distribution_model);
        if (u.photo != null)
            m.put("photo", photo(u, base));
        return m;
    }

    private Object profileSave(Request r) {
        Data.User u = requireUser(r);
        String sex = r.str("sex");
        if (sex != null && !sex.equals("1") && !sex.equals("2"))
            throw new ApiError(400, 400, "sex must be 1 or 2");
        String birth = r.str("birth_date");
        if (birth != null)
            date(birth);
        Integer country = r.integer("country_id");
        Integer city = r.integer("city_id");
        if (city != null && cityById(city) == null)
            throw new ApiError(400, 400, "no city " + city);
        String phone = r.str("phone") == null ? null : digits(r.str("phone"));
        if (phone != null) {
            checkPhone(phone);
            Data.User other = userByPhone(phone);
            if (other != null && other != u)
                throw new ApiError(400, 1006, "the phone is already bound to another account");
        }
        if (r.str("first_name") != null) u.first_name = r.str("first_name");
        if (r.str("last_name") != null) u.last_name = r.str("last_name");
        if (sex != null) u.sex = sex;
        if (birth != null) u.birth_date = birth;
        if (country != null) u.country_id = country;
        if (city != null) u.city_id = city;
        if (phone != null) u.phone = phone;
        return map();
    }

    private Object setPhoto(Request r) {
        // The signature covers every form field, token and content included, joined in key order
        // as key=value with no separator, e.g. content=QQtoken=ab. The sign itself is read from
        // the query, not the form.
        TreeMap<String, String> fields = new TreeMap<>(r.form);
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet())
            signed.append(e.getKey()).append("=").append(e.getValue());
        if (!hmacSha1Hex(signed.toString(), PHOTO_KEY).equals(r.str("sign")))
            throw new ApiError(400, 400, "wrong signature");
        Data.User u = requireUser(fields.get("token"));
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(fields.getOrDefault("content", ""));
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, 400, "content is not Base64");
        }
        // A JPEG starts with the bytes FF D8; content shorter than three bytes is refused as well.
        if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8)
            throw new ApiError(400, 400, "content is not a JPEG image");
        u.photo = image;
        // The version goes into the photo URL, so each upload gets a new address; the files route
        // ignores that part and always serves the current bytes.
        u.photoVersion++;
        return map("items", photo(u, r.base));
    }

    private List<Map<String, Object>> photo(Data.User u, String base) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String size : SIZES)
            list.add(map("type", size, "url", base + "files/photo/" + u.id + "/" + u.photoVersion + ".jpg"));
        return list;
    }

    private Object subscriptionInfo(Request r) {
        Data.User u = requireUser(r);
        boolean active = subscribed(u);
        // Days from today to paid_till: 0 when it ends today, though the subscription still counts
        // as active.
        long days = active ? ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(u.paid_till)) : 0;
        return map("active", active ? 1 : 0, "days_left", days, "paid_till", active ? u.paid_till : null);
    }

    private static boolean subscribed(Data.User u) {
        return u.paid_till != null && !LocalDate.parse(u.paid_till).isBefore(LocalDate.now());
    }

    private Object promoCode(Request r) {
        Data.User u = requireUser(r);
        String code = r.str("code") == null ? "" : r.str("code").trim();
        for (Data.PromoCode p : data.promo_codes) {
            if (!p.code.equalsIgnoreCase(code))
                continue;
            if (p.type.equals("free")) {
                // a free-access code counts once per user
                if (!u.usedCodes.add(p.code))
                    break;
                // Free days extend an active subscription from its end day, or else start today:
                // 30 days with paid_till on day D give D + 30.
                LocalDate from = subscribed(u) ? LocalDate.parse(u.paid_till) : LocalDate.now();
                u.paid_till = from.plusDays(p.days).toString();
                return map("type", "free", "end_time", u.paid_till);
            }
            return map("type", p.type, "sku", p.sku);
        }
        throw new ApiError(400, 1200, "invalid promo code");
    }

    private Object terms(Request r) {
        return new Reply(200, "text/html; charset=utf-8",
                Data.localized(data.terms, r.str("lang")).getBytes(StandardCharsets.UTF_8));
    }

    // ---- categories ----

    private Object categories(Request r) {
        String lang = r.str("lang");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Data.Category c : data.categories)
            items.add(map("id", c.id, "name", c.name(lang), "parent_id", c.parent_id, "tag", c.tag));
        return map("items", items);
    }

    private Object userCategories(Request r) {
        return map("response", requireUser(r).categories);
    }

    private Object setUserCategories(Request r) {
        Data.User u = requireUser(r);
        List<Integer> ids = new ArrayList<>();
        for (String part : (r.str("id") == null ? "" : r.str("id")).split(",")) {
            if (part.trim().isEmpty())
                continue;
            int id = parseInt(part.trim(), "id");
            if (category(id) == null)
                throw new ApiError(400, 400, "no category " + id);
            if (!ids.contains(id))
                ids.add(id);
        }
        u.categories = ids;
        return map();
    }

    private Data.Category category(int id) {
        for (Data.Category c : data.categories)
            if (c.id == id)
                return c;
        return null;
    }

    /** The magazine is in the category, or in a child of it. */
    private boolean inCategory(Data.Magazine m, int categoryId) {
        for (int id : m.categories) {
            Data.Category c = category(id);
            // Only one level of nesting is checked: a grandchild category does not match its
            // grandparent.
            if (id == categoryId || c != null && c.parent_id == categoryId)
                return true;
        }
        return false;
    }

    private boolean inAnyCategory(Data.Magazine m, List<Integer> categoryIds) {
        return categoryIds.stream().anyMatch(id -> inCategory(m, id));
    }

    // ---- issues ----

    private Data.Issue issue(int id) {
        for (Data.Issue i : data.issues)
            if (i.id == id)
                return i;
        throw new ApiError(404, 404, "no issue " + id);
    }

    private Data.Magazine magazine(int id) {
        for (Data.Magazine m : data.magazines)
            if (m.id == id)
                return m;
        throw new ApiError(404, 404, "no magazine " + id);
    }

    private boolean hasArticles(Data.Issue i) {
        return data.articles.stream().anyMatch(a -> a.issue_id == i.id);
    }

    private List<Data.Article> articlesOf(Data.Issue i) {
        List<Data.Article> list = new ArrayList<>();
        for (Data.Article a : data.articles)
            if (a.issue_id == i.id)
                list.add(a);
        list.sort(Comparator.comparingInt(a -> a.pages.length == 0 ? 0 : a.pages[0]));
        return list;
    }

    /** Newest first. */
    private final Comparator<Data.Issue> byDate = Comparator.comparing((Data.Issue i) -> i.date).reversed()
            .thenComparing(Comparator.comparingInt((Data.Issue i) -> i.id).reversed());

    private boolean hasAccess(Data.User u, Data.Issue i) {
        return i.free == 1 || u != null && (subscribed(u) || u.bought.contains(i.id));
    }

    private Object issues(String method, Request r) {
        Data.User u = user(r);
        Integer issueId = r.integer("issue_id");
        List<Data.Issue> list = new ArrayList<>(data.issues);
        list.sort(byDate);
        switch (method) {
            case "issue.popular":
                // Open counts cover only this run; ties, including issues never opened (0), keep
                // the newest-first order.
                list.sort(Comparator.comparing((Data.Issue i) -> -issueOpens.getOrDefault(i.id, 0)).thenComparing(byDate));
                break;
            case "issue.history":
                list = new ArrayList<>();
                if (u != null)
                    for (int id : u.issueHistory)
                        list.add(0, issue(id));
                break;
            case "issue.recommended":
                // With an issue_id, the categories of that issue's magazine apply; without one,
                // the user's chosen ones apply. A guest, or a user with none, gets every issue
                // unfiltered.
                List<Integer> categories = issueId != null ? magazine(issue(issueId).magazine_id).categories
                        : u != null && !u.categories.isEmpty() ? u.categories : null;
                if (categories != null)
                    list.removeIf(i -> !inAnyCategory(magazine(i.magazine_id), categories));
                break;
            case "issue.bookmarked":
                if (u == null)
                    list.clear();
                else
                    list.removeIf(i -> u.bookmarks.getOrDefault(i.id, new TreeSet<>()).isEmpty());
                break;
            default:
                break;
        }
        Integer magazineId = r.integer("magazine_id");
        if (magazineId != null)
            list.removeIf(i -> i.magazine_id != magazineId);
        String categoryParam = r.str("category_id");
        if (categoryParam != null) {
            int categoryId = parseInt(categoryParam, "category_id");
            list.removeIf(i -> !inCategory(magazine(i.magazine_id), categoryId));
        }
        if (r.intOr("favorite", 0) == 1)
            list.removeIf(i -> u == null || !u.favoriteIssues.contains(i.id));
        if (r.intOr("free", 0) == 1)
            list.removeIf(i -> i.free != 1);
        if (r.intOr("has_articles", 0) == 1)
            list.removeIf(i -> !hasArticles(i));
        // The issue the list is built around never appears in it.
        if (issueId != null)
            list.removeIf(i -> i.id == issueId);
        // Keeps the first issue of each magazine in the current order, e.g. the newest one under
        // issue.list.
        if (magazineId == null && r.intOr("distinct", 0) == 1) {
            Set<Integer> seen = new HashSet<>();
            list.removeIf(i -> !seen.add(i.magazine_id));
        }
        List<Data.Issue> page = page(list, r);
        Set<Integer> magazines = new LinkedHashSet<>();
        List<Object> items = new ArrayList<>();
        for (Data.Issue i : page) {
            items.add(issueJson(i, u, r.base));
            magazines.add(i.magazine_id);
        }
        return map("items", items, "magazines", magazines.stream().map(id -> magazineJson(magazine(id))).collect(Collectors.toList()),
                "count", list.size());
    }

    private <T> List<T> page(List<T> list, Request r) {
        int offset = Math.max(0, r.intOr("offset", 0));
        int count = Math.max(0, r.intOr("count", DEFAULT_COUNT));
        // Both ends are capped at the list size: 25 issues with offset 20 and count 20 give items
        // 20 to 24, and an offset past the end gives an empty page.
        return list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size()));
    }

    private Object issueGet(Request r) {
        return issueJson(issue(r.intOr("id", 0)), user(r), r.base);
    }

    private Object issueBuy(Request r) {
        Data.User u = requireUser(r);
        Data.Issue i = issue(r.intOr("id", 0));
        if (u.bought.contains(i.id))
            throw new ApiError(400, 299, "already bought");
        if (i.free != 1) {
            if (i.amount == null)
                throw new ApiError(400, 400, "the issue is not on sale yet");
            if (i.amount > u.credit)
                throw new ApiError(400, 409, "not enough credit");
            u.credit -= i.amount;
        }
        u.bought.add(i.id);
        return map();
    }

    private Object issueDownload(Request r) {
        Data.User u = user(r);
        Data.Issue i = issue(r.intOr("id", 0));
        if (!hasAccess(u, i))
            throw new ApiError(403, 403, "no access to this issue");
        List<Object> images = new ArrayList<>(), thumbs = new ArrayList<>(), pdfs = new ArrayList<>();
        for (int p = 0; p < i.pages; p++) {
            String prefix = r.base + "files/page/" + i.id + "/" + p + "/";
            images.add(image("h", prefix + "h.png", PAGE));
            thumbs.add(image("s", prefix + "s.png", THUMB));
            pdfs.add(image("h", r.base + "files/pdf/" + i.id + "/" + p + ".pdf", PAGE));
        }
        return map("issue", issueJson(i, u, r.base), "magazine", magazineJson(magazine(i.magazine_id)),
                "structure", map("img", images, "thumb", thumbs, "pdf", Integer.valueOf(0).equals(i.pdf) ? null : pdfs));
    }

    private Object issueArticles(Request r) {
        Data.User u = user(r);
        Data.Issue i = issue(r.intOr("id", 0));
        List<Object> items = new ArrayList<>();
        for (Data.Article a : articlesOf(i))
            items.add(articleJson(a, u, r.base, false, false));
        return map("items", items, "issues", Collections.singletonList(issueJson(i, u, r.base)),
                "magazines", Collections.singletonList(magazineJson(magazine(i.magazine_id))), "count", items.size());
    }

    private Map<String, Object> issueJson(Data.Issue i, Data.User u, String base) {
        Data.Magazine m = magazine(i.magazine_id);
        List<Object> previews = new ArrayList<>();
        for (int p = 0; p < Math.min(i.previews, i.pages); p++)
            previews.add(images(base + "files/page/" + i.id + "/" + p + "/", PAGE_SIZES));
        return map("id", i.id, "magazine_id", i.magazine_id, "magazine", magazineJson(m), "number", i.number,
                "date", i.date, "description", i.description, "cover", images(base + "files/cover/" + i.id + "/", COVER),
                "previews", previews, "amount", i.amount, "free", i.free,
                "bought", u != null && u.bought.contains(i.id) ? 1 : 0,
                "has_articles", hasArticles(i) ? 1 : 0,
                "in_favorite", u != null && u.favoriteIssues.contains(i.id) ? 1 : 0);
    }

    private Map<String, Object> magazineJson(Data.Magazine m) {
        return map("id", m.id, "name", m.name, "description", m.description, "categories", m.categories,
                "periodicity", m.periodicity);
    }

    private String issueTitle(Data.Issue i) {
        return magazine(i.magazine_id).name + " \u2116" + i.number;
    }

    private Object shareIssue(Request r) {
        Data.Issue i = issue(r.intOr("id", 0));
        return map("title", issueTitle(i), "description", i.description, "url", r.base + "issue/" + i.id);
    }

    /** The public page of an issue (the link that share.issue gives). */
    private Reply issuePage(Request r, String id) {
        Data.Issue i = issue(parseInt(id, "id"));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + issueTitle(i) + "</title></head><body><h1>"
                + issueTitle(i) + "</h1><p>" + i.date + "</p><img src=\"" + r.base + "files/cover/" + i.id + "/h.png\"><p>"
                + i.description + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- articles ----

    private Data.Article article(int id) {
        for (Data.Article a : data.articles)
            if (a.id == id)
                return a;
        throw new ApiError(404, 404, "no article " + id);
    }

    private boolean articleFree(Data.Article a) {
        return a.free == 1 || issue(a.issue_id).free == 1;
    }

    private Object articles(String method, Request r) {
        Data.User u = user(r);
        // Articles follow their issues newest first, and within one issue go by ascending id.
        Comparator<Data.Article> byDate = Comparator.comparing((Data.Article a) -> issue(a.issue_id), this.byDate)
                .thenComparingInt(a -> a.id);
        List<Data.Article> list = new ArrayList<>(data.articles);
        list.sort(byDate);
        switch (method) {
            case "article.popular":
                list.sort(Comparator.comparing((Data.Article a) -> -articleReads.getOrDefault(a.id, 0)).thenComparing(byDate));
                break;
            case "article.history":
                list = new ArrayList<>();
                if (u != null)
                    for (int id : u.articleHistory)
                        list.add(0, article(id));
                break;
            case "article.recommended":
                if (u != null && !u.categories.isEmpty())
                    list.removeIf(a -> !inAnyCategory(magazine(issue(a.issue_id).magazine_id), u.categories));
                break;
            default:
                break;
        }
        Integer categoryId = r.integer("category_id");
        if (categoryId != null)
            list.removeIf(a -> !inCategory(magazine(issue(a.issue_id).magazine_id), categoryId));
        if (r.intOr("favorite", 0) == 1)
            list.removeIf(a -> u == null || !u.favoriteArticles.contains(a.id));
        if (r.intOr("free", 0) == 1)
            list.removeIf(a -> !articleFree(a));
        boolean extended = r.intOr("extended", 0) == 1;
        List<Object> items = new ArrayList<>();
        Set<Integer> issues = new LinkedHashSet<>();
        Set<Integer> magazines = new LinkedHashSet<>();
        for (Data.Article a : page(list, r)) {
            items.add(articleJson(a, u, r.base, extended, false));
            issues.add(a.issue_id);
            magazines.add(issue(a.issue_id).magazine_id);
        }
        return map("items", items,
                "issues", issues.stream().filter(id -> !articleIssuesLeftOut).map(id -> issueJson(issue(id), u, r.base)).collect(Collectors.toList()),
                "magazines", magazines.stream().map(id -> magazineJson(magazine(id))).collect(Collectors.toList()),
                "count", list.size());
    }

    private Map<String, Object> articleJson(Data.Article a, Data.User u, String base, boolean withIssue, boolean withContent) {
        Data.Issue i = issue(a.issue_id);
        return map("id", a.id, "issue_id", String.valueOf(a.issue_id), "title", a.title, "description", a.description,
                "pages", a.pages, "cover", images(base + "files/cover/" + i.id + "/", COVER),
                "image", images(base + "files/article/" + a.id + "/", WIDE),
                "in_favorite", u != null && u.favoriteArticles.contains(a.id) ? 1 : 0, "free", articleFree(a) ? 1 : 0,
                "magazine", magazineJson(magazine(i.magazine_id)),
                "issue", withIssue ? issueJson(i, u, base) : null,
                "content", withContent ? "<html><head><meta charset=\"utf-8\"></head><body>" + a.content + "</body></html>" : null);
    }

    private Object downloadArticle(Request r) {
        Data.User u = user(r);
        Data.Article a = article(r.intOr("id", 0));
        if (!articleFree(a) && !hasAccess(u, issue(a.issue_id)))
            throw new ApiError(403, 403, "no access to this article");
        return articleJson(a, u, r.base, r.intOr("extended", 0) == 1, true);
    }

    private Object articleRead(Request r) {
        Data.User u = user(r);
        Data.Article a = article(r.intOr("id", 0));
        articleReads.merge(a.id, 1, Integer::sum);
        if (u != null) {
            // Removing before adding moves a re-read article to the end of the LinkedHashSet,
            // where the latest belongs.
            u.articleHistory.remove(a.id);
            u.articleHistory.add(a.id);
        }
        return map();
    }

    private Object favorite(Request r, boolean isIssue, boolean add) {
        Data.User u = requireUser(r);
        // A missing id reads as 0. Adding checks that the id exists and gives 404 otherwise;
        // removing does not check.
        int id = r.intOr(isIssue ? "issue_id" : "article_id", 0);
        Set<Integer> set = isIssue ? u.favoriteIssues : u.favoriteArticles;
        if (add) {
            if (isIssue)
                issue(id);
            else
                article(id);
            set.add(id);
        } else {
            set.remove(id);
        }
        return 1;
    }

    // ---- bookmarks ----

    private Object bookmark(Request r, boolean add) {
        Data.User u = requireUser(r);
        Data.Issue i = issue(r.intOr("id", 0));
        List<Integer> pages = new ArrayList<>();
        for (String part : (r.str("page") == null ? "" : r.str("page")).split(",")) {
            if (part.trim().isEmpty())
                continue;
            int p = parseInt(part.trim(), "page");
            if (p < 0 || p >= i.pages)
                throw new ApiError(400, 400, "no page " + p + " in issue " + i.id);
            pages.add(p);
        }
        if (pages.isEmpty())
            throw new ApiError(400, 400, "page required");
        TreeSet<Integer> set = u.bookmarks.computeIfAbsent(i.id, k -> new TreeSet<>());
        if (add)
            set.addAll(pages);
        else
            set.removeAll(pages);
        return 1;
    }

    private Object bookmarkPages(Request r) {
        Data.User u = requireUser(r);
        Data.Issue i = issue(r.intOr("id", 0));
        return u.bookmarks.getOrDefault(i.id, new TreeSet<>());
    }

    // ---- promos ----

    private Object promos(Request r) {
        Set<String> places = new HashSet<>();
        if (r.str("promo_place") != null)
            places.add(r.str("promo_place"));
        if (r.str("promo_places") != null)
            for (String p : r.str("promo_places").split(","))
                if (!p.trim().isEmpty())
                    places.add(p.trim());
        List<Object> items = new ArrayList<>();
        for (Data.Promo p : data.promos) {
            // With no place requested, a promo shows under its first tag. When places are
            // requested, it shows under the first of its tags that was requested, or not at all.
            String place = places.isEmpty() ? p.place_tags.get(0) : p.place_tags.stream().filter(places::contains).findFirst().orElse(null);
            if (place != null)
                items.add(promoJson(p, place, r.str("lang"), r.base));
        }
        return map("items", items);
    }

    private Map<String, Object> promoJson(Data.Promo p, String place, String lang, String base) {
        Map<String, Object> m = map("banner_id", p.banner_id, "type", p.type, "place_tags", p.place_tags, "place_tag", place,
                "banner_name", p.name, "banner_description", p.description, "description", p.description,
                "background", images(base + "files/promo/" + p.banner_id + "/", WIDE));
        switch (p.type) {
            case "issue": {
                Data.Issue i = issue(p.ref);
                promoIssue(m, i);
                m.put("id", i.id);
                m.put("title", issueTitle(i));
                break;
            }
            case "magazine": {
                Data.Magazine mg = magazine(p.ref);
                Data.Issue latest = data.issues.stream().filter(i -> i.magazine_id == mg.id).min(byDate).orElse(null);
                m.put("id", mg.id);
                m.put("name", mg.name);
                m.put("magazine_id", mg.id);
                m.put("magazine_name", mg.name);
                m.put("magazine_category_id", mg.categories);
                if (latest != null)
                    m.put("issue_id", latest.id);
                break;
            }
            case "article": {
                Data.Article a = article(p.ref);
                promoIssue(m, issue(a.issue_id));
                m.put("id", a.id);
                m.put("title", a.title);
                break;
            }
            case "category": {
                Data.Category c = category(p.ref);
                m.put("id", c.id);
                m.put("name", c.name(lang));
                m.put("tag", c.tag);
                break;
            }
            default:
                // A url without a scheme is taken as relative to this server's base.
                m.put("url", p.url.contains("://") ? p.url : base + p.url);
                break;
        }
        return m;
    }

    private void promoIssue(Map<String, Object> m, Data.Issue i) {
        Data.Magazine mg = magazine(i.magazine_id);
        m.put("issue_id", i.id);
        m.put("magazine_id", mg.id);
        m.put("magazine_name", mg.name);
        m.put("name", mg.name);
        m.put("magazine_category_id", mg.categories);
        m.put("issue_number", i.number);
        m.put("number", i.number);
        m.put("issue_date", i.date);
        m.put("date", i.date);
    }

    // ---- pushes ----

    private Map<String, Integer> pushSettings(Request r) {
        Data.User u = user(r);
        // Guests share one map of push settings, keyed by device_id like each user's own map.
        return u == null ? guestPushDisabled : u.pushDisabled;
    }

    private Object pushGet(Request r) {
        return map("disable", pushSettings(r).getOrDefault(r.required("device_id"), 0));
    }

    private Object pushSet(Request r) {
        int disable = r.intOr("disable", 0);
        if (disable != 0 && disable != 1)
            throw new ApiError(400, 400, "disable must be 0 or 1");
        pushSettings(r).put(r.required("device_id"), disable);
        return 1;
    }

    private Object pushTopics(Request r) {
        user(r);
        Set<String> topics = new LinkedHashSet<>(data.push_topics);
        if (r.intOr("debug", 0) == 1)
            topics.addAll(data.debug_push_topics);
        return topics;
    }

    private Object device(Request r, boolean register) {
        Data.User u = user(r);
        Map<String, String> devices = u == null ? guestDevices : u.devices;
        if (register)
            devices.put(r.required("device_id"), r.required("device_token"));
        else
            devices.remove(r.required("device_id"));
        return 1;
    }

    // ---- places ----

    private Data.City cityById(int id) {
        for (Data.City c : data.cities)
            if (c.id == id)
                return c;
        return null;
    }

    private Map<String, Object> locationJson(Data.City c) {
        Data.Country country = data.countries.stream().filter(x -> x.id == c.country_id).findFirst().orElse(null);
        return map("country_id", c.country_id, "city_id", c.id, "city", c.name, "region", c.region,
                "country", country == null ? null : country.name);
    }

    private Object cityGet(Request r) {
        Data.City c = cityById(parseInt(r.required("id"), "id"));
        if (c == null)
            throw new ApiError(404, 404, "no city " + r.str("id"));
        return locationJson(c);
    }

    private Object citiesSearch(Request r) {
        String country = r.str("country_id");
        String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase(Locale.ROOT);
        List<Data.City> list = new ArrayList<>();
        for (Data.City c : data.cities) {
            if (country != null && !country.isEmpty() && data.countries.stream().noneMatch(x -> x.id == c.country_id
                    && (x.code.equalsIgnoreCase(country) || String.valueOf(x.id).equals(country))))
                continue;
            if (c.name.toLowerCase(Locale.ROOT).startsWith(q))
                list.add(c);
        }
        list.sort(Comparator.comparing(c -> c.name));
        return map("items", page(list, r).stream().map(this::locationJson).collect(Collectors.toList()), "count", list.size());
    }

    // ---- search ----

    private Object search(Request r) {
        String q = r.required("q").trim();
        if (q.isEmpty())
            throw new ApiError(400, 400, "q required");
        String pre = r.str("pre_tag") == null ? "" : r.str("pre_tag");
        String post = r.str("post_tag") == null ? "" : r.str("post_tag");
        Pattern pattern = Pattern.compile(Pattern.quote(q), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<Map<String, Object>> found = new ArrayList<>();
        List<Data.Issue> issues = new ArrayList<>(data.issues);
        issues.sort(byDate);
        for (Data.Issue i : issues) {
            String text = i.description;
            if (pattern.matcher(issueTitle(i)).find() || pattern.matcher(text).find())
                found.add(map("type", "issue", "id", i.id, "title", issueTitle(i), "text", snippet(text, pattern, pre, post)));
        }
        for (Data.Article a : data.articles) {
            // Tags are stripped and whitespace collapsed before matching, so markup never matches
            // the query.
            String text = a.description + " " + a.content.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            if (pattern.matcher(a.title).find() || pattern.matcher(text).find())
                found.add(map("type", "article", "id", a.id, "issue_id", a.issue_id, "title", a.title, "text", snippet(text, pattern, pre, post)));
        }
        return map("items", page(found, r), "count", found.size());
    }

    /** Up to 160 characters of the text around the first match, every match wrapped in pre/post. */
    private static String snippet(String text, Pattern pattern, String pre, String post) {
        Matcher m = pattern.matcher(text);
        // The slice starts 40 characters before the first match: a match at 100 gives characters
        // 60 to 220, with an ellipsis at each cut end. Markers wrap only the matches that lie
        // wholly inside the slice.
        int start = m.find() ? Math.max(0, m.start() - 40) : 0;
        String part = text.substring(start, Math.min(text.length(), start + 160));
        return (start > 0 ? "\u2026" : "") + pattern.matcher(part).replaceAll(Matcher.quoteReplacement(pre) + "$0" + Matcher.quoteReplacement(post))
                + (start + 160 < text.length() ? "\u2026" : "");
    }

    private Object autocomplete(Request r) {
        user(r);
        String q = r.required("q").trim().toLowerCase(Locale.ROOT);
        int count = r.intOr("count", 10);
        Set<String> out = new LinkedHashSet<>();
        if (q.isEmpty())
            return out;
        List<String> titles = new ArrayList<>();
        data.magazines.forEach(m -> titles.add(m.name));
        data.articles.forEach(a -> titles.add(a.title));
        for (String t : titles) {
            // count limits titles, not words; magazine names come before article titles, and each
            // title appears once.
            if (out.size() >= count)
                break;
            for (String word : t.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                if (word.startsWith(q)) {
                    out.add(t);
                    break;
                }
        }
        return out;
    }

    // ---- statistics ----

    private Object statisticOpen(Request r) {
        Data.User u = user(r);
        Data.Issue i = issue(r.intOr("id", 0));
        String id = randomHex(12);
        sessions.put(id, new Session());
        issueOpens.merge(i.id, 1, Integer::sum);
        if (u != null) {
            u.issueHistory.remove(i.id);
            u.issueHistory.add(i.id);
        }
        return map("session", id);
    }

    private Object statisticCollect(Request r, boolean close) {
        user(r);
        Session s = sessions.get(r.required("session"));
        if (s == null)
            throw new ApiError(404, 404, "no session " + r.str("session"));
        if (s.closed)
            throw new ApiError(400, 400, "session closed");
        // Every d[] value in the query is appended in order, and repeated values stay.
        s.entries.addAll(r.all("d[]"));
        if (close)
            s.closed = true;
        return map();
    }

    // ---- files ----

    private Reply file(String[] p) {
        try {
            switch (p[0]) {
                case "cover": // cover/<issue>/<size>.png
                    return png(COVER, p[2], colour(magazine(issue(parseInt(p[1], "issue")).magazine_id), 0));
                case "page": { // page/<issue>/<page>/<size>.png
                    Data.Issue i = issue(parseInt(p[1], "issue"));
                    int page = pageOf(i, p[2]);
                    return png(PAGE_SIZES, p[3], pageColour(i, page));
                }
                case "pdf": { // pdf/<issue>/<page>.pdf
                    Data.Issue i = issue(parseInt(p[1], "issue"));
                    int page = pageOf(i, p[2].replaceFirst("\\.pdf$", ""));
                    return new Reply(200, "application/pdf", Placeholders.pdf(PAGE[0], PAGE[1],
                            pageColour(i, page), issueTitle(i) + " - " + (page + 1)));
                }
                case "article": // article/<id>/<size>.png
                    return png(WIDE, p[2], colour(magazine(issue(article(parseInt(p[1], "article")).issue_id).magazine_id), 0.5));
                case "promo": { // promo/<banner>/<size>.png
                    int banner = parseInt(p[1], "banner");
                    return png(WIDE, p[2], PROMO_COLOURS[Math.abs(banner) % PROMO_COLOURS.length]);
                }
                case "photo": { // photo/<user>/<version>.jpg
                    Data.User u = userById(Long.parseLong(p[1]));
                    if (u != null && u.photo != null)
                        return new Reply(200, "image/jpeg", u.photo);
                    break;
                }
                default:
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            // falls through to 404
        }
        // Paths too short for their kind, such as files/cover/3, and a non-numeric user in a photo
        // path end here in 404; other non-numeric ids give 400 from parseInt.
        throw new ApiError(404, 404, "no such file");
    }

    private int pageOf(Data.Issue i, String s) {
        int page = parseInt(s, "page");
        if (page < 0 || page >= i.pages)
            throw new ApiError(404, 404, "no page " + page);
        return page;
    }

    /** "s.png" / "m.png" / "h.png" in the given sizes. */
    private Reply png(int[][] sizes, String name, int rgb) {
        for (int k = 0; k < SIZES.length; k++)
            if (name.equals(SIZES[k] + ".png"))
                return new Reply(200, "image/png", Placeholders.png(sizes[k][0], sizes[k][1], rgb));
        throw new ApiError(404, 404, "no such file");
    }

    /** The magazine's colour mixed with white by the given share. */
    private static int colour(Data.Magazine m, double white) {
        int rgb = Integer.parseInt(m.color, 16);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = (rgb >> shift) & 0xff;
            // Each channel moves towards 255 by the share: 0x40 (64) at 0.5 gives 64 + 191 × 0.5 =
            // 159.5, rounded to 160.
            out |= ((int) Math.round(c + (255 - c) * white)) << shift;
        }
        return out;
    }

    /** A page's placeholder colour, the same for its image and its PDF. */
    private int pageColour(Data.Issue i, int page) {
        // The shares 0.35, 0.5, 0.65 and 0.8 repeat every four pages, so neighbouring pages differ
        // in shade.
        return colour(magazine(i.magazine_id), 0.35 + 0.15 * (page % 4));
    }

    private static List<Map<String, Object>> images(String prefix, int[][] sizes) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int k = 0; k < SIZES.length; k++)
            list.add(image(SIZES[k], prefix + SIZES[k] + ".png", sizes[k]));
        return list;
    }

    private static Map<String, Object> image(String type, String url, int[] size) {
        return map("type", type, "url", url, "width", String.valueOf(size[0]), "height", String.valueOf(size[1]));
    }

    // ---- helpers ----

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hmacSha1Hex(String value, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, 400, "not a yyyy-MM-dd date: " + s);
        }
    }

    private static int parseInt(String s, String name) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, 400, name + " must be a number");
        }
    }

    /** A map of the key/value pairs; null values are left out of the JSON. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2)
            m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static void log(String message) {
        System.out.println("[FensazoServer] " + message);
    }

    // ---- small types ----

    private interface Handler {
        Object handle(Request r);
    }

    private static final class Route {
        final String method;
        final Handler handler;

        Route(String method, Handler handler) {
            this.method = method;
            this.handler = handler;
        }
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
    }

    /** An error answer: HTTP status plus the {code, message} body of the contract. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Token {
        final String token;
        final long userId;
        final long expire;

        Token(String token, long userId, long expire) {
            this.token = token;
            this.userId = userId;
            this.expire = expire;
        }
    }

    private static final class Login {
        final String phone;
        final String code;

        Login(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    /** A reading session: the page-view entries it received and whether it is closed. */
    private static final class Session {
        final List<String> entries = new ArrayList<>();
        boolean closed;
    }

    private static final class Request {
        final String method;
        final String path;
        final String base;
        final Map<String, List<String>> query = new HashMap<>();
        /** The fields of a form-urlencoded POST body. */
        final Map<String, String> form = new HashMap<>();

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/";
            parse(ex.getRequestURI().getRawQuery(), (k, v) -> query.computeIfAbsent(k, x -> new ArrayList<>()).add(v));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form::put);
        }

        private static void parse(String raw, java.util.function.BiConsumer<String, String> sink) {
            if (raw == null || raw.isEmpty())
                return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                sink.accept(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String str(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            return query.getOrDefault(name, Collections.emptyList());
        }

        String required(String name) {
            String v = str(name);
            if (v == null)
                throw new ApiError(400, 400, name + " required");
            return v;
        }

        Integer integer(String name) {
            String v = str(name);
            return v == null || v.isEmpty() ? null : parseInt(v, name);
        }

        int intOr(String name, int def) {
            Integer v = integer(name);
            return v == null ? def : v;
        }
    }
}
