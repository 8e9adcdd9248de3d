/*
 * Serves JSON over HTTP on the loopback address at a port the system picks; the constructor starts
 * it and registers the server as the account provider, use() writes its address into the wallet's
 * preferences, and stop() shuts it and unregisters it. Each request logs its path and body, then
 * gets the next queued answer for that path if one is waiting, or else the usual answer built in
 * usual() from the public fields, which tests set to steer the flow. The HTTP status is always
 * 200; success or failure is carried by the errcode in the body. Account tokens carry a counter
 * that goes up on each renewal, so a test can tell how many renewals took place.
 */
package com.xiaomi.payment;

import android.content.Context;

import com.elrerel.sdk.IMibiAccountProvider;
import com.elrerel.sdk.account.AccountProviderHolder;
import com.norlatix.common.account.AccountToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The payment server on this machine (127.0.0.1), for the wallet's tests: a zero balance, two
 * bills, one available gift card and a small home, unless the test's own call sets otherwise.
 * It also gives the signed-in user's token, as the host app's account provider would.
 */
public class PaymentServer implements IMibiAccountProvider {
    /**
     * Paths in arrival order, without the leading slash; a synchronized list, since the server's
     * handler thread adds while tests read.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Entries read as "path?body", one per request.
     */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Number of renewAccountToken calls, also the suffix of the current service token.
     */
    public final AtomicInteger renewals = new AtomicInteger();
    /** A new id for every process, over all the tests of the run (the steps keep theirs in memory). */
    private static final AtomicInteger PROCESSES = new AtomicInteger();
    /** Answers given once each, before the usual one, by path. */
    public final Map<String, LinkedList<String>> queued = new ConcurrentHashMap<String, LinkedList<String>>();
    /**
     * Any value other than 200 makes balance/query fail with that code and "balance is down".
     */
    public volatile int balanceErrorCode = 200;
    /** The order's fee and what the payer has to pay it with (short by default). */
    public volatile long orderFee = 1000;
    public volatile long payBalance = 0;
    /** Whether the payer proved the process by the password, the order is paid, a recharge or deduct went through. */
    public volatile boolean authed;
    public volatile boolean orderPaid;
    public volatile boolean rechargeDone;
    public volatile boolean deductSigned;
    /**
     * Replaced whole on each delete; volatile, so a list rebuilt on the handler thread is seen by
     * the test thread.
     */
    public volatile JSONArray bills;
    /**
     * Copied on each answer, so the added errcode never lands in this object.
     */
    public volatile JSONObject home;
    private final HttpServer server;

    public PaymentServer() throws IOException, JSONException {
        bills = new JSONArray()
                .put(bill("b1", "charge", 1000, "Recharge by card"))
                .put(bill("b2", "trade", 250, "Book: Poems"));
        home = new JSONObject()
                .put("guides", new JSONArray().put(new JSONObject().put("title", "How to pay")
                        .put("summary", "Three steps").put("image", "")
                        .put("entry", new JSONObject().put("type", "local").put("id", "mibi.billRecord"))))
                .put("business", new JSONObject().put("gridColumn", 3).put("gridData", new JSONArray()
                        .put(new JSONObject().put("type", 0).put("data", item("Bills", 1, "mibi.billRecord")))
                        .put(new JSONObject().put("type", 0).put("data", item("Gift cards", 2, "mibi.giftcardRecord")))));
        // Port 0 lets the system pick a free port, which baseUrl reads back, so several servers
        // never clash.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context on "/" sends every path to answer.
        server.createContext("/", this::answer);
        server.start();
        // From here on the wallet asks this object for account tokens, until stop puts null back.
        AccountProviderHolder.put(this);
    }

    public static JSONObject bill(String id, String type, long fee, String desc) throws JSONException {
        // consumeDetail is the absolute fee divided by 100: fee 1000 gives "10.0 yuan", fee 250
        // gives "2.5 yuan".
        return new JSONObject().put("billId", id).put("type", type).put("fee", fee).put("desc", desc)
                .put("time", 1700000000000L).put("benefitId", "u1").put("payUserId", "u1")
                .put("chargeType", "card").put("consumeDetail", Math.abs(fee) / 100.0 + " yuan");
    }

    public static JSONObject item(String title, int width, String entryId) throws JSONException {
        return new JSONObject().put("title", title).put("image", "").put("widthCount", width).put("heightCount", 1)
                .put("entry", new JSONObject().put("type", "local").put("id", entryId));
    }

    private static JSONObject type(String type, String title, String channel, JSONObject method) throws JSONException {
        // Also puts the title into the method object itself, so each method is changed in place.
        return new JSONObject().put("type", type).put("title", title)
                .put("channels", new JSONObject().put(channel, method.put("title", title)));
    }

    /** Alipay, WeChat, a prepaid card and a text message, in that order. */
    static JSONArray rechargeTypes() throws JSONException {
        // The minimum and maximum amounts plus two offered values, shared by Alipay and WeChat.
        JSONObject limits = new JSONObject().put("minValue", 100).put("maxValue", 100000)
                .put("values", new JSONArray().put(1000).put(5000));
        return new JSONArray()
                .put(type("alipay", "Alipay", "ALIPAY", new JSONObject().put("data", limits)))
                .put(type("weixin", "WeChat", "WXPAY", new JSONObject().put("data", new JSONObject(limits.toString()))))
                .put(type("card", "Card", "GYCARDPAY", new JSONObject().put("data", new JSONObject().put("gy",
                        new JSONObject().put("title", "GY").put("order", 1).put("choose", true)
                                .put("values", new JSONArray().put(5000))
                                .put("length", new JSONArray().put(new JSONObject().put("cardLen", 15).put("pwdLen", 19)))))))
                .put(type("sms", "SMS", "APITELCOMMSGPAY", new JSONObject().put("data", new JSONObject()
                        .put("mibi", 1).put("money", 1).put("values", new JSONArray().put(new JSONObject()
                                .put("payId", "p1").put("mibiAmount", 1000).put("chargeFee", 1000))))));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the wallet at this server. */
    public void use(Context context) {
        // commit writes at once, so the address is stored before the wallet's next read.
        context.getSharedPreferences("mibi_config", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", baseUrl()).commit();
    }

    public void queue(String path, String answer) {
        // Answers pile up first in, first out, per path.
        queued.computeIfAbsent(path, p -> new LinkedList<String>()).add(answer);
    }

    /**
     * Counts exact matches, such as "bill/delete".
     */
    public int count(String path) {
        int n = 0;
        synchronized (requests) {
            for (String request : requests) {
                if (request.equals(path)) {
                    n++;
                }
            }
        }
        return n;
    }

    public void stop() {
        // Stops without waiting for exchanges still in flight.
        server.stop(0);
        AccountProviderHolder.put(null);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Strips the leading slash so paths match the switch and queue keys, such as "p/pay".
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Logged before the answer is chosen, so count includes requests that got a queued error.
        requests.add(path);
        bodies.add(path + "?" + body);
        String answer;
        LinkedList<String> queue = queued.get(path);
        synchronized (this) {
            // An empty or missing queue yields null, which falls through to the usual answer.
            answer = queue == null ? null : queue.poll();
        }
        try {
            if (answer == null) {
                answer = usual(path, body);
            }
        } catch (JSONException e) {
            // Rethrown as IOException to fit the handler's signature.
            throw new IOException(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Always 200 with the exact byte length.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Reads a form body such as "start=0&count=10": the value of the first pair with that name,
     * undecoded, or null if absent.
     */
    private static String param(String body, String name) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private String usual(String path, String body) throws JSONException {
        // Each case adds its fields to this errcode 200 object.
        JSONObject ok = new JSONObject().put("errcode", 200);
        switch (path) {
            case "balance/query":
                if (balanceErrorCode != 200) {
                    return new JSONObject().put("errcode", balanceErrorCode).put("errDesc", "balance is down").toString();
                }
                // Fixed at 0 here; payBalance only feeds p/checkPayment.
                return ok.put("balance", 0).put("giftcardValue", 500).put("giftcardCount", 1).toString();
            case "homepage/grid":
                return new JSONObject(home.toString()).put("errcode", 200).toString();
            case "bill/records": {
                // The page runs from start to the end: with two bills, start 1 gives just b2, and
                // start 2 an empty page, while totalNum stays 2.
                int start = Integer.parseInt(param(body, "start"));
                JSONArray page = new JSONArray();
                for (int i = start; i < bills.length(); i++) {
                    page.put(bills.get(i));
                }
                return ok.put("totalNum", bills.length()).put("billRecords", page).toString();
            }
            case "bill/delete": {
                // Keeps every bill whose id differs; an unknown id leaves the list as it was, and
                // the answer is 200 either way.
                String id = param(body, "billRecordId");
                JSONArray left = new JSONArray();
                for (int i = 0; i < bills.length(); i++) {
                    if (!bills.getJSONObject(i).getString("billId").equals(id)) {
                        left.put(bills.get(i));
                    }
                }
                bills = left;
                return ok.toString();
            }
            case "giftcard/query": {
                JSONArray cards = new JSONArray();
                // Only type 1 on page 1 holds the single card; every other page is empty.
                if ("1".equals(param(body, "type")) && "1".equals(param(body, "pageNo"))) {
                    cards.put(new JSONObject().put("id", "g1").put("balance", 500).put("totalBalance", 1000)
                            .put("activityDesc", "Welcome gift").put("expiredTime", 1800000000000L));
                }
                return ok.put("giftcards", cards).toString();
            }
            case "p/startProcess":
                // proc1, proc2 and on, never repeating within the run.
                return ok.put("processId", "proc" + PROCESSES.incrementAndGet()).toString();
            case "p/checkPayment":
                return ok.put("orderFee", orderFee).put("balance", payBalance).put("giftcardValue", 0).toString();
            case "p/rechargeType":
                return ok.put("rechargeTypes", rechargeTypes()).toString();
            case "p/checkAuth":
                // Once a request carries fullAuth, authed stays true; until then checkAuth answers
                // 1985.
                authed |= param(body, "fullAuth") != null;
                return authed ? ok.toString() : new JSONObject().put("errcode", 1985).toString();
            case "account/login":
                // Success is code 0 with location "sts"; any other password gives 70016 and "Wrong
                // password".
                return "secret".equals(param(body, "password"))
                        ? new JSONObject().put("code", 0).put("location", "sts").toString()
                        : new JSONObject().put("code", 70016).put("desc", "Wrong password").toString();
            case "p/pay":
                return orderPaid ? ok.put("result", "paid-order").toString()
                        : new JSONObject().put("errcode", 2001).put("errDesc", "Not paid").toString();
            case "p/recharge/alipay":
                return ok.put("chargeOrderId", "c1").put("url", "alipay-order").toString();
            case "p/recharge/weixin":
                return ok.put("chargeOrderId", "c2").put("url", "wx-order").put("payInfo", new JSONObject()
                        .put("appid", "wxapp").put("partnerid", "p").put("prepayid", "prepay1").put("noncestr", "n")
                        .put("timestamp", "1").put("package", "Sign=WXPay").put("sign", "s")).toString();
            case "p/recharge/prepaidCard":
                return ok.put("chargeOrderId", "c3").toString();
            case "p/recharge/msgpay":
                return ok.put("chargeOrderId", "c4").put("orderInfo", new JSONObject()
                        .put("content", "PAY 10").put("number", "10001")).toString();
            case "p/queryRecharge":
                // Success reports 5000 recharged and a balance of 5000; otherwise TRADE_FAIL with
                // a description.
                return rechargeDone ? ok.put("chargeStatus", "TRADE_SUCCESS").put("rechargeFee", 5000).put("balance", 5000).toString()
                        : ok.put("chargeStatus", "TRADE_FAIL").put("chargeDesc", "Not recharged").toString();
            case "p/deduct/types":
                return ok.put("deductTypes", new JSONArray().put(new JSONObject().put("type", "alipay").put("title", "Alipay")
                        .put("channels", new JSONObject().put("ALIPAYDEDUCT", new JSONObject().put("title", "Alipay"))))).toString();
            case "p/deduct/sign":
                // The sign address points back at this server, whose default case answers it with
                // plain 200.
                return ok.put("signInfo", baseUrl() + "/sign").toString();
            case "p/deduct/query":
                // 1 once deductSigned is set, else 0.
                return ok.put("status", deductSigned ? 1 : 0).toString();
            default:
                // Any other path gets a bare errcode 200.
                return ok.toString();
        }
    }

    @Override
    public AccountToken getAccountToken(Context context, String serviceId) {
        // The service token is "st" plus the renewal count: "st0" before any renewal.
        return new AccountToken("u1", "auth", "st" + renewals.get(), "security");
    }

    @Override
    public AccountToken renewAccountToken(Context context, String serviceId) {
        // Increments first, so the first renewal gives "st1".
        return new AccountToken("u1", "auth", "st" + renewals.incrementAndGet(), "security");
    }
}
