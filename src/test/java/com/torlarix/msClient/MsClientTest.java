/*
 * Tests MsClient against a local SmsGateway that logs one tab-separated line per message to a
 * temporary file. The gateway starts once for the class, with accounts read from a properties
 * file, and each test checks the client's answer together with what reached the log. One test
 * counts this process's sockets to show that every send closes its connection.
 */
package com.torlarix.msClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smsserver.SmsGateway;

public class MsClientTest {
    private static HttpServer server;
    private static File log;

    @BeforeClass
    public static void startGateway() throws Exception {
        Properties accounts = new Properties();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        try (InputStream in = new FileInputStream("stubs/smsserver/accounts.properties")) {
            accounts.load(in);
        }
        log = File.createTempFile("sms", ".log");
        // The tests rely on MsClient reaching the gateway on port 8089.
        server = new SmsGateway(accounts, log.getPath()).start(8089);
    }

    @AfterClass
    public static void stopGateway() {
        server.stop(0);
    }

    private static String logText() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sendSmsPostsGbkFormThroughDefaultProperties() throws Exception {
        // Two comma-separated numbers give OK:2 and one log line each, with the account first and
        // the message last.
        assertEquals("OK:2", MsClient.sendSms("安监测试", "13800000000,13900000000", "7", "8", "2026-12-16"));
        String text = logText();
        assertTrue(text, text.contains("ajzf\t13800000000\t7\t8\t2026-12-16\t安监测试"));
        assertTrue(text, text.contains("ajzf\t13900000000\t7\t8\t2026-12-16\t安监测试"));
    }

    @Test
    public void mainSendsThroughJbtsOnItsOwnThread() throws Exception {
        // main can return before its message is logged, so the log is polled for up to 10 seconds.
        MsClient.main(new String[0]);
        long end = System.currentTimeMillis() + 10000;
        while (!logText().contains("jbts\t13800000000\t222\t333\t\t12350安监测试")
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(logText(), logText().contains("jbts\t13800000000\t222\t333\t\t12350安监测试"));
    }

    /** Sockets this process holds open, the gateway's side included. */
    private static long sockets() throws Exception {
        // Reads Linux's /proc, so this count works only there.
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.filter(MsClientTest::isSocket).count();
        }
    }

    private static boolean isSocket(java.nio.file.Path fd) {
        try {
            // A descriptor closed between the listing and this read counts as not a socket.
            return Files.readSymbolicLink(fd).toString().startsWith("socket:");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void eachMessageClosesItsConnection() throws Exception {
        long before = sockets();
        for (int i = 0; i < 5; i++) {
            MsClient.sendMes("wrongpass", "x", "13800000000", "1", "2", null);
        }
        long end = System.currentTimeMillis() + 5000;
        // Closed sockets can take a moment to go away, so the count gets up to 5 seconds to fall
        // back to the starting one.
        while (sockets() > before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("sockets left open: " + (sockets() - before), sockets() <= before);
    }

    @Test
    public void errorsGiveGatewayReplyOrEmptyString() throws Exception {
        assertEquals("ERROR:bad credentials", MsClient.sendMes("wrongpass", "x", "13800000000", "1", "2", null));
        assertEquals("", MsClient.sendMes("ftp", "x", "13800000000", "1", "2", null));
        assertEquals("", MsClient.sendMes("missing", "x", "13800000000", "1", "2", null));
        // None of the failed sends may have logged a message whose content is x.
        assertFalse(logText(), logText().contains("\tx\n"));
    }
}
