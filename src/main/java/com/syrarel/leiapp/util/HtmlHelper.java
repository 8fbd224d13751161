package com.syrarel.leiapp.util;

import android.text.Html;

public class HtmlHelper {

	/**
	 * The text of an HTML fragment, tags dropped and entities decoded.
	 */
	public static String fromHtml(String html) {
		return Html.fromHtml(html).toString();
	}
}
