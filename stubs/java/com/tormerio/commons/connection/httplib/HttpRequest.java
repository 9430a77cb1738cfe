// Stand-in for the maker's HTTP request library, which no registry serves: only the method name that the library uses.
package com.tormerio.commons.connection.httplib;

public class HttpRequest {
    public enum Method {
        POST
    }
}
