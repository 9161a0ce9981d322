/*
 * Serves files over HTTP from the app's bundled assets, falling back to files under the
 * application's cache directory. serve normalises the request path, then answers HEAD with headers
 * only and GET with the file body as an octet-stream attachment; any other method goes to
 * NanoHTTPD's default handling. Each request looks the name up in the assets first and only then
 * in the cache, where getCacheFile rejects paths that resolve outside the cache root and serve
 * answers those with 403.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AndroidHttpServer extends NanoHTTPD {

    private static final String TAG = "AndroidHttpServer";
    /**
     * Set only by the hostname constructor; every asset lookup in serve reads it through
     * getAssets.
     */
    private Context context = null;
    public AndroidHttpServer(int port){
        super(port);
        Log.d(TAG, String.valueOf(port));
    }
    public AndroidHttpServer(Context context ,String hostname_ip, int port){
        super(hostname_ip ,port);
        this.context = context;
        Log.d(TAG, hostname_ip + " - " + port);
    }
    @Override
    public Response serve(IHTTPSession session) {

        Response response = null;
        String uri = session.getUri();
        Method method = session.getMethod();
        Log.d(TAG, "uri :" + uri);

        // Prefixing a slash and then dropping the first character leaves fileName with one leading
        // slash: a request for /a.bin becomes //a.bin and fileName /a.bin, which the asset helpers
        // strip again and which is appended to the cache path as is. The root / is left alone and
        // gives an empty fileName.
        if (!uri.equals("/")){
            uri = "/" + uri;
        }

        String fileName = uri.substring(1, uri.length());

        if (Method.HEAD.equals(method)){

            // The body stays empty; only the headers added below describe the file.
            response = newFixedLengthResponse(Response.Status.OK,"application/octet-stream","");
            response.addHeader("Content-Disposition","attachment; filename="+fileName);
            String length = "";

            // Only a positive asset length picks the asset; a missing asset (-1) or an empty one
            // (0) falls through to the cache directory.
            if (getFileLenghtFromAssets(context ,fileName) > 0){
                length = String.valueOf(getFileLenghtFromAssets(context ,fileName));
            }else {
                File file  = getCacheFile(fileName);
                if (file == null) {
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "Forbidden");
                }
                length = String.valueOf(file.length());
            }
            response.addHeader("Content-Length",length);
        }else if (Method.GET.equals(method)){

            try {
                InputStream input = null;
                long length = 0;

                if (getFileLenghtFromAssets(context ,fileName) > 0){
                    input = getFileFromAssets(context ,fileName);
                    length = getFileLenghtFromAssets(context ,fileName);
                }else {
                    File file  = getCacheFile(fileName);
                    if (file == null) {
                        return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "Forbidden");
                    }
                    length = file.length();
                    // A cache path that passes the check but names no file makes this throw
                    // FileNotFoundException, which is answered with 404.
                    input = new FileInputStream(file);
                }

                response = newFixedLengthResponse(Response.Status.OK,"application/octet-stream", input,length);
                response.addHeader("Content-Disposition","attachment; filename="+fileName);
                response.addHeader("Content-Length",String.valueOf(length));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
            }
        }else {
            response = super.serve(session);
        }
        return response;
    }

    /**
     * Canonicalising both paths resolves .. segments and links, so a name like /../x ends outside
     * the base and yields null. The trailing separator added to the base keeps a sibling directory
     * whose name only starts with the cache directory's name from matching. Null is also returned
     * when canonicalisation throws.
     */
    private File getCacheFile(String fileName){
        try {
            File base = new File(SmartHomeApplication.CachePath).getCanonicalFile();
            File file = new File(SmartHomeApplication.CachePath + fileName).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (file.getPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private InputStream getFileFromAssets(Context context,String fileName){
        AssetManager assetManager = context.getAssets();
        InputStream input = null;
        try {
            // Drops the single leading slash that serve leaves on fileName; null is returned when
            // the asset cannot be opened.
            input = assetManager.open(fileName.substring(1));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }
    private int getFileLenghtFromAssets(Context context,String fileName){
        AssetManager assetManager = context.getAssets();
        InputStream input = null;
        int length = -1;
        try {
            // The root path gives an empty fileName, which names no asset.
            input = assetManager.open(fileName.startsWith("/") ? fileName.substring(1) : fileName);
            // available() is taken as the asset's size; -1 stays when the open fails, and an empty
            // stream gives 0.
            if (input.available() != 0){
                length = input.available();
            }else {
                length = 0;
            }
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }
}
