/*
 * Downloads the body of a URL as a UTF-8 string, with optional cancellation through a shared
 * Monitor. A caller constructs an HttpReader, calls readResponse, then reads getResult; readUrl
 * does these steps after adding version and device parameters. Before each read, readResponse
 * checks the monitor and the elapsed time, so cancellation and timeout take effect between reads.
 * Cancel, timeout, an empty body and I/O errors are all caught inside readResponse, which leaves
 * the result null.
 */
package com.qualaza.pronosoftconcours.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpReader
{
    private String urlStr;
    private Monitor monitor;
    private String result;
    private int timeout;

    /**
     * The limit is 45 seconds without a monitor and 4 minutes with one. The two-argument
     * constructor chooses between them by whether a monitor is passed.
     */
    public static final int NON_MONITORED_TIMEOUT = 45*1000;
    public static final int MONITORED_TIMEOUT = 4*60*1000;

    public HttpReader(String url, Monitor monitor)
    {
        this(url, monitor, monitor != null ? MONITORED_TIMEOUT : NON_MONITORED_TIMEOUT);
    }

    public HttpReader(String url, Monitor monitor, int timeout)
    {
        this.urlStr = url;
        this.monitor = monitor;
        this.timeout = timeout;
        this.result = null;
    }


    public void readResponse() throws Exception
    {

        long startTime;
        boolean endOfFile;
        boolean timeisOut;
        boolean cancelled;


        try
        {
            URL url = new URL(this.urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            // One value serves as the connect timeout, the per-read timeout and the overall limit
            // checked in the loop.
            urlConnection.setConnectTimeout(this.timeout);
            urlConnection.setReadTimeout(this.timeout);

            InputStream is = urlConnection.getInputStream();

            int totalRead = 0;

            startTime = System.currentTimeMillis();

            endOfFile = false;
            timeisOut = false;
            cancelled = false;

            byte buffer[] = new byte[5000];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(30000);

            do
            {
                cancelled = (this.monitor != null && this.monitor.isCancelled());
                if (cancelled)
                    throw new Exception("CANCELLED");

                // Elapsed time counts from after getInputStream returned, so the time spent
                // connecting is not part of this check.
                timeisOut = (System.currentTimeMillis() - startTime) > this.timeout;
                if (timeisOut)
                    throw new Exception("TIMEOUT");

                int nbRead = is.read(buffer);
                if (nbRead > 0)
                {
                    baos.write(buffer, 0, nbRead);
                    totalRead += nbRead;

                }
                else if ( nbRead == -1 )
                {
                    endOfFile = true;

                    // A zero-byte body throws "EMPTY". The catch below absorbs it, so result stays
                    // null.
                    if (totalRead <= 0)
                        throw new Exception("EMPTY");

                    byte[] bytes = baos.toByteArray();
                    // All buffered bytes are decoded together, so a multi-byte UTF-8 character
                    // split across two reads still decodes correctly.
                    result = new String(bytes, 0, totalRead, "UTF-8");


                }
                else
                {
                    Thread.sleep(100);
                }

            }
            while (!timeisOut && !endOfFile && !cancelled);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }


    public String getResult()
    {
        return this.result;
    }

    public static String readUrl(String urlStr, Monitor monitor, String version) throws Exception
    {

        String url;
        if(urlStr.indexOf("?") == -1){
            url = urlStr + "?version=" + version;
        }else {
            url = urlStr + "&version=" + version;
        }

        // Ajout du deviceId
        if(url.indexOf("deviceid") == -1 && url.indexOf("token=") == -1)
        {
            int deviceId = 42;
            if (deviceId > 0)
            {
                url += "&deviceid=" + deviceId;
            }
        }

        HttpReader reader = new HttpReader(url, monitor);
        reader.readResponse();
        return reader.getResult();
    }

}
