// Stand-in for the xUtils 2 library: the answer of a finished request: its result and the
// Content-Length of the response (for a resumed download, the length of the part that was sent).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;
	public final long contentLength;

	public ResponseInfo(T result, long contentLength) {
		this.result = result;
		this.contentLength = contentLength;
	}
}
