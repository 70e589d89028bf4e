// Stand-in for a Facebook Graph API response; the answered object goes to the callback beside it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
