/*
 * Runs HTTP requests one at a time on its own background thread, which polls every 300 ms for a
 * pending URL. A caller hands over a URL with request, which the thread picks up through the
 * shared url field. The thread opens the connection, optionally through a fixed gateway, and
 * copies a 200 body into response. It then clears url. Callers poll isPending and collect the body
 * with takeResponse, which also clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * HTTP数据获取引擎
 */
public final class HttpFetcher implements Runnable {

	/**
	 * When true, openConnection routes requests through the fixed gateway built by resolveUrl;
	 * proxyConfigured must be true before a POST submission is accepted.
	 */
	public static boolean useProxy = true;
	public static boolean proxyConfigured = false;

	public boolean running;

	/**
	 * Hand-off between callers and the worker thread: non-null means a request is pending, and run
	 * sets it back to null when the request ends, whether it succeeded or failed.
	 */
	public volatile String url = null;

	public byte method;

	public byte[] postBody;

	/**
	 * Body of the last successful response, kept until takeResponse clears it; it stays null on a
	 * non-200 answer, an error or an oversized body.
	 */
	public volatile byte[] response;

	public HttpConnection conn;

	public byte[] buffer;

	public int maxResponseSize = 10240;

	public HttpFetcher(int maxMsgSize) {
		this.running = false;
		this.url = null;
		this.method = 0;
		this.postBody = null;
		this.response = null;
		this.conn = null;
		this.maxResponseSize = maxMsgSize;
		// One byte more than the largest body, so a body of maxMsgSize bytes still fits and a
		// full buffer means the body was longer.
		this.buffer = new byte[this.maxResponseSize + 1];
		startThread();
	}

	private void startThread() {
		this.running = true;
		new Thread(this).start();
	}

	/**
	 * Queues a GET; returns false while another request is still pending.
	 */
	public final boolean request(String url) {
		this.method = 0;
		this.postBody = null;
		return submit(url, false);
	}

	/**
	 * Checks run in this order: a POST without proxyConfigured is refused, then a pending request
	 * is refused. A response not yet taken is only logged and will be overwritten. The thread is
	 * restarted if stopped, and the URL is set last, so the worker sees a complete request.
	 */
	private boolean submit(String url, boolean usePost) {
		if (usePost && !proxyConfigured) {
			Logger.log("HTTP\u542f\u52a8\u5f02\u5e38\uff0c\u4ee3\u7406\u672a\u914d\u7f6e\uff01\u8bf7\u8c03\u7528configAgent\u65b9\u6cd5\u8fdb\u884c\u914d\u7f6e\uff01");
			return false;
		}
		if (isPending()) {
			return false;
		}
		if (this.response != null) {
			Logger.log("\u7f13\u51b2\u6570\u636e\u975e\u7a7a\uff0c\u5f3a\u5236\u542f\u52a8\u65b0\u8bf7\u6c42\uff01\u4e0a\u4e00\u6b21\u54cd\u5e94\u6570\u636e\u4e22\u5931");
		}
		if (!this.running) {
			startThread();
		}
		this.url = url;
		return true;
	}

	/**
	 * 取出响应数据并清空缓存
	 */
	public final byte[] takeResponse() {
		byte[] data = this.response;
		this.response = null;
		return data;
	}

	/**
	 * 后台线程：有待处理的URL时发起请求并缓存响应
	 */
	public final void run() {
		while (this.running) {
			DataInputStream in = null;
			DataOutputStream out = null;
			try {
				if (this.url == null) {
					ThreadUtil.sleep(300L);
					continue;
				}
				this.conn = openConnection(this.url, this.method);
				// Method 1 means POST; the body is written before the response code is asked for.
				if (this.method == 1 && this.postBody != null) {
					out = ((OutputConnection) this.conn).openDataOutputStream();
					out.write(this.postBody);
				}
				if (this.conn.getResponseCode() == HttpConnection.HTTP_OK) {
					in = ((InputConnection) this.conn).openDataInputStream();
					int index = 0;
					// Reads until end of stream, appending at index; an empty body leaves index at
					// 0 and gives a zero-length response.
					int count = in.read(this.buffer);
					while (count >= 0) {
						index += count;
						// Reaching buffer.length means more than maxResponseSize bytes: with
						// 10240, a 10240-byte body ends at index 10240 and is kept, but a 10241st
						// byte fills the buffer and the body is dropped.
						if (index >= this.buffer.length) {
							Logger.log("HTTP\u54cd\u5e94\u7f13\u51b2\u533a\u6ea2\u51fa\uff1a" + this.url);
							break;
						}
						count = in.read(this.buffer, index, this.buffer.length - index);
					}
					if (index < this.buffer.length) {
						this.response = new byte[index];
						System.arraycopy(this.buffer, 0, this.response, 0, this.response.length);
					}
				} else {
					Logger.log("HTTP\u8bf7\u6c42\u5f97\u5230\u5f02\u5e38\u54cd\u5e94\u7801\uff1a" + this.conn.getResponseCode() + " | " + this.url);
				}
				this.url = null;
			} catch (Exception ce) {
				Logger.log("HTTP\u8fde\u63a5\u5f02\u5e38\uff1a" + ce.toString() + " | " + this.url);
				// The failed request is dropped, so the thread waits for the next one.
				this.url = null;
			} finally {
				// The streams and the connection are closed whatever the answer was.
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					if (this.conn != null) {
						this.conn.close();
					}
				} catch (Exception e) {
				}
				this.conn = null;
			}
		}
	}


	public final boolean isPending() {
		if (this.url != null) {
			return true;
		}
		return false;
	}

	/**
	 * 打开HTTP连接，需要时经代理网关
	 */
	public static final HttpConnection openConnection(String url, byte method) throws Exception {
		HttpConnection conn = null;
		if (useProxy) {
			conn = (HttpConnection) Connector.open(resolveUrl(url, true));
			conn.setRequestProperty("X-Online-Host", resolveUrl(url, false));
		} else {
			conn = (HttpConnection) Connector.open(url);
		}
		conn.setRequestMethod(method == 0 ? HttpConnection.GET : HttpConnection.POST);
		return conn;
	}


	/**
	 * 返回经代理网关的地址，或原URL的主机部分
	 */
	public static final String resolveUrl(String url, boolean asProxyUrl) {

		String vurl = null;
		String furl = null;
		int pos = url.indexOf("//");
		int pathStart = url.indexOf('/', pos + 2);
		if (pathStart != -1) {
			vurl = url.substring(pos + 2, pathStart);
			furl = "http://10.0.0.172:80" + url.substring(pathStart);
		} else {
			vurl = url.substring(pos + 2);
			furl = "http://10.0.0.172:80";
		}

		Logger.log("httpUrl = " + (asProxyUrl ? furl : vurl));

		if (asProxyUrl) {
			return furl;
		} else {
			return vurl;
		}
	}




}
