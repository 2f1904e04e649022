/*
 * Holds either a result or the exception that replaced it; each constructor sets one field and
 * leaves the other null.
 */
package com.callefen.android.wifismartmeter.awsiot;

class AsyncTaskResult<T> {
    private T result;
    private Exception error;

    T getResult() {
        return result;
    }

    Exception getError() {
        return error;
    }

    AsyncTaskResult(T result) {
        this.result = result;
    }

    AsyncTaskResult(Exception error) {
        this.error = error;
    }
}
