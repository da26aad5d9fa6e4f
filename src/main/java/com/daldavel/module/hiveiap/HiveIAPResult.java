package com.daldavel.module.hiveiap;

/**
 * The outcome of a HiveIAP call: a code (0 is success; see the HIVEIAP_* codes in HiveIAP) and its
 * message.
 */
public class HiveIAPResult {
	private final int resultCode;
	private final String resultMsg;

	public HiveIAPResult(int resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	public boolean isSuccess() {
		return resultCode == HiveIAP.HIVEIAP_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	@Override
	public String toString() {
		return "HiveIAPResult(" + resultCode + ", " + resultMsg + ")";
	}
}
