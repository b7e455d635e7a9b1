/* Stand-in for the Facebook SDK (see CallbackManager). */
package com.facebook;

public class GraphResponse {
    private final GraphRequest request;

    GraphResponse(GraphRequest request) {
        this.request = request;
    }

    public GraphRequest getRequest() {
        return request;
    }
}
