/*
 * Sends JSON requests over HttpURLConnection and hands the parsed response to a caller-supplied
 * reader, with basic auth, optional gzip in both directions, optional trust in a single
 * certificate, and retries on network errors. get and post(RequestWriter) share request().
 * request() opens a fresh connection for each attempt, applies setupConnection and the common
 * headers, streams the body from a RequestWriter, and feeds the response or error stream to a
 * ResponseReader. post(byte[]) and multiImageUploadPost send prebuilt bodies and have their own,
 * narrower retry rules. Settings are chained through setters and read on each attempt, and
 * cancel() cooperates with request() through the cancelled flag, currentConnection and a
 * wait/notify on this client.
 */
package com.telnonex.actrack;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.telnonex.support.Logger;
import com.telnonex.support.LoggingInputStream;
import com.telnonex.support.LoggingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * cancelled and currentConnection are single fields, so cancel() only tracks the latest request()
 * call on an instance.
 */
public class JSONServiceClient {

	private final static Logger	log	= Logger.getLogger(JSONServiceClient.class);

	/**
	 * Supplies extra headers and the JSON body for request(). getHeaders may return null, and each
	 * value in a header's list is added as its own header line. write is only called for POST, and
	 * it is called twice per attempt when content length is enabled, so it must produce the same
	 * output each time.
	 */
	public static interface RequestWriter {
		public Map<String, List<String>> getHeaders();

		public void write(JsonWriter writer) throws IOException, InterruptedException;
	}

	/**
	 * read gets the response stream, already un-gzipped when the server labels it so. When
	 * fetching the status or opening the body fails, onError receives the status code first and
	 * read then parses the error body instead.
	 */
	public static interface ResponseReader<T> {
		public T read(JsonReader reader) throws IOException, InterruptedException;
		
		public void onError(int responseCode);
	}

	/**
	 * Only hostname checking depends on this flag; certificate trust still comes from
	 * customSSLContext or the platform defaults.
	 */
	private boolean	allowInvalidCert	= false;
	/**
	 * Both timeouts are in milliseconds, and 0, the default, leaves HttpURLConnection waiting
	 * without limit.
	 */
	private int		connectTimeout		= 0;
	private int		readTimeout			= 0;
	/**
	 * Pause in milliseconds between attempts, used by retryDelay().
	 */
	private long	retryDelay			= 1000;
	private SSLContext customSSLContext = null;
	private boolean enableSetLength = false;
	private boolean enableAcceptAllHostnames = false;
	/**
	 * request() rethrows once a failure happens with failureCount above this, so the default of 5
	 * allows seven attempts in all.
	 */
	private int maxRetries = 5;
	/**
	 * Set by cancel() from another thread and checked between the steps of request().
	 */
	private boolean cancelled = false;
	
	/**
	 * Holds the last connection opened by request() so cancel() can disconnect it; it is not
	 * cleared when the request ends.
	 */
	private HttpURLConnection currentConnection = null;


	private final String		authorization;
	private boolean	sendGzip;
	private boolean	receiveGzip;

	/**
	 * No Authorization header is sent, and gzip is on in both directions.
	 */
	public JSONServiceClient() {
		authorization = null;
		sendGzip = true;
		receiveGzip = true;
	}

	public JSONServiceClient(String username, String password) throws IOException {
		// NO_WRAP keeps the encoded credentials on one line, since a line break would split the
		// header value. getBytes with a charset name is why the constructor declares IOException.
		authorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		sendGzip = true;
		receiveGzip = true;
	}

	/**
	 * Runs one logical request as a loop of attempts, where failureCount counts earlier failed
	 * attempts. The network errors caught below disconnect, sleep for retryDelay and try again,
	 * until cancelled is set or failureCount exceeds maxRetries; then the exception is rethrown.
	 * Every pass, retries included, ends in the outer finally, which closes the stream,
	 * disconnects and wakes a waiting cancel().
	 */
	private <T> T request(final URL url, final RequestWriter requestWriter, final ResponseReader<T> responseReader, final boolean post)
			throws IOException, InterruptedException {
		InputStream in = null;
		HttpURLConnection connection = null;
		// Cleared here, so a cancel() made before this call has no effect on it.
		cancelled = false;
		
		int failureCount = 0;
		long connectAttemptTime;
		
		for (;; failureCount++) {
			try {
				if (cancelled)
					throw new InterruptedException("Request Cancelled");
				
				if (url == null) {
					log.error("no url");
				}
				// A fresh connection is opened for every attempt, and currentConnection follows it
				// so cancel() reaches the one in use.
				connection = (HttpURLConnection) url.openConnection();
				currentConnection = connection;
						
				// On retries the server is asked to close the socket instead of reusing it. With
				// maxRetries 5 this covers failureCount 1 to 5, and the last attempt, at 6, goes
				// out without it.
				if(failureCount > 0 && failureCount <= maxRetries)	//close the connection on failed attempts
					connection.setRequestProperty("Connection", "close");

				setupConnection(connection, post);
				// Chunked mode lets the body stream without a known length, and 0 picks the
				// default chunk size; otherwise a fixed length is set further down.
				if (post && !enableSetLength) {
					connection.setChunkedStreamingMode(0);
				}
				connection.addRequestProperty("Content-Type", "application/json");
				if (authorization != null) {
					connection.addRequestProperty("Authorization", authorization);
				}
				if (receiveGzip) {
					connection.addRequestProperty("Accept-Encoding", "gzip");
				}
				if (sendGzip) {
					// This header only labels the body; the compression itself comes from wrapping
					// the output stream below.
					connection.addRequestProperty("Content-Encoding", "gzip");
				}
				final Map<String, List<String>> headers = requestWriter.getHeaders();
				if (headers != null) {
					log.debug("headers=" + headers);
					for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
						for (String value : entry.getValue()) {
							connection.addRequestProperty(entry.getKey(), value);
						}
					}
				}

				if (post) {
					OutputStream out = null;
					long connectTime = System.currentTimeMillis();
					try {
						// The body is serialized twice. The first pass writes into memory,
						// compressed the same way as the real body, to count its bytes; the second
						// writes to the connection. In fixed-length mode a body of any other size
						// fails, so requestWriter must write identical JSON both times.
						if(enableSetLength){	//write the body once to a buffer to learn its length
							ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
							out = new BufferedOutputStream(bytesOut);
							if (sendGzip) {
								out = new GZIPOutputStream(out);
							}
							final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
							JsonWriter jsonWriter = new JsonWriter(writer);
							requestWriter.write(jsonWriter);
							writer.flush();
							// Closing the writer finishes the gzip trailer and flushes the buffer,
							// so toByteArray sees the full compressed length.
							writer.close();
							byte[] jsonArray = bytesOut.toByteArray();
							log.debug("Content-Length=%d", jsonArray.length);
							connection.addRequestProperty("Content-Length", String.valueOf(jsonArray.length));
							connection.setFixedLengthStreamingMode(jsonArray.length);
							// Cleared so the finally block does not close the already closed
							// buffer stream again if opening the connection stream fails.
							out = null;
						}
						connectTime = System.currentTimeMillis();
						// getOutputStream is where HttpURLConnection actually connects, which is
						// why connect errors are caught around this block.
						out = connection.getOutputStream();
						log.info("connect time=%d", System.currentTimeMillis() - connectTime);
						if (sendGzip) {
							log.info("sending gzip");
							out = new GZIPOutputStream(out);
						}
						// The logging stream wraps the gzip stream, so it sees the JSON before
						// compression.
						log.info("request,out:" + (out = new LoggingOutputStream(out, 1024)));
						JsonWriter writer2 = new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(out), "UTF-8"));
						requestWriter.write(writer2);
						// flush pushes the buffered JSON down the chain; out itself is closed in
						// the finally below.
						writer2.flush();	
						
					} catch (SocketTimeoutException ex) {
						//give up after a set number of retries
						log.error("SocketTimeoutException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectTime, ex.getMessage());
						// failureCount counts the failures before this one, so with maxRetries 5
						// the exception is rethrown on the seventh failure.
						if (cancelled || failureCount > maxRetries)
							throw ex;		
							
						try {
							connection.disconnect();	//do not leave bad connections open
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						retryDelay();
						// continue still runs the outer finally, which disconnects again and
						// notifies, before the for loop increments failureCount.
						continue;
					} catch (SSLException ex) {
						log.error("SSLException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectTime, ex.getMessage());
						if (cancelled || failureCount > maxRetries)
							throw ex;	

						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						retryDelay();
						continue;				
					} catch (UnknownHostException ex) {
						log.error("UnknownHostException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectTime, ex.getMessage());
						if (cancelled || failureCount > maxRetries)
							throw ex;		
							
						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						retryDelay();
						continue;	
					} catch (ConnectException ex) {						
						log.error("ConnectException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectTime, ex.getMessage());
						if (cancelled || failureCount > maxRetries)
							throw ex;	
							
						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						retryDelay();
						continue;
					} finally {
						if (out != null) {
							if(out instanceof LoggingOutputStream)
								log.info(((LoggingOutputStream) out).getLog("POST " + url.toString().replace("%", "%%") + " out[%d]:"));
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// A cancel() made during the upload ends the call here instead of waiting for the
				// response.
				if (cancelled) {
					throw new InterruptedException("Request Cancelled");
				}

				connectAttemptTime = System.currentTimeMillis();
				try	{
					// The status value is discarded; the call only forces the exchange, connecting
					// first for GET, so its network errors can be sorted into retry or fail.
					connection.getResponseCode();
				} catch (ConnectException ex) {						
					log.error("ConnectException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectAttemptTime, ex.getMessage());
					if (cancelled || failureCount > maxRetries)
						throw ex;	
						
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					retryDelay();
					continue;						
				} catch (UnknownHostException ex) {
					log.error("UnknownHostException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectAttemptTime, ex.getMessage());
					if (cancelled || failureCount > maxRetries)
						throw ex;		
						
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					retryDelay();
					continue;	
				} catch (SSLException ex) {
					log.error("SSLException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectAttemptTime, ex.getMessage());
					if (cancelled || failureCount > maxRetries)
						throw ex;	

					if (connection != null)
						connection.disconnect();

					retryDelay();
					continue;										
				} catch (SocketTimeoutException ex) {
					log.error("SocketTimeoutException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectAttemptTime, ex.getMessage());
					if (cancelled || failureCount > maxRetries)
						throw ex;
												
					if (connection != null)
						connection.disconnect();

					retryDelay();
					continue;
				} catch (EOFException ex) {
					log.error("EOFException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectAttemptTime, ex.getMessage());
					if (cancelled || failureCount > maxRetries)
						throw ex;
						
					if (connection != null)
						connection.disconnect();
						
					retryDelay();
					continue;
				} catch (IOException ex) {						
					responseReader.onError(connection.getResponseCode());
					in = new BufferedInputStream(connection.getErrorStream());	//store error stream and pass it to the reader
				}
				
				
			
			if (cancelled)
				throw new InterruptedException("Request Cancelled");

			log.info("connect time=%d", System.currentTimeMillis() - connectAttemptTime);
			// getInputStream throws for error statuses such as 4xx and 5xx, so in that case the
			// error stream is read after onError.
			if(in == null){
				try {
					in = new BufferedInputStream(connection.getInputStream());
				} catch (IOException ex) { 
					responseReader.onError(connection.getResponseCode());
					in = new BufferedInputStream(connection.getErrorStream());
				}
			}
			log.info("content-encoding=" + connection.getContentEncoding());
			// The response is only decompressed when the server's Content-Encoding says gzip.
			if ("gzip".equals(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);					
			}
			// The logging stream wraps outermost, so it records decompressed text.
			log.info("request,in:" + (in = new LoggingInputStream(in, 1024)));
			return responseReader.read(new JsonReader(new InputStreamReader(in, "UTF-8")));
			} finally {
				if (in != null) {
					if (in instanceof LoggingInputStream)
						log.info(((LoggingInputStream) in).getLog((post ? "POST " : "GET ") + url.toString().replace("%", "%%") + " in[%d]:"));
					try {
						in.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				if (connection != null)
					connection.disconnect();
				
				// Wakes a cancel() blocked in wait(5000), letting it return as soon as this
				// attempt has shut down.
				synchronized (this) {
					notify();
				}
			}
		} 
	}

	/**
	 * Sends a multipart body, building the entity again on each attempt. It retries by recursion
	 * only when reading the status ends in EOFException, with no delay between tries. failureCnt
	 * plays the role of failureCount in request(): once it passes maxRetries the EOF is not
	 * retried, and the code goes on to open the response stream. It neither checks cancelled nor
	 * sets currentConnection.
	 */
	private <T> T multiImageUploadPost(final URL url, MultipartEntityBuilder multipartBuilder, final ResponseReader<T> responseReader, int failureCnt)
			throws IOException, InterruptedException {
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection connection = null;
		long connectAttemptTime;
		HttpEntity entity = multipartBuilder.build();

		try {
			connection = (HttpURLConnection) url.openConnection();
			if(failureCnt > 0 && failureCnt <= maxRetries)	//close the connection on failed attempts
				connection.setRequestProperty("Connection", "close");
				
			setupConnection(connection, true);
			connection.setUseCaches(false);
			// The entity reports its size up front, so the body streams with a fixed length
			// instead of being chunked.
			connection.setFixedLengthStreamingMode((int) entity.getContentLength());
			// The entity's own Content-Type carries the multipart boundary. No Content-Encoding is
			// added, and the body goes out as built whatever sendGzip says.
			connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
			if (authorization != null) {
				connection.addRequestProperty("Authorization", authorization);
			}
			if (receiveGzip) {
				connection.addRequestProperty("Accept-Encoding", "gzip");
			}

			try {
				out = connection.getOutputStream();
				entity.writeTo(out);
			} finally {
				if (out != null)
					out.close();
			}

			connectAttemptTime = System.currentTimeMillis();
			try {				
				connection.getResponseCode();
			} catch (IOException ex) {
				
				if(ex instanceof EOFException){
					log.error("EOFException, # of failures: %d, time=%d, ex=%s", failureCnt + 1, System.currentTimeMillis() - connectAttemptTime, ex.getMessage());
					if(failureCnt <= maxRetries) {
						if (connection != null)
							connection.disconnect();
							
						// The nested call opens its own connection, and this frame's finally still
						// runs after it returns.
						return multiImageUploadPost(url, multipartBuilder, responseReader, failureCnt+ 1);
					}						
				} else {
					// Any failure other than EOF is passed to onError with the status code, and
					// the error body is read instead.
					log.error("IOException error uploading image");	
			
					responseReader.onError(connection.getResponseCode());
					in = new BufferedInputStream(connection.getErrorStream());
				}
			}
		
			if(in == null){
				try {
					in = new BufferedInputStream(connection.getInputStream());
				} catch (IOException ex) {	
					log.error("IOException in image upload response");
					responseReader.onError(connection.getResponseCode());
					in = new BufferedInputStream(connection.getErrorStream());
				}
			}

			log.info("content-encoding=" + connection.getContentEncoding());
			if ("gzip".equals(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
				
			}
			log.info("request,in:" + (in = new LoggingInputStream(in, 1024)));
			return responseReader.read(new JsonReader(new InputStreamReader(in, "UTF-8")));
		} finally {
			if (in != null)
				in.close();
			if (connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * Posts a ready-made byte body with the given content type, compressing it first when sendGzip
	 * is set. Only an EOFException while reading the status is retried, after retryDelay and while
	 * failureCount is at most maxRetries; past that the code falls through and tries the response
	 * stream. Unlike request(), a network error while writing is thrown at once.
	 */
	public <T>T post(final URL url, final byte[] content, final String contentType, final ResponseReader<T> responseReader) throws IOException, InterruptedException{
		InputStream in = null;
		HttpURLConnection connection = null;
		int failureCount = 0;
		
		try {
			while(true){
				connection = (HttpURLConnection) url.openConnection();
						
				if(failureCount > 0 && failureCount <= maxRetries)		//close connection on failed attempts
					connection.setRequestProperty("Connection", "close");

				setupConnection(connection, true);
				if (!enableSetLength) {
					connection.setChunkedStreamingMode(0);
				}
				connection.addRequestProperty("Content-Type", contentType);
				// Only the header is added here; no fixed-length mode is set for this path.
				if (enableSetLength) {	//set length of content
					if(content != null)
						connection.addRequestProperty("Content-Length", String.valueOf(content.length));							
				}					
				if (authorization != null) {
					connection.addRequestProperty("Authorization", authorization);
				}
				if (receiveGzip) {
					connection.addRequestProperty("Accept-Encoding", "gzip");
				}
				if (sendGzip) {
					connection.addRequestProperty("Content-Encoding", "gzip");
				}
				
				OutputStream out = null;
				try {
					out = connection.getOutputStream();
					if (sendGzip) {
						log.info("sending gzip");
						out = new GZIPOutputStream(out);
					}
					log.info("request,out:" + (out = new LoggingOutputStream(out, 1024)));
					out.write(content);
				} finally {
					if (out != null) {
						if (out instanceof LoggingOutputStream)
							log.info(((LoggingOutputStream) out).getLog("POST " + url.toString().replace("%", "%%") + " out[%d]:"));
						out.close();
					}
				}
				
				long connectionAttemptTime = System.currentTimeMillis();
				try	{
					connection.getResponseCode();
				} catch (EOFException ex) {
					log.error("EOFException, # of failures: %d, time=%d, ex=%s", failureCount + 1, System.currentTimeMillis() - connectionAttemptTime, ex.getMessage());
					if (failureCount <= maxRetries) {							
						if (connection != null)
							connection.disconnect();
							
						retryDelay();
						failureCount++;
						// This continue stays inside the outer try, so that finally does not run;
						// the old connection is disconnected explicitly just above.
						continue;
					}
				} catch (IOException ex) {						
					responseReader.onError(connection.getResponseCode());
					in = new BufferedInputStream(connection.getErrorStream());	//save error stream and pass to responseReader
				}
				
				if(in == null){
					try {
						in = new BufferedInputStream(connection.getInputStream());
					} catch (IOException ex) { 
						responseReader.onError(connection.getResponseCode());
						in = new BufferedInputStream(connection.getErrorStream());
					}
				}
				log.info("content-encoding=" + connection.getContentEncoding());
				if ("gzip".equals(connection.getContentEncoding())) {
					in = new GZIPInputStream(in);					
				}
				log.info("request,in:" + (in = new LoggingInputStream(in, 1024)));
				return responseReader.read(new JsonReader(new InputStreamReader(in, "UTF-8")));
			}
		}

		finally {
			if (in != null) {
				if (in instanceof LoggingInputStream)
					log.info(((LoggingInputStream) in).getLog("POST " + url.toString().replace("%", "%%") + " in[%d]:"));
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Applies the settings shared by every request path to a connection, before it connects. On
	 * HTTPS, either allowInvalidCert or enableAcceptAllHostnames turns off hostname checking, and
	 * a custom SSL context replaces the socket factory so that only its trust store applies.
	 */
	private void setupConnection(HttpURLConnection connection, boolean doOutput) {
		if(connection instanceof HttpsURLConnection){ 
			
			if (allowInvalidCert || enableAcceptAllHostnames) {
				((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifier());
			}
			
			if(customSSLContext != null){				
				((HttpsURLConnection) connection).setSSLSocketFactory(customSSLContext.getSocketFactory());
			}
		}
		//setup timeout
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		
		//allow input and data to be sent through request
		connection.setDoInput(true);
		connection.setDoOutput(doOutput);
	}
	


	/**
	 * Sleeps for retryDelay milliseconds; interrupting the calling thread raises
	 * InterruptedException and ends the retry loop.
	 */
	private void retryDelay() throws InterruptedException {
		Thread.sleep(retryDelay);
	}

	/**
	 * Starts the upload with no prior failures.
	 */
	public <T> T multiImageUploadPost(final URL url, MultipartEntityBuilder multipartBuilder, final ResponseReader<T> responseReader) throws IOException, InterruptedException  {
		return multiImageUploadPost(url, multipartBuilder, responseReader, 0);
	}
	
	/**
	 * Runs request() without a body: the RequestWriter's headers are still sent, but its write
	 * method is never called.
	 */
	public <T> T get(final URL url, final RequestWriter requestWriter, final ResponseReader<T> responseReader) throws IOException,
			InterruptedException {
		return request(url, requestWriter, responseReader, false);
	}

	public <T> T post(final URL url, final RequestWriter requestWriter, final ResponseReader<T> responseReader) throws IOException,
			InterruptedException {
		return request(url, requestWriter, responseReader, true);
	}

	/**
	 * Each setter returns this so settings can be chained, and the change applies from the next
	 * attempt of any request.
	 */
	public JSONServiceClient setAllowInvalidCert(final boolean allowInvalidCert) {
		this.allowInvalidCert = allowInvalidCert;
		return this;
	}

	public JSONServiceClient setConnectTimeout(final int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public JSONServiceClient setReadTimeout(final int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public JSONServiceClient setRetryDelay(final long retryDelay) {
		this.retryDelay = retryDelay;
		return this;
	}

	public JSONServiceClient setMaxRetries(final int maxRetries) {
		this.maxRetries = maxRetries;
		return this;
	}

	public JSONServiceClient setSendingGZip(boolean sendgzip) {
		this.sendGzip = sendgzip;
		return this;
	}

	public JSONServiceClient setReceiveingGZip(boolean receivegzip) {
		this.receiveGzip = receivegzip;
		return this;
	}		
	
	/**
	 * When true, request() buffers the whole body in memory to fix its length, and post(byte[])
	 * adds a Content-Length header.
	 */
	public JSONServiceClient setUseContentLength(boolean useLength) {
		this.enableSetLength = useLength;
		return this;
	}	
	
	public JSONServiceClient setAcceptAllHostnames(boolean enable) {
		this.enableAcceptAllHostnames = enable;
		return this;
	}
	
	/**
	 * Builds an SSLContext that trusts only the single X.509 certificate in cerBytes and is used
	 * for HTTPS connections from then on; null returns to the platform's default trust. Loading
	 * the key store with nulls creates it empty, which must happen before any entry is set.
	 */
	public JSONServiceClient setCustomCert(byte[] cerBytes) throws GeneralSecurityException, IOException{
		if(cerBytes == null){			
			customSSLContext = null;
			return this;
		}
		
		Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cerBytes));
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);
		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is offered, and a null random source
		// lets the provider choose its own.
		context.init(null, tmf.getTrustManagers(), null);
		customSSLContext = context;
		return this;
	}
	
	public SSLContext getCustomSSLContext(){
		return customSSLContext;
	}
	
	/**
	 * Stops a running request() from another thread: it sets cancelled, disconnects the current
	 * connection so blocked I/O fails, then waits up to 5000 ms for request()'s finally to notify.
	 * It does nothing if request() has never opened a connection, and it returns after the timeout
	 * if no notify arrives.
	 */
	public void cancel(){
		if (currentConnection != null) {
			cancelled = true;
			synchronized (this) {
				try {
					currentConnection.disconnect();
					wait(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			
		}
	}

}
