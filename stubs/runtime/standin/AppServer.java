/*
 * Stand-in for the app's own HTTP server, which cannot be had here: the paths under
 * AppConfig.apiBaseUrl that the app posts to (see SERVER.md). Started in-process on a free loopback
 * port by tests and by the start, it keeps its own users, codes, coupons, rides, bikes and return
 * roads and does the server's work on them. The public methods after stop() are test-only calls
 * (an SMS inbox, the pay provider's notice, a clock moved back): the app never reaches them.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppServer {
    private static final String ROOT = "/beego/app/";
    /** A ride costs UNIT_PRICE per whole minute ridden; under FREE_MINUTES it is free. */
    private static final BigDecimal UNIT_PRICE = new BigDecimal("0.50");
    private static final int FREE_MINUTES = 5;
    /** Added when the bike is returned more than ROAD_RANGE metres from a return road. */
    private static final BigDecimal EXTRA_FEE = new BigDecimal("2.00");
    private static final int ROAD_RANGE = 300;
    private static final BigDecimal DEPOSIT = new BigDecimal("299.00");
    private static final BigDecimal WELCOME_COUPON = new BigDecimal("2.00");
    /** Bikes and roads within NEAR metres of the rider are listed. */
    private static final int NEAR = 3000;
    private static final long DAY = 24L * 3600 * 1000;

    // Seed: bikes "bikeNbr,lng,lat" around one centre, and return roads as "lng,lat" points.
    private static final String AREA_ID = "1", AREA_NAME = "一号园区";
    private static final String[] BIKES = {"BG100001,116.3975,39.9101", "BG100002,116.3965,39.9085",
            "BG100003,116.3991,39.9080", "BG100004,116.4060,39.9150"};
    private static final String[][] ROADS = {
            {"116.3950,39.9100", "116.3975,39.9100", "116.4000,39.9100"},
            {"116.3990,39.9060", "116.3990,39.9090", "116.3990,39.9120"}};
    private static final byte[] UPDATE_FILE = "Update package placeholder: not an APK.\n"
            .getBytes(StandardCharsets.UTF_8);

    private static final class User {
        String userId, phone, token, status = "1", idCardNbr;
        BigDecimal deposit = BigDecimal.ZERO;
        final List<JSONObject> coupons = new ArrayList<>(), deposits = new ArrayList<>();
        final Map<String, byte[]> photos = new HashMap<>();
    }

    private static final class Order {
        String orderNbr, orderId, userId, bikeNbr, status = "10", couponId;
        long orderTime;
        int minutes;
        BigDecimal amount, extraFee;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "app-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, double[]> bikes = new LinkedHashMap<>();
    private final List<double[][]> roads = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>(), repairs = new ArrayList<>();
    private final Random random = new Random();
    private String version = "1.0";
    private int seq;

    private AppServer() throws IOException {
        for (String b : BIKES) {
            String[] f = b.split(",");
            bikes.put(f[0], new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2])});
        }
        for (String[] road : ROADS) {
            double[][] points = new double[road.length][];
            for (int i = 0; i < road.length; i++) {
                points[i] = point(road[i]);
            }
            roads.add(points);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(ROOT, this::exchange);
        http.setExecutor(executor);
    }

    public static AppServer start() {
        try {
            AppServer server = new AppServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value for AppConfig.apiBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The code last sent to the phone (what its SMS inbox shows), or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** The user as user/getUser answers it (userStatus, deposit, coupons, order...), or null. */
    public synchronized JSONObject user(String phone) {
        User u = byPhone(phone);
        return u == null ? null : call(() -> block(u));
    }

    /** Makes the phone's user as a first login does (a logged-out test's shortcut); its block. */
    public synchronized JSONObject signUp(String phone) {
        User u = byPhone(phone);
        return call(() -> block(u != null ? u : newUser(phone)));
    }

    /** Moves the start of the phone's ride in progress the given minutes back. */
    public synchronized void backdateRide(String phone, int minutes) {
        Order o = riding(byPhone(phone));
        if (o == null) {
            throw new IllegalStateException("no ride in progress for " + phone);
        }
        o.orderTime -= minutes * 60000L;
    }

    /** The pay provider's notice that the phone's user paid the deposit. */
    public synchronized void payDeposit(String phone) {
        User u = byPhone(phone);
        if (u == null) {
            throw new IllegalStateException("no user " + phone);
        }
        u.status = "3";
        u.deposit = DEPOSIT;
        u.deposits.add(call(() -> new JSONObject().put("status", "30")
                .put("payTime", System.currentTimeMillis()).put("amount", DEPOSIT.toPlainString())));
    }

    /** The pay provider's notice that an unpaid ride was paid. */
    public synchronized void payOrder(String orderNbr) {
        Order o = order(orderNbr);
        if (o == null || !"20".equals(o.status)) {
            throw new IllegalStateException("no unpaid order " + orderNbr);
        }
        o.status = "30";
    }

    /** The feedback kept by user/reportProblem. */
    public synchronized JSONArray reports() {
        return new JSONArray(reports);
    }

    /** The fault reports kept by bike/reportRepair/renting and /unRent. */
    public synchronized JSONArray repairs() {
        return new JSONArray(repairs);
    }

    /** The version common/version announces ("1.0", the app's own, until a test publishes one). */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath().substring(ROOT.length());
        Object answer;
        try {
            synchronized (this) {
                answer = route(path, ex.getRequestHeaders(), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = fail("服务器错误");
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer
                : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[]
                ? "application/octet-stream" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String path, Headers h, byte[] body) throws JSONException {
        if (path.equals("common/download")) {
            return UPDATE_FILE;
        }
        if (path.equals("user/uploadUserIdentification")) {
            return upload(h, body);
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String data = text.startsWith("data=") ? text.substring(5) : text;
        if (!md5(h.getFirst("timespan") + h.getFirst("token") + h.getFirst("userId") + data)
                .equals(h.getFirst("signature"))) {
            return fail("签名错误");
        }
        JSONObject in = data.isEmpty() ? new JSONObject() : new JSONObject(data);
        User u = users.get(in.optString("userId"));
        switch (path) {
            case "user/getCode": return getCode(in.optString("phone"));
            case "user/login": return login(in.optString("phone"), in.optString("code"));
            case "common/version": return ok(new JSONObject().put("version", version)
                    .put("downloadUrl", baseUrl() + "common/download"));
            case "user/reportProblem": return reportProblem(in);
            case "paySign/aliSign":
            case "paySign/wxSign": return paySign(path, users.get(h.getFirst("userId")), in);
            case "bike/bikeList": return bikeList(point(in.getString("location")));
            case "area/road": return roads(point(in.getString("location")));
            case "bike/reportRepair/unRent": return reportUnRent(h.getFirst("userId"), in);
            default: break;
        }
        if (!path.matches("user/(getUser|couponList|depositDetails|orderList)|order/renting"
                + "|bike/(rent|returnBike|reportRepair/renting)")) {
            return null;
        }
        if (u == null) {
            return fail("用户不存在");
        }
        switch (path) {
            case "user/getUser": return ok(block(u));
            case "user/couponList": return ok(new JSONArray(u.coupons));
            case "user/depositDetails": return ok(new JSONArray(u.deposits));
            case "bike/rent": return rent(u, in.optString("bikeNbr"));
            case "order/renting": return renting(u);
            case "bike/returnBike": return returnBike(u, in);
            case "bike/reportRepair/renting": return reportRenting(u, in);
            case "user/orderList": return orderList(u);
            default: return null;
        }
    }

    private JSONObject getCode(String phone) throws JSONException {
        if (!phone.matches("1[3-9]\\d{9}")) {
            return fail("手机号码格式不正确");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("[SMS to " + phone + "] 验证码 " + code);
        return ok("");
    }

    private JSONObject login(String phone, String code) throws JSONException {
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            return fail("验证码错误");
        }
        codes.remove(phone);
        User u = byPhone(phone);
        if (u == null) {
            u = newUser(phone);
        }
        u.token = md5(phone + System.nanoTime());
        return ok(block(u));
    }

    private User newUser(String phone) throws JSONException {
        User u = new User();
        u.userId = String.valueOf(10001 + users.size());
        u.phone = phone;
        u.token = md5(phone + System.nanoTime());
        long now = System.currentTimeMillis();
        u.coupons.add(new JSONObject().put("couponAmount", WELCOME_COUPON.toPlainString())
                .put("couponDuration", "0").put("couponType", "1").put("limitAmount", "0.00")
                .put("limitDuration", "0").put("limiteDateFrom", String.valueOf(now))
                .put("limiteDateTo", String.valueOf(now + 30 * DAY)).put("userId", u.userId)
                .put("userCouponId", "C" + ++seq));
        users.put(u.userId, u);
        return u;
    }

    /** The user block of user/login and user/getUser. */
    private JSONObject block(User u) throws JSONException {
        JSONObject b = new JSONObject().put("shareCouponFlag", "0")
                .put("unUsedCouponFlag", u.coupons.isEmpty() ? "0" : "1");
        if (!u.coupons.isEmpty()) {
            b.put("coupons", new JSONArray(u.coupons));
        }
        Order o = open(u);
        b.put("unPayOrderFlag", o == null ? "0" : "1");
        if (o != null) {
            double[] bike = bikes.get(o.bikeNbr);
            bill(o);
            b.put("order", new JSONObject().put("amount", o.amount.toPlainString())
                    .put("bikeNbr", o.bikeNbr).put("lat", bike[1]).put("lng", bike[0])
                    .put("orderNbr", o.orderNbr).put("orderTime", o.orderTime)
                    .put("rentDuration", String.valueOf(o.minutes)).put("userId", u.userId)
                    .put("status", o.status).put("rentUnitPrice", UNIT_PRICE.doubleValue()));
        }
        return b.put("phone", u.phone).put("token", u.token).put("userId", u.userId)
                .put("userStatus", u.status).put("userType", "1")
                .put("unBackDespositOrderFlag", "0").put("deposit", u.deposit.setScale(2).toPlainString())
                .put("lockDeposit", "0.00");
    }

    private JSONObject reportProblem(JSONObject in) throws JSONException {
        if (in.optString("contact").isEmpty() || in.optString("problem").isEmpty()) {
            return fail("请填写联系方式和反馈内容");
        }
        reports.add(in.put("time", System.currentTimeMillis()));
        return ok("");
    }

    private JSONObject upload(Headers h, byte[] body) throws JSONException {
        User u = users.get(h.getFirst("userId"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String type = String.valueOf(h.getFirst("Content-Type"));
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", Math.max(name, 0));
        int end = text.lastIndexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
        if (u == null || name < 0 || start < 0 || end < start) {
            return fail("上传失败");
        }
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
        String side = fileName.contains("-front.") ? "front" : fileName.contains("-back.") ? "back" : null;
        if (side == null) {
            return fail("请上传身份证正面或反面照片");
        }
        u.idCardNbr = h.getFirst("idCardNbr");
        u.photos.put(side, Arrays.copyOfRange(body, start + 4, end));
        if ("1".equals(u.status) && u.photos.size() == 2) {
            u.status = "2";
        }
        return ok(u.status);
    }

    private JSONObject paySign(String path, User u, JSONObject in) throws JSONException {
        if (u == null) {
            return fail("请先登录");
        }
        BigDecimal amount;
        if ("1".equals(in.optString("orderType"))) {
            Order o = order(in.optString("orderNbr"));
            if (o == null || !o.userId.equals(u.userId) || !"20".equals(o.status)) {
                return fail("订单不存在或已支付");
            }
            amount = o.amount;
        } else if ("1".equals(u.status)) {
            return fail("请先进行身份认证");
        } else {
            amount = DEPOSIT;
        }
        String tradeNo = "T" + System.currentTimeMillis() + ++seq;
        String subject = "1".equals(in.optString("orderType")) ? "骑行费用" : "押金";
        if (path.endsWith("aliSign")) {
            String order = "out_trade_no=" + tradeNo + "&total_amount=" + amount.toPlainString()
                    + "&subject=" + subject;
            return ok(order + "&sign=" + md5(order));
        }
        JSONObject req = new JSONObject().put("appid", "standin").put("partnerid", "standin")
                .put("prepayid", tradeNo).put("package", "Sign=Pay")
                .put("noncestr", md5(tradeNo).substring(0, 16))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return ok(req.put("sign", md5(req.toString())));
    }

    private JSONObject bikeList(double[] at) throws JSONException {
        JSONArray list = new JSONArray();
        int id = 0;
        for (Map.Entry<String, double[]> e : bikes.entrySet()) {
            double[] p = e.getValue();
            id++;
            if (metres(at, p) <= NEAR && !inUse(e.getKey())) {
                list.put(new JSONObject().put("areaId", AREA_ID).put("bikeId", String.valueOf(id))
                        .put("bikeNbr", e.getKey()).put("lat", p[1]).put("lng", p[0]));
            }
        }
        return ok(list);
    }

    private JSONObject roads(double[] at) throws JSONException {
        JSONArray list = new JSONArray();
        int id = 0;
        for (int r = 0; r < roads.size(); r++) {
            JSONArray road = new JSONArray();
            boolean near = false;
            for (double[] p : roads.get(r)) {
                near |= metres(at, p) <= NEAR;
                road.put(new JSONObject().put("areaId", AREA_ID).put("latitude", p[1])
                        .put("locationId", String.valueOf(++id)).put("locationType", "1")
                        .put("longitude", p[0]).put("zoneNbr", "Z" + (r + 1)));
            }
            if (near) {
                list.put(road);
            }
        }
        return ok(list);
    }

    private JSONObject rent(User u, String bikeNbr) throws JSONException {
        if (!"3".equals(u.status)) {
            return fail("1".equals(u.status) ? "请先进行身份认证" : "请先缴纳押金");
        }
        if (open(u) != null) {
            return fail("您有未完成的订单");
        }
        if (!bikes.containsKey(bikeNbr) || inUse(bikeNbr)) {
            return fail("车辆不可用");
        }
        Order o = new Order();
        o.orderTime = System.currentTimeMillis();
        o.orderNbr = String.format("%tY%<tm%<td%<tH%<tM%<tS%03d", new Date(o.orderTime), ++seq % 1000);
        o.orderId = String.valueOf(orders.size() + 1);
        o.userId = u.userId;
        o.bikeNbr = bikeNbr;
        orders.add(o);
        double[] p = bikes.get(bikeNbr);
        return ok(new JSONObject().put("bikeNbr", bikeNbr).put("lat", p[1]).put("lng", p[0])
                .put("orderNbr", o.orderNbr).put("orderTime", o.orderTime).put("userId", u.userId)
                .put("status", "10").put("rentUnitPrice", UNIT_PRICE.doubleValue()));
    }

    private JSONObject renting(User u) throws JSONException {
        Order o = riding(u);
        if (o == null) {
            return fail("没有进行中的订单");
        }
        bill(o);
        double[] bike = bikes.get(o.bikeNbr), road = nearestRoadPoint(bike);
        JSONObject answer = ok(new JSONObject().put("amount", o.amount.toPlainString())
                .put("dist", Math.round(metres(bike, road))).put("extraFee", o.extraFee.doubleValue())
                .put("rentDuration", o.minutes));
        return answer.put("recentlyPoint", road[0] + "," + road[1]).put("location", bike[0] + "," + bike[1]);
    }

    private JSONObject returnBike(User u, JSONObject in) throws JSONException {
        Order o = riding(u);
        if (o == null) {
            return fail("没有进行中的订单");
        }
        JSONObject coupon = null;
        if ("1".equals(in.optString("usedCoupon"))) {
            for (JSONObject c : u.coupons) {
                if (c.getString("userCouponId").equals(in.optString("couponId"))) {
                    coupon = c;
                }
            }
            if (coupon == null) {
                return fail("优惠券不可用");
            }
        }
        end(o, u, coupon);
        return ok(new JSONObject().put("amount", o.amount.toPlainString()).put("orderNbr", o.orderNbr)
                .put("orderId", o.orderId).put("status", o.status)
                .put("rentDuration", String.valueOf(o.minutes)));
    }

    /** orderNbr carries the bike number appended to the ride's order number. */
    private JSONObject reportRenting(User u, JSONObject in) throws JSONException {
        Order o = riding(u);
        if (o == null || !in.optString("orderNbr").startsWith(o.orderNbr)) {
            return fail("没有进行中的订单");
        }
        repairs.add(new JSONObject().put("userId", u.userId).put("bikeNbr", o.bikeNbr)
                .put("orderNbr", o.orderNbr).put("remark", in.optString("remark"))
                .put("repairCode", in.optString("repairCode")));
        end(o, u, null);
        return ok(new JSONObject().put("rentDuration", o.minutes).put("amount", o.amount.toPlainString())
                .put("status", o.status));
    }

    /** userId carries the bike number appended to the rider's user id (empty when logged out). */
    private JSONObject reportUnRent(String headerUserId, JSONObject in) throws JSONException {
        String field = in.optString("userId"), uid = headerUserId == null ? "" : headerUserId;
        String bikeNbr = field.startsWith(uid) ? field.substring(uid.length()) : field;
        if (!bikes.containsKey(bikeNbr)) {
            return fail("车辆编号不存在");
        }
        repairs.add(new JSONObject().put("userId", uid).put("bikeNbr", bikeNbr)
                .put("remark", in.optString("remark")).put("repairCode", in.optString("repairCode")));
        return ok("");
    }

    private JSONObject orderList(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.userId.equals(u.userId)) {
                bill(o);
                list.put(new JSONObject().put("orderNbr", o.orderNbr).put("areaName", AREA_NAME)
                        .put("statusName", "10".equals(o.status) ? "骑行中"
                                : "20".equals(o.status) ? "待支付" : "已完成")
                        .put("rentDuration", String.valueOf(o.minutes))
                        .put("amount", o.amount.toPlainString())
                        .put("orderTime", o.orderTime).put("status", o.status));
            }
        }
        return ok(list);
    }

    /**
     * Bills a ride in progress as of now: whole minutes ridden times UNIT_PRICE, plus EXTRA_FEE when
     * the bike stands over ROAD_RANGE metres from a return road; nothing under FREE_MINUTES.
     * An ended ride keeps its bill.
     */
    private void bill(Order o) {
        if (!"10".equals(o.status)) {
            return;
        }
        o.minutes = (int) ((System.currentTimeMillis() - o.orderTime) / 60000);
        double[] bike = bikes.get(o.bikeNbr);
        boolean free = o.minutes < FREE_MINUTES;
        o.extraFee = free || metres(bike, nearestRoadPoint(bike)) <= ROAD_RANGE ? BigDecimal.ZERO : EXTRA_FEE;
        o.amount = free ? BigDecimal.ZERO.setScale(2)
                : UNIT_PRICE.multiply(BigDecimal.valueOf(o.minutes)).add(o.extraFee);
    }

    /** Ends a ride: free ("30") under FREE_MINUTES, else to pay ("20") less a coupon, which is spent. */
    private void end(Order o, User u, JSONObject coupon) throws JSONException {
        bill(o);
        o.status = o.minutes < FREE_MINUTES ? "30" : "20";
        if (coupon != null && "20".equals(o.status)) {
            o.amount = o.amount.subtract(new BigDecimal(coupon.getString("couponAmount")))
                    .max(BigDecimal.ZERO.setScale(2));
            o.couponId = coupon.getString("userCouponId");
            u.coupons.remove(coupon);
        }
    }

    private double[] nearestRoadPoint(double[] at) {
        double[] best = null;
        for (double[][] road : roads) {
            for (double[] p : road) {
                if (best == null || metres(at, p) < metres(at, best)) {
                    best = p;
                }
            }
        }
        return best;
    }

    private boolean inUse(String bikeNbr) {
        for (Order o : orders) {
            if (o.bikeNbr.equals(bikeNbr) && "10".equals(o.status)) {
                return true;
            }
        }
        return false;
    }

    private Order riding(User u) {
        Order o = open(u);
        return o != null && "10".equals(o.status) ? o : null;
    }

    /** The user's ride in progress or unpaid ride. */
    private Order open(User u) {
        for (Order o : orders) {
            if (u != null && o.userId.equals(u.userId) && ("10".equals(o.status) || "20".equals(o.status))) {
                return o;
            }
        }
        return null;
    }

    private Order order(String orderNbr) {
        for (Order o : orders) {
            if (o.orderNbr.equals(orderNbr)) {
                return o;
            }
        }
        return null;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /** "lng,lat" as {lng, lat}. */
    private static double[] point(String lngLat) {
        String[] f = lngLat.split(",");
        return new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
    }

    /** Great-circle distance in metres between two {lng, lat} points. */
    private static double metres(double[] a, double[] b) {
        double r = Math.PI / 180, dLat = (b[1] - a[1]) * r, dLng = (b[0] - a[0]) * r;
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(a[1] * r) * Math.cos(b[1] * r) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, as the app signs its requests. */
    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("state", "1").put("data", data);
    }

    private static JSONObject fail(String msg) {
        return call(() -> new JSONObject().put("state", "0").put("msg", msg));
    }

    private interface Json {
        JSONObject get() throws JSONException;
    }

    private static JSONObject call(Json json) {
        try {
            return json.get();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
