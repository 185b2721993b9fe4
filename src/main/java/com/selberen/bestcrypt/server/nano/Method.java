/*
 * HTTP request methods the server recognises; lookup matches a method name case-insensitively and
 * returns null when none matches.
 */
package com.selberen.bestcrypt.server.nano;

public enum Method {
        GET,
        PUT,
        POST,
        DELETE,
        HEAD,
        OPTIONS;

        static Method lookup(String method) {
            for (Method m : Method.values()) {
                if (m.toString().equalsIgnoreCase(method)) {
                    return m;
                }
            }
            return null;
        }
    }
