package net.taltania.imifi.util.payutil;

/**
 * Reads the Alipay SDK's result string, resultStatus={9000};memo={...};result={...}.
 * resultStatus 9000 means paid, 8000 still being confirmed, anything else failed.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		// Each field ends with "};", the last one with "}".
		for (String field : rawResult.split("\\};")) {
			int start = field.indexOf("={");
			String key = field.substring(0, start);
			String value = field.substring(start + 2);
			if (value.endsWith("}")) {
				value = value.substring(0, value.length() - 1);
			}
			if (key.equals("resultStatus")) {
				resultStatus = value;
			} else if (key.equals("result")) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
