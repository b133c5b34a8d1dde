/*
 * Sends an SMS by posting a GBK-encoded form to an HTTP endpoint whose protocol, host, port and
 * credentials are read from a properties resource. sendMes does all the work synchronously, and
 * the first sendSms overload simply calls it with the default configuration. The second overload
 * copies its arguments into an inner Send runnable and runs sendMes on a new thread, discarding
 * the reply. Any exception is printed and swallowed, so callers see only the response body or an
 * empty string.
 */
package com.torlarix.msClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MsClient {
	/**
	 * 发送短信的接口函数。 使用默认的default.properties配置文件进行调用<BR>
	 * 输入：<BR>
	 * content（短信内容）， mobiles（接收短信的号码），<BR>
	 * smIDs（短信id），userID（发送者），sendDate(短信发送日期，为null时不传)<BR>
	 * 输出：短信服务器返回的内容，出错时为空字符串<BR>
	 * 该函数在当前线程中同步发送<BR>
	 */
	public static String sendSms(String content, String mobiles, String smIDs,
			String userID, String sendDate) {
		// A null propName makes sendMes fall back to the default resource name.
		return sendMes(null, content, mobiles, smIDs, userID, sendDate);

	}

	/**
	 * 发送短信的接口函数。 可以用来指定properties格式<BR>
	 * 输入：<BR>
	 * propName（用什么配置文件来发送短信，如果不输入用默认的default.properties）<BR>
	 * content（短信内容）， mobiles（接收短信的号码），<BR>
	 * smIDs（短信id），userID（发送者），sendDate(短信发送日期，为null时不传)<BR>
	 * 输出：总是返回空字符串<BR>
	 * 该函数是用独立的线程来发送<BR>
	 */
	public static String sendSms(String propName, String content,
			String mobiles, String smIDs, String userID, String sendDate) {
		// Send is a non-static inner class, so an enclosing MsClient instance is needed to
		// construct it.
		MsClient client = new MsClient();
		Send send = client.new Send(propName, content, mobiles, smIDs, userID,
				sendDate);
		Thread thread = new Thread(send);
		thread.start();
		return "";

	}

	/**
	 * 发送短信的接口函数。 可以用来指定properties格式<BR>
	 * 输入：<BR>
	 * propName（用什么配置文件来发送短信，如果不输入用默认的default.properties）<BR>
	 * content（短信内容）， mobiles（接收短信的号码），<BR>
	 * smIDs（短信id），userID（发送者），sendDate(短信发送日期，为null时不传)<BR>
	 * 输出：短信服务器返回的内容，出错时为空字符串<BR>
	 * 该函数在当前线程中同步发送，只支持http协议<BR>
	 */
	public static String sendMes(String propName, String content, String mobiles,
			String smIDs, String userID, String sendDate) {
		String result = "";
		Properties prop = new Properties();
		// A null or blank name such as "  " becomes "default", so default.properties is read.
		if (propName == null || "".equals(propName.trim())) {
			propName = "default";
		}

		try {
			// With no leading slash the resource is resolved relative to this class's package; a
			// missing file yields a null stream, load then throws, and the catch below leaves
			// result empty.
			try (InputStream in = MsClient.class.getResourceAsStream(propName
					+ ".properties")) {
				prop.load(in);
			}

			String protocol = (String) prop.get("protocol");
			String host = (String) prop.get("host");
			String port = (String) prop.get("port");
			String userName = (String) prop.get("userName");
			String passWord = (String) prop.get("passWord");
			// Any protocol other than http, compared trimmed and case-insensitively, skips the
			// request entirely and returns the empty string.
			if (protocol != null
					&& "http".equals(protocol.toLowerCase().trim())) {

				// The client, its connections and the response are closed after each message.
				try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
					HttpPost httpPost = new HttpPost(protocol.toLowerCase().trim()
							+ "://" + host + ":" + port
							+ "/sms/main/sm/SmsSend.do?method=sendSMSForOs");

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("username", userName));
					nvps.add(new BasicNameValuePair("password", passWord));
					nvps.add(new BasicNameValuePair("content", content));
					nvps.add(new BasicNameValuePair("mobiles", mobiles));
					nvps.add(new BasicNameValuePair("smIDs", smIDs));
					nvps.add(new BasicNameValuePair("userID", userID));
					// The sendt field is posted only when a date is given, so the server receives
					// no such parameter otherwise.
					if (sendDate != null)
						nvps.add(new BasicNameValuePair("sendt", sendDate));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "GBK"));

					try (CloseableHttpResponse response = httpclient
							.execute(httpPost)) {
						HttpEntity entity = response.getEntity();
						result = EntityUtils.toString(entity);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;

	}

	/**
	 * The started thread inherits non-daemon status from the main thread, so the JVM waits for the
	 * asynchronous send before exiting.
	 */
	public static void main(String[] args) {
		MsClient.sendSms("jbts", "12350安监测试安监测试安监测试安监222测试", "13800000000",
				"222", "333", null);
	}

	/**
	 * Holds the arguments of one send until run passes them unchanged to sendMes on the worker
	 * thread.
	 */
	public class Send implements Runnable {
		String propName;
		String content;
		String mobiles;
		String smIDs;
		String userID;
		String sendDate;

		public Send(String propName, String content, String mobiles,
				String smIDs, String userID, String sendDate) {
			super();
			this.propName = propName;
			this.content = content;
			this.mobiles = mobiles;
			this.smIDs = smIDs;
			this.userID = userID;
			this.sendDate = sendDate;
		}

		@Override
		public void run() {
			sendMes(propName, content, mobiles, smIDs, userID,
					sendDate);

		}
	}

}
