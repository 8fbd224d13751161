// Stand-in for the xUtils 2 library: extra request parameters. The app passes none (null).
package com.lidroid.xutils.http;

public class RequestParams {
}
