/*
 * An IOException that maps an integer code to an ErrorCode; getMessage joins that code's fixed
 * text with an optional detail.
 */
package com.fenreria.sdk;

import java.io.IOException;

public class StoreException extends IOException {
	public final ErrorCode errorCode;

	private final String detail;

	StoreException(int code, String detail) {
		// Codes with no matching constant become UNKNOWN, so code 7 reads "unknown error".
		this.errorCode = ErrorCode.fromCode(code);
		this.detail = detail;
	}

	@Override
	public String getMessage() {
		// For code 1 with detail "x.db" this gives "file not found: x.db".
		return detail == null ? errorCode.getMessage() : errorCode.getMessage() + ": " + detail;
	}

	public enum ErrorCode {
		UNKNOWN(0, "unknown error"),
		FILE_NOT_FOUND(1, "file not found"),
		OPEN_ERROR(2, "open error");

		private final int code;
		private final String message;

		ErrorCode(int code, String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Scans the constants in declaration order and returns the first one whose code matches.
		 */
		public static ErrorCode fromCode(int code) {
			for (ErrorCode errorCode : values()) {
				if (errorCode.code == code) {
					return errorCode;
				}
			}
			return UNKNOWN;
		}

		public String getMessage() {
			return message;
		}
	}
}
