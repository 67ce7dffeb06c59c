/*
 * Command-line example that configures an AuthFacade with a server and app name, then checks a
 * token, URI and IP and prints the result.
 */
import cn.melneria.auth.client.AuthFacade;
import cn.melneria.auth.client.AuthResult;

/**
 * 调用示例, 参数: authServer appName token uri ip
 */
public class CheckAuth {
	public static void main(String[] args) throws Exception {
		AuthFacade facade = new AuthFacade();
		facade.setAuthServer(args[0]);
		facade.setAppName(args[1]);
		AuthResult result = facade.checkAuth(args[2], args[3], args[4]);
		System.out.println("code=" + result.getCode() + " msg=" + result.getMsg());
	}
}
