/*
 * The four request verbs a call picks from; MultipartCall always sends POST.
 */
package ru.solratix.replaceable;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
