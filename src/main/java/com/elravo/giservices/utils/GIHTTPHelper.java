/*
 * Runs one HTTP request per instance and reports the body to a GIHTTPListener, optionally passed
 * through GIUtils.Decode first. MakeRequest opens its own connection on a GIAsync
 * task. SetPostData must be called before MakeRequest to turn the
 * request into a POST.
 */
package com.elravo.giservices.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class GIHTTPHelper
{
	private String url;
	private String postData;
	private boolean decodeResponse = false;
	private GIHTTPListener listener = null;

	public GIHTTPHelper(final String u)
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

	public void MakeRequest(boolean decode, GIHTTPListener l)
	{
		// Stored first because the request is finished later through Success or Failed, which read
		// these fields.
		decodeResponse = decode;
		listener = l;

		{
			new GIAsync(new Runnable()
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
								GILogger.d("Printing Response Header...\n");

								for (Map.Entry < String, List<String>> entry : map.entrySet())
								{
									GILogger.d(entry.getKey() + ": " + entry.getValue());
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

	public GIHTTPHelper SetPostData(String data)
	{
		postData = data;
		return this;
	}
	public void Success(String result)
	{
		if( decodeResponse )
			listener.OnSuccess(GIUtils.Decode(result));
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
