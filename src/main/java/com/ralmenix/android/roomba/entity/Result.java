/*
 * Carries the outcome of a request: a string error code, a description looked up for that code in
 * a static code-to-text table, an optional value, an optional list of protocol Body entries and an
 * attached object. Setting the code through setErrorCode refreshes the description from the table.
 * success() is true only when the code is "0". A new Result starts as a failure until a caller
 * sets OK.
 */
package com.ralmenix.android.roomba.entity;

import com.jokoin.client.protocol.Body;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
	 返回的结果实体类
 */

public class Result {
	// 请求成功
	public static final String OK = "0";
	// 请求失败
	public final static String FAIL = "-1";
	// 远程地址未找到
	public final static String REMOTE_ADDRESS_NOT_FOUND = "1";
	// 无效帐号或密码
	public final static String INVALID_ACCOUNT_OR_PASSWORD = "101100";
	// 服务器内部错误
	public final static String INTERNAL_SERVER_ERROR = "101000";
	// 服务器内部错误
	public final static String ERROR_ON_SERVER = "101000";
	// 服务器不可用
	public final static String INVALID_SERVER = "100900";
	// 用户不存在
	public final static String NOT_FOUND = "100400";
	// 请求超时
	public final static String REQUEST_TIMEOUT = "100800";
	// 协议不兼容
	public final static String MESSAGE_VERSION_NOT_SUPPORT = "100100";
	// 协议解析错误
	public final static String ERROR_IN_PARSING_PROTOCOL = "100200";
	// 非法参数
	public final static String INVALID_PARAMETER = "100300";
	// 目标不可到达
	public final static String UNREACHABLE_TARGET = "100600";
	// 不支持的命令
	public final static String UNSUPPORTED_COMMAND = "100700";

	private String description;

	private String value;

	private String errorCode;

	private List<Body> extraInfo;

	private Object obj;

	/**
	 * Shared static table from code to user-facing text. ERROR_ON_SERVER has the same code as
	 * INTERNAL_SERVER_ERROR, so both resolve to one entry. Codes with no entry, such as a code
	 * returned by a server but not listed here, give a null description.
	 */
	public static final Map<String, String> map =new HashMap<String, String>();
	static{
		map.put(OK, "请求成功");
		map.put(Result.FAIL, "请求失败");
		map.put(Result.INTERNAL_SERVER_ERROR, "服务器内部错误");
		map.put(Result.INVALID_SERVER, "服务器不可用");
		map.put(Result.NOT_FOUND, "用户不存在");
		map.put(Result.REQUEST_TIMEOUT, "连接服务器超时,请检查IP设置或本机网络");
		map.put(Result.REMOTE_ADDRESS_NOT_FOUND, "连接服务器超时,请检查域名设置或本机网络");
		map.put(Result.INVALID_ACCOUNT_OR_PASSWORD, "用户名或密码错误");
		map.put(Result.MESSAGE_VERSION_NOT_SUPPORT, "协议不兼容");
		map.put(Result.ERROR_IN_PARSING_PROTOCOL, "协议解析出错");
		map.put(Result.INVALID_PARAMETER, "非法参数错误");
		map.put(Result.UNREACHABLE_TARGET, "目标不可到达");
		map.put(Result.UNSUPPORTED_COMMAND, "不支持的命令");
		map.put(Result.INTERNAL_SERVER_ERROR, "服务器内部错误");
	}

	/**
	 * Going through setErrorCode sets both the code "-1" and its description "请求失败", so a result
	 * nobody finishes reads as a failure instead of having no code.
	 */
	public Result() {
		this.setErrorCode(FAIL);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Replaces any description set earlier. For example, setDescription("x") followed by
	 * setErrorCode("100400") leaves "用户不存在", and an unknown code leaves null.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		description = map.get(errorCode);
	}

	public boolean success() {
		// Calls equals on the constant, so a null errorCode simply yields false.
		return OK.equals(errorCode);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The list is created on the first add, so getExtraInfo() returns null until something has
	 * been added or set.
	 */
	public void addExtraInfo(Body info) {
		if (extraInfo == null) {
			extraInfo = new ArrayList<Body>();
		}
		extraInfo.add(info);
	}

	public List<Body> getExtraInfo() {
		return extraInfo;
	}

	/**
	 * Returns the first entry whose name matches ignoring case, or null if none matches. extraInfo
	 * must be non-null first, through addExtraInfo or setExtraInfo, because the iterator is taken
	 * from it directly.
	 */
	public Body getExtraInfo(String name) {
		Iterator<Body> iterator = extraInfo.iterator();
		while (iterator.hasNext()) {
			Body body = iterator.next();
			if (body.getName().equalsIgnoreCase(name)) {
				return body;
			}
		}
		return null;
	}

	public void setExtraInfo(List<Body> extraInfo) {
		this.extraInfo = extraInfo;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	@Override
	public String toString() {
		// Prints only the description, code and value. The extra info and the attached object are
		// not included.
		final StringBuilder sb = new StringBuilder("Result");
		sb.append("{description='").append(description).append('\'');
		sb.append(", errorCode='").append(errorCode).append('\'');
		sb.append(", value='").append(value).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
