/*
 * Sends HTTP requests with an optional Bearer token and turns the responses into strings or
 * ResponseAPI objects. postToServer writes a multipart/form-data body of text fields and an
 * optional file. getWebServiceCall and deleteWebServiceCall return the body together with next and
 * prev links read from the Link header. postWebServiceCall sends a JSON object. Each method opens
 * its own connection, installs a TLSSocketFactory on HTTPS connections and disconnects in a
 * finally block, so calls share no state. I/O failures come back as return values (an empty
 * string, null or a blank ResponseAPI), not as exceptions.
 */
package com.ixtavel.stegodon.data;

import android.util.Log;
import android.util.Pair;

import com.ixtavel.stegodon.domain.entity.ResponseAPI;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
public final class Networking {
    /**
     * Both values are in milliseconds (15 seconds). Only the GET, DELETE and JSON POST methods
     * apply them; postToServer sets no timeouts.
     */
    private static final int TIMEOUT_CONNECTION = 15000;
    private static final int TIMEOUT_SOCKET = 15000;

    /**
     * Multipart bodies end every header line and every part with CRLF, and a bare CRLF separates a
     * part's headers from its content.
     */
    private static final String CRLF = "\r\n";
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    private Networking() {
    }

    /**
     * Sends each paramsTxt pair as a text part and imagef as a part named "file", then returns the
     * whole response body with each line ending in '\n'. A null or empty paramsTxt and a null
     * imagef are both allowed; with neither, only the closing boundary is sent. A null token
     * leaves out the Authorization header. A malformed URL or any IOException, including an error
     * status that makes getInputStream throw, returns "".
     */
    public static String postToServer(String urlS,
                                      List<Pair<String, String>> paramsTxt,
                                      File imagef ,
                                      String token) {
        HttpURLConnection httpConn = null;
        PrintWriter writer = null;
        try {
            String charsetName = "utf-8";
            String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.

            URL url = null;
            try {
                url = new URL(urlS);
            } catch (MalformedURLException ex) {
                // Wrapping the MalformedURLException lets the outer catch turn it into the ""
                // result.
                throw new IOException(ex);
            }

            try {
                httpConn = (HttpURLConnection) url.openConnection();
                // If the custom factory cannot be built, the error is only logged and the
                // connection keeps its default socket factory.
                if (httpConn instanceof HttpsURLConnection) {
                    try {
                        ((HttpsURLConnection) httpConn).setSSLSocketFactory(new TLSSocketFactory());
                    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                    }
                }
            } catch (IOException ex) {
                throw new IOException(ex);
            }

            // No request method is set, so enabling output makes HttpURLConnection send a POST.
            httpConn.setDoOutput(true);
            if(token != null) {
                httpConn.setRequestProperty("Authorization", "Bearer " + token);
            }
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // getOutputStream connects, so every request header must be set before this line.
            OutputStream output = httpConn.getOutputStream();
            // PrintWriter autoflush fires only on println, printf and format, not on append, so
            // each part needs its explicit flush() calls.
            writer = new PrintWriter(new OutputStreamWriter(output, charsetName), true);
            if(paramsTxt != null && !paramsTxt.isEmpty()) {

                for (Pair<String, String> pair : paramsTxt) {

                    // Send text field.
                    writer.append("--").append(boundary).append(CRLF);
                    // With boundary "abc" and the pair ("status", "hi"), this part is sent as
                    // "--abc", then the Content-Disposition line with name="status", then
                    // "Content-Type: text/plain; charset=utf-8", an empty line and "hi", each line
                    // ending in CRLF.
                    writer.append("Content-Disposition: form-data; name=\"").append(pair.first).append("\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=").append(charsetName).append(CRLF);
                    writer.append(CRLF).append(pair.second).append(CRLF).flush();
                }

            }

            if (imagef != null) {

                // Send image file.
                writer.append("--").append(boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(imagef.getName()).append("\"").append(CRLF);
                // The type is guessed from the file name's extension; for example, photo.png gives
                // image/png.
                writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(imagef.getName())).append(CRLF);
                writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                writer.append(CRLF).flush();
                // The bytes go straight to the raw stream and bypass the writer, so the flush on
                // the line above is what puts the part headers ahead of the file content.
                copy(imagef, output);
                output.flush(); // Important before continuing with writer!
                writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.

            }

            // End of multipart/form-data.
            writer.append("--").append(boundary).append("--").append(CRLF).flush();
            writer.flush();
            // Closing the writer also closes the request stream, which completes the request
            // before the response is read. The second close in finally has no effect on a
            // PrintWriter that is already closed.
            writer.close();

            String response = "";
            InputStream in = null;
            try {
                in = new BufferedInputStream(httpConn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,CHARSET_UTF8));
                StringBuilder rStringBuilder = new StringBuilder();
                String s;
                while((s = reader.readLine())!=null){
                    rStringBuilder.append(s).append('\n');
                }
                reader.close();
                response = rStringBuilder.toString();
            } finally {
                // The stream is closed even when reading fails; the exception still reaches the
                // outer catch.
                if (in != null) {
                    in.close();
                }
            }
            return response;

        } catch (IOException e) {
            // Every I/O failure becomes an empty string, so a caller cannot tell a failure from an
            // empty response body.
            return "";
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Streams the file into output in chunks of up to 1024 bytes and writes only bytesRead of each
     * read, so the last partial chunk is not padded. The file stream is closed even if a write
     * fails; output stays open for the caller.
     */
    public static void copy(File image, OutputStream output) throws IOException {
        FileInputStream inputStream = new FileInputStream(image);
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
    }


    /**
     * Sends an authenticated GET and returns a ResponseAPI that holds the body as json, plus the
     * next and prev URLs from the Link header. A malformed URL is only logged, and the blank
     * object created below is returned. An IOException, including an error status, returns null.
     * The token is added without a null check, unlike in postWebServiceCall.
     */
    public static ResponseAPI getWebServiceCall(String urlS, String token) {
        URL url = null;
        // Fields that the Link header does not supply keep the empty strings set here.
        ResponseAPI responseAPI = new ResponseAPI("","","");
        // get URL content
        try {
            url = new URL(urlS);
        } catch (MalformedURLException e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
        if (url != null) {
            HttpURLConnection httpConn = null;
            try {
                httpConn = (HttpURLConnection) url.openConnection();
                if (httpConn instanceof HttpsURLConnection) {
                    try {
                        ((HttpsURLConnection) httpConn).setSSLSocketFactory(new TLSSocketFactory());
                    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                    }
                }
                httpConn.setConnectTimeout(TIMEOUT_CONNECTION);
                httpConn.setReadTimeout(TIMEOUT_SOCKET);
                httpConn.setRequestProperty("Authorization", "Bearer " + token);
                httpConn.setRequestMethod("GET");
                // With no request body, the request stays a GET.
                httpConn.setDoOutput(false);
                InputStream in = new BufferedInputStream(httpConn.getInputStream());
                // The response has already arrived once getInputStream returns, so header fields
                // can be read after the body.
                String input = convertStreamToString(in);
                String head = httpConn.getHeaderField("link");
                if (head != null) {
                    // For a header "<A>; rel="next", <B>; rel="prev"", next is A and prev is B: each
                    // link runs from the last "<" before its relation, in either order, alone too.
                    if (head.contains(">; rel=\"next\"") && head.contains("<")) {
                        // For "<u1>; rel="prev", <u2>; rel="next"", indexOf finds the "next"
                        // marker right after u2. lastIndexOf then searches back from there to the
                        // "<" before u2, and the +1 skips that "<", so next becomes u2.
                        String next = head.substring(head.lastIndexOf("<", head.indexOf(">; rel=\"next\"")) + 1, head.indexOf(">; rel=\"next\""));
                        responseAPI.setNext(next);
                    }
                    if (head.contains(">; rel=\"prev\"") && head.contains("<")) {
                        String prev = head.substring(head.lastIndexOf("<", head.indexOf(">; rel=\"prev\"")) + 1, head.indexOf(">; rel=\"prev\""));
                        responseAPI.setPrev(prev);
                    }
                }
                responseAPI.setJson(input);
            } catch (IOException e) {
                Log.e(e.getClass().getName(), e.getMessage(), e);
                // A null result marks an I/O failure, which callers can tell apart from the blank
                // object returned for a malformed URL.
                responseAPI = null;
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
        return responseAPI;
    }

    /**
     * Works like getWebServiceCall but sends DELETE. It returns a blank ResponseAPI for a
     * malformed URL, null on an IOException, and otherwise the body with any prev and next links.
     */
    public static ResponseAPI deleteWebServiceCall(String urlS, String token) {
        URL url = null;
        ResponseAPI responseAPI = new ResponseAPI("","","");
        // get URL content
        try {
            url = new URL(urlS);
        } catch (MalformedURLException e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
        if (url != null) {
            HttpURLConnection httpConn = null;
            try {
                httpConn = (HttpURLConnection) url.openConnection();
                if (httpConn instanceof HttpsURLConnection) {
                    try {
                        ((HttpsURLConnection) httpConn).setSSLSocketFactory(new TLSSocketFactory());
                    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                    }
                }
                httpConn.setConnectTimeout(TIMEOUT_CONNECTION);
                httpConn.setReadTimeout(TIMEOUT_SOCKET);
                httpConn.setRequestProperty("Authorization", "Bearer " + token);
                httpConn.setRequestMethod("DELETE");
                httpConn.setDoOutput(false);
                InputStream in = new BufferedInputStream(httpConn.getInputStream());
                String input = convertStreamToString(in);
                String head = httpConn.getHeaderField("link");
                if (head != null) {
                    // Each link runs from the last "<" before its relation, in either order.
                    if (head.contains(">; rel=\"prev\"") && head.contains("<")) {
                        // Each relation is searched for on its own, so checking prev before next
                        // here does not change the result.
                        String prev = head.substring(head.lastIndexOf("<", head.indexOf(">; rel=\"prev\"")) + 1, head.indexOf(">; rel=\"prev\""));
                        responseAPI.setPrev(prev);
                    }
                    if (head.contains(">; rel=\"next\"") && head.contains("<")) {
                        String next = head.substring(head.lastIndexOf("<", head.indexOf(">; rel=\"next\"")) + 1, head.indexOf(">; rel=\"next\""));
                        responseAPI.setNext(next);
                    }
                }
                responseAPI.setJson(input);
            } catch (IOException e) {
                Log.e(e.getClass().getName(), e.getMessage(), e);
                responseAPI = null;
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
        return responseAPI;
    }

    /**
     * Posts jsonObj.toString() as a UTF-8 JSON body and returns the response body with its line
     * breaks removed. It returns null on a malformed URL, an IOException or an
     * ArrayIndexOutOfBoundsException. A null token leaves out the Authorization header.
     */
    public static String postWebServiceCall(String urlS, JsonObject jsonObj, String token) {
        URL url = null;
        String result = null;
        // get URL content
        try {
            url = new URL(urlS);
        } catch (MalformedURLException e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
        if (url != null) {
            HttpURLConnection httpConn = null;
            try {
                httpConn = (HttpURLConnection) url.openConnection();
                if (httpConn instanceof HttpsURLConnection) {
                    try {
                        ((HttpsURLConnection) httpConn).setSSLSocketFactory(new TLSSocketFactory());
                    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                    }
                }
                httpConn.setConnectTimeout(TIMEOUT_CONNECTION);
                httpConn.setReadTimeout(TIMEOUT_SOCKET);
                httpConn.setRequestMethod("POST");
                if (token != null) {
                    httpConn.setRequestProperty("Authorization", "Bearer " + token);
                }
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                OutputStreamWriter wr;
                // All request properties are set above because getOutputStream opens the
                // connection.
                wr = new OutputStreamWriter(httpConn.getOutputStream(), CHARSET_UTF8);

                wr.write(jsonObj.toString());
                wr.flush();
                // Closing the writer ends the request body before the response is requested.
                wr.close();

                InputStream in = new BufferedInputStream(httpConn.getInputStream());
                result = convertStreamToString(in);
            } catch (IOException e) {
                Log.e(e.getClass().getName(), e.getMessage(), e);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(e.getClass().getName(), e.getMessage(), e);
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
        return result;
    }

    /**
     * Joins all lines with no separator, so "a\nb" comes back as "ab". A read error is logged and
     * the text read up to that point is returned.
     */
    private static String convertStreamToString(InputStream is) {
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, CHARSET_UTF8));
        String line = null;
        try {
            // The first read happens before the loop, so an empty stream yields "".
            line = rd.readLine();
        } catch (IOException e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
        while (line != null) {
            total.append(line);
            // A read error ends the loop
            line = null;
            try {
                line = rd.readLine();
            } catch (IOException e) {
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }
        return total.toString();
    }
}
