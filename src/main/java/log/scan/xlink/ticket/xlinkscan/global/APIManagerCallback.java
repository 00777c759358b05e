/*
 * Receives the outcome of an APIManager request: success flag and parsed JSON, null on failure.
 */
package log.scan.xlink.ticket.xlinkscan.global;

import org.json.JSONObject;

public interface APIManagerCallback {
    void APICallback(boolean success, JSONObject result);
}
