// Stand-in for the maker's HTTP request library, which no registry serves: only the method names.
package com.tormerio.commons.connection.httplib;

public class HttpRequest {
    public enum Method {
        GET, POST
    }
}
