package com.iflytek.ise.result.xml;

import android.util.Xml;

import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the evaluator's XML result. The first read_* element names the category; the innermost
 * read_* element carrying total_score (read_chapter for English papers) gives the score and the
 * rejection flag; sentence and word elements below it give the graded parts. Returns null for
 * empty or malformed input.
 */
public class XmlResultParser {

	public Result parse(String xml) {
		if (xml == null || xml.length() == 0) {
			return null;
		}

		Result result = null;
		Sentence sentence = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.startsWith("read_")) {
					if (result == null) {
						result = new Result();
						result.category = name;
					}
					if (parser.getAttributeValue(null, "total_score") != null) {
						result.total_score = floatValue(parser, "total_score");
						result.is_rejected = "true".equals(parser.getAttributeValue(null, "is_rejected"));
					}
				} else if (result != null && name.equals("sentence")) {
					sentence = new Sentence();
					sentence.content = parser.getAttributeValue(null, "content");
					sentence.total_score = floatValue(parser, "total_score");
					result.sentences.add(sentence);
				} else if (sentence != null && name.equals("word")) {
					Word word = new Word();
					word.content = parser.getAttributeValue(null, "content");
					word.total_score = floatValue(parser, "total_score");
					String dpMessage = parser.getAttributeValue(null, "dp_message");
					word.dp_message = dpMessage != null ? Integer.parseInt(dpMessage) : 0;
					sentence.words.add(word);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	private float floatValue(XmlPullParser parser, String attribute) {
		String value = parser.getAttributeValue(null, attribute);
		return value != null ? Float.parseFloat(value) : 0f;
	}
}
