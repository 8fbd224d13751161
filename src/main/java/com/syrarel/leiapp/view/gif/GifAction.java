package com.syrarel.leiapp.view.gif;

public interface GifAction {
	/**
	 * GIF解析结束时被调用
	 * @param isSuccess
	 * @param parseStatusCode
	 */
	public void parseOk(boolean isSuccess, int parseStatusCode);
}
