/*
 * Sends HTTP requests to one server through a lazily created singleton and reports each result to
 * a single shared callback. Each public method encodes its argument into a URL path and starts an
 * AsyncTask that sends a GET request. The background step adds token and email headers when a
 * token is stored, reads the body and parses it into a JSONObject, or a null one on any failure.
 * Delivery happens on the main thread to whichever callback is set when the task finishes, so a
 * screen that swaps the callback also receives replies to requests still in flight.
 */
package log.scan.xlink.ticket.xlinkscan.global;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class APIManager {

    /**
     * These values pick the request type in requestAPI. Any value other than GET, PUT or DELETE
     * falls into the POST branch.
     */
    private static final int HTTP_POST = 1;
    private static final int HTTP_GET = 2;
    private static final int HTTP_PUT = 3;
    private static final int HTTP_DELETE = 4;

    /**
     * Created on the first getInstance call and then reused for the whole process.
     */
    private static APIManager instance = null;

    /**
     * Read once, when the class loads, from the system property "xlinkscan.server", with a
     * built-in default. Each request path is appended to it.
     */
    private static String SERVER_ADDR = System.getProperty("xlinkscan.server", "http://www.api-host.example/index.php");

    /**
     * There is only one callback for every request, so the last setCallback before a task
     * completes decides who gets its result.
     */
    private APIManagerCallback callback = null;
    public static APIManager getInstance() {
        if (instance == null) {
            instance = new APIManager();
        }
        return instance;
    }

    public void setCallback(APIManagerCallback callback) {
        this.callback = callback;
    }


    public void login(String password) {
        // Uri.encode escapes the password so it stays one path segment. For example, "a/b c"
        // becomes "a%2Fb%20c".
        String apiURL = "/app/validate_app_password/" + Uri.encode(password);
        new APITask(SERVER_ADDR, apiURL, null, HTTP_GET).execute((Void) null);
    }

    public void getEventList() {
        String apiURL = "/app/all_events";
        new APITask(SERVER_ADDR, apiURL, null, HTTP_GET).execute((Void) null);
    }

    public void getGuestList(String eventId) {
        String apiURL = "/app/guest_list/" + Uri.encode(eventId);
        new APITask(SERVER_ADDR, apiURL, null, HTTP_GET).execute((Void) null);
    }

    public void getTicketDetails(String ticketId) {
        String apiURL = "/app/ticket_detail/" + Uri.encode(ticketId);
        new APITask(SERVER_ADDR, apiURL, null, HTTP_GET).execute((Void) null);
    }

    /**
     * Check-in and undo also use GET with no body, so they carry only the path and headers.
     */
    public void doCheckIn(String ticketId) {
        String apiURL = "/admin/ajax_checkin/" + Uri.encode(ticketId);
        new APITask(SERVER_ADDR, apiURL, null, HTTP_GET).execute((Void) null);
    }

    public void undoCheckIn(String ticketId) {
        String apiURL = "/admin/ajax_undo_checkin/" + Uri.encode(ticketId);
        new APITask(SERVER_ADDR, apiURL, null, HTTP_GET).execute((Void) null);
    }


    @SuppressLint("StaticFieldLeak")
    private class APITask extends AsyncTask<Void, Void, Boolean> {

        private String apiURL;
        private String serverAddr;
        private JSONObject reqObject;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
         * on the worker and then the main thread.
         */
        private JSONObject result = null;
        private int method;
        private InputStream inputStream;

        APITask(String serverAddr, String apiURL, JSONObject reqObject, int method) {
            this.serverAddr = serverAddr;
            this.apiURL = apiURL;
            this.reqObject = reqObject;
            this.method = method;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            result = requestAPI();
            // Always true. Success is decided in onPostExecute by whether result is null, not by
            // this value.
            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (callback != null) {
                // A null result covers a network error, a missing stream and a body that cannot be
                // parsed, so callers cannot tell these cases apart.
                if (result == null) {
                    callback.APICallback(false, null);
                } else {
                    callback.APICallback(true, result);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (callback != null) {
                callback.APICallback(false, null);
            }
        }


        private JSONObject requestAPI() {

            JSONObject resultJson = null;
            try {

                HttpResponse httpResponse;
                String url = serverAddr + apiURL;


                // A new client is made for each request, so no connection or cookie state carries
                // over between calls.
                HttpClient httpclient = new DefaultHttpClient();

                // Every public method passes a null request object, so the PUT and POST branches
                // send no body.
                StringEntity se = null;
                if (this.reqObject != null) {
                    se = new StringEntity(reqObject.toString(), HTTP.UTF_8);
                }

                switch (this.method) {
                    case HTTP_GET: {
                        HttpGet httpRequest = new HttpGet(url);
                        httpRequest.setHeader("Accept", "application/json");
                        httpRequest.setHeader("Content-type", "application/json");

                        // Headers are added only when a token is stored and not empty, so calls
                        // made before one is set go without them.
                        if (SharedData.getInstance().userToken != null && !SharedData.getInstance().userToken.equals("")) {
                            httpRequest.setHeader("token", SharedData.getInstance().userToken);
                            httpRequest.setHeader("email", SharedData.getInstance().email);
                        }

                        httpResponse = httpclient.execute(httpRequest);
                        break;
                    }
                    case HTTP_PUT: {
                        HttpPut httpRequest = new HttpPut(url);

                        httpRequest.setEntity(se);


                        httpRequest.setHeader("Accept", "application/json");
                        httpRequest.setHeader("Content-type", "application/json");


                        if (SharedData.getInstance().userToken != null && !SharedData.getInstance().userToken.equals("")) {
                            httpRequest.setHeader("token", SharedData.getInstance().userToken);
                            httpRequest.setHeader("email", SharedData.getInstance().email);
                        }

                        httpResponse = httpclient.execute(httpRequest);
                        break;
                    }
                    case HTTP_DELETE: {
                        HttpDelete httpRequest = new HttpDelete(url);
                        httpRequest.setHeader("Accept", "application/json");
                        httpRequest.setHeader("Content-type", "application/json");

                        if (SharedData.getInstance().userToken != null && !SharedData.getInstance().userToken.equals("")) {
                            httpRequest.setHeader("token", SharedData.getInstance().userToken);
                            httpRequest.setHeader("email", SharedData.getInstance().email);
                        }

                        httpResponse = httpclient.execute(httpRequest);
                        break;
                    }
                    // Handles HTTP_POST and any unknown method code. Unlike the other branches, it
                    // never adds token or email headers.
                    default: {
                        HttpPost httpRequest = new HttpPost(url);

                        httpRequest.setEntity(se);

                        httpRequest.setHeader("Accept", "application/json");
                        httpRequest.setHeader("Content-type", "application/json");


                        httpResponse = httpclient.execute(httpRequest);
                        break;
                    }
                }


                // The status code is not examined, so the body of any response is parsed the same
                // way.
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();

                if (inputStream != null) {
                    String strResponse = convertInputStreamToString(inputStream);
                    // Very short responses are plain values, not JSON; wrap them under "result"
                    if ( strResponse.length() < 3) {
                        resultJson = new JSONObject();
                        resultJson.accumulate("result", strResponse);
                    } else {
                        resultJson = new JSONObject(strResponse);
                    }
                } else {
                    Log.d("[APITask] REQ API", "No input stream prepared!");
                }

            } catch (Exception e) {
                Log.e("[APITask] REQ API", String.valueOf(e.getLocalizedMessage()));
            }
            return resultJson;
        }


        /**
         * Reads line by line and joins the lines with no separator, so line breaks vanish, which
         * does not change JSON. On a read error it returns whatever was read so far.
         */
        private String convertInputStreamToString(InputStream inputStream) {

            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                inputStream.close();
            } catch (Exception e) {
                Log.e("[APITask] ConvertInput", String.valueOf(e.getLocalizedMessage()));
            }
            return result.toString();
        }
    }
}
