/*
 * Downloads one URL into a given file on a background thread while showing a horizontal progress
 * dialog. onPreExecute opens the dialog, doInBackground streams the bytes and publishes
 * percentages that onProgressUpdate applies, and onPostExecute closes the dialog and hands the
 * success flag to the listener. Any exception during the transfer ends the task with false.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import fr.elnobex.naturapass.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader extends AsyncTask<Void, String, Boolean>
{

    private String fileURL;
    private Activity mActivity;
    /**
     * Opened directly as the output file by doInBackground, so it must be a writable file path
     * rather than a folder.
     */
    private File directory;
    private ProgressDialog mProgressDialog;
    private Listener listener;

    public interface Listener {
        public void onDownloadComplete(boolean result);
    }

    public Downloader(Activity activity, String url, File dir, Listener listener) {
        this.mActivity = activity;
        this.fileURL = url;
        this.directory = dir;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog(true);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        showProgressDialog(false);
        // The listener is called without a null check, so one must be supplied.
        this.listener.onDownloadComplete(result);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();
            connection.connect();

            // Used only to scale progress; the data itself comes from a second stream opened by
            // url.openStream().
            int lenghtOfFile = connection.getContentLength();
            InputStream is = new BufferedInputStream(url.openStream(), 8192);
            OutputStream os = new FileOutputStream(directory);

            byte data[] = new byte[1024];
            long total = 0;
            int count = 0;
            while ((count = is.read(data)) != -1) {
                total += count;
                // Percent of bytes so far, e.g. 512 of 2048 gives 25; sent as a string and parsed
                // back in onProgressUpdate.
                this.publishProgress(""+(int)((total*100)/lenghtOfFile));
                os.write(data, 0, count);
            }
            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    /**
     * Called on the UI thread from onPreExecute and onPostExecute; without an activity no dialog
     * is shown, and errors are only logged.
     */
    public void showProgressDialog(boolean bShow)
    {
        if ( mActivity == null )
        {
            return;
        }
        try
        {
            if ( bShow )
            {
                mProgressDialog = new ProgressDialog( mActivity );
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setTitle(R.string.downloading);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }
            else
            {
                if ( mProgressDialog != null && mProgressDialog.isShowing() )
                {
                    mProgressDialog.dismiss();
                }
            }
        }
        catch ( Exception e )
        {
            Logger.e( getClass().getName(), "", e );
        }
    }
}
