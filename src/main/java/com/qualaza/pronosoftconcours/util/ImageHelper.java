/*
 * Loads, caches, rescales, tints and rotates bitmaps, and maps drawable names to resource ids.
 * loadBitmap can read a copy kept in the app's files directory through loadBitmapFromCache,
 * download the URL when that fails, and save the download back as PNG. Both paths name the file
 * with getFileName, so reads and writes agree on one name per URL. getJPEG and getBytes re-encode
 * bitmaps as JPEG, drawModifiedImage multiplies a vertical gradient over an image, and
 * getPortraitBitmap turns a picked gallery photo upright from its EXIF tag. getDrawable adds a
 * screen-size prefix to a name and resolves it through getResId, whose static cache is shared by
 * every caller.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.qualaza.pronosoftconcours.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageHelper
{
    /**
     * Holds only names whose field was found. Names that fail are not stored, so they are looked
     * up again on each call.
     */
    private static Map<String, Integer> resIdCache = new HashMap<>();

    public static Bitmap loadBitmap(String url, Context context)
            throws Exception
    {
        // Always downloads: the cache is neither read nor written, and no expiration applies.
        return loadBitmap(url, context, false, false, true, -1);
    }

    /**
     * Returns null when the file is absent, when it is older than expiration milliseconds, or when
     * decoding fails. An expiration of -1 turns off the age check. Example: with expiration
     * 3600000 and a file modified two hours ago, the result is null.
     */
    public static Bitmap loadBitmapFromCache(String url, Context context, long expiration)
            throws Exception
    {
        Bitmap result = null;
        String name = getFileName(url);

        File dir = context.getFilesDir();
        File file = new File(dir, name);
        if (file.exists())
        {
            Date lastModDate = new Date(file.lastModified());
            Date now = new Date();
            if (expiration == -1 || (now.getTime() - lastModDate.getTime()) < expiration)
            {
                InputStream fis = null;
                try
                {
                    fis = context.openFileInput(name);
                    fis = new BufferedInputStream(fis);
                    result = BitmapFactory.decodeStream(fis);
                }
                finally
                {
                    if (fis != null)
                        fis.close();
                }
            }
        }

        return result;
    }
    /**
     * The cache is tried first only when loadFromCache is set. The network is used only if that
     * gave null and fetch is true, so a cache miss with fetch false returns null. The saved file
     * is the decoded bitmap re-encoded as PNG, not the downloaded bytes. Writing it also resets
     * the modification time that expiration is measured from.
     */
    public static Bitmap loadBitmap(String url, Context context,
                                    boolean loadFromCache, boolean saveToCache,
                                    boolean fetch, long expiration) throws Exception
    {
        Bitmap result = null;
        String name = getFileName(url);

        if (loadFromCache)
        {
            result = loadBitmapFromCache(url, context, expiration);
        }

        if (result == null && fetch)
        {
            URL newurl = new URL(url);
            InputStream is = null;
            try
            {
                is = newurl.openConnection().getInputStream();
                result = BitmapFactory.decodeStream(is);

                // Only a successfully decoded image is written, so a failed download or decode
                // leaves any earlier file in place.
                if (result != null && saveToCache)
                {
                    OutputStream fos = null;
                    try
                    {
                        fos = context.openFileOutput(name, Context.MODE_PRIVATE);
                        fos = new BufferedOutputStream(fos);
                        result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    finally
                    {
                        if (fos != null)
                            fos.close();
                    }
                }
            }
            finally
            {
                if (is != null)
                    is.close();
            }

        }

        return result;
    }

    /**
     * Scales the image so its longer side equals maxResolution, keeping the aspect ratio, then
     * round-trips it through JPEG at the given quality. Example: 4000x3000 with max 1000 gives
     * ratio 4 and 1000x750. Both branches need one side strictly longer than the other, so a
     * square 2000x2000 keeps its size.
     */
    public static Bitmap getJPEG(int maxResolution, int quality, Bitmap source) {
        double ratio = 1f, w, h;
        h = source.getHeight();
        w = source.getWidth();
        if(w>maxResolution && w>h){
            ratio = w/maxResolution;
        }else if(h>maxResolution && h>w){
            ratio = h/maxResolution;
        }

        // The int casts truncate, so 1000/3 becomes 333.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, (int) (w / ratio), (int) (h / ratio), false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] data = baos.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Quality 100 JPEG. JPEG has no alpha channel, so transparency is not kept in the bytes.
     */
    public static byte[] getBytes(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }


    private static String getFileName(String url)
    {
        return url.replaceAll("/", "").replaceAll("\\\\", "").replaceAll("http:", "");
    }
    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves the source unchanged. The source
     * is drawn first. A full-size rectangle painted with a top-to-bottom gradient, colorStart to
     * colorEnd, is then combined in MULTIPLY mode, so each row of pixels is tinted by the gradient
     * colour at that height.
     */
    public static Bitmap drawModifiedImage(Bitmap bitmap, int colorStart, int colorEnd){

        Bitmap b = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas( b );
        LinearGradient grad = new LinearGradient(
                bitmap.getWidth()/2,
                0,
                bitmap.getWidth()/2,
                bitmap.getHeight(),
                colorStart,
                colorEnd,
                Shader.TileMode.CLAMP
        );
        Paint p = new Paint();
        p.setShader( grad );
        p.setColor(Color.BLACK);
        p.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.MULTIPLY ) );
        c.drawBitmap( bitmap, 0, 0, null );
        c.drawRect( 0, 0, bitmap.getWidth(), bitmap.getHeight(), p );
        return b;
    }


    // POUR LA GESTION DE L'ORIENTATION >>>>>>>>>>>>

    // Methode pour recuperer la bitmap en Portrait dans une activity

    public static Bitmap getPortraitBitmap(Intent data, Context context) throws Exception {
        // Recuperation de l'URI
        Uri image = data.getData();
        // The DATA column gives a file path for the picked URI. The path is used twice: to decode
        // the pixels and to read the EXIF tag.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Requete dans la BDD
        Cursor cursor = context.getContentResolver().query(image, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imgDecodableString = cursor.getString(columnIndex);
        cursor.close();
        Bitmap bitmap = BitmapFactory.decodeFile(imgDecodableString);


        // Rotation selon l'orientation EXIF de la photo
        ExifInterface ei = new ExifInterface(imgDecodableString);
        // A missing tag counts as normal and leaves the bitmap as decoded. Only the 90, 180 and
        // 270 degree values lead to a rotation; flipped orientations are left unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(90f);
            // For 90 and 270 degrees the new bitmap has width and height swapped. The final true
            // argument turns on filtering.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(180f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(270f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }


        return bitmap;
    }




    /**
     * The value from ContextHelper.getConfig is matched against Configuration screen-size
     * constants. Large and xlarge both use "larg_", normal and small both use "norm_", and any
     * other value leaves the name unprefixed. Example: "logo" on a large screen resolves
     * R.drawable.larg_logo. A missing drawable yields 0.
     */
    public static int getDrawable(String name ,Context context){

        int config = ContextHelper.getConfig(context);
        String taille ="";

        switch (config){

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                taille = "larg_";
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                taille = "larg_";
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                taille = "norm_";
                break;

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                taille = "norm_";
                break;
        }

        name = taille + name;

        return getResId(name, R.drawable.class);
    }


    /**
     * Reads a public static int field by name through reflection, memoised in resIdCache. A name
     * with no such field gives 0, as Resources.getIdentifier does.
     */
    public static int getResId(String variableName, Class<?> c) {

        // The cache is keyed by name alone, not by class, so a name cached for one class is
        // returned for any class asked later.
        Integer resId = resIdCache.get(variableName);
        if (resId == null) {
            try {
                Field field = c.getField(variableName);
                try {
                    resId = field.getInt(null);
                    resIdCache.put(variableName, resId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return resId != null ? resId : 0;
    }


}
