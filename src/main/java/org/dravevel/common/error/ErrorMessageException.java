/*
 * Runtime exception that carries an ErrorCode, either given directly or taken from a wrapped
 * exception.
 */
package org.dravevel.common.error;

import org.dravevel.common.constants.ErrorCode;

/**
 * 带错误码的异常
 */
public class ErrorMessageException extends RuntimeException {

    private final ErrorCode errorCode;

    /**
     * The message is the code's name.
     */
    public ErrorMessageException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    /**
     * Keeps the wrapped exception as cause and reuses its code.
     */
    public ErrorMessageException(ErrorMessageException cause) {
        super(cause);
        this.errorCode = cause.errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
