// Stand-in for the iFlytek MSC speech SDK: the XML answer of a speech evaluation.
package com.iflytek.cloud;

public class EvaluatorResult {
	private final String result;

	public EvaluatorResult(String result) {
		this.result = result;
	}

	public String getResultString() {
		return result;
	}
}
