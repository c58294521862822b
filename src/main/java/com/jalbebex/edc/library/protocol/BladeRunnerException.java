package com.jalbebex.edc.library.protocol;

/** A setting or command the headset refused: the message id and the exception code. */
public class BladeRunnerException extends Exception {
    private final int mBladeRunnerMessageId;
    private final int mExceptionCode;

    public BladeRunnerException(int bladeRunnerMessageId, int exceptionCode) {
        super(String.format("Exception 0x%04X for message 0x%04X", exceptionCode, bladeRunnerMessageId));
        mBladeRunnerMessageId = bladeRunnerMessageId;
        mExceptionCode = exceptionCode;
    }

    public int getBladeRunnerMessageId() {
        return mBladeRunnerMessageId;
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }
}
