package com.fenreria.sdk;

import java.io.IOException;

public class StoreException extends IOException {
	public final ErrorCode errorCode;

	private final String detail;

	StoreException(int code, String detail) {
		this.errorCode = ErrorCode.fromCode(code);
		this.detail = detail;
	}

	@Override
	public String getMessage() {
		return detail == null ? errorCode.getMessage() : errorCode.getMessage() + ": " + detail;
	}
}
