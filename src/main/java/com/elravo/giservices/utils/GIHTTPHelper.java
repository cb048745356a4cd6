/*
 * Runs one HTTP request per instance and reports the body to a GSHTTPListener, optionally passed
 * through GSUtils.Decode first. MakeRequest either hands the helper to GSHTTPBatching or opens its
 * own connection on a GSAsync task. SetPostData must be called before MakeRequest to turn the
 * request into a POST.
 */
package com.jalnolix.gsservices.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class GSHTTPHelper
{
	private String url;
	private String postData;
	private boolean decodeResponse = false;
	private GSHTTPListener listener = null;

	public GSHTTPHelper(final String u)
	{
		url = u;
		postData = null;
	}

	public void Failed(String error)
	{
		listener.OnError(error);
	}

	public String GetURL()
	{
		return url;
	}

	public void MakeRequest(boolean decode, GSHTTPListener l)
	{
		// These are stored before batching because a batched request is finished later through
		// Success or Failed, which read these fields.
		decodeResponse = decode;
		listener = l;

		if (GSHTTPBatching.TryToBatch(this))
		{
			GSLogger.d("Request will be batched: " + url);
		}
		else
		{
			new GSAsync(new Runnable()
			{
				HttpURLConnection connection;
				@Override
				public void run()
				{
					try
					{
						URL u = new URL(url);
						connection = (HttpURLConnection) u.openConnection();
						try
						{
							byte[] outputBytes;
							// Without post data, the connection keeps HttpURLConnection's default
							// GET method.
							if (postData != null)
							{
								outputBytes = postData.getBytes(Charset.forName("UTF-8"));
								connection.setRequestMethod("POST");
								connection.setDoInput(true);
								connection.setDoOutput(true);
								// The fixed length is the UTF-8 byte count, and it is set before
								// the output stream is opened.
								connection.setFixedLengthStreamingMode(outputBytes.length);
								OutputStream os = connection.getOutputStream();
								os.write(outputBytes);
							}

							connection.connect();

							int statusCode = connection.getResponseCode();

							// Only 200 counts as success. Any other code, even another 2xx, logs
							// all response headers and reports an error with the code.
							if (statusCode != HttpURLConnection.HTTP_OK)
							{
								Map < String, List<String>> map = connection.getHeaderFields();
								GSLogger.d("Printing Response Header...\n");

								for (Map.Entry < String, List<String>> entry : map.entrySet())
								{
									GSLogger.d(entry.getKey() + ": " + entry.getValue());
								}

								l.OnError("Non-ok http: " + statusCode);
								return;
							}

							InputStream inputStream = new BufferedInputStream(connection.getInputStream());
							String result = readStream(inputStream);

							Success(result);
						}
						finally
						{
							// The connection is released on success, on a non-200 code and on
							// exceptions alike.
							connection.disconnect();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						l.OnError(e.getMessage());
					}
				}
			});
		}
	}

	public GSHTTPHelper SetPostData(String data)
	{
		postData = data;
		return this;
	}
	public void Success(String result)
	{
		if( decodeResponse )
			listener.OnSuccess(GSUtils.Decode(result));
		else
			listener.OnSuccess(result);
	}

	/**
	 * Reads byte by byte until end of stream and converts with the platform default charset.
	 */
	private String readStream(InputStream is) throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int i = is.read();
		while (i != -1)
		{
			bo.write(i);
			i = is.read();
		}
		return bo.toString();
	}
}
