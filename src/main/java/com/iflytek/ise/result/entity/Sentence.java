package com.iflytek.ise.result.entity;

import java.util.ArrayList;

/**
 * One graded sentence of a result with its words in reading order.
 */
public class Sentence {

	public String content;

	public float total_score;

	public ArrayList<Word> words = new ArrayList<Word>();
}
