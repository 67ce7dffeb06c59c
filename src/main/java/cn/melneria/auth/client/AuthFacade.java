/*
 * Asks a remote auth server whether a token may access a URI from a given client address, and
 * returns the reply's code and msg as an AuthResult. The request overload reads the token from a
 * query parameter or cookie and the address from proxy headers, then passes them to the string
 * overload. That overload checks the configuration, returns code -1 locally for an empty token or
 * URI, then sends an HTTP GET and parses the JSON reply. appName and authServer, and cookieName
 * for the request overload, must be set through the setters before any check.
 */
package cn.melneria.auth.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 认证
 * 
 * 获取httpstatus，httpstatus=200时获取结果码（code）
 * 
 * code说明：-1：参数错误
 */
public class AuthFacade {
	private static final Logger LOG = LoggerFactory.getLogger(AuthFacade.class);
	/**
	 * Configuration has no defaults; each field stays null until its setter is called.
	 */
	String appName;
	String authServer;
	String cookieName;

	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	}
	
	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}
	
	private JSONObject getAuthResult(String appName, String token, String uri, String ip) throws Exception {
		StringBuilder url = new StringBuilder(authServer);
		url.append("/api/auth/check.do");
		// Token, uri and ip are URL-encoded so that characters such as & or spaces cannot break
		// the query string.
		url.append("?token=").append(URLEncoder.encode(token, "UTF-8"));
		url.append("&appName=").append(appName);
		url.append("&uri=").append(URLEncoder.encode(uri, "UTF-8"));
		url.append("&ip=").append(URLEncoder.encode(ip, "UTF-8"));
		String jsonStr = httpGet(url.toString());
		return JSON.parseObject(jsonStr);
	}
	
	/**
	 * 认证
	 * @param token 令牌
	 * @param uri 请求URI
	 * @param ip 客户端IP
	 * @return AuthResult
	 * @throws Exception
	 */
	public AuthResult checkAuth(String token, String uri, String ip) throws Exception {
		// Configuration is validated first, so a missing appName or authServer throws even when
		// the token is also missing.
		beforeCheck();
		AuthResult authResult = checkParams(token, uri);
		if(authResult!=null){
			return authResult;
		}
		// Any failure here, including HTTP errors or a missing reply, is rethrown as a
		// RuntimeException.
		try {
			JSONObject result = getAuthResult(appName, token, uri, ip);
			if(result == null) {
				throw new RuntimeException("authResult is null");
			}
			int code = result.getIntValue("code");
			String msg = result.getString("msg");
			return new AuthResult(code, msg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 认证
	 * @param request HttpServletRequest
	 * @return AuthResult
	 * @throws Exception
	 */
	public AuthResult checkAuth(HttpServletRequest request) throws Exception {
		// An empty cookie name fails here with an exception, while getToken itself only logs a
		// warning for null.
		if(cookieName == null || cookieName.length() == 0) {
			throw new RuntimeException("cookieName为空,请检查");
		}
		String token = getToken(request);
		String uri =  request.getRequestURI();
		String ip = getIp(request);
		return checkAuth(token, uri, ip);
	}

	private String httpGet(String uri) {
		// A new client is built for every call, and the finally block shuts down its connection
		// manager, so no connections are reused between checks.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(uri);
		try {
			HttpResponse response = httpClient.execute(get);
			// A non-200 status yields null instead of a body.
			if (200 != response.getStatusLine().getStatusCode()) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(),"UTF-8");
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			get.releaseConnection();
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	private String getToken(HttpServletRequest request) {
		if (cookieName == null) {
			LOG.warn("cookieName is null, please check!");
			return null;
		}
		// A query parameter with the cookie's name takes precedence over the cookie; if several
		// cookies match, the last one wins.
		String token = request.getParameter(cookieName);
		if(token == null){
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie c : cookies) {
					if (c.getName().equals(cookieName))
						token = c.getValue();
				}
			}else{
				return null;
			}
		}
		return token;
	}

	public String getIp(HttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();

		String forwarded = request.getHeader("X-Forwarded-For");

		String realIp = request.getHeader("X-Real-IP");

		String ip = null;

		if (realIp == null) {

			if (forwarded == null) {

				ip = remoteAddr;

			} else {

				String[] forwardedIps = forwarded.split(",");
				if (forwardedIps != null && forwardedIps.length >= 2) {
					ip = forwardedIps[0].trim() + "/" + forwardedIps[1].trim();
				} else {
					ip = forwarded;
				}

			}

		} else {

			// When X-Real-IP differs from X-Forwarded-For, a two-entry list "a, b" gives just "a",
			// and three or more entries give the "first/second" form.
			if (forwarded == null || realIp.equals(forwarded)) {

				ip = realIp;

			} else {

				String[] forwardedIps = forwarded.split(",");
				if (forwardedIps != null) {
					if (forwardedIps.length > 2) {
						ip = forwardedIps[0].trim() + "/" + forwardedIps[1].trim();
					} else if (forwardedIps.length == 2) {
						ip = forwardedIps[0].trim();

					} else {
						ip = forwarded;

					}
				}
			}
		}

		return ip.trim();

	}

	
	private void beforeCheck(){
		if(appName == null || appName.length() == 0) {
			throw new RuntimeException("appName is null");
		}
		if(authServer == null || authServer.length() == 0) {
			throw new RuntimeException("authServer is null");
		}
	}
	
	/**
	 * Returns null when both values are present, which tells checkAuth to go on to the remote
	 * call.
	 */
	private AuthResult checkParams(String token, String uri){
		if (token == null || token.length() == 0) {
			return new AuthResult(-1,"token参数不能为空!");
		}
		if (uri == null || uri.length() == 0) {
			return new AuthResult(-1, "uri参数不能为空!");
		}
		return null;
	}
}
