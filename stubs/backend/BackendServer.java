// Stands in for the app's backend (the PHP endpoints under /app/supermarket/), which can't be had.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * A small in-memory server for every call the app makes to its backend. All host names are one;
 * requests are told apart by path and by their action or work field, read from the form-encoded
 * POST body. Texts the server only hands out (contact keys, FAQ, videos, pushes, version, prices)
 * come from content.properties beside this file, read from the working directory.
 * Licence and billing stay in force: every account is answered as unpaid (no day_end, no sku) and
 * every payment start is refused.
 * Run: java stubs/backend/BackendServer.java [port], then start the app with
 * -Dsupermarket.backend=http://127.0.0.1:port
 */
public class BackendServer {

    static final String CONTENT_FILE = "stubs/backend/content.properties";
    static final String PREFIX = "/app/supermarket/";
    static final String STAMP = " stamp";
    static final String[] TABLES = {"customer", "customer_buy", "customer_pay", "seller", "seller_buy", "seller_pay", "product",
            "input", "output", "cheque", "cost", "fund_acc", "deposit", "withdrawal", "back_from_sale"};
    static final List<String> HISTORY_TABLES = Arrays.asList("customer_buy", "customer_pay", "seller_buy", "seller_pay", "input",
            "output", "cost", "cheque", "deposit", "withdrawal", "back_from_sale");
    /** Upload fields that are not kept as columns of the row (id is the sending device's own row number). */
    static final List<String> UPLOAD_FIELDS = Arrays.asList("charset", "work", "shop_code", "username", "password", "tb_name", "action",
            "install_from", "img", "id");
    /** table, key the download reads, local column the upload sends; other keys keep their column name. */
    static final String[][] DOWNLOAD_KEYS = {
            {"customer", "customer_name", "name"}, {"customer", "customer_phone", "phone"},
            {"customer", "customer_address", "address"}, {"customer", "customer_info", "info"},
            {"customer_buy", "off", "offs"}, {"customer_buy", "list", "customer_shoping_list"},
            {"customer_buy", "date", "customer_buy_date"}, {"customer_buy", "time", "customer_buy_time"},
            {"customer_pay", "date", "customer_pay_date"}, {"customer_pay", "time", "customer_pay_time"},
            {"seller", "seller_name", "name"}, {"seller", "seller_phone", "phone"},
            {"seller", "seller_address", "address"}, {"seller", "seller_info", "info"},
            {"seller_buy", "seller_buy_name", "name"}, {"seller_buy", "seller_buy_buy", "buy"},
            {"seller_buy", "seller_buy_pay", "pay"}, {"seller_buy", "seller_buy_off", "offs"},
            {"seller_buy", "seller_buy_info", "info"}, {"seller_buy", "seller_buy_list", "seller_shoping_list"},
            {"seller_pay", "seller_pay_name", "name"}, {"seller_pay", "seller_pay_pay", "pay"},
            {"seller_pay", "seller_pay_method", "method"}, {"seller_pay", "seller_pay_info", "info"},
            {"product", "product_name", "name"}, {"product", "product_group", "gruop"},
            {"product", "product_unit", "unit"}, {"product", "product_buy_price", "buy_price"},
            {"product", "product_info", "info"}, {"product", "product_sell_price", "sell_price"},
            {"product", "product_bar_code", "bar_code"}, {"product", "expiry_alert", "expiry_date_alert_count"},
            {"input", "product_input_amount", "input"}, {"input", "product_input_price", "buy_price"},
            {"input", "product_input_info", "info"}, {"input", "product_input_date", "input_date"},
            {"input", "product_input_time", "input_time"},
            {"output", "product_output_amoung", "output_count"}, {"output", "product_output_sell_price", "sell_price"},
            {"output", "product_output_info", "info"}, {"output", "product_output_date", "output_date"},
            {"output", "product_output_time", "output_time"},
            {"cost", "cost_name", "name"}, {"fund_acc", "branch_name", "bank_branch"}};

    static BackendServer running;

    final HttpServer http;
    final Properties content = new Properties();
    final Random random = new Random();
    /** Shop owners and their workers, by user name. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** shop code -> table -> record id -> column -> value */
    final Map<String, Map<String, Map<String, Map<String, String>>>> shops = new HashMap<>();
    /** Path under /app/supermarket/ -> JPEG bytes. */
    final Map<String, byte[]> images = new HashMap<>();
    final List<Map<String, String>> tickets = new ArrayList<>();
    final List<String> crashes = new ArrayList<>();
    /** Mails the server would send (password reminders). */
    final List<String> outbox = new ArrayList<>();
    long lastMarketerId;

    static class Account {
        String userName, pass, name, email = "", mobile = "", shopCode, inviteCode;
        /** null for a shop owner; the owner for a worker (marketer). */
        Account owner;
        long marketerId;
        String info = "", permitions = "{}", lastSeen = "";
        String cardNum = "", cardOwner = "";
        int cardStatus, marketerSlots;
        long cash;
        final List<String> transactions = new ArrayList<>();
    }

    BackendServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(CONTENT_FILE), StandardCharsets.UTF_8)) {
            content.load(in);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once (port 0 picks a free one) and returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        if (running == null)
            running = new BackendServer(port);
        return "http://127.0.0.1:" + running.http.getAddress().getPort();
    }

    /** Stops the server; the next start begins with no data. */
    public static synchronized void stop() {
        if (running != null)
            running.http.stop(0);
        running = null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    // Requests are handled one at a time on the server's own thread, so the maps need no locks.
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String p = path.contains(PREFIX) ? path.substring(path.indexOf(PREFIX) + PREFIX.length()) : "";
        String type = "text/html; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if (p.startsWith("img/") || p.startsWith("login/userImages/")) {
                body = images.get(p);
                type = "image/jpeg";
            } else {
                String reply = reply(p, form(ex));
                body = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                status = 404;
                type = "text/html; charset=utf-8";
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&" + (query == null ? "" : query);
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                f.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    String reply(String p, Map<String, String> f) {
        switch (p) {
            case "login/action.php":
                return account(f.getOrDefault("action", ""), f);
            case "actions.php":
            case "buy/actions.php":
                return action(f.getOrDefault("action", ""), f);
            case "push.php":
            case "push.php/":
                return push(f.getOrDefault("action", ""), f);
            case "API.php":
            case "API2.php":
                return sync(f.getOrDefault("work", ""), f);
            default:
                return null;
        }
    }

    // login/action.php
    String account(String action, Map<String, String> f) {
        String user = f.getOrDefault("userName", "");
        Account a;
        switch (action) {
            case "logIn":
                a = auth(user, f.get("pass"));
                if (a == null)
                    return obj("massage", "logInError");
                return obj("massage", a.owner == null ? "logInSuccessful" : "log_as_marketer", "shop_code", shop(a),
                        "shop_name", ownerOf(a).name, "massage_to_show", "");
            case "add_user":
                if (!user.matches("[a-zA-Z0-9_]{5,}") || f.getOrDefault("pass", "").length() < 5)
                    return obj("massage", "errorInServer");
                if (accounts.containsKey(user))
                    return obj("massage", "userNameExist");
                a = new Account();
                a.userName = user;
                a.pass = f.get("pass");
                a.name = f.getOrDefault("name", "");
                a.email = f.getOrDefault("email", "");
                a.mobile = f.getOrDefault("mobile", "");
                a.marketerSlots = number("marketer.max");
                do a.shopCode = code("0123456789", 12); while (codeTaken(a.shopCode));
                do a.inviteCode = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (codeTaken(a.inviteCode));
                shops.put(a.shopCode, new HashMap<>());
                accounts.put(user, a);
                saveImage("login/userImages/" + user + ".jpg", f.get("base64string"));
                return obj("massage", "signInSuccessful", "shop_code", a.shopCode);
            case "resetPasword":
                a = accounts.get(user);
                if (a == null)
                    return obj("result", "user_not_found", "message", "");
                if (a.owner != null || a.email.isEmpty())
                    return obj("result", "email_not_found", "message", content.getProperty("reset.no_email", ""));
                outbox.add(a.email + "\n" + content.getProperty("reset.mail", "") + " " + a.pass);
                return obj("result", "email_sent", "message", content.getProperty("reset.sent", ""));
            case "readMyAccount":
                a = auth(user, f.get("password"));
                if (a == null)
                    return obj("massage", "user_not_found");
                // unpaid: no day_end_local, day_end_server, day_end_marketer, and no sku
                return obj("name", a.name, "userName", a.userName, "password", a.pass, "email", a.email, "mobile", a.mobile,
                        "shop_code", shop(a), "sku", "");
            case "edit":
                a = accounts.get(user);
                if (a == null || a.owner != null)
                    return "userNotExist";
                if (f.getOrDefault("pass", "").length() < 5)
                    return "errorInServer";
                a.name = f.getOrDefault("name", a.name);
                a.email = f.getOrDefault("email", a.email);
                a.mobile = f.getOrDefault("mobile", a.mobile);
                a.pass = f.get("pass");
                saveImage("login/userImages/" + user + ".jpg", f.get("base64string"));
                return "editSuccessful";
            default:
                return "error";
        }
    }

    // actions.php and buy/actions.php
    String action(String action, Map<String, String> f) {
        Account a = auth(f.getOrDefault("userName", ""), f.get("password"));
        switch (action) {
            case "checkPremium":
                // the licence answer: an account is never paid here
                return obj("result", a == null ? "user_not_found" : "ok", "message", "", "sku", "");
            case "startPaymentBuyMarketer":
            case "bazzar_payment":
            case "addAuthorityActivation":
                return obj("result", "error", "message", content.getProperty("payment.refused", ""));
            case "checkMoaref":
                for (Account o : accounts.values())
                    if (o.owner == null && o.inviteCode.equalsIgnoreCase(f.getOrDefault("id", "")))
                        return o.userName.equals(f.get("username")) ? "your_code" : "code_exist";
                return "code_not_exist";
            case "prices_api2":
            case "prices_api_afghanestan":
                return obj("silver1", number("price.silver1"), "gold1", number("price.gold1"), "silver2", number("price.silver2"),
                        "gold2", number("price.gold2"), "silver8", number("price.silver8"), "gold8", number("price.gold8"));
            case "marketer_price":
                return obj("price", number("marketer.price"));
            case "get_buyed_codes":
                // codes are only sold through a payment, and payments are refused
                return "null";
            case "getContactUs":
                return content.getProperty("contact." + f.getOrDefault("key", ""), "");
            case "crash_send":
                crashes.add(f.getOrDefault("methodName", "") + ": " + f.getOrDefault("error", ""));
                return "ok";
            case "user_comment":
                if (f.getOrDefault("description", "").trim().isEmpty())
                    return "error";
                Map<String, String> t = new LinkedHashMap<>();
                t.put("imei", f.getOrDefault("imei", ""));
                t.put("name", f.getOrDefault("name", ""));
                t.put("user_name", f.getOrDefault("user_name", ""));
                t.put("user_contact", f.getOrDefault("user_contact", ""));
                t.put("comment", f.get("description"));
                t.put("answer", "");
                t.put("user_date", now());
                t.put("admin_date", t.get("user_date"));
                tickets.add(t);
                return "successful";
            case "read_tickets":
                List<String> mine = new ArrayList<>();
                for (Map<String, String> m : tickets)
                    if (m.get("imei").equals(f.getOrDefault("imei", "")))
                        mine.add(obj("comment", m.get("comment"), "answer", m.get("answer"), "admin_date", m.get("admin_date"),
                                "user_date", m.get("user_date"), "name", m.get("name")));
                return mine.isEmpty() ? "null" : "[" + String.join(",", mine) + "]";
            case "getEducationVideos":
                return list("video", "link", "description");
            case "faq":
                return list("faq", "question", "answer", "tags");
            case "readTransactions":
                if (a == null || a.owner != null)
                    return "error";
                return obj("transactions", raw("[" + String.join(",", a.transactions) + "]"), "allCash", a.cash,
                        "min_withdraw_money", (long) number("referral.min_withdraw"), "inventCode", a.inviteCode,
                        "card_info", raw(obj("card_num", a.cardNum, "owner_name", a.cardOwner, "is_accept", a.cardStatus)));
            case "applyCardInfo":
                if (a == null || a.owner != null || !f.getOrDefault("cardNum", "").matches("[0-9]{16}"))
                    return "error";
                a.cardNum = f.get("cardNum");
                a.cardOwner = f.getOrDefault("name", "");
                a.cardStatus = 1;
                return "ok";
            case "askWithraw":
                if (a == null || a.owner != null || a.cardStatus != 2 || a.cash <= 0 || a.cash < number("referral.min_withdraw"))
                    return "error";
                a.transactions.add(obj("id", a.transactions.size() + 1, "amount", a.cash, "tracking_code", code("0123456789", 10),
                        "is_payout", 1, "date", now()));
                a.cash = 0;
                return "ok";
            case "readMyMarketer":
                if (a == null || a.owner != null)
                    return "error";
                List<String> rows = new ArrayList<>();
                for (Account m : workersOf(a))
                    rows.add(obj("id", m.marketerId, "name", m.name, "marketer_username", m.userName, "last_seen", m.lastSeen));
                return obj("array", raw("[" + String.join(",", rows) + "]"), "max", a.marketerSlots);
            case "readMarketer":
                Account m = a == null ? null : worker(a, f.getOrDefault("marketer_id", "0"), f.get("marketer_user_name"));
                if (m == null)
                    return "error";
                return obj("id", m.marketerId, "marketer_name", m.name, "marketer_username", m.userName, "pass", m.pass,
                        "permitions", m.permitions, "info", m.info);
            case "updateMarketer":
                return updateMarketer(a, f);
            default:
                return "error";
        }
    }

    String updateMarketer(Account a, Map<String, String> f) {
        if (a == null || a.owner != null)
            return "error";
        String user = f.getOrDefault("marketer_username", "");
        boolean add = "0".equals(f.getOrDefault("marketer_id", "0"));
        Account m = add ? new Account() : worker(a, f.get("marketer_id"), null);
        if (m == null || !user.matches("[a-zA-Z0-9_]{5,}") || f.getOrDefault("marketer_pass", "").length() < 5)
            return "error";
        if (accounts.containsKey(user) && accounts.get(user) != m)
            return "userNameExist";
        // the max slot rule: a shop owner may keep as many workers as he has slots
        if (add && workersOf(a).size() >= a.marketerSlots)
            return "max";
        if (add) {
            m.owner = a;
            m.marketerId = ++lastMarketerId;
        }
        if (!user.equals(m.userName)) {
            accounts.remove(m.userName);
            m.userName = user;
            accounts.put(user, m);
        }
        m.pass = f.get("marketer_pass");
        m.name = f.getOrDefault("marketer_name", "");
        m.info = f.getOrDefault("info", "");
        m.permitions = f.getOrDefault("permitions", "{}");
        return "ok";
    }

    // push.php
    String push(String action, Map<String, String> f) {
        if (action.equals("check_version")) {
            int current = number("version.current");
            return obj("id", number("version.id"), "status", Integer.parseInt("0" + f.getOrDefault("version", "").replaceAll("[^0-9]", "")) < current, "title_first",
                    content.getProperty("version.title_first", ""), "title", content.getProperty("version.title", ""),
                    "description", content.getProperty("version.description", ""), "link", content.getProperty("version.link", ""),
                    "current_version", current);
        }
        if (!action.equals("push"))
            return "error";
        // the newest push meant for this plan (or for all); nothing to show is an empty reply
        String found = "";
        for (int i = 1; content.containsKey("push." + i + ".id"); i++) {
            List<String> plans = Arrays.asList(content.getProperty("push." + i + ".sku", "all").split(","));
            if (plans.contains("all") || plans.contains(f.getOrDefault("sku", "")))
                found = obj("id", number("push." + i + ".id"), "status", true, "title_first",
                        content.getProperty("push." + i + ".title_first", ""), "title", content.getProperty("push." + i + ".title", ""),
                        "description", content.getProperty("push." + i + ".description", ""), "link",
                        content.getProperty("push." + i + ".link", ""));
        }
        return found;
    }

    // API.php and API2.php: the gold plan's sync and the server-side removals
    String sync(String work, Map<String, String> f) {
        Account a = auth(f.getOrDefault("username", ""), f.get("password"));
        String shop = a == null ? "" : shop(a);
        Map<String, Map<String, Map<String, String>>> data = shops.get(shop);
        boolean ownShop = a != null && shop.equals(f.getOrDefault("shop_code", ""));
        switch (work) {
            case "add_date_to_server": {
                String table = f.getOrDefault("tb_name", "");
                String id = f.getOrDefault(table + "_id", "");
                if (!ownShop || !Arrays.asList(TABLES).contains(table) || !id.matches("[0-9]+") || id.equals("0"))
                    return "error";
                Map<String, String> row = data.computeIfAbsent(table, k -> new LinkedHashMap<>()).computeIfAbsent(id, k -> new LinkedHashMap<>());
                for (Map.Entry<String, String> e : f.entrySet())
                    if (!UPLOAD_FIELDS.contains(e.getKey()))
                        row.put(e.getKey(), e.getValue());
                if (f.getOrDefault("action", "").equals("de1ete"))
                    row.put("remove", "1");
                row.putIfAbsent("insert_by_user", a.userName);
                row.put("modify_by_user", a.userName);
                row.put(STAMP, now());
                saveImage("img/" + shop + "/" + table + "_" + id + ".jpg", f.get("img"));
                return "successful";
            }
            case "add_date_to_device": {
                if (!ownShop)
                    return "user_not_found";
                String since = f.getOrDefault("lastSyncDate", "");
                String current = now();
                Map<String, List<String>> arrays = new LinkedHashMap<>();
                for (String table : TABLES)
                    for (Map<String, String> row : data.getOrDefault(table, new HashMap<>()).values())
                        if (row.get(STAMP).compareTo(since) >= 0)
                            arrays.computeIfAbsent(arrayName(table, row), k -> new ArrayList<>()).add(downloadRow(table, row));
                StringBuilder out = new StringBuilder(obj("username", a.userName, "current_date", current));
                out.setLength(out.length() - 1);
                for (Map.Entry<String, List<String>> e : arrays.entrySet())
                    out.append(",").append(quote(e.getKey())).append(":[").append(String.join(",", e.getValue())).append("]");
                return out.append("}").toString();
            }
            case "del_customer_history":
                if (!ownShop)
                    return "error";
                for (String table : new String[]{"customer_buy", "customer_pay"})
                    for (Map<String, String> row : data.getOrDefault(table, new HashMap<>()).values())
                        if (row.getOrDefault("customer_id", "").equals(f.getOrDefault("customer_id", ""))) {
                            row.put("remove", "1");
                            row.put("last_edit_date", "" + System.currentTimeMillis());
                            row.put("modify_by_user", a.userName);
                            row.put(STAMP, now());
                        }
                return "successful";
            case "remove_all_data":
            case "remove_all_history":
                if (a == null)
                    return "user_not_found";
                for (String table : TABLES)
                    if (work.equals("remove_all_data") || HISTORY_TABLES.contains(table)) {
                        for (String id : data.getOrDefault(table, new HashMap<>()).keySet())
                            images.remove("img/" + shop + "/" + table + "_" + id + ".jpg");
                        data.remove(table);
                    }
                return "successful";
            default:
                return "error";
        }
    }

    static String arrayName(String table, Map<String, String> row) {
        if (table.equals("withdrawal"))
            return "withrawal_tb";
        if (table.equals("back_from_sale") && row.getOrDefault("seller_id", "0").matches("0*[1-9][0-9]*"))
            return "back_from_buy";
        return table + "_tb";
    }

    /** A stored row under the key names the download reads. */
    static String downloadRow(String table, Map<String, String> row) {
        Map<String, String> out = new LinkedHashMap<>(row);
        out.remove(STAMP);
        out.putIfAbsent("remove", "0");
        out.put("local_id", row.get(table + "_id"));
        out.put("timeMilli", row.getOrDefault("last_edit_date", ""));
        out.put("insert_timeMilli", row.getOrDefault("in5ert_date", ""));
        for (String[] k : DOWNLOAD_KEYS)
            if (k[0].equals(table))
                out.put(k[1], row.getOrDefault(k[2], ""));
        List<Object> kv = new ArrayList<>();
        for (Map.Entry<String, String> e : out.entrySet()) {
            kv.add(e.getKey());
            kv.add(e.getValue());
        }
        return obj(kv.toArray());
    }

    Account auth(String user, String pass) {
        Account a = accounts.get(user);
        if (a == null || !a.pass.equals(pass))
            return null;
        if (a.owner != null)
            a.lastSeen = now();
        return a;
    }

    static Account ownerOf(Account a) {
        return a.owner == null ? a : a.owner;
    }

    static String shop(Account a) {
        return ownerOf(a).shopCode;
    }

    List<Account> workersOf(Account owner) {
        List<Account> list = new ArrayList<>();
        for (Account m : accounts.values())
            if (m.owner == owner)
                list.add(m);
        return list;
    }

    Account worker(Account owner, String id, String userName) {
        for (Account m : workersOf(owner))
            if (String.valueOf(m.marketerId).equals(id) || m.userName.equals(userName))
                return m;
        return null;
    }

    boolean codeTaken(String code) {
        for (Account a : accounts.values())
            if (code.equals(a.shopCode) || code.equals(a.inviteCode))
                return true;
        return false;
    }

    String code(String chars, int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length)
            s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    void saveImage(String path, String base64) {
        if (base64 != null && !base64.isEmpty())
            images.put(path, Base64.getMimeDecoder().decode(base64));
    }

    int number(String key) {
        return Integer.parseInt(content.getProperty(key, "0").trim());
    }

    /** A JSON array of the numbered entries prefix.1.field, prefix.2.field, ... of the content file. */
    String list(String prefix, String... fields) {
        List<String> items = new ArrayList<>();
        for (int i = 1; content.containsKey(prefix + "." + i + "." + fields[0]); i++) {
            List<Object> kv = new ArrayList<>();
            for (String field : fields) {
                kv.add(field);
                kv.add(content.getProperty(prefix + "." + i + "." + field, ""));
            }
            items.add(obj(kv.toArray()));
        }
        return "[" + String.join(",", items) + "]";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Text put into a JSON reply as it is (an array or object already built). */
    static Object raw(String json) {
        return new StringBuilder(json);
    }

    /** A JSON object from key, value pairs: strings are quoted, numbers and booleans are not. */
    static String obj(Object... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            s.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(":")
                    .append(v instanceof String ? quote((String) v) : v == null ? "\"\"" : v.toString());
        }
        return s.append("}").toString();
    }

    static String quote(String text) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                s.append('\\').append(c);
            else if (c < 0x20)
                s.append(String.format("\\u%04x", (int) c));
            else
                s.append(c);
        }
        return s.append("\"").toString();
    }
}
