package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import fr.elnobex.naturapass.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Alerts and confirmations, media files taken with the camera and bitmap resizing, shared by the
 * screens.
 */
public class CommonMethods {

    /** Files above 100 MiB are not uploaded, the same limit as the gallery picker of the albums. */
    private static final long MAX_UPLOAD_SIZE = 104857600L;

    /**
     * Cancelable, unlike showAlertMessage. OK only closes the dialog.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok).toUpperCase(), null)
                .show();
    }

    /**
     * Back and outside taps do not close it; only OK does, and then listener runs. A null or empty
     * title shows no title.
     */
    public static void showAlertMessage(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok).toUpperCase(), listener)
                .show();
    }

    public static void showAlertMessage(Context context, int title, int message, DialogInterface.OnClickListener listener) {
        showAlertMessage(context, context.getString(title), context.getString(message), listener);
    }

    /** With isBack, OK also goes back from the current screen. */
    public static void showAlertMessage(Context context, int title, int message, boolean isBack) {
        showAlertMessage(context, context.getString(title), context.getString(message), isBack);
    }

    /** With isBack, OK also goes back from the current screen. */
    public static void showAlertMessage(final Context context, String title, String message, final boolean isBack) {
        showAlertMessage(context, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Going back only applies when the context is an Activity. With any other context
                // OK just closes the dialog.
                if (isBack && context instanceof Activity) {
                    ((Activity) context).onBackPressed();
                }
            }
        });
    }

    /** The no_internet alert; with isBack, OK also goes back from the current screen. */
    public static void showAlertNoNetwork(Context context, boolean isBack) {
        showAlertMessage(context, context.getString(R.string.app_name), context.getString(R.string.no_internet), isBack);
    }

    public static void showToastNoNetwork(Context context) {
        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    public static void showConfirmMessage(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // OK and annuler labels; the cancel button only closes the dialog.
        showConfirm(context, title, message, R.string.ok, R.string.annuler, okListener, null);
    }

    /** A title of 0 shows no title. */
    public static void showConfirmMessage(Context context, int title, String message, DialogInterface.OnClickListener okListener) {
        showConfirm(context, title == 0 ? null : context.getString(title), message, R.string.ok, R.string.annuler, okListener, null);
    }

    /**
     * A title of 0 shows no title. The listener is given to the button labelled positive; the one
     * labelled negative only closes the dialog.
     */
    public static void showConfirmMessage(Context context, int title, String message, int negative, int positive,
                                          DialogInterface.OnClickListener okListener) {
        // showConfirm takes positive before negative, the reverse of this method's parameter
        // order.
        showConfirm(context, title == 0 ? null : context.getString(title), message, positive, negative, okListener, null);
    }

    public static void showConfirmMessage(Context context, int title, int message, DialogInterface.OnClickListener okListener) {
        showConfirmMessage(context, title, context.getString(message), okListener);
    }

    public static void showConfirmMessage(Context context, int title, int message, DialogInterface.OnClickListener okListener,
                                          DialogInterface.OnClickListener cancelListener) {
        // cancelListener runs on the annuler button.
        showConfirm(context, context.getString(title), context.getString(message), R.string.ok, R.string.annuler, okListener,
                cancelListener);
    }

    public static void showConfirmMessageYesNo(Context context, String title, String message, DialogInterface.OnClickListener yesListener) {
        showConfirm(context, title, message, R.string.yes, R.string.no, yesListener, null);
    }

    /**
     * Not cancelable, so the user must press one of the two buttons. A null listener only closes
     * the dialog. Both labels are shown in upper case.
     */
    private static void showConfirm(Context context, String title, String message, int positive, int negative,
                                    DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(positive).toUpperCase(), okListener)
                .setNegativeButton(context.getString(negative).toUpperCase(), cancelListener)
                .show();
    }

    public static boolean validateEmail(String email) {
        // A null address gives false instead of an exception. The whole text must match, not just
        // contain an address.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the file may be uploaded; otherwise tells the user it is too large and returns
     * false.
     */
    public static boolean checkMediaSizeBeforeUpload(Context context, String path) {
        // A missing file has length 0, so it passes this check.
        if (new File(path).length() > MAX_UPLOAD_SIZE) {
            showAlert(context, context.getString(R.string.common_media_too_large));
            return false;
        }
        return true;
    }

    /** Name given to an uploaded file, from the current time, e.g. "20240131154502". */
    public static String getFileNameBaseOnTime() {
        // Locale.US keeps ASCII digits whatever the device language. Two calls in the same second
        // return the same name.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }

    /** A new file in the images folder of Utils.ROOT_PATH, for a photo taken with the camera. */
    public static File getOutputMediaFile() {
        return newMediaFile("images", "IMG_", ".jpg");
    }

    /** A new file in the videos folder of Utils.ROOT_PATH, for a video taken with the camera. */
    public static File getVideoOutputMediaFile() {
        return newMediaFile("videos", "VID_", ".mp4");
    }

    private static File newMediaFile(String folder, String prefix, String extension) {
        File dir = new File(Utils.ROOT_PATH, folder);
        if (!dir.exists()) {
            // Creates the whole folder chain when it is missing.
            dir.mkdirs();
        }
        // Names have second precision, as in IMG_yyyyMMdd_HHmmss.jpg, so two files made in the
        // same second get the same name.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, prefix + time + extension);
    }

    /**
     * A content URI for the file that the camera application may write to, served by the app's
     * FileProvider (authority: package name + ".fileprovider").
     */
    public static Uri getUriFromFile(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file is outside the paths
        // configured for this provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The file path behind a picked media URI, or null when the provider gives none. */
    public static String getPath(Uri uri, Context context) {
        // A file URI already holds the path, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no DATA column. The value
                // itself can still be null.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /** The image file decoded at the smallest power-of-two reduction still at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the width and height; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Example: a 4000x3000 image for 1000x750 gives halves 2000x1500. The size goes 1 to 2 to
        // 4 and stops at 4, because 2000/4 = 500 is below 1000. The result is 1000x750.
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // When the file cannot be decoded the sizes are -1 and the loop does not run for positive
        // requests. The second decode then returns null.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        // Must be reset, or the second decode also returns only the bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so the aspect ratio is not kept. Example:
        // 800x600 to 200x200 scales by 0.25 and 0.333.
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        // filter is false: no smoothing, so heavy reductions look rougher.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** The centred square of the bitmap, scaled to size x size. */
    public static Bitmap getResizedandCropBitmap(Bitmap bitmap, int size) {
        // Example: 800x600 gives side 600 and an offset of (100, 0), then the 600x600 square is
        // scaled to size.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    /** The address lines found for the point, joined with ", "; empty when none is found. */
    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        try {
            // getFromLocation is synchronous and may need the network, so this should not run on
            // the main thread.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                List<String> lines = new ArrayList<String>();
                // getMaxAddressLineIndex is -1 when the address has no lines. The loop then does
                // not run and the result is "".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    lines.add(address.getAddressLine(i));
                }
                return TextUtils.join(", ", lines);
            }
        } catch (Exception e) {
            // Any failure, such as no network or no geocoder service, ends with "" as well.
            Logger.e("CommonMethods.getCompleteAddressString", "", e);
        }
        return "";
    }
}
