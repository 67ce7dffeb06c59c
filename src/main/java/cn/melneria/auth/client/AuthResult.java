/*
 * Immutable pair of result code and message, set once in the constructor and only read afterwards.
 */
package cn.melneria.auth.client;

/**
 * 认证结果
 * 
 * code说明：-1：参数错误，其余为认证服务器返回的结果码
 */
public class AuthResult {
	private final int code;
	private final String msg;

	public AuthResult(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
