package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrazo.mepsdk.R;

/**
 * Screen helpers: sizes in pixels, the soft keyboard, toasts and starting a fragment in a stack
 * activity.
 */
public class UiUtils {

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Hides the keyboard of the activity's focused view (or its window when nothing has focus).
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the address in the browser, when one is there.
     */
    public static void openUrl(Context context, java.net.URL url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url.toString()));
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Like showFragment, for a result to the activity.
     */
    public static void startFragmentForResult(Activity activity, int requestCode, Class<?> activityClass,
                                              String fragmentClass, Bundle args, String tag) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("primary_fragment_clazz", fragmentClass);
        intent.putExtra("primary_fragment_args", args);
        intent.putExtra("primary_fragment_tag", tag);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Like showFragment, for a result to the fragment.
     */
    public static void startFragmentActivityForResult(Context context, Fragment fragment, int requestCode,
                                                      Class<?> activityClass, String fragmentClass, Bundle args,
                                                      String tag) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("primary_fragment_clazz", fragmentClass);
        intent.putExtra("primary_fragment_args", args);
        intent.putExtra("primary_fragment_tag", tag);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the given stack activity with the named fragment as its primary fragment.
     */
    public static void showFragment(Context context, Class<?> activityClass, String fragmentClass,
                                    Bundle args, String tag) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("primary_fragment_clazz", fragmentClass);
        intent.putExtra("primary_fragment_args", args);
        intent.putExtra("primary_fragment_tag", tag);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The display size in pixels.
     */
    public static ScreenSize getScreenSize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static class ScreenSize {
        public final float width;
        public final float height;

        ScreenSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A long toast made of the given view.
     */
    public static void showCustomToast(Context context, View view) {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showError(Context context, String message) {
        showToast(context, message);
    }

    /** Tells the user there is no network connection. */
    public static void showNetworkError(Context context) {
        if (context != null) {
            showToast(context, context.getString(R.string.No_Internet_Connection));
        }
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showAlertDialog(Context context, String title, String message) {
        new android.support.v7.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Opens the media at the url in a player app.
     */
    public static void playMedia(Context context, String url) {
        view(context, android.net.Uri.parse(url), "video/*");
    }

    public static void playMedia(Context context, android.net.Uri uri) {
        view(context, uri, "video/*");
    }

    /**
     * Opens the image at the uri in a viewer app.
     */
    public static void viewImage(Context context, android.net.Uri uri) {
        view(context, uri, "image/*");
    }

    /**
     * Shows the image view's picture full screen; a tap closes it.
     */
    public static void previewImage(Context context, android.widget.ImageView imageView) {
        final android.app.Dialog dialog = new android.app.Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        android.widget.ImageView preview = new android.widget.ImageView(context);
        preview.setImageDrawable(imageView.getDrawable());
        preview.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(preview);
        dialog.show();
    }

    private static void view(Context context, android.net.Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // in a task of its own when the context is the application's
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * Starts the activity with args as its extras.
     */
    public static void startActivityForResult(Activity activity, Class<?> activityClass, Bundle args, boolean animated,
                                              int requestCode) {
        Intent intent = new Intent(activity, activityClass);
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the fragment with its arguments over the stack activity's current one.
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack,
                                   String tag) {
        fragment.setArguments(args);
        android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .add(com.belrazo.mepsdk.R.id.layout_stack, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Replaces the stack activity's current fragment.
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .replace(com.belrazo.mepsdk.R.id.layout_stack, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public static void popBackStack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    public static void finishWithResult(Activity activity, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * DateUtils flags for times in the user's 12 or 24 hour format.
     */
    public static int getTimeFormatFlags(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context)
                ? android.text.format.DateUtils.FORMAT_24HOUR : android.text.format.DateUtils.FORMAT_12HOUR;
    }

    /**
     * Focuses the field and opens the keyboard after the delay, once the screen has laid out.
     */
    public static void showKeyboardDelayed(final View view, final Context context, long delayMs) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, delayMs);
    }

    public static void setResult(Activity activity, int resultCode, Intent data) {
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    /**
     * Closes the screen of an outside file source whose sign-in expired, so it is signed in again.
     */
    public static void relogin(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Tells the user that no outside file source is set up.
     */
    public static void showNoFileSource(Context context) {
        showToast(context, R.string.No_file_source_available);
    }
}
