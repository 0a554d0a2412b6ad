/*
 * Loads an image the user picked, shrinks it to fit a square of a given size, and either sends its
 * pixels to native code or saves it as a private PNG. startImagePicker asks GoogleMessageHandler
 * to open the gallery, and the activity passes the result to onActivityResult. A googleusercontent
 * web address is first downloaded to a file; any other URI is read through the content resolver.
 * onActivityResult reports any failure with VelviviaLib.CancelPicker. getThumbnail and LoadPicture
 * read the saved "sr.png" back and send its pixels through the same native call.
 */
package com.velvivia.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.googleMessageHandler.GoogleMessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Imagepicker
{
    /**
     * LoadPicture only checks this for null, sending the saved PNG when it is set and cancelling
     * when it is not; nothing in this class assigns it.
     */
    public static String savedURL=null;

    /**
     * The first decode reads only the bounds. The loop then doubles scale while both halved sides
     * stay at least size. Example: a 3000x2000 image with size 512 gives 1500/1000 (scale 2), then
     * 750/500, where 500 < 512 stops the loop. The image is decoded at about 1500x1000.
     */
    public static Bitmap decodeFileToBitmap(String imagePath, int size) throws FileNotFoundException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
       	BitmapFactory.decodeFile(imagePath,options );

       	int scale = 1;
       	int w = options.outWidth;
       	int h = options.outHeight;

       	while(true)
       	{
       		w /= 2;
       		if(w >= size)
       		{
       			h /= 2;
       			if(h >= size)
       			{
       				scale *= 2;
       				continue;
       			}
       		}
       		break;
       	}
       	// A fresh Options resets inJustDecodeBounds to false, so this decode returns pixels; if
       	// the bounds could not be read, outWidth is -1, w halves to 0 and scale stays 1.
       	options = new BitmapFactory.Options();
       	options.inSampleSize = scale;

	    return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Same sizing as decodeFileToBitmap, but the URI is opened twice because the bounds pass uses
     * up the first stream. openInputStream throws FileNotFoundException when the URI cannot be
     * opened.
     */
    public static Bitmap decodeUriToBitmap(Uri uri, int size) throws FileNotFoundException
    {
    	Activity activity = (Activity)Interface.getContext();

    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	InputStream stream = activity.getContentResolver().openInputStream(uri);
    	BitmapFactory.decodeStream(stream, null, options);
    	// A failure on close is ignored, because the bounds are already in options.
    	try { stream.close(); } catch (IOException e) { }

    	int scale = 1;
    	int w = options.outWidth;
    	int h = options.outHeight;

    	while(true)
    	{
   			w /= 2;
   			if(w >= size)
			{
   				h /= 2;
				if(h >= size)
				{
   					scale *= 2;
   					continue;
   				}
   			}
   			break;
   		}
	    options = new BitmapFactory.Options();
	    options.inSampleSize = scale;

	    stream = activity.getContentResolver().openInputStream(uri);
	    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
	    try { stream.close(); } catch (IOException e) { }
	    return bitmap;
    }

    /**
     * The image is saved to a hidden folder on external storage when it is mounted, otherwise to
     * the app cache. Every exception, FileNotFoundException included, is caught below and returns
     * null, so onActivityResult moves on to the next smaller size and downloads again.
     */
    public static Bitmap getPicasaBitmap(String filename, Uri path, int size) throws FileNotFoundException
    {
    	File dir = null;
        
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
       	{
	       	dir = new File(Environment.getExternalStorageDirectory(), ".OCFL311" );
	    }
    	
	    else
       	{
       		dir = ((Activity)Interface.getContext()).getCacheDir();
       	}

       	if(dir.exists() == false)
       	{
       		dir.mkdirs();
       	}

       	File file = new File(dir, filename);
       	
       	try
       	{
       		// try-with-resources closes both streams before decoding, so the file is complete when
       		// it is read back.
       		try (InputStream is = new URL(path.toString()).openStream();
	    		OutputStream os = new FileOutputStream(file))
       		{
				byte[] b = new byte[1024];
				int n;

				while((n = is.read(b)) != -1)
				{
					os.write(b, 0, n);
				}
			}

			return decodeFileToBitmap(file.getPath(), size);
	    }
        
       	catch(Exception e)
       	{
       		e.printStackTrace();
       		return null;
       	}
    }
    
    /**
     * Reads the "sr.png" written by saveImageToInternalStorage from the app's private files; any
     * error, such as a missing file, returns null.
     */
    public static Bitmap getThumbnail()
    {
    	String filename = "sr.png";

		try
		{
			Activity activity = (Activity)Interface.getContext();
			File file = activity.getFileStreamPath(filename);
			try (FileInputStream fileinput = new FileInputStream(file))
			{
				return BitmapFactory.decodeStream(fileinput);
			}
		}
		
		catch (Exception e)
		{
		}
		
		return null;
    }

    /**
     * Tries sizes 512, 256, 128 and 64, stopping at the first that loads; FileNotFoundException
     * stops every attempt, and a pick that loads at no size tells native code the picker was
     * cancelled. requestType 2 saves the image privately instead of sending pixels to native code.
     * Returns whether the image was loaded.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent intent, int requestType)
    {
        boolean loaded=false;
        if(resultCode==android.app.Activity.RESULT_OK && intent!=null && intent.getData()!=null)
        {
        	Uri uri=intent.getData();

            boolean isMatch = intent.getData().toString().matches("https?://\\w+\\.googleusercontent\\.com/.+");
            for(int size=512;size>=64;size/=2)
            {
                try
                {
                	Bitmap bitmap = null;

                	if (isMatch == false)
                	{
                		bitmap=decodeUriToBitmap(uri, size);
                	}
                	//*Picasa*
                	else
                	{
                		bitmap=getPicasaBitmap("image_file_name.jpg", uri, size);
                	}

                    if(bitmap!=null)
                    {
                    	int w = bitmap.getWidth();
                    	int h = bitmap.getHeight();

                    	// Fits the image inside size x size and keeps its aspect ratio. Example at
                    	// size 512: 1500x1000 gives w = 1500*512/1000 = 768 and h = 512, then w >
                    	// 512 gives h = 512*512/768 = 341 and w = 512. The result is 512x341.
                    	if(h>size)
                    	{
                    		w = w * size / h;

                            if (w < 1)
                            {
                                w = 1;
                            }

                            h = size;
                    	}
                    	
                    	if(w>size)
                    	{
                    		h = h * size / w;

                            if(h < 1)
                            {
                                 h = 1;
                            }

                            w = size;
                    	}
                    	
                    	// Rounds the width down to a multiple of 4, with a minimum of 4; height is
                    	// left alone. Example: a 1000x1500 image at size 512 fits to 341x512 and
                    	// ends as 340x512.
                    	w &= ~3;

                        if (w < 4)
                        {
                           w = 4;
                        }

                        Bitmap b = Bitmap.createScaledBitmap(bitmap, w, h, true);
                        
                        if(b != null)
                        {
                        	//*Private*
                            if (requestType == 2)
                            {
                           		saveImageToInternalStorage(b);
                        	}
                        	//*Public*
                        	else
                        	{
                        		// getPixels with stride equal to the width packs rows one after
                        		// another as ARGB ints, which native code receives with the size
                        		// and alpha flag.
                        		int[] pix = new int[b.getHeight() * b.getWidth()];
                                b.getPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                                VelviviaLib.LoadFromPicker(b.getWidth(), b.getHeight(), b.hasAlpha(), pix);
                        	}
                            
                            b.recycle();
                            loaded = true;
                        }
                        
                        bitmap.recycle();
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    break;
                }
                
                // A null bitmap leaves loaded false, so the loop tries the next smaller size.
                if(loaded == true)
                {
                	break;
                }
            }
        }

        if(loaded == false)
        {
        	// A cancelled pick, missing data or an image that loads at no size tells native code
        	// the picker was cancelled.
        	VelviviaLib.CancelPicker();
        }
        return loaded;
    }

	/**
	 * Overwrites "sr.png" in app-private storage each time; PNG is lossless, so the quality value
	 * 100 has no effect, and any exception returns false.
	 */
	public static boolean saveImageToInternalStorage(Bitmap image)
    {
		String filename = "sr.png";
		
		try
		{
			Activity activity = (Activity)Interface.getContext();
    		FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return true;
		}
		
		catch (Exception e)
		{
			return false;
		}
    }

    /**
     * Posts to the UI thread. If savedURL is set but "sr.png" cannot be read, nothing at all is
     * sent to native code.
     */
    public void LoadPicture()
    {
    	Activity activity = (Activity)Interface.getContext();

    	activity.runOnUiThread
    	(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if(savedURL != null)
                    {
                    	Bitmap saved = getThumbnail();

                        if(saved != null)
                        {
                            int[] pix=new int[saved.getHeight()*saved.getWidth()];
                            saved.getPixels(pix, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
                            VelviviaLib.LoadFromPicker(saved.getWidth(), saved.getHeight(), saved.hasAlpha(), pix);
                            saved.recycle();
                        }
                    }
                    
                    else
                    {
                    	VelviviaLib.CancelPicker();
                    }
                }
            }
        );
    }
    
    /**
     * The message is handled later on the main thread by ApiHandler's imagePickerHandler case,
     * which opens the gallery.
     */
    public void startImagePicker()
    {
        Message message = new Message();
        // GoogleMessageHandler.ApiHandler must already be set up when this is called.
        message.what=GoogleMessageHandler.imagePickerHandler;
        GoogleMessageHandler.ApiHandler.sendMessage(message);
    }
}
