/*
 * Stand-in for the SMS gateway that com.torlarix.msClient.MsClient posts to: the real gateway is
 * another company's server and can't be had here. This small HTTP server (the JDK's HttpServer)
 * serves POST /sms/main/sm/SmsSend.do?method=sendSMSForOs on this machine, decodes the GBK form,
 * checks username/password against its own accounts file, records one line per accepted mobile
 * in its log file and answers with how many messages it took, or with an error.
 *
 * Start: java stubs/smsserver/SmsGateway.java [port] [accounts.properties] [log file]
 */
package smsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SmsGateway {
    static final String PATH = "/sms/main/sm/SmsSend.do";
    static final Charset GBK = Charset.forName("GBK");

    private final Properties accounts;
    private final String logFile;

    public SmsGateway(Properties accounts, String logFile) {
        this.accounts = accounts;
        this.logFile = logFile;
    }

    /** Starts the gateway on localhost at the given port; stop it with server.stop(0). */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())
                || !"method=sendSMSForOs".equals(exchange.getRequestURI().getRawQuery())) {
            status = 404;
            reply = "ERROR:unknown request";
        } else {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            reply = accept(form);
        }
        byte[] body = reply.getBytes(GBK);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        String raw = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), GBK),
                        URLDecoder.decode(pair.substring(eq + 1), GBK));
            }
        }
        return form;
    }

    synchronized String accept(Map<String, String> form) throws IOException {
        String user = form.get("username");
        String password = form.get("password");
        if (user == null || password == null || !password.equals(accounts.getProperty(user))) {
            return "ERROR:bad credentials";
        }
        String mobiles = form.getOrDefault("mobiles", "").trim();
        String content = form.getOrDefault("content", "");
        if (mobiles.isEmpty() || content.isEmpty()) {
            return "ERROR:no mobiles or content";
        }
        String[] numbers = mobiles.split("[,;]");
        try (Writer log = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            for (String mobile : numbers) {
                log.write(String.join("\t", user, mobile.trim(), form.getOrDefault("smIDs", ""),
                        form.getOrDefault("userID", ""), form.getOrDefault("sendt", ""),
                        content.replace('\n', ' ')) + "\n");
            }
        }
        return "OK:" + numbers.length;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String accountsFile = args.length > 1 ? args[1] : "stubs/smsserver/accounts.properties";
        String logFile = args.length > 2 ? args[2] : "target/sms-sent.log";
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(in);
        }
        new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
        new SmsGateway(accounts, logFile).start(port);
        System.out.println("SMS gateway on http://localhost:" + port + PATH
                + ", messages recorded in " + new File(logFile).getAbsolutePath());
    }
}
