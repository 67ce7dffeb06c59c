/*
 * Tests AuthFacade against the AuthServer stub, started once per class on a free local port with a
 * single grant: token t1, app demo, URIs under /orders. Helpers build a configured facade and a
 * Mockito request with a remote address, proxy headers and a fixed URI. The tests cover IP
 * resolution, server-backed checks, token lookup from cookie or parameter, and the exceptions
 * expected for missing settings or a non-200 answer.
 */
package cn.melneria.auth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.ServerSocket;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuthFacadeTest {
	private static String authServer;

	@BeforeClass
	public static void startAuthServer() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so the stub
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// stubs/AuthServer.java, in the unnamed package
		String[] args = {String.valueOf(port), "t1:demo:/orders"};
		// Reflection is needed because a class in the unnamed package cannot be imported from a
		// named package; main returns after starting the server, which keeps serving every test.
		Class.forName("AuthServer").getMethod("main", String[].class).invoke(null, (Object) args);
		authServer = "http://127.0.0.1:" + port;
	}

	private static AuthFacade facade() {
		AuthFacade facade = new AuthFacade();
		facade.setAppName("demo");
		facade.setAuthServer(authServer);
		facade.setCookieName("sid");
		return facade;
	}

	private static HttpServletRequest request(String remoteAddr, String realIp, String forwarded) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRemoteAddr()).thenReturn(remoteAddr);
		when(request.getHeader("X-Real-IP")).thenReturn(realIp);
		when(request.getHeader("X-Forwarded-For")).thenReturn(forwarded);
		// The fixed URI /orders/1 falls under the granted /orders prefix.
		when(request.getRequestURI()).thenReturn("/orders/1");
		return request;
	}

	@Test
	public void getIpFollowsProxyHeaders() {
		AuthFacade facade = new AuthFacade();
		assertEquals("127.0.0.9", facade.getIp(request("127.0.0.9", null, null)));
		// A comma-separated X-Forwarded-For list is expected back joined with slashes.
		assertEquals("127.0.0.1/127.0.0.2", facade.getIp(request("127.0.0.9", null, "127.0.0.1, 127.0.0.2")));
		assertEquals("127.0.0.3", facade.getIp(request("127.0.0.9", "127.0.0.3", null)));
		// With both headers present, only the first X-Forwarded-For entry is expected, not
		// X-Real-IP.
		assertEquals("127.0.0.1", facade.getIp(request("127.0.0.9", "127.0.0.3", "127.0.0.1, 127.0.0.2")));
	}

	@Test
	public void checkAuthAsksTheAuthServer() throws Exception {
		AuthResult granted = facade().checkAuth("t1", "/orders/1", "127.0.0.5");
		assertEquals(0, granted.getCode());
		assertTrue(granted.getMsg().contains("/orders/1 from 127.0.0.5"));
		// t2 has no grant, so the stub answers 1; an empty token is expected to give -1, the
		// parameter-error code.
		assertEquals(1, facade().checkAuth("t2", "/orders/1", "127.0.0.5").getCode());
		assertEquals(-1, facade().checkAuth("", "/orders/1", "127.0.0.5").getCode());
	}

	@Test(expected = RuntimeException.class)
	public void checkAuthNeedsAppName() throws Exception {
		AuthFacade facade = facade();
		facade.setAppName(null);
		facade.checkAuth("t1", "/orders/1", "127.0.0.5");
	}

	@Test(expected = RuntimeException.class)
	public void checkAuthFailsWhenServerAnswersNot200() throws Exception {
		AuthFacade facade = facade();
		// The stub answers 404 to any path but /api/auth/check.do.
		facade.setAuthServer(authServer + "/missing");
		facade.checkAuth("t1", "/orders/1", "127.0.0.5");
	}

	@Test
	public void checkAuthTakesTokenFromCookieOrParameter() throws Exception {
		HttpServletRequest request = request("127.0.0.9", "127.0.0.3", null);
		// An unstubbed mock returns null for both cookies and parameters, so no token is found.
		assertEquals(-1, facade().checkAuth(request).getCode());
		// The unrelated cookie comes first, so the token must be picked by the name sid, not by
		// position.
		when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("other", "t2"), new Cookie("sid", "t1")});
		AuthResult result = facade().checkAuth(request);
		assertEquals(0, result.getCode());
		// With no X-Forwarded-For, the stub echoes the X-Real-IP value.
		assertTrue(result.getMsg().contains("/orders/1 from 127.0.0.3"));
		when(request.getCookies()).thenReturn(null);
		when(request.getParameter("sid")).thenReturn("t1");
		assertEquals(0, facade().checkAuth(request).getCode());
	}

	@Test(expected = RuntimeException.class)
	public void checkAuthRequestNeedsCookieName() throws Exception {
		AuthFacade facade = facade();
		facade.setCookieName("");
		facade.checkAuth(request("127.0.0.9", null, null));
	}
}
