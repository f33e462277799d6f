/*
 * Carries one server answer as a status code, a message and a payload of type T. All three are set
 * only in the constructor and are only read afterwards.
 */
package com.brasavel.capsule.bean;

/**
 * The server's answer: code ("0" = ok), message and the parsed data.
 */
public class ReturnBean<T> {

    private String code;
    private String message;
    private T data;

    public ReturnBean(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * The same as getData.
     */
    public T getObject() {
        return data;
    }

    @Override
    public String toString() {
        // Prints the data through its own toString, and a null field shows as "null".
        return "ReturnBean{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
