/*
 * Stand-in for the app's cloud server, which can't be had here. It answers the endpoints the app
 * calls (Volley in VolleyRequestUtil, Retrofit in ApiClient/ColdChainApi) with the fields their
 * callers read, and does the work: sign-in against the accounts it is started with (a session
 * cookie), the goods-type profiles it is started with, orders (each gets an order_id; a repeated
 * mac + number is refused with result 1), lookups by mac or number, tag ages, temperature uploads
 * (gzip bodies), report requests (recorded, no mail sent), gateway binds, the app version it is
 * started with and the company logo image. What it holds can be read back through the getters.
 * The app reaches it unchanged through the JVM's proxy settings: ProxyListener takes the proxied
 * requests and CONNECT tunnels (see the README). main() runs it by hand.
 */
package coldchain.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static coldchain.server.JsonValues.integer;
import static coldchain.server.JsonValues.str;

public class CloudServer {
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SESSION = "sessionid=";

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<JsonObject> profiles = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<StoredOrder> orders = new ArrayList<>();
    private final List<Reading> readings = new ArrayList<>();
    private final List<ReportRequest> reportRequests = new ArrayList<>();
    private final List<GatewayBind> gatewayBinds = new ArrayList<>();
    private final List<String> companies = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String appVersion = "V-1.0.0";
    private String appName = "iot_pro.apk";
    private boolean upgradeMandatory;
    private int nextOrderId = 1;
    private ProxyListener listener;
    private int port = -1;

    // ---- what it is started with ----

    /** An account that can sign in; userRight 0 receive only, 1 send only, 2 both. */
    public synchronized Account addAccount(String username, String email, String password, int userRight, String company) {
        Account account = new Account(username, email, password, userRight, company);
        account.userId = accounts.size() + 1;
        if (!companies.contains(company)) {
            companies.add(company);
        }
        account.companyId = companies.indexOf(company) + 1;
        accounts.add(account);
        return account;
    }

    /**
     * A goods-type profile. Version 0 has only the range; version 1 has triggers, a JSON array of
     * {type, symbol, temp, duration, symbol1, temp1, symbol2, temp2} (type 0 the ideal band,
     * 1 above, 2 below, 3 out of band for a duration).
     */
    public synchronized void addProfile(int profileId, String goods, float low, float high, float recordInterval,
                                        int delayed, int version, String triggersJson) {
        JsonObject profile = new JsonObject();
        profile.addProperty("profile_id", profileId);
        profile.addProperty("name", goods);
        profile.addProperty("delivery_of_goods", goods);
        profile.addProperty("describe", "");
        // ModuleProfile (Volley screens) and ColdChainProfileBean (Retrofit screens) spell the range apart.
        profile.addProperty("low_temperature", low);
        profile.addProperty("high_temperature", high);
        profile.addProperty("low_temperature_f", low);
        profile.addProperty("high_temperature_f", high);
        profile.addProperty("record_interval", recordInterval);
        profile.addProperty("delayed", delayed);
        profile.addProperty("device_index", profiles.size());
        profile.addProperty("version", version);
        JsonObject content = new JsonObject();
        content.add("triggers", triggersJson == null ? new JsonArray() : JsonParser.parseString(triggersJson));
        profile.add("content", content);
        profile.addProperty("create_time", now());
        profiles.add(profile);
    }

    /** A tag already in use since createTime (epoch ms); its age is answered in days. */
    public synchronized Device addDevice(String mac, long createTime) {
        Device device = new Device(devices.size() + 1, mac, createTime, "");
        devices.put(macKey(mac), device);
        return device;
    }

    /** What the version check answers: the version (e.g. "V-1.2.3"), the file name, forced or not. */
    public synchronized void setAppVersion(String version, String name, boolean mandatory) {
        appVersion = version;
        appName = name;
        upgradeMandatory = mandatory;
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws Exception {
        listener = new ProxyListener(this);
        this.port = listener.start(port);
        return this.port;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void stop() {
        if (listener != null) {
            listener.stop();
            listener = null;
        }
    }

    /** The certificate the stand-in ends TLS tunnels with; a client must trust it. */
    public static X509Certificate getCertificate() throws Exception {
        return (X509Certificate) ProxyListener.loadKeyStore().getCertificate("cloud");
    }

    /** Opens a session for an account as the login endpoint does and returns its cookie. */
    public synchronized String signIn(String username) {
        for (Account account : accounts) {
            if (account.getUsername().equals(username)) {
                return newSession(account);
            }
        }
        throw new IllegalArgumentException("no account " + username);
    }

    // ---- what it holds ----

    public synchronized List<StoredOrder> getOrders() {
        return new ArrayList<>(orders);
    }

    public synchronized StoredOrder getOrder(int orderId) {
        for (StoredOrder order : orders) {
            if (order.getOrderId() == orderId) {
                return order;
            }
        }
        return null;
    }

    public synchronized List<Reading> getReadings() {
        return new ArrayList<>(readings);
    }

    public synchronized List<Reading> getReadings(int orderId) {
        List<Reading> list = new ArrayList<>();
        for (Reading reading : readings) {
            if (reading.getOrderId() == orderId) {
                list.add(reading);
            }
        }
        return list;
    }

    public synchronized List<ReportRequest> getReportRequests() {
        return new ArrayList<>(reportRequests);
    }

    public synchronized List<GatewayBind> getGatewayBinds() {
        return new ArrayList<>(gatewayBinds);
    }

    public synchronized List<Device> getDevices() {
        return new ArrayList<>(devices.values());
    }

    // ---- the endpoints ----

    synchronized HttpReply handle(HttpRequest request) {
        String path = request.path == null ? "" : request.path;
        if (path.endsWith("/check_version_pro.php")) {
            JsonObject reply = result(200, "success");
            reply.addProperty("is_upgrade_mandatory", upgradeMandatory ? "YES" : "NO");
            reply.addProperty("app_name", appName);
            reply.addProperty("app_version", appVersion);
            return HttpReply.json(reply);
        }
        if (path.startsWith("/media/logo/")) {
            return logo(path.substring("/media/logo/".length()));
        }
        JsonObject body;
        try {
            body = request.json();
        } catch (JsonParseException e) {
            return HttpReply.json(result(400, "bad request body"));
        }
        String endpoint = path.startsWith("/") ? path.substring(1) : path;
        if (endpoint.equals("iot/account/login/")) {
            return login(request, body);
        }
        if (endpoint.equals("iot/account/logout/")) {
            sessions.remove(sessionToken(request));
            return HttpReply.json(result(200, "success"));
        }
        Account user = sessions.get(sessionToken(request));
        if (user == null && endpoint.startsWith("iot/")) {
            return HttpReply.json(result(401, "not signed in"));
        }
        switch (endpoint) {
            case "iot/account/check/":
                return HttpReply.json(result(200, "success"));
            case "iot/account/get/device/profiles/":
                return profiles();
            case "iot/order/get/":
                return findOrders(body);
            case "iot/order/get/orderinfo/":
                return openOrdersOf(user);
            case "iot/order/get/devicestatus/":
                return deviceStatus(body);
            case "iot/order/check/device/day/":
                return checkDevice(body, user, true);
            case "iot/order/check/device/":
                return checkDevice(body, user, false);
            case "iot/order/register/":
                return register(body, user);
            case "iot/order/register/orders/":
                return registerMany(body, "orders", user);
            case "iot/order/register/devices/":
                return registerMany(body, "devices", user);
            case "iot/order/update/":
            case "iot/order/multiorder/update/":
                return update(body, user);
            case "iot/order/receiveuser/":
                return receiver(body);
            case "iot/order/reset/":
                return reset(body);
            case "iot/current/set/currentinfo/":
                return bindGateway(body, user);
            case "iot/temperature/post/v1/":
            case "iot/temperature/multiorder/post/v1/":
                return temperatures(body);
            case "iot/temperature/get_report/":
                return reportRequest(body, user);
            default:
                return new HttpReply(404, "application/json; charset=utf-8",
                        result(404, "no such endpoint").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private HttpReply login(HttpRequest request, JsonObject body) {
        String username = str(body, "username");
        String email = str(body, "email");
        Account account = null;
        for (Account candidate : accounts) {
            if ((username != null && candidate.getUsername().equals(username))
                    || (email != null && email.equalsIgnoreCase(candidate.getEmail()))) {
                account = candidate;
            }
        }
        if (account == null) {
            return HttpReply.json(result(5, "user does not exist"));
        }
        if (!account.getPassword().equals(str(body, "password"))) {
            return HttpReply.json(result(4, "wrong user name or password"));
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account.getUserId());
        user.addProperty("username", account.getUsername());
        user.addProperty("email", account.getEmail());
        user.addProperty("user_right", account.getUserRight());
        user.addProperty("company", account.getCompany());
        user.addProperty("company_id", account.getCompanyId());
        user.addProperty("is_show", false);
        user.addProperty("url", "http://" + (request.host == null ? "cloud.example" : request.host)
                + "/media/logo/" + account.getCompanyId() + ".png");
        JsonObject reply = result(200, "success");
        reply.add("data", user);
        return HttpReply.json(reply).header("Set-Cookie", SESSION + newSession(account) + "; Path=/");
    }

    private HttpReply profiles() {
        if (profiles.isEmpty()) {
            return HttpReply.json(result(3, "no profile"));
        }
        JsonArray data = new JsonArray();
        for (JsonObject profile : profiles) {
            data.add(profile.deepCopy());
        }
        JsonObject reply = result(200, "success");
        reply.add("data", data);
        return HttpReply.json(reply);
    }

    /** By mac and/or number; status 1 asks for the orders not yet received. Newest first. */
    private HttpReply findOrders(JsonObject body) {
        String mac = str(body, "mac");
        String number = str(body, "number");
        boolean openOnly = integer(body, "status", 0) == 1;
        JsonArray found = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            StoredOrder order = orders.get(i);
            if ((mac == null || macKey(mac).equals(macKey(order.getMac())))
                    && (number == null || number.equals(order.getNumber()))
                    && (mac != null || number != null)
                    && (!openOnly || order.getStatus() != 2)) {
                found.add(orderJson(order, false));
            }
        }
        if (found.size() == 0) {
            return HttpReply.json(result(4, "no order"));
        }
        JsonObject reply = result(0, "success");
        reply.add("orders", found);
        return HttpReply.json(reply);
    }

    /** The signed-in user's sent orders not yet received, times as ISO strings. */
    private HttpReply openOrdersOf(Account user) {
        JsonArray data = new JsonArray();
        for (StoredOrder order : orders) {
            if (user.getUsername().equals(order.getSendUser()) && order.getStatus() != 2) {
                data.add(orderJson(order, true));
            }
        }
        JsonObject reply = result(200, "success");
        reply.add("data", data);
        return HttpReply.json(reply);
    }

    /** 0 when no open order is on the tag, else 1 with the start time of the latest one. */
    private HttpReply deviceStatus(JsonObject body) {
        String mac = macKey(str(body, "mac"));
        for (int i = orders.size() - 1; i >= 0; i--) {
            StoredOrder order = orders.get(i);
            if (mac.equals(macKey(order.getMac())) && order.getStatus() != 2) {
                JsonObject reply = result(1, "device in transit");
                reply.addProperty("data", order.getStartTime());
                return HttpReply.json(reply);
            }
        }
        JsonObject reply = result(0, "device free");
        reply.addProperty("data", "");
        return HttpReply.json(reply);
    }

    /** 200 for a tag it knows, 2 for one it sees for the first time (and now knows). */
    private HttpReply checkDevice(JsonObject body, Account user, boolean days) {
        String mac = str(body, "mac");
        if (mac == null || mac.isEmpty()) {
            return HttpReply.json(result(3, "mac missing"));
        }
        boolean known = devices.containsKey(macKey(mac));
        Device device = knowDevice(mac, user);
        JsonObject reply = result(known ? 200 : 2, "success");
        if (days) {
            reply.addProperty("data", device.getAgeDays(System.currentTimeMillis()));
        } else {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject data = new JsonObject();
            data.addProperty("SN", device.getMac());
            data.addProperty("create_time", iso.format(new Date(device.getCreateTime())));
            data.addProperty("update_time", iso.format(new Date()));
            data.addProperty("device_id", device.getDeviceId());
            data.addProperty("user", device.getUser());
            data.addProperty("users_id", user.getUserId());
            reply.add("data", data);
        }
        return HttpReply.json(reply);
    }

    private HttpReply register(JsonObject body, Account user) {
        StoredOrder repeat = repeatOf(body);
        if (repeat != null) {
            JsonObject reply = result(1, "repeat order");
            reply.addProperty("order_id", repeat.getOrderId());
            reply.add("data", macAndNumber(repeat));
            return HttpReply.json(reply);
        }
        StoredOrder order = store(body, user);
        JsonObject reply = result(0, "success");
        reply.addProperty("order_id", order.getOrderId());
        reply.add("data", macAndNumber(order));
        return HttpReply.json(reply);
    }

    /**
     * One tag for several shipments ("orders": number and receiver per entry) or one shipment on
     * several tags ("devices": the tag's fields per entry, the shipment's from the body).
     */
    private HttpReply registerMany(JsonObject body, String listName, Account user) {
        JsonElement list = body.get(listName);
        if (list == null || !list.isJsonArray()) {
            return HttpReply.json(result(3, listName + " missing"));
        }
        JsonObject base = body.deepCopy();
        base.remove(listName);
        List<JsonObject> wanted = new ArrayList<>();
        for (JsonElement element : list.getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject order;
            if (listName.equals("orders")) {
                order = base.deepCopy();
                for (Map.Entry<String, JsonElement> field : entry.entrySet()) {
                    // SendMultipleActivity spells this one "compand_address".
                    order.add(field.getKey().equals("compand_address") ? "company_address" : field.getKey(), field.getValue());
                }
            } else {
                order = entry.deepCopy();
                for (Map.Entry<String, JsonElement> field : base.entrySet()) {
                    order.add(field.getKey(), field.getValue());
                }
            }
            if (repeatOf(order) != null) {
                return HttpReply.json(result(1, "repeat order"));
            }
            wanted.add(order);
        }
        JsonArray data = new JsonArray();
        for (JsonObject fields : wanted) {
            StoredOrder order = store(fields, user);
            JsonObject item = macAndNumber(order);
            item.addProperty("order_id", order.getOrderId());
            data.add(item);
        }
        JsonObject reply = result(0, "success");
        reply.add("data", data);
        return HttpReply.json(reply);
    }

    /** Stores the end, range, abnormal flag and whatever else the update carries; one id or an array. */
    private HttpReply update(JsonObject body, Account user) {
        List<StoredOrder> targets = ordersNamedIn(body);
        if (targets == null) {
            return HttpReply.json(result(4, "no order"));
        }
        for (StoredOrder order : targets) {
            order.merge(body);
            if (order.getStatus() == 2) {
                order.setReceiveUser(user.getUsername());
            }
        }
        JsonObject reply = result(0, "success");
        reply.addProperty("order_id", targets.get(0).getOrderId());
        reply.add("data", macAndNumber(targets.get(0)));
        return HttpReply.json(reply);
    }

    /** The receiver of the latest order with this number. */
    private HttpReply receiver(JsonObject body) {
        String number = str(body, "number");
        for (int i = orders.size() - 1; i >= 0; i--) {
            StoredOrder order = orders.get(i);
            if (number != null && number.equals(order.getNumber())) {
                JsonObject data = new JsonObject();
                data.addProperty("client_name", text(order.get("client_id")));
                data.addProperty("name", text(order.get("contact_id")));
                data.addProperty("company_address", text(order.get("company_address")));
                data.addProperty("phone", text(order.get("contact_number")));
                JsonObject reply = result(200, "success");
                reply.add("data", data);
                return HttpReply.json(reply);
            }
        }
        return HttpReply.json(result(4, "no receiver for this number"));
    }

    private HttpReply reset(JsonObject body) {
        StoredOrder order = getOrder(integer(body, "order_id", -1));
        String startTime = str(body, "start_time");
        if (order == null || startTime == null) {
            return HttpReply.json(result(4, "no order"));
        }
        order.resetStartTime(startTime);
        boolean bound = false;
        for (GatewayBind bind : gatewayBinds) {
            bound |= bind.getOrderIds().contains(order.getOrderId());
        }
        JsonObject reply = result(0, "success");
        reply.addProperty("is_set_gateway", bound);
        return HttpReply.json(reply);
    }

    private HttpReply bindGateway(JsonObject body, Account user) {
        JsonElement ids = body.get("order_ids");
        String gateway = str(body, "gate_way_id");
        if (ids == null || !ids.isJsonArray() || gateway == null) {
            return HttpReply.json(result(3, "order_ids and gate_way_id needed"));
        }
        List<Integer> orderIds = new ArrayList<>();
        boolean allReset = true;
        for (JsonElement id : ids.getAsJsonArray()) {
            StoredOrder order = getOrder(id.getAsInt());
            if (order == null) {
                return HttpReply.json(result(4, "no order " + id.getAsString()));
            }
            orderIds.add(order.getOrderId());
            allReset &= order.getResetStartTimes() > 0;
        }
        gatewayBinds.add(new GatewayBind(gateway, orderIds, user.getUsername()));
        JsonObject reply = result(200, "success");
        reply.addProperty("is_set_time", allReset);
        return HttpReply.json(reply);
    }

    /** Stores one part of an order's readings (a part sent again replaces the earlier one). */
    private HttpReply temperatures(JsonObject body) {
        List<StoredOrder> targets = ordersNamedIn(body);
        JsonElement list = body.get("temperatures");
        if (targets == null) {
            return HttpReply.json(result(4003, "order does not exist"));
        }
        if (list == null || !list.isJsonArray()) {
            return HttpReply.json(result(3, "temperatures missing"));
        }
        int part = integer(body, "part", 0);
        String mac = str(body, "mac");
        for (StoredOrder order : targets) {
            for (int i = readings.size() - 1; i >= 0; i--) {
                if (readings.get(i).getOrderId() == order.getOrderId() && readings.get(i).getPart() == part) {
                    readings.remove(i);
                }
            }
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject reading = element.getAsJsonObject();
                readings.add(new Reading(order.getOrderId(), mac, part, integer(reading, "seq_no", 0),
                        JsonValues.number(reading, "temperature", 0f), str(reading, "time")));
            }
        }
        JsonObject reply = result(0, "success");
        reply.addProperty("add", list.getAsJsonArray().size());
        return HttpReply.json(reply);
    }

    /** Records the request; result 1 is what the report screen takes as "will be mailed". */
    private HttpReply reportRequest(JsonObject body, Account user) {
        StoredOrder order = getOrder(integer(body, "order_id", -1));
        if (order == null) {
            return HttpReply.json(result(4, "no order"));
        }
        List<String> emails = new ArrayList<>();
        JsonElement list = body.get("email");
        if (list != null && list.isJsonArray()) {
            for (JsonElement email : list.getAsJsonArray()) {
                emails.add(email.getAsString());
            }
        }
        reportRequests.add(new ReportRequest(order.getOrderId(), integer(body, "unit", 0), integer(body, "zone", 0),
                emails, integer(body, "language", 0), user.getUsername()));
        return HttpReply.json(result(1, "the report will be mailed"));
    }

    private HttpReply logo(String file) {
        int companyId;
        try {
            companyId = Integer.parseInt(file.replace(".png", ""));
        } catch (NumberFormatException e) {
            companyId = 0;
        }
        if (companyId < 1 || companyId > companies.size()) {
            return new HttpReply(404, "text/plain", "no such logo".getBytes(StandardCharsets.UTF_8));
        }
        // A 60 x 60 square in a colour of the company's, with a white inner square.
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(companyId * 0.27f, 0.7f, 0.8f)));
        g.fillRect(0, 0, 60, 60);
        g.setColor(Color.WHITE);
        g.fillRect(20, 20, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new HttpReply(200, "image/png", png.toByteArray());
    }

    // ---- helpers ----

    private StoredOrder store(JsonObject fields, Account user) {
        StoredOrder order = new StoredOrder(nextOrderId++, fields, user.getUsername(), now());
        orders.add(order);
        if (order.getMac() != null && !order.getMac().isEmpty()) {
            knowDevice(order.getMac(), user);
        }
        return order;
    }

    private StoredOrder repeatOf(JsonObject fields) {
        String mac = macKey(str(fields, "mac"));
        String number = str(fields, "number");
        for (StoredOrder order : orders) {
            if (mac.equals(macKey(order.getMac())) && number != null && number.equals(order.getNumber())) {
                return order;
            }
        }
        return null;
    }

    /** The orders named by "order_id" (one id, or an array of ids); null if any is unknown. */
    private List<StoredOrder> ordersNamedIn(JsonObject body) {
        JsonElement ids = body.get("order_id");
        List<StoredOrder> named = new ArrayList<>();
        if (ids == null || ids.isJsonNull()) {
            return null;
        }
        JsonArray list = ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
        if (!ids.isJsonArray()) {
            list.add(ids);
        }
        for (JsonElement id : list) {
            StoredOrder order;
            try {
                order = getOrder(Integer.parseInt(id.getAsString().trim()));
            } catch (NumberFormatException e) {
                order = null;
            }
            if (order == null) {
                return null;
            }
            named.add(order);
        }
        return named.isEmpty() ? null : named;
    }

    private Device knowDevice(String mac, Account user) {
        Device device = devices.get(macKey(mac));
        if (device == null) {
            device = new Device(devices.size() + 1, mac, System.currentTimeMillis(), user.getUsername());
            devices.put(macKey(mac), device);
        }
        return device;
    }

    /**
     * An order as the app reads it: every field it sent, and each field of the app's Order bean
     * present with its type (fastjson builds that Kotlin class through its constructor, which
     * refuses nulls).
     */
    private static JsonObject orderJson(StoredOrder order, boolean isoTimes) {
        JsonObject fields = order.getFields();
        JsonObject out = fields.deepCopy();
        out.addProperty("order_id", order.getOrderId());
        String[] texts = {"battery_level", "client_id", "company_address", "contact_id", "contact_number", "content",
                "coordinate", "end_time", "good_type", "mac", "model_num", "number", "receive_coordinate",
                "send_coordinate", "software_rev", "start_time"};
        for (String key : texts) {
            out.addProperty(key, text(str(fields, key)));
        }
        if (str(fields, "software_rev") == null) {
            out.addProperty("software_rev", text(str(fields, "software_ver")));
        }
        if (str(fields, "battery_level") == null) {
            out.addProperty("battery_level", "0");
        }
        String[] ints = {"abnormal_times", "delayed", "is_abnormal", "order_type", "status", "version"};
        for (String key : ints) {
            out.addProperty(key, integer(fields, key, 0));
        }
        String[] floats = {"high_temp", "highest_temp", "low_temp", "lowest_temp", "record_interval"};
        for (String key : floats) {
            out.addProperty(key, JsonValues.number(fields, key, 0f));
        }
        out.addProperty("create_time", order.getCreateTime());
        out.addProperty("send_user", order.getSendUser());
        out.addProperty("receive_user", order.getReceiveUser());
        out.addProperty("reset_start_times", order.getResetStartTimes());
        if (isoTimes) {
            for (String key : new String[]{"start_time", "end_time", "create_time"}) {
                String time = str(out, key);
                if (!time.isEmpty()) {
                    out.addProperty(key, time.replace(' ', 'T') + "Z");
                }
            }
        }
        return out;
    }

    private static JsonObject macAndNumber(StoredOrder order) {
        JsonObject data = new JsonObject();
        data.addProperty("mac", text(order.getMac()));
        data.addProperty("number", text(order.getNumber()));
        return data;
    }

    private static JsonObject result(int result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        reply.addProperty("message", message);
        return reply;
    }

    private String newSession(Account account) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), account);
        return token.toString();
    }

    /** The "sessionid" in the Cookie header (the app sends back the whole Set-Cookie), or "". */
    private static String sessionToken(HttpRequest request) {
        String cookie = request.header("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith(SESSION)) {
                return part.trim().substring(SESSION.length());
            }
        }
        return "";
    }

    private static String macKey(String mac) {
        return mac == null ? "" : mac.replace(":", "").replace("-", "").replace(" ", "").toUpperCase(Locale.US);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Runs the stand-in by hand: CloudServer [port [app version]] with three accounts (sender /
     * sender123 sends, receiver / receiver123 receives, both / both123 does both) and two profiles.
     */
    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer();
        server.addAccount("sender", "sender@example.com", "sender123", 1, "Example Logistics");
        server.addAccount("receiver", "receiver@example.com", "receiver123", 0, "Example Pharmacy");
        server.addAccount("both", "both@example.com", "both123", 2, "Example Logistics");
        server.addProfile(1, "Vaccines", 2f, 8f, 5f, 0, 0, null);
        server.addProfile(2, "Frozen goods", -25f, -15f, 10f, 0, 1,
                "[{\"type\":0,\"symbol1\":1,\"temp1\":-25,\"symbol2\":1,\"temp2\":-15},"
                        + "{\"type\":1,\"symbol\":0,\"temp\":-15,\"duration\":30},"
                        + "{\"type\":2,\"symbol\":0,\"temp\":-25,\"duration\":30}]");
        server.setAppVersion(args.length > 1 ? args[1] : "V-1.0.0", "iot_pro.apk", false);
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud stand-in on 127.0.0.1:" + port + ". Point a JVM at it with -Dhttp.proxyHost=127.0.0.1"
                + " -Dhttp.proxyPort=" + port + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
                + " (https also needs its certificate trusted). Ctrl-C stops it.");
        new CountDownLatch(1).await();
    }
}
