package com.iflytek.ise.result;

import com.iflytek.ise.result.entity.Sentence;

import java.util.ArrayList;

/**
 * The speech evaluator's result for one reading: the category (read_syllable, read_word,
 * read_sentence or read_chapter), the overall score on the evaluator's 0 to 5 scale, whether the
 * reading was rejected, and the graded sentences with their words.
 */
public class Result {

	public String category;

	public float total_score;

	public boolean is_rejected;

	public ArrayList<Sentence> sentences = new ArrayList<Sentence>();
}
