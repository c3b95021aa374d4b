/*
 * Unchecked exception that carries a numeric error code and a message in public fields.
 */
package ru.quavorio.sovalite.core.api;

public class ApiException extends RuntimeException {
    public int code;
    public String message;
    public String description;

    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
