/*
 * Pairs a message with a Code, and both can be replaced later through setError.
 */
package com.daldavel.module;

/**
 * A result code and its message. Built with no arguments it means Success, whose integer code is 0.
 */
public class C2SModuleError {
	public enum Code {
		Success,
		Fail,
		FailOperation,
		FailInitialization,
		FailConvertToJsonFormat,
		InvalidArg,
		InvalidJsonFormat,
		NeedLogin,
		NeedInitialize,
		NeedRestore,
		NotSupported,
		CancelOperation,
		OperationPending,
		NetworkError,
		ServerResponseFail,
		PurchaseStateUnavilable,
		PurchaseTransactionError,
		RestoreNotOwnedItem,
		Broken,
		Unknown,
	}

	private String message;
	private Code code;

	public C2SModuleError() {
		this("", Code.Success);
	}

	public C2SModuleError(String message, Code code) {
		setError(message, code);
	}

	public void setError(String message, Code code) {
		this.message = message;
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public Code getCode() {
		return code;
	}

	public int getCodeToInteger() {
		// The integer is the constant's position in Code, so inserting or reordering constants
		// changes every later number; for example, Fail is 1, InvalidArg is 5 and NeedInitialize
		// is 8.
		return code.ordinal();
	}
}
