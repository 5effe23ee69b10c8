/*
 * Records the last outcome a method channel handler reported (success value, error code and
 * message, or not implemented) and counts the answers, so a test can check that a handler replied
 * exactly once.
 */
package com.torveto.codedark;

import io.flutter.plugin.common.MethodChannel;

/** Keeps what a method channel answered. */
final class Reply implements MethodChannel.Result {
    Object value;
    String code;
    String message;
    boolean notImplemented;
    int answers;

    @Override
    public void success(Object result) {
        value = result;
        answers++;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        code = errorCode;
        message = errorMessage;
        answers++;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answers++;
    }
}
