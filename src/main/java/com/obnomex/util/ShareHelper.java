/*
 * Shares images and e-mail text through Android chooser dialogs. shareBitmap starts
 * ShareImageTask, which shows a progress dialog, writes the bitmap to the app's shared files
 * directory on a background thread, turns the file into a FileProvider content URI and then calls
 * shareImage on the main thread. shareImage offers ACTION_SEND targets in a chooser and adds, as
 * extra initial entries, an ACTION_ATTACH_DATA intent for each activity that answers ACTION_SENDTO
 * with the same type. shareByEmail converts HTML text to plain text and opens a chooser for a
 * text/plain send.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.res.StringResources;
import app.res.StyleResourceIds;

import com.obnomex.p4p.core.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareHelper{
    public static final String LOG_TAG = "o";

    public static void shareBitmap(Activity activity, Bitmap bitmap, String mimeType, int titleID)
    {
        ShareImageTask sit = new ShareImageTask(activity, bitmap, mimeType, activity.getString(titleID));
        // doInBackground ignores the Void array; the task's inputs all come through the
        // constructor.
        sit.execute(new Void[1]);
    }

    public static boolean shareImage(Activity activity, Uri imgUri, String imgMimeType, String title){

        try{

            PackageManager pm = activity.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

            shareIntent.setType(imgMimeType);
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imgUri);

            sendIntent.setType(imgMimeType);
            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, imgUri);

            Intent chooser = Intent.createChooser(shareIntent, title);

            // Queries with sendIntent (ACTION_SENDTO) but builds each extra entry as
            // ACTION_ATTACH_DATA aimed at the matched activity's component, carrying the same type
            // and stream.
            final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

            Intent[] intentArray = new Intent[resInfo.size()];

            for (int i = 0; i < resInfo.size(); i++) {

                ResolveInfo ri = resInfo.get(i);

                String packageName = ri.activityInfo.packageName;

                Intent intent = new Intent();

                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

                intent.setAction(Intent.ACTION_ATTACH_DATA);

                intent.setType(imgMimeType);

                intent.putExtra(Intent.EXTRA_STREAM, imgUri);

                intentArray[i] = new Intent(intent);
            }

            // EXTRA_INITIAL_INTENTS places these targets ahead of the chooser's own ACTION_SEND
            // matches.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            activity.startActivity(chooser);

            return true;

        }catch(Throwable t){
            // Any Throwable is logged and turned into a false return.
            Log.e(LOG_TAG, "FAILED shareImage( " + imgMimeType + ": " + imgUri + " )", t);
            return false;
        }
    }

    public static void shareByEmail(Context context, String emailSubject, String emailText) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");

        if (emailSubject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }

        // Html.fromHtml strips the markup, so the mail body is plain text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText).toString());

        Intent emailIntent = Intent.createChooser(sendIntent, context.getString(StringResources.share_mail_choose_app));
        context.startActivity(emailIntent);
    }

    private static class ShareImageTask extends AsyncTask<Void, Void, Uri>{
        protected Bitmap bitmap;
        protected String mimeType;
        protected Activity activity;
        protected ProgressDialog progressDialog;
        protected String chooserTitle;

        public ShareImageTask(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle){
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.chooserTitle = chooserTitle;
        }

        @Override
        protected Uri doInBackground(Void... params){

            Uri imgShareUri = null;
            File imgFile = null;
            FileOutputStream out = null;

            try{
                // The mkdirs result is not checked; a missing directory shows up as a
                // FileOutputStream failure below.
                File imgShareDir = App.getInstance().getFileStoragePolicy().getSharedFilesDir();
                if(!imgShareDir.exists()){
                    imgShareDir.mkdirs();
                }

                // The name ends in the current time in seconds: 1234567 ms gives 1234, so two
                // shares within the same second reuse one file name.
                String imgName = activity.getString(StringResources.pdf_share_document_cut_name) + "-" + System.currentTimeMillis()/1000;
                Bitmap.CompressFormat compressFormat = null;
                // Only image/jpeg and image/png choose a compress format and extension; any other
                // type leaves compressFormat null and the name without an extension.
                if(mimeType.equalsIgnoreCase("image/jpeg")){
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    imgName += ".jpg";
                }else if(mimeType.equalsIgnoreCase("image/png")){
                    compressFormat = Bitmap.CompressFormat.PNG;
                    imgName += ".png";
                }

                imgFile = new File(imgShareDir , imgName);
                out = new FileOutputStream(imgFile);
                // Quality 85 applies to JPEG; PNG is lossless and ignores it.
                bitmap.compress(compressFormat, 85, out);

                // The authority is the package name plus .fileprovider, which must match the
                // provider declared for this app.
                imgShareUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", imgFile);

            }catch(Throwable t){
                Log.e(LOG_TAG, "FAILED ImgShareTask( " + mimeType + ": " + imgShareUri + " )", t);
            }finally{

                // out is still null when the stream was never opened; the NullPointerException
                // from close() is swallowed here along with close errors.
                try{
                    out.close();
                } catch(Throwable t){
                    // we tried..
                }
            }
            // Null on any failure, which makes onPostExecute skip sharing.
            return imgShareUri;
        }

        @Override
        protected void onPostExecute(Uri imgShareUri){
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            if(imgShareUri != null){
                shareImage(activity, imgShareUri, mimeType, this.chooserTitle);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is visible while the
            // file is written; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity, StyleResourceIds.AppTheme_Dialog);

            progressDialog.setTitle(StringResources.pdf_generating_page_to_share);
            progressDialog.show();
        }
    }
}
