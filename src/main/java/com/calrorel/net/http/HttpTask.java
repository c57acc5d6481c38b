/*
 * Builds HTTP requests as small request objects, sends them over HttpURLConnection, and wraps the
 * reply in a response whose body can be read as text, bytes or Gson-parsed JSON. The static create
 * methods fill an HttpRequestBase subclass with a method, headers and an entity. executeSync then
 * authenticates the request, copies its method, timeouts and headers onto a connection, writes any
 * plain or multipart body, and captures the body stream and status. The response keeps its
 * connection open until close() runs, which getContentsAsString and getContentsAsBytes always do;
 * after that its header accessors throw. Run as an AsyncTask, onPreExecute arms a Handler timeout,
 * doInBackground runs executeSync plus the callback's background step, and onPostExecute or the
 * timeout reports to Callback.onComplete.
 */
package com.calrorel.net.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.calrorel.net.EndpointManager;
import com.calrorel.net.NameValuePair;
import com.calrorel.net.http.auth.Authenticator;
import com.calrorel.net.http.auth.BasicAuthAuthenticator;
import com.calrorel.utils.RegEx;
import com.calrorel.utils.StringUtils;
import com.calrorel.utils.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for executing HTTP calls with more support around handling result and timeouts
 * 
 * For synchronous use call HttpTask.executeSync
 * When using with AsyncTask call: new HttpTask(request).execute();
 * 
 * @param <T>
 */
public class HttpTask<T> extends AsyncTask<Void, Void, HttpTaskExecuteResult<T>>
{
  /**
   * Milliseconds before doTimeout fires for an async run (20000 ms is 20 seconds). This is
   * separate from the request's own connect and read timeouts in HttpRequestBase.
   */
  private static final long TIMEOUT_DEFAULT = 20000;

  private Authenticator mAuthenticator;
  private Callback<T>    mCallback;
  private HttpRequestBase mRequest;
  private long mTimeoutDuration = TIMEOUT_DEFAULT;
  /**
   * Created in onPreExecute, so it is null until the task is executed; cancelTimeout relies on it
   * already existing.
   */
  private Handler mTimeoutHandler;
  /**
   * Set by cancelTimeout once onPostExecute runs; doTimeout reads it so that a task which already
   * finished is not cancelled.
   */
  private boolean mTimeoutCancelled = false;
  /**
   * Posted once per run with a delay of mTimeoutDuration; removing it in cancelTimeout is what
   * keeps a finished task from timing out.
   */
  private Runnable mTimeoutRunnable = new Runnable(){
    @Override
    public void run() {
      doTimeout();
    }
  };


  /**
   * Factory method to create request for a GET
   * @param url
   * @return
   */
  public static HttpRequestBase createGet(String url){
    return new HttpGet(url);
  }

  /**
   * Factory method to create request for a HEAD
   * @param url
   * @return
   */
  public static HttpRequestBase createHead(String url){
    // HEAD uses the base class, whose requiresOutput returns false, so no body is written for it.
    HttpRequestBase r =  new HttpRequestBase(url);
    r.setRequestMethod(HttpRequestBase.HEAD);
    return r;
  }

  /**
   * Factory method to create request for a PUT
   *
   * @param url
   * @return
   */
  public static HttpPut createPut(String url) throws UnsupportedEncodingException {
    return createPut(url, null, null);
  }

  /**
   * Add JSON to the PUT request.
   *
   * @param url
   * @param body
   * @return
   * @throws UnsupportedEncodingException
   */
  public static HttpPut createPut(String url, String body, String contentType) throws UnsupportedEncodingException {
    // With a null body nothing is set, and HttpPut.requiresOutput then reports false, so no output
    // stream is opened.
    HttpPut r = new HttpPut(url);
    if (body != null) {
      StringEntity se = new StringEntity(body);
      // The same content type is sent as both Accept and Content-type, and only when a body is
      // present.
      if(contentType != null) {
        r.addHeader(Headers.ACCEPT, contentType);
        r.addHeader(Headers.CONTENT_TYPE, contentType);
      }
      r.setEntity(se);
    }
    return r;
  }

  /**
   * Factory method to create request for a MOVE
   *
   * @param url
   * @return
   */
  public static HttpMove createMove(String url, String destination) throws UnsupportedEncodingException {
    HttpMove r = new HttpMove(url);
    // The destination travels as a header on an HttpMove, which is sent as a POST carrying an
    // X-HTTP-Method-Override of MOVE.
    r.addHeader("Destination", destination);
    return r;
  }

  /**
   * Factory method to create request for a POST
   *
   * @param url
   * @return
   */
  public static HttpPost createPost(String url) throws UnsupportedEncodingException {
    return new HttpPost(url);
  }

  /**
   * Add JSON to the POST request.
   * @param json
   * @return
   * @throws UnsupportedEncodingException
   */
  public static HttpPost createPost(String url, String json) throws UnsupportedEncodingException {
    HttpPost r = createPost(url);
    // No content type header is added here; a caller that needs one calls addHeader on the
    // returned request.
    StringEntity se = new StringEntity(json);
    r.setEntity(se);
    return r;
  }

  /**
   * Create a DELETE request for the given url
   * @param url
   * @return
   */
  public static HttpDelete createDelete(String url) {
    return new HttpDelete(url);
  }

  /**
   * Create a request given a service name and args
   * @param serviceName
   * @param args
   * @return
   */
  public static HttpRequestBase createGet(String serviceName, String args){
    // Stays null when EndpointManager has no endpoint with this name, so callers must check the
    // result before executing it.
    HttpRequestBase r = null;
    EndpointManager.EndpointDefinition endpoint = EndpointManager.get().getEndpointByName(serviceName);

    if(endpoint != null){
      String url = endpoint.getRedirect();

      if(args != null){
        // The arguments are appended to the endpoint's redirect URL and the joined string is
        // passed through URLUtils.removeDoubleSlashes; with null args the redirect is used
        // unchanged.
        url = URLUtils.removeDoubleSlashes(url + args);
      }
      r = createGet(url);
    }
    return r;
  }

  /**
   * Runs on the calling thread without an authenticator and blocks until the status line has been
   * read.
   */
  public static HttpResponse executeSync(HttpRequestBase request) throws IOException {
    return executeSync(request, null);
  }

  /**
   * Authenticates, configures and sends the request, then returns a response whose body stream is
   * still unread and whose connection stays open until the response is closed. Any IOException
   * from connecting, writing or reading the status propagates to the caller.
   */
  public static HttpResponse executeSync(HttpRequestBase request, Authenticator authenticator) throws IOException, FileNotFoundException, BasicAuthAuthenticator.AuthException {
    // try and authenticate if we have an authenticator
    if(authenticator != null){
      authenticator.authenticate(request);
    }
    // openConnection does not connect yet; the method, timeouts and headers below must all be set
    // before getOutputStream or getResponseCode opens the connection.
    HttpURLConnection urlConnection = (HttpURLConnection) request.getUrl().openConnection();

    urlConnection.setRequestMethod(request.getRequestMethod());
    // mReadTimeout defaults to 0, which HttpURLConnection treats as no read limit; mRequestTimeout
    // defaults to 15000 ms and is used as the connect timeout.
    urlConnection.setReadTimeout(request.mReadTimeout);
    urlConnection.setConnectTimeout(request.mRequestTimeout);

    // add headers before getting the output stream
    for(NameValuePair header : request.getHeaders()){
      // addRequestProperty keeps earlier values with the same name, so every header added is sent.
      urlConnection.addRequestProperty(header.name, header.value);
    }

    // Make sure to set doOutput if we're going to call getOutputStream
    if (request.requiresOutput()) {
      urlConnection.setDoOutput(true);

      // Write the body of the request (anything after headers)
      if (MultipartEntity.class.isInstance(request.getEntity())) {
        MultipartEntity entity = (MultipartEntity) request.getEntity();
        urlConnection.setUseCaches(false);
        // Set after the header loop, so this multipart type, with its boundary, overrides any
        // Content-type header the caller added.
        urlConnection.setRequestProperty(Headers.CONTENT_TYPE, "multipart/form-data; boundary=" + entity.boundary);
        OutputStream outputStream = urlConnection.getOutputStream();
        // append does not trigger the PrintWriter's autoflush, so text stays buffered. Each part
        // therefore flushes the writer before raw bytes go straight to outputStream, which keeps
        // the part headers ahead of the data.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

        // Each part is written as --boundary, its headers, a blank line, the body and a CRLF. An
        // entity of any other type writes nothing.
        for (MultipartEntity.EntityListing childEntityListing : entity.entities) {
          if (StringEntity.class.isInstance(childEntityListing.entity)) {
            StringEntity childEntity = (StringEntity)childEntityListing.entity;
            writer.append("--" + entity.boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + childEntityListing.name + "\"").append("\r\n");
            writer.append("\r\n");
            // For a StringEntity built from a String, toString returns that String, so the form
            // field value is written as UTF-8 text.
            writer.append(childEntity.toString()).append("\r\n");
            writer.flush();
          }
          else if (FileEntity.class.isInstance(childEntityListing.entity)) {
            FileEntity childEntity = (FileEntity)childEntityListing.entity;
            // The stream is closed before throwing, and the IOException reaches the caller of
            // executeSync.
            if (!childEntity.mFile.exists()) {
              outputStream.close();
              throw new IOException("The file you are attempting to upload " + childEntity.mFile.getPath() + " does not exist on disk.");
            }
            String fileName = childEntity.mFile.getName();
            writer.append("--" + entity.boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + childEntityListing.name + "\"; filename=\"" + fileName + "\"").append("\r\n");
            writer.append("Content-Type: " + childEntity.mContentType).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            // Now Dump the entire file contents to the output stream
            FileInputStream inputStream = new FileInputStream(childEntity.mFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            try {
              // Copies the file in 4096-byte chunks. The last read may return fewer bytes, which
              // is why only bytesRead bytes are written each time.
              while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
              }
            } finally {
              inputStream.close();
            }
            outputStream.flush();
            writer.append("\r\n");
            writer.flush();
          }
          else if (InputStreamEntity.class.isInstance(childEntityListing.entity)) {
            InputStreamEntity childEntity = (InputStreamEntity)childEntityListing.entity;
            // A null stream is reported with the same "does not exist on disk" message used for a
            // missing file.
            if (childEntity.mStream == null) {
              outputStream.close();
              throw new IOException("The file you are attempting to upload " + childEntity.fileName + " does not exist on disk.");
            }
            String fileName = childEntity.fileName;
            writer.append("--" + entity.boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + childEntityListing.name + "\"; filename=\"" + fileName + "\"").append("\r\n");
            writer.append("Content-Type: " + childEntity.mContentType).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            // Now Dump the entire file contents to the output stream
            InputStream inputStream = childEntity.mStream;
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            try {
              while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
              }
            } finally {
              // The caller's stream is closed after it is copied, so it cannot be read again.
              inputStream.close();
            }
            outputStream.flush();
            writer.append("\r\n");
            writer.flush();
          }
          else if (FileBytesEntity.class.isInstance(childEntityListing.entity)) {
            FileBytesEntity childEntity = (FileBytesEntity)childEntityListing.entity;
            if (childEntity.bytes == null) {
              outputStream.close();
              throw new IOException("The file you are attempting to upload " + childEntity.fileName + " does not exist on disk.");
            }
            String fileName = childEntity.fileName;
            writer.append("--" + entity.boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + childEntityListing.name + "\"; filename=\"" + fileName + "\"").append("\r\n");
            writer.append("Content-Type: " + childEntity.contentType).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            // Now Dump the entire file contents to the output stream
            outputStream.write(childEntity.bytes,0, childEntity.bytes.length);
            outputStream.flush();
            writer.append("\r\n");
            writer.flush();
          }
        }
        // The last part's CRLF is followed by the closing delimiter --boundary--, which ends the
        // multipart body. Both streams are closed before the response is requested.
        writer.append("--" + entity.boundary + "--").append("\r\n");
        writer.flush();
        writer.close();
        outputStream.close();
      }
      else {
        OutputStream os = urlConnection.getOutputStream();
        try {
          BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

          // The body is whatever the entity's toString returns, encoded as UTF-8; for a
          // StringEntity built from a String, that is its String.
          writer.write(request.getEntity().toString());

          writer.flush();
          writer.close();
        } finally {
          os.close();
        }
      }
    }

    // The response is built before any body is read so that it holds the connection for later
    // header and content calls.
    HttpResponse response = new HttpResponse(urlConnection);

    // Read the error stream if one exists, otherwise the input stream
    InputStream inputStream = null;
    // getErrorStream is non-null only when the server answered with an error status and sent a
    // body; that body then becomes the entity instead of the input stream.
    InputStream inputErrorStream = urlConnection.getErrorStream();
    if(inputErrorStream != null){
      inputStream = inputErrorStream;
    }else{
      // getInputStream throws for error statuses that have no error body. The exception is
      // dropped, so the response is still returned, with a null entity.
      try{
        inputStream = urlConnection.getInputStream();
      }catch(Exception e){
        // IGNORE
      }
    }
    if(inputStream != null){
      // The stream is wrapped unread; getContentsAsString or getContentsAsBytes consume it later
      // through getContent.
      StringEntity stringEntity = new StringEntity(inputStream);
      response.setEntity(stringEntity);
    }

    // Fake out the status line
    BasicStatusLine basicStatusLine = new BasicStatusLine(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
    response.setStatus(basicStatusLine);

    return response;
  }

  public static String stripJSONCallback(String json){
	  // If the body starts with callback( and ends with ), the lookbehind and lookahead keep only
	  // what lies between, e.g. callback({"a":1}) gives {"a":1}. When firstMatch yields null, the
	  // body is returned unchanged.
	  String r = RegEx.firstMatch("(?<=^callback\\().+(?=\\)$)", json);
	  if(r == null){
		  r = json;
	  }
	  return r;
  }
  
  public static <T> T getContentsAsJson(HttpResponse response, Class<T> classOf) throws IOException {
    // A new Gson with default settings is built for every call.
    return getContentsAsJson(response, classOf, new Gson());
  }

  public static <T> T getContentsAsJson(HttpResponse response, Class<T> classOf, Gson gson) throws IOException {
    // Only 200 is accepted here, so a 201 or 204 reply throws, even though getContentsAsString
    // would read any 2xx body.
    if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
      response.close();
      throw new IOException("Can't parse response, http status code:" + response.getStatusLine().getStatusCode());
    }
    // getContentsAsString closes the response; if it returns null after a failed read, that is
    // thrown as an IOException.
    final String body = getContentsAsString(response);
    if (body == null) {
      throw new IOException("Can't read response body");
    }
    final String json = stripJSONCallback(body);
    return gson.fromJson(json, classOf);
  }

  public static <T> T getContentsAsJson(HttpResponse response, Class<T> classOf, List<TypeAdapter> typeHandlers) throws IOException {
    final GsonBuilder gsonBuilder = new GsonBuilder();
    // Each TypeAdapter registers its deserializer for its own type on a single builder, and the
    // Gson is created after all are registered. The overload above then checks the status and
    // reads the body.
    for(TypeAdapter typeHandler : typeHandlers){
      gsonBuilder.registerTypeAdapter(typeHandler.mType, typeHandler.mDeserializer);
    }
    return getContentsAsJson(response, classOf, gsonBuilder.create());
  }

  /**
   * cl is passed as the type to serialize by, so Gson picks its adapter from cl rather than from
   * the runtime class of o.
   */
  public static String toJson(Object o, Class cl){
    Gson gson = new Gson();
    return gson.toJson(o, cl);
  }
  
  public static String getContentsAsString(HttpResponse response){
	  String r = null;

	  BufferedReader br = null;
	  StringBuilder sb = new StringBuilder();
	  try{
		  StatusLine statusLine = response.getStatusLine();
		  int statusCode = statusLine.getStatusCode();
		  // Any 2xx code is read. Other codes are logged and return null, and the response is
		  // closed in either case.
		  if(statusCode >= 200 && statusCode < 300){

                            HttpEntity entity = response.getEntity();
                            InputStream inputStream = entity.getContent();
                            // InputStreamReader without a charset uses the platform default, which
                            // is UTF-8 on Android.
                            br = new BufferedReader(new InputStreamReader(inputStream));

                            String line;
                            while ((line = br.readLine()) != null) {
                                // Every line gains a '\n', so line breaks are normalised and a
                                // trailing newline is added: a body "a\r\nb" comes back as
                                // "a\nb\n".
                                sb.append(line).append('\n');
                            }

                            r = sb.toString();
            }else{
                  Log.e(LOG_TAG, String.format("Failed to download, error %d, reason = %s", statusCode, statusLine.getReasonPhrase()));
            }
      }catch(InterruptedIOException e){
          // an interrupted read returns what has been read so far
          r = sb.toString();
      }catch(IOException e){
          // Other read failures return null rather than throwing, so a caller cannot tell a failed
          // read from a non-2xx status.
          e.printStackTrace();
      }catch(Exception e){
          e.printStackTrace();
      }finally{
          if (br != null) {
            try {
              br.close();
            } catch (IOException e) {
            }
          }
          // Disconnecting here means any header accessor called on this response afterwards
          // throws.
          response.close();
      }
      return r;
}
  

  /**
   * Follows the same status rule and cleanup as getContentsAsString but keeps the raw bytes; any
   * exception is printed and yields null.
   */
  public static byte[] getContentsAsBytes(HttpResponse response){
    byte[] r = null;
    InputStream is = null;
        
    try{    
        try{
          StatusLine statusLine = response.getStatusLine();
          int statusCode = statusLine.getStatusCode();
          if(statusCode >= 200 && statusCode < 300){
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            
             ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];
            // Reads up to 1024 bytes at a time into the growing buffer until end of stream; an
            // empty body gives a zero-length array, not null.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
              buffer.write(data, 0, nRead);
            }
            buffer.flush();
            r = buffer.toByteArray();
          }
        }catch(Exception e){
            e.printStackTrace();
        }
    } finally {
        // Closing in finally disconnects even when reading fails.
        response.close();
    }

    return r;
  }

  /**
   * A null request fails here at construction rather than later inside doInBackground.
   */
  public HttpTask(HttpRequestBase request)
  {
    if(request == null){
      throw new NullPointerException("Given request cannot be null");
    }
    mRequest = request;
  }

  public HttpTask(HttpRequestBase request, Callback<T> callback){
    this(request);
    setCallback(callback);
  }

  public void setCallback(Callback<T> callback){
    mCallback = callback;
  }

  /**
   * Applies only to the AsyncTask timeout and must be set before execute, because onPreExecute
   * reads it when posting the runnable.
   */
  public void setTimeout(long millis){
    mTimeoutDuration = millis;
  }

    @Override
    protected void onPreExecute() {
      // onPreExecute runs on the thread that called execute, so the Handler binds to that thread's
      // looper and doTimeout later runs there.
      mTimeoutHandler = new Handler();
      mTimeoutHandler.postDelayed(mTimeoutRunnable, mTimeoutDuration);
    }

    /**
     * Called from onPostExecute; sets the flag first and then removes any pending runnable, so a
     * finished task is not cancelled.
     */
    private void cancelTimeout(){
    mTimeoutCancelled = true;
    mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
  }

  @Override
  protected HttpTaskExecuteResult doInBackground(Void... params) {
    Object postResult = null;
    HttpResponse response = null;
    HttpTaskExecuteResult<T> r = null;
    try {
      response = executeSync(mRequest, mAuthenticator);
      if (mCallback != null) {
        // buildResultInBackground must read the response body itself if it needs it, since
        // executeSync left the stream unread.
        postResult = mCallback.buildResultInBackground(mRequest, response);
      }
      // The cast to T is unchecked, so a callback result of another type only fails where the
      // caller uses it.
      r = new HttpTaskExecuteResult<T>(response, (T) postResult);
    } catch (Exception e) {
      e.printStackTrace();
      // A response that was received but could not be built into a result is released here.
      if (response != null) {
        response.close();
      }
    }
    return r;
  }


    @Override
    protected void onPostExecute(HttpTaskExecuteResult<T>  httpExecuteResult) {
      // Cancelling the timeout before notifying stops doTimeout from firing after the callback has
      // seen the result.
      cancelTimeout();
      
      if (mCallback != null) {
        if ( httpExecuteResult != null) {
          mCallback.onComplete(mRequest, httpExecuteResult.response, httpExecuteResult.result);
        } else {
          // Pass back null, this means that an exception was thrown.
          mCallback.onComplete(mRequest, null, null);
        }
      }
    }

    private void doTimeout(){
    // Once cancel(true) interrupts the worker, AsyncTask calls onCancelled instead of
    // onPostExecute. The callback below is then the only completion notice.
    if(!mTimeoutCancelled){
      // will cause the thread to get interrupted anyway
      // and this will cause the exception from executeSync
      // to get hit which will result in null result
      cancel(true);
    }
    // Reports the timeout with a null response and result, the same signal onPostExecute uses when
    // an exception occurred.
    if(mCallback != null){
      mCallback.onComplete(mRequest, null, null);
    }
  }

  /**
   * Callback implementation for receiving callback upon completion of request
   *
   * @param <T> The return type for buildResultInBackground method
   */
  public interface Callback<T>
  {
    /**
     * Method called upon completion of http request
     *
     * @param request the request made
     * @param response the http response if one was returned (null if exception was thrown)
     */
    public void onComplete(HttpRequestBase request, HttpResponse response, T result);

    /**
     * Method called on background thread allowing you to process the response
     * Will be passed to onComplete in the result argument
     *
     * If you override this and need to remember to parse the response if it has a body
     * as it has not been yet.
     *
     * @param request The request made
     * @param response HttpResponse object response.
     * @return
     */
    public T buildResultInBackground(HttpRequestBase request, HttpResponse response) throws IOException;
  }

  /**
   * Must be set before execute; doInBackground passes it to executeSync, which calls authenticate
   * before opening the connection.
   */
  public void setAuthenticator(Authenticator authenticator){
    mAuthenticator = authenticator;
  }
  
  /**
   * Simple HTTP status line implementation
   */
  public static class BasicStatusLine implements StatusLine
  {
    private int mStatusCode;
    private String mStatusMessage;

    /**
     * Holds a fixed code and message, copied from the connection once in executeSync.
     */
    public BasicStatusLine(int status, String statusMessage){
      mStatusCode = status;
      mStatusMessage = statusMessage;
    }

    @Override
    public int getStatusCode() {
      return mStatusCode;
    }

    @Override
    public String getReasonPhrase() {
      return mStatusMessage;
    }
  }
  
  /**
   * Status code interface
   */
  public static interface StatusLine
  {
    public int getStatusCode();
    public String getReasonPhrase();
  }

  /**
   * Http response class which wraps the status line, the entity and the HttpURLConnection
   * so that external code doesn't have to deal with HttpURLConnection directly.
   */
  public static class HttpResponse
  {
    private StatusLine mStatus;
    private HttpEntity mEntity;
    private HttpURLConnection mConnection;

    /**
     * Splits on ';' and then '=' without trimming or unquoting. For example, form-data;
     * name="folder" maps "form-data" to an empty string and " name" (leading space kept) to
     * "folder" with its quotes. In a pair like a=b=c, text after the second '=' is dropped.
     */
    public static Map<String, String> extractVarsFromHeader(String headerString){
      Map<String, String> r = new HashMap<String, String>();
      //Content-Disposition: form-data; name="folder"
      String[] varStrings = headerString.split(";");
      for(String s : varStrings){
        String[] nameValuePair = s.split("=");

        if(nameValuePair.length > 1){
          r.put(nameValuePair[0], nameValuePair[1]);
        }else{
          // TODO: its just the tag arg like "form-data" in this example
          r.put(nameValuePair[0], "");
        }
      }
      return r;
    }

    /**
     * A connection is required because every header accessor reads from it until close() clears
     * it.
     */
    public HttpResponse(HttpURLConnection connection){
      if(connection == null){
        throw new RuntimeException("You must supply a valid HttpURLConnection");
      }
      mConnection = connection;
    }

    /**
     * Get the contents of a particular header
     * @param name
     * @return will return null if no header found
     */
    public String getHeader(String name){
      // mConnection is null only after close(), so this guards header reads after the body has
      // been consumed.
      if(mConnection == null){
        throw new RuntimeException("The HttpURLConnection doesn't exist or has been closed.");
      }
      return mConnection.getHeaderField(name);
    }

    /**
     * Return a map of all headers
     * @return
     */
    public Map<String, List<String>> getAllHeaders(){
      if(mConnection == null){
        throw new RuntimeException("The HttpURLConnection doesn't exist or has been closed.");
      }
      return mConnection.getHeaderFields();
    }

    /**
     * Get all values of a particular header
     * @param name
     * @return will return an empty list if no header found
     */
    public List<String> getHeaders(String name){
      if(mConnection == null){
        throw new RuntimeException("The HttpURLConnection doesn't exist or has been closed.");
      }
      // Values are copied into a new list, and a name that is absent returns an empty list rather
      // than null.
      List<String> r = new ArrayList<String>();
      Map<String, List<String>> headers = mConnection.getHeaderFields();
      if(headers.containsKey(name)){
        for(String header : headers.get(name)){
          r.add(header);
        }
      }
      return r;
    }

    public StatusLine getStatusLine() {
      // Null until executeSync calls setStatus, which happens after the body stream has been
      // obtained.
      return mStatus;
    }

    public void setStatus(StatusLine status) {
      mStatus = status;
    }

    /**
     * Return the http header content-type
     * @return
     */
    public String getContentType(){
      if(mConnection == null){
        throw new RuntimeException("The HttpURLConnection doesn't exist or has been closed.");
      }
      return mConnection.getContentType();
    }

    public String getContentEncoding(){
      if(mConnection == null){
        throw new RuntimeException("The HttpURLConnection doesn't exist or has been closed.");
      }
      return mConnection.getContentEncoding();
    }

    public HttpEntity getEntity(){
      return mEntity;
    }

    public void setEntity(HttpEntity entity){
      mEntity = entity;
    }

    public void close()
    {
      // A second call does nothing, because the connection is cleared after disconnecting.
      if (mConnection != null) {
        mConnection.disconnect();
        mConnection = null;
      }
    }
    
    public WebResourceResponse asWebResourceResponse(){
    	// Must be called before close(), since the content type is read from the connection; its
    	// MIME type and charset parameter are handed on with the body stream, unread.
    	String contentType = getContentType();
    	String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
    	return new WebResourceResponse(mimeType, RegEx.firstMatch("(?<=charset=)[^;\\s]+", contentType), getEntity() == null ? null : getEntity().getContent());
    }
  }

  /**
   * Implementation for mocking base http request object from http client
   */
  public static class HttpRequestBase
  {
    public static final String GET    = "GET";
    public static final String HEAD   = "HEAD";
    public static final String POST   = "POST";
    public static final String PUT    = "PUT";
    public static final String DELETE = "DELETE";

    public static final String MOVE = "MOVE"; // Really an override of post because HttpURLConnection can't use weird methods
    
    /**
     * Defaults are GET, no body, no read limit and a 15000 ms connect timeout; executeSync copies
     * all of them onto the connection.
     */
    private String      mMethod         = GET;
    private HttpEntity  mEntity;
    private int         mReadTimeout    = 0;
    private int         mRequestTimeout = 15000;
    /**
     * Kept and sent in insertion order, and duplicate names are allowed in the list.
     */
    private final List<NameValuePair> mHeaders = new ArrayList<NameValuePair>();
    private String      mUrl;
    
    public HttpRequestBase(){
      
    }
    
    public HttpRequestBase(String url){
      this();
      mUrl = url;
    }

    /**
     * Set request method to something like HttpGet, HttpPost, etc
     * @param method
     * @return self
     */
    public HttpRequestBase setRequestMethod(String method){
      mMethod = method;
      return this;
    }

    /**
     * Base requests write no body; HttpPost and HttpPut override this to require one only when an
     * entity is set.
     */
    protected boolean requiresOutput() {
      return false;
    }

    public String getRequestMethod() {
      return mMethod;
    }

    public HttpEntity getEntity() {
      return mEntity;
    }

    public HttpRequestBase setEntity(HttpEntity entity) {
      mEntity = entity;
      return this;
    }

    public HttpRequestBase addHeader(String name, String value) {
      mHeaders.add(new NameValuePair(name, value));
      return this;
    }

    public List<NameValuePair> getHeaders() {
      return mHeaders;
    }

    /**
     * Parsed on every call, so a malformed URL only surfaces when executeSync runs.
     */
    public URL getUrl() throws MalformedURLException {
      return new URL(mUrl);
    }
    
    public HttpRequestBase setReadTimeout(int readTimeout){
      mReadTimeout = readTimeout;
      return this;
    }

    public HttpRequestBase setRequestTimeout(int requestTimeout){
      mRequestTimeout = requestTimeout;
      return this;
    }

    private String headersToString(){
        String r;
        // With headers A=1 and B=2 this yields "[A=1, B=2]"; an empty list yields "[]".
        if(mHeaders != null){
            r = "[";
            for(int i = 0; i < mHeaders.size(); i++){
                NameValuePair pair = mHeaders.get(i);

                r += pair.name + "=" + pair.value;
                if(i < mHeaders.size() -1){
                    r += ", ";
                }
            }
            r += "]";
        }else{
            r = "[]";
        }
        return r;
    }

    @Override
    public String toString() {
      HttpEntity entity = getEntity();
      return getRequestMethod() + "\n" +
              mUrl + "\n" +
              headersToString() + "\n" +
              (entity != null ? entity.toString() : "");
    }
  }
    
  public static final class Headers
  {
    public static final String AUTHORIZATION = "Authorization";
    public static final String COOKIE = "Cookie";
    /**
     * The same key is used by the multipart branch of executeSync, so both refer to one request
     * property and the later setting wins.
     */
    public static final String CONTENT_TYPE = "Content-type";
    public static final String ACCEPT = "Accept";
  }
  
  public static final class ContentType
  {
    public static final String JSON = "application/json";
    public static final String ANY = "*/*";
  }

  /**
   * Http GET implementation
   */
  public static class HttpGet extends HttpRequestBase
  {
    public HttpGet(String url){
      super(url);
    }
  }

  /**
   * Http PUT implementation
   */

  public static class HttpPut extends HttpRequestBase
  {
    public HttpPut(String url) {
      super(url);
      this.setRequestMethod(HttpRequestBase.PUT);
    }

    @Override
    protected boolean requiresOutput() {
      // A PUT without an entity opens no output stream.
      return getEntity() != null;
    }
  }

  /**
   * Simulate move over post
   */
  public static class HttpMove extends HttpRequestBase
  {
    public HttpMove(String url) {
      super(url);
      // Sent as a POST with an override header; because HttpMove keeps the base requiresOutput, no
      // entity is written for it.
      this.setRequestMethod(HttpRequestBase.POST);
      this.addHeader("X-HTTP-Method-Override", HttpRequestBase.MOVE);
    }
  }

  /**
   * Http DELETE implementation
   *
   */
  public static class HttpDelete extends HttpRequestBase
  {
    public HttpDelete(String url) {
      super(url);
      this.setRequestMethod(HttpRequestBase.DELETE);
    }
  }

  /**
   * Http POST implementation
   */
  public static class HttpPost extends HttpRequestBase
  {
    public HttpPost(String url) {
      super(url);
      setRequestMethod(HttpRequestBase.POST);
    }

    @Override
    protected boolean requiresOutput() {
      return getEntity() != null;
    }
  }

  /**
   * Basic implementation for http POST/PUT content bodies
   */
  public static class HttpEntity 
  {
    /**
     * Holds the stream for response bodies. Request bodies are written from toString instead,
     * which returns null in this base class.
     */
    private InputStream mInputStream;
    public HttpEntity(){
      
    }
    public HttpEntity(InputStream inputStream){
      mInputStream = inputStream;
    }
    public InputStream getContent() {
      return mInputStream;
    }

    public String toString() {
      return null;
    }
  }

  /**
   * A multipart file part held fully in memory; contentType and fileName are set by chaining and
   * written into the part headers.
   */
  public static class FileBytesEntity extends HttpEntity {
    private byte[] bytes;
    private String contentType;
    private String fileName;

    public FileBytesEntity(byte[] bytes) {
      this.bytes = bytes;
    }

    public FileBytesEntity contentType(String contentType) {
      this.contentType = contentType;
      return this;
    }

    public FileBytesEntity fileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    @Override
    public String toString() {
      // Used by MultipartEntity.toString; a null or blank name shows as unnamed.
      return "File: " + (StringUtils.isNotBlank(fileName) ? fileName : "unnamed");
    }
  }

  public static class InputStreamEntity extends HttpEntity {
    private InputStream mStream;
    private String fileName;
    private String mContentType;

    public InputStreamEntity(InputStream inputStream) {
      mStream = inputStream;
    }

    public InputStreamEntity contentType(String contentType) {
      this.mContentType = contentType;
      return this;
    }

    public InputStreamEntity fileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    @Override
    public String toString() {
      return "File: " + (StringUtils.isNotBlank(fileName) ? fileName : "unnamed");
    }
  }

  public static class FileEntity extends HttpEntity {
    private File mFile;
    private String mContentType;

    public FileEntity(File file) {
      mFile = file;
    }

    public FileEntity contentType(String contentType) {
      this.mContentType = contentType;
      return this;
    }

    @Override
    public String toString() {
      return "File: " + mFile.getName() + " size:" + mFile.length();
    }
  }

  /**
   * Implementation for String entity
   */
  public static class StringEntity extends HttpEntity 
  {
    /**
     * Set only by the String constructor. A StringEntity built from a stream returns null from
     * toString and exposes its data through getContent.
     */
    private String mString;
    public StringEntity(String data){
      mString = data;
    }
    
    public StringEntity(InputStream stream){
      super(stream);
    }
    
    public String toString(){
      return mString;
    }
  }

  public static class MultipartEntity extends HttpEntity {

    /**
     * Written between parts and in the Content-type header; it must not occur inside any part's
     * data for the body to be split correctly.
     */
    public final String boundary;
    /**
     * Parts are written in the order they were added.
     */
    private List<EntityListing> entities;

    public MultipartEntity(String boundary) {
      this.boundary = boundary;
      this.entities = new ArrayList<EntityListing>();
    }

    public MultipartEntity addFormField(String name, String value) {
      entities.add(new EntityListing(name, new StringEntity(value)));
      return this;
    }

    public MultipartEntity addFile(String name, File value, String contentType) {
      entities.add(new EntityListing(name, new FileEntity(value).contentType(contentType)));
      return this;
    }

    public MultipartEntity addFile(String name, String fileName, byte[] value, String contentType) {
      entities.add(new EntityListing(name, new FileBytesEntity(value).contentType(contentType).fileName(fileName)));
      return this;
    }

    public MultipartEntity addStream(String name, String fileName, InputStream value, String contentType) {
      entities.add(new EntityListing(name, new InputStreamEntity(value).contentType(contentType).fileName(fileName)));
      return this;
    }

    /**
     * Gives one line per part from each part's toString, for display rather than for sending.
     */
    @Override
    public String toString() {
      String r = "";
      for (EntityListing entity : entities) {
        r += entity.entity.toString();
        r += "\n";
      }
      return r;
    }

    public final static class EntityListing {
      public final String name;
      public final HttpEntity entity;

      public EntityListing(String name, HttpEntity entity) {
        this.name = name;
        this.entity = entity;
      }
    }
  }

  /**
   * Let us add json adapters
   */
  public static class TypeAdapter
  {
    /**
     * Read by the list overload of getContentsAsJson, which registers mDeserializer for mType on a
     * GsonBuilder.
     */
    Class mType;
    JsonDeserializer mDeserializer;
    public TypeAdapter(Class type, JsonDeserializer deserializer){
      mType = type;
      mDeserializer = deserializer;
    }
  }

  /**
   * Tag for the non-2xx log line in getContentsAsString.
   */
  private static final String LOG_TAG = "HttpTask";
}
