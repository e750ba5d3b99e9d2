// Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph request. The app reads only the JSON object
// handed beside it, so it carries nothing more.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
