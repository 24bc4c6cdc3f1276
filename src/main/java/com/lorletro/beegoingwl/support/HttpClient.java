/*
 * Blocking HTTP helpers for paths under AppConfig.apiBaseUrl; because they block, callers run them
 * off the UI thread, as MainActivity does with an AsyncTask. postRequest sends a form body
 * data=<data>, with the timestamp, token, userId and a hash signature in headers. uploadFile sends
 * one file as a multipart field named img, with userId and idCardNbr headers. Both decode a 200
 * response as UTF-8 through readStream and return "error" for any other status; on an exception
 * postRequest returns "error" and uploadFile returns null.
 */
package com.lorletro.beegoingwl.support;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class HttpClient
{
    /**
     * Collects the whole stream in memory with a 1 KB buffer. A null stream or any exception
     * during reading yields "", so a partly read body never comes back as partial text.
     */
    private static String readStream(InputStream is, String charset)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        String result = "";
        try
        {
            if (is != null)
            {
                while ((len = is.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, len);
                }
                result = new String(bos.toByteArray(), charset);
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public static String postRequest(String url, String data)
    {
        // This stays "error" unless a 200 response is read, covering bad URLs, timeouts, I/O
        // failures and other status codes.
        String result = "error";
        OutputStream os = null;

        // The same millisecond value goes into the timespan header and the signature input, so the
        // two always agree.
        long curTime = System.currentTimeMillis();
        // The signature is Validator.hash over time + token + userId + data joined with no
        // separators; for example, time 1000, token T, an empty userId and empty data hash the
        // text "1000T".
        String signValue = Validator.hash(String.valueOf(curTime) + AppConfig.token
                + AppConfig.userId + data);
        try
        {
            HttpURLConnection httpURLConnection;
            URL httpUrl = new URL(AppConfig.apiBaseUrl + url);
            // data is appended as is, so a caller passing text with &, = or + must URL-encode it
            // first to match the form-urlencoded content type.
            String params = "data=" + data;
            byte[] bytes = params.getBytes("utf-8");
            httpURLConnection = (HttpURLConnection)httpUrl.openConnection();
            // Connect and read each time out after 3 seconds; a timeout is an IOException and
            // gives "error".
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // Content-Length is the UTF-8 byte count of the body, not its character count.
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            httpURLConnection.setRequestProperty("timespan", String.valueOf(curTime));
            httpURLConnection.setRequestProperty("token", AppConfig.token);
            httpURLConnection.setRequestProperty("userId", AppConfig.userId);
            httpURLConnection.setRequestProperty("signature", signValue);
            os = httpURLConnection.getOutputStream();
            os.write(bytes);
            os.flush();
            // The body stream is closed before reading the response so the request is complete;
            // the close in finally covers the case where writing throws first.
            os.close();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                result = readStream(httpURLConnection.getInputStream(), "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the response text on 200, "error" on other statuses, and null if an exception stops
     * the upload.
     */
    public static String uploadFile(String url, String idCardNbr, File file)
    {
        String requestUrl = AppConfig.apiBaseUrl + url;
        // A random UUID boundary is very unlikely to occur inside the file bytes, which would
        // otherwise split the part.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";
        String CHARSET = "utf-8";
        DataOutputStream outputStream = null;
        try
        {
            URL uri = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            conn.setReadTimeout(3000); // set read timeout
            conn.setConnectTimeout(3000); // set connection timeout
            conn.setDoInput(true); // allow input
            conn.setDoOutput(true); // allow output
            conn.setUseCaches(false); // don't use a cached copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("userId", AppConfig.userId);
            conn.setRequestProperty("idCardNbr", idCardNbr);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type",CONTENT_TYPE + ";" + "boundary=" + BOUNDARY);
            outputStream= new DataOutputStream(conn.getOutputStream());
            StringBuffer beginSb = new StringBuffer();
            beginSb.append(PREFIX + BOUNDARY);
            beginSb.append(LINE_END);
            // The part is named img and carries the file's own name; these header lines are
            // encoded with the platform default charset by getBytes().
            beginSb.append("Content-Disposition: form-data; name=\"img\"; "
                    + "filename=\"" + file.getName() + "\"" + LINE_END);
            beginSb.append("Content-Type: application/octet-stream; " + "charset=" + CHARSET
                    + LINE_END);
            beginSb.append(LINE_END);
            outputStream.write(beginSb.toString().getBytes());
            InputStream is = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            int len = 0;
            try
            {
                while((len=is.read(bytes))!=-1)
                {
                    outputStream.write(bytes, 0, len);
                }
            }
            finally
            {
                is.close();
            }
            // The CRLF ends the file data, and "--boundary--" followed by CRLF closes the
            // multipart body.
            outputStream.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            outputStream.write(end_data);
            outputStream.flush();
            outputStream.close();
            int responseCode = conn.getResponseCode();
            String result = "error";
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                result = readStream(conn.getInputStream(), "UTF-8");
            }
            return result;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when an exception was caught above; the success and non-200 paths return
        // from inside the try block.
        return null;
    }
}
