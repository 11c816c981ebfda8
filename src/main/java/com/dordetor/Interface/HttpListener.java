package com.dordetor.Interface;

/**
 * HTTP 请求的回调，在主线程上调用。
 */
public interface HttpListener
{
	/** 服务器以 200 应答：str 为应答内容 */
	void onSuccess(String str);

	/** 其他状态码，或没有应答时 code 为负数 */
	void onFailure(int code, String msg);
}
