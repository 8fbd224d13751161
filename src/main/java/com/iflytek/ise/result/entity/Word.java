package com.iflytek.ise.result.entity;

/**
 * One graded word. dp_message 0 means the word was read as written; other values mark it as
 * missed, added or repeated.
 */
public class Word {

	public String content;

	public float total_score;

	public int dp_message;
}
