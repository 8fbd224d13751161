/*
 * Wraps an HTML fragment in a minimal page and rewrites old media markup as HTML5 video or audio
 * tags. replace finds the first <object>…</object> block, or failing that the first <embed> tag.
 * It takes the URL after file= up to the next double quote and swaps the block for a tag chosen by
 * FileUtil's file-type checks.
 */
package com.syrarel.leiapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @Description: Html5Util
 *
 */
public class Html5Util {



	/**
	 * Reads one byte at a time until -1 and does not close the input stream.
	 */
	private static byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte bytes[] = bytestream.toByteArray();
		bytestream.close();
		return bytes;
	}

	/*
	 * @Description:返回静态html
	 */
	public static String createHtml(String data) {

		// The head and script elements are empty, and the converted fragment goes straight into
		// the body.
		String htmlHead = "<!DOCTYPE html>" + "<html>"
				+ "<head>"
				+ "</head>" + "<body>"
				+ "<script>" + "</script>";

		String htmlBody = htmlHead + replace(data);

		String htmlBtm = "</body>" + "</html>";


		return htmlBody + htmlBtm;
	}

	// 将 <object>/<embed> 中的媒体链接替换为 HTML5 的 video/audio 标签
	private static String replace(String data) {
		
		int objectStart = data.toLowerCase().indexOf("<object");
		int objectEnd = data.toLowerCase().indexOf("</object>");
		int embed = data.toLowerCase().indexOf("<embed ");
		// && binds tighter than ||, so an embed alone is enough to enter. The tag searches ignore
		// case, but file= must match exactly.
		if (objectStart != -1 && objectEnd != -1 || embed != -1) {
			
			StringBuffer mediaTag = new StringBuffer();			
			if(objectEnd != -1){
				String temp = data.substring(objectStart,objectEnd+"</object>".length());
							
				String src = temp.substring(temp.indexOf("file=")
						+ "file=".length(), temp.indexOf(
						"\"", temp.indexOf("file=")));
				
				// If the link is neither video nor audio, mediaTag stays empty and the block is
				// removed.
				if(FileUtil.isVideoFile(src)){
					mediaTag.append("<video autoplay=\"autoplay\" name='media' width=\"320\" height=\"240\" preload=\"none\" controls=\"controls\"><source src=\""+src+"\" type=\"video/mp4\"></video>");
				}else if(FileUtil.isAudioFile(src)){
					mediaTag.append("<audio name='media' controls=\"controls\"><source src=\""+src+"\" /></audio>");
				}
				
				data = data.replace(temp, mediaTag.toString());
			}else if (embed != -1) {	
				
				String temp = data.substring(embed, data.indexOf(">",embed)+1);
							
				String src = temp.substring(temp.indexOf("file=")
						+ "file=".length(), temp.indexOf(
						"\"", temp.indexOf("file=")));
				if(FileUtil.isVideoFile(src)){
					mediaTag.append("<video autoplay=\"autoplay\" name='media' width=\"320\" height=\"240\" preload=\"none\" controls=\"controls\"><source src=\""+src+"\" type=\"video/mp4\"></video>");
				}else if(FileUtil.isAudioFile(src)){
					mediaTag.append("<audio name='media' controls=\"controls\"><source src=\""+src+"\" /></audio>");
				}
				
				data = data.replace(temp, mediaTag.toString());
				
			}
			
			// Recursion continues only while <object remains, so an embed is converted only in a
			// call that finds no </object>.
			if (data.toLowerCase().indexOf("<object") != -1) {
				data = replace(data);
			}
		}
		
		

		return data;
	}

}
