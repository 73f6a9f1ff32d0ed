/*
 * Sends HTTP requests and returns each reply body as a string. Relative paths are joined onto the
 * base address in url, while values starting with "http" are used as given; sendPostForMultipart
 * always prefixes it. Form POST, DELETE and the file PUT share one static OkHttp client with
 * 30-second timeouts. GET builds its own client with 60-second timeouts and moves parameters into
 * the query string through maptoUrl. The multipart upload writes its body by hand over
 * HttpURLConnection. Most methods log a failure and return null instead of throwing.
 */
package com.drarolia.burn.tool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

public class HttpHelper {
	/**
	 * Shared by sendPost, uploadFile and sendDelete; connect, write and read each time out after
	 * 30 seconds.
	 */
	private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.build();
	/**
	 * Base prefix joined by plain string concatenation to every relative path.
	 */
	private static String url = "http://api.example/";
	private static HttpHelper http;
	private HttpHelper() {
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static HttpHelper getInstance(){
    	if (http==null){
    		http=new HttpHelper();
    	}
    	return http;
    }
	public String sendPost(String uri, Map<String, Object> data) {
		// The prefix check also passes https addresses unchanged; api/wallet/create becomes the
		// base text followed directly by api/wallet/create.
		if(!uri.startsWith("http")){
			uri = url  + uri;
		}
		try {
			FormBody.Builder b = new FormBody.Builder();
			Map<String, Object> parameters = data;
			if (parameters == null) {
				parameters = new HashMap<String, Object>();
			}
			for (Entry<String, Object> entry : parameters.entrySet()) {
				// Null values and values whose text is empty are left out of the form body.
				if (entry.getValue() == null || StringUtils.isEmpty(entry.getValue().toString())) {
					continue;
				}
				b.add(entry.getKey(), entry.getValue().toString());
			}
			System.out.println("请求url:  " + uri);
			FormBody body = b.build(); 
			Request request = new Request.Builder().url(uri).post(body).build();
			Response response = okHttpClient.newCall(request).execute();
			// The body is returned whatever the HTTP status; any exception, including a network
			// failure, yields null.
			return response.body() == null ? null : response.body().string();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String sendGet(String uri, Map<String, Object> data) {
		if(!uri.startsWith("http")){
			uri = url  + uri;
		}
		try { 
			// A fresh client is built on every GET, with 60-second timeouts instead of the shared
			// client's 30.
			OkHttpClient http = new OkHttpClient.Builder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.build();
			FormBody.Builder b = new FormBody.Builder();
			Map<String, Object> parameters = data;
			if (parameters == null) {
				parameters = new HashMap<String, Object>();
			}
			for (Entry<String, Object> entry : parameters.entrySet()) {
				// Only null values are skipped, so an empty string still reaches the query as
				// key=.
				if (entry.getValue() == null) {
					continue;
				}
				b.add(entry.getKey(), entry.getValue().toString());
			}
			System.out.println("请求url:  " + uri);
			// Parameters reach the server only through the query string appended by maptoUrl.
			Request request = new Request.Builder().url(uri + maptoUrl(parameters)).get().header("Accept", "application/json").build();
			Response response = http.newCall(request).execute();
			return response.body() == null ? null : response.body().string();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String maptoUrl(Map<String, Object> map) throws IOException {
		if (map == null) {
			return "";
		}
		// Worked example: {a=1, b=x y} gives ?a=1&b=x+y, since URLEncoder turns a space into +;
		// keys are appended without encoding.
		StringBuilder sb = new StringBuilder("?");
		for (Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			sb.append(key);
			sb.append("=");
			sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
			sb.append("&");
		}
		// Cuts the last character: either the trailing & or, when nothing was appended, the lone
		// ?. An empty or all-null map therefore gives an empty string.
		return sb.substring(0, sb.length() - 1);
	}
	/**
	 * 上传文件
	 * @param targerURL 请求地址
	 * @param params 请求参数
	 * @param files file  文件流
	 */
	public String sendPostForMultipart(String targerURL, Map<String, Object> params, Map<String, InputStream> files) throws Exception {

		HttpURLConnection urlConnection = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		String result = "";
		try {
            // A random UUID boundary separates the parts and is declared in the Content-Type
            // header below.
            String boundary = UUID.randomUUID().toString();
            // The base address is always prefixed here, even if targerURL is already a full URL.
            URL url = new URL(HttpHelper.url + targerURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(60000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("connection", "keep-alive");
			urlConnection.setRequestProperty("User-Agent", "appclient1.0");
			urlConnection.setRequestProperty("Charsert", "UTF-8");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
			// 遍历构建请求参数
			out = new DataOutputStream(urlConnection.getOutputStream());
			if (params != null) {
				StringBuilder strParams = new StringBuilder();
				for (Entry<String, Object> param : params.entrySet()) {
					if (param == null) {
						continue;
					}
					strParams.append("--");
					strParams.append(boundary);
					strParams.append("\r\n");
					strParams.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n");
					strParams.append("Content-Type: text/plain; charset=UTF-8\r\n");
					strParams.append("Content-Transfer-Encoding: 8bit\r\n");
					strParams.append("\r\n");
					// A null value is appended as the text null, and the collected part text is
					// encoded with the platform default charset by getBytes().
					strParams.append(param.getValue());
					strParams.append("\r\n");
				}
				out.write(strParams.toString().getBytes());
			}

			// 遍历构建文件请求参数
			if (files != null) {
				for (Entry<String, InputStream> file : files.entrySet()) {

					if (file == null) {
						continue;
					}
					StringBuilder strFiles = new StringBuilder();
					strFiles.append("--");
					strFiles.append(boundary);
					strFiles.append("\r\n");
					// Every file part uses the form name avatar, with the map key plus .png as the
					// file name.
					strFiles.append("Content-Disposition: form-data; name=\"avatar\"; filename=\"" + file.getKey() + ".png\"\r\n");
					strFiles.append("Content-Type: application/octet-stream; charset=UTF-8\r\n");
					strFiles.append("\r\n");
					out.write(strFiles.toString().getBytes());

					InputStream is = file.getValue();
					byte[] buffer = new byte[5 * 1024];
					int len = 0;
					try {
						// Copies the stream in 5 KiB chunks; a null stream yields an empty part.
						// The stream is closed in finally whether copying succeeds or fails.
						while (is != null && (len = is.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.writeBytes("\r\n");
					} catch (Exception e) {
						throw e;
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			}
			// The boundary followed by -- ends the multipart body.
			out.writeBytes("--" + boundary + "--\r\n");
			out.flush();

			in = new DataInputStream(urlConnection.getInputStream());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// The whole reply is buffered before the status is read. getInputStream already throws
			// an IOException for statuses of 400 and above, so the check below covers other
			// non-200 codes such as 201.
			while ((len = in.read(buf, 0, 1024)) > 0) {
				reply.write(buf, 0, len);
			}
			int responseCode = urlConnection.getResponseCode();

			if (reply.size() > 0) {
				result = new String(reply.toByteArray(), "UTF-8");
			}

			// A non-200 status throws even when a body was read and decoded.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("response code is not 200. responseCode = " + responseCode);
			}
		} catch (SocketTimeoutException e) {
		} finally {
			// Streams are closed and the connection dropped on every path, including thrown
			// exceptions.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// A socket timeout is caught and ignored above, so the caller then receives the initial
		// empty string.
		return result;
	}

	/**
	 * 上传文件
	 */
	public String uploadFile(String uri, File file) {
		if(!uri.startsWith("http")){
			uri = url  + uri;
		}
		try { 
			MultipartBody.Builder b = new MultipartBody.Builder();
			// A missing file becomes a FileNotFoundException, which the catch below turns into
			// null.
			if(!file.exists()){
				throw new FileNotFoundException();
			}
			RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
			RequestBody requestBody = b
					.setType(MultipartBody.FORM)
					.addFormDataPart("file", file.getName(), body)
					.build(); 
			// The multipart form, holding one part named file, is sent with PUT rather than POST.
			Request request = new Request.Builder().url(uri).put(requestBody).build();
			Response response = okHttpClient.newCall(request).execute();
			// A null body would throw here and also end in null.
			return response.body().string();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same form encoding as sendPost but sent as DELETE; although it declares Exception, every
	 * exception is caught and returned as null.
	 */
	public String sendDelete(String uri, Map<String, Object> data) throws Exception {
		if(!uri.startsWith("http")){
			uri = url + uri;
		}
		try {
			FormBody.Builder b = new FormBody.Builder();
			Map<String, Object> parameters = data;
			if (parameters == null) {
				parameters = new HashMap<String, Object>();
			}
			for (Entry<String, Object> entry : parameters.entrySet()) {
				if (entry.getValue() == null || StringUtils.isEmpty(entry.getValue().toString())) {
					continue;
				}
				b.add(entry.getKey(), entry.getValue().toString());
			}
			System.out.println("请求url:  " + uri);
			FormBody body = b.build(); 
			Request request = new Request.Builder().url(uri).delete(body).build();
			Response response = okHttpClient.newCall(request).execute();
			return response.body() == null ? null : response.body().string();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
 
}
