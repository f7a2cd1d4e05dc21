/*
 * Static helpers for the UI layer: device, process and network checks, stock alert dialogs, date
 * and duration formatting, bitmap and drawable handling, and simple list adapters. Most methods
 * stand alone and keep no state; the only shared mutable state is savedOrientation, which
 * lockOrientation writes on a lock call and reads back on the matching unlock. The connectivity
 * helpers build on each other: checkConnectivity calls checkDeviceNetwork, which calls
 * isNetworkConnected, and only then checkBizConnection, with each failing step showing its own
 * alert. Several bitmap helpers recycle the bitmap they are handed, so callers must not use it
 * afterwards.
 */
package com.belrazo.binder.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.notification.NotificationService;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.BinderSdk.ConnectionState;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.data.ContentPolicy;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

public class CommonHelper {
   private static final String TAG = "CommonHelper";
   /**
    * Orientation saved by the last lockOrientation(true, ...) call and restored on
    * lockOrientation(false, ...); it is static, so it is shared by every activity that uses the
    * lock. The initial -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so an unlock with no
    * earlier lock requests the unspecified orientation.
    */
   private static int savedOrientation = -1;

   /**
    * Returns {width, height} in pixels for the default display, as filled in by Display.getSize.
    */
   public static int[] getScreenSize(Context context) {
      WindowManager windowManager = (WindowManager)context.getSystemService("window");
      Point point = new Point();
      windowManager.getDefaultDisplay().getSize(point);
      return new int[]{point.x, point.y};
   }

   /**
    * Generic error dialog with a single OK button. Passing 0 for the negative label leaves that
    * button out, and the dialog cannot be cancelled by back or outside touch.
    */
   public static void showErrorDialog(Context context, DialogInterface.OnClickListener onClickListener) {
      showAlertDialog(context, R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, R.string.OK, onClickListener, 0, (DialogInterface.OnClickListener)null, false);
   }

   public static boolean hasTelephonyFeature(Context context) {
      PackageManager packageManager = context.getPackageManager();
      return packageManager.hasSystemFeature("android.hardware.telephony");
   }

   /**
    * Same generic error text as showErrorDialog, but shown through MXAlertDialog, so the caller
    * gets an AlertCallback instead of a DialogInterface listener.
    */
   public static void showErrorAlert(Context context, MXAlertDialog.AlertCallback alertCallback) {
      String title = context.getString(R.string.Something_went_wrong);
      String message = context.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
      MXAlertDialog.showAlert(context, title, message, R.string.OK, alertCallback);
   }

   public static void hideSoftKeyboard(Context context, View view) {
      // Both arguments are null-checked, so this is a no-op when either is missing. The window
      // token comes from the view, so the view must be attached for the hide request to reach a
      // window.
      if(context != null && view != null) {
         Log.d(TAG, "hideSoftKeyboard()");
         InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService("input_method");
         inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
      }

   }

   /**
    * The dialog is shown through a framework or androidx fragment manager, depending on which
    * DialogFragment class the instance extends at run time.
    */
   public static void showTimePickerDialog(Fragment fragment, TimePickerDialog dialog, String tag) {
      if(fragment == null) {
         Log.w(TAG, "showTimePickerDlg: invalid fragment!");
         return;
      }

      Class fragClass;
      // A framework DialogFragment is shown directly.
      if (dialog instanceof DialogFragment) {
         // The framework path uses the host activity's framework FragmentManager, so the fragment
         // must be attached; getActivity() is null otherwise.
         dialog.show(fragment.getActivity().getFragmentManager(), tag);
         return;
      }
      // Otherwise show it through the androidx DialogFragment via reflection.
      try {
         // The androidx classes are looked up by name, so this code compiles without a
         // compile-time dependency on androidx. Any reflection failure is only printed, and the
         // dialog is then not shown.
         fragClass = Class.forName("androidx.fragment.app.DialogFragment");
         if (fragClass.isInstance(dialog)) {
            Method method = fragClass.getDeclaredMethod("show",
                  Class.forName("androidx.fragment.app.FragmentManager"),
                  String.class);
            // Invokes DialogFragment.show(FragmentManager, String) on the dialog, passing the
            // fragment's own manager and the caller's tag.
            method.invoke(dialog, fragment.getFragmentManager(), tag);
         } else
            Log.w(TAG, "showTimePickerDlg: unknown class={}", dialog);
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      } catch (NoSuchMethodException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the whole stream into memory in 1 KB chunks and decodes it with the platform default
    * charset, since ByteArrayOutputStream.toString() uses that. The input is always closed, even
    * when a read throws, so the caller gives up ownership of it.
    */
   public static String readStreamToString(InputStream input) throws IOException {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      int len;
      try {
         while((len = input.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
         }
      } finally {
         input.close();
      }
      return byteArrayOutputStream.toString();
   }

   /**
    * Maps an error code to a reaction: three codes hand the current session to the app's
    * access-error handler, two codes show a fixed message dialog, and any other code shows a short
    * toast. errMsg is not read.
    */
   public static void showFileErrorDialog(Context context, int errCode, String errMsg) {
      switch(errCode) {
      case 150:
      case 160:
      case 170:
         AppResources.getInstance().handleAccessError(CurrentSession.getInstance());
         break;
      case 2040:
         MXAlertDialog.showMessageDialog(context, context.getString(R.string.malware_detected), null);
         break;
      case 2050:
         MXAlertDialog.showMessageDialog(context, context.getString(R.string.file_not_support), null);
         break;
      default:
         Toast.makeText(context, R.string.Unable_to_access_files, Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Looks up this process in the running-process list by pid and reports whether its name ends in
    * ":acra". If no entry matches, the loop runs out and the result is false.
    */
   public static boolean isAcraProcess(Context context) {
      int pid = android.os.Process.myPid();
      ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
      Iterator iterator = activityManager.getRunningAppProcesses().iterator();

      ActivityManager.RunningAppProcessInfo appProcess;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         appProcess = (ActivityManager.RunningAppProcessInfo)iterator.next();
      } while(appProcess.pid != pid);

      // An empty process name counts as not matching, so a missing name cannot reach endsWith.
      return !TextUtils.isEmpty(appProcess.processName) && appProcess.processName.endsWith(":acra");
   }

   /**
    * mutate() gives the wrapper its own state, so the tint does not spread to other drawables
    * loaded from the same resource. A null input returns null.
    */
   public static Drawable tintDrawable(Drawable drawable, int color) {
      if(drawable == null) {
         return null;
      } else {
         Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
         DrawableCompat.setTint(wrappedDrawable, color);
         return wrappedDrawable;
      }
   }

   public static boolean isActivityInvalid(Activity activity) {
      return activity == null || activity.isFinishing() || activity.isDestroyed();
   }

   /**
    * Applies a state-dependent tint; unlike tintDrawable, it wraps without calling mutate().
    */
   public static Drawable tintDrawableWithList(Drawable drawable, ColorStateList list) {
      if(drawable == null) {
         return null;
      } else {
         Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
         DrawableCompat.setTintList(wrappedDrawable, list);
         return wrappedDrawable;
      }
   }

   /**
    * Checks whether any of up to 30 running tasks has a base activity whose class name equals
    * taskName exactly. An exception from getRunningTasks is swallowed and treated as no tasks,
    * giving false.
    */
   public static boolean isTaskRunning(Context context, String taskName) {
      ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");

      List currentTasks;
      try {
         currentTasks = activityManager.getRunningTasks(30);
      } catch (Exception e) {
         e.printStackTrace();
         currentTasks = null;
      }

      if(currentTasks != null && currentTasks.size() > 0) {
         Iterator it = currentTasks.iterator();

         while(it.hasNext()) {
            ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo)it.next();
            if(task.baseActivity.getClassName().equals(taskName)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Renders the drawable at its intrinsic size into a new bitmap. The drawable must report a
    * positive intrinsic width and height, because createBitmap rejects sizes of zero or less. An
    * opacity of -1 selects RGB_565; any other value selects ARGB_8888.
    */
   public static Bitmap drawableToBitmap(Drawable drawable) {
      Bitmap thumb = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != -1?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(thumb);
      // Bounds must be set before draw(), or the drawable would draw into its previous bounds,
      // which may be empty.
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      drawable.draw(canvas);
      return thumb;
   }

   public static boolean isLollipopOrLater() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
   }

   /**
    * Walks a view tree and drops drawable references so they can be released: background callbacks
    * and ImageView drawables are cleared, then child views are recursed into and removed.
    */
   public static void recycleView(View view) {
      if(view != null) {
         if(view.getBackground() != null) {
            view.getBackground().setCallback(null);
         }

         if(view instanceof ImageView) {
            ((ImageView)view).setImageDrawable((Drawable)null);
         }

         // AdapterView subclasses, from the framework or the it.sephiroth library, are left alone:
         // the framework AdapterView throws UnsupportedOperationException from removeAllViews, and
         // their children belong to the adapter.
         boolean AdapterViewClass = view instanceof AdapterView || view instanceof it.sephiroth.android.library.widget.AdapterView;
         if(view instanceof ViewGroup && !AdapterViewClass) {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
               recycleView(((ViewGroup)view).getChildAt(i));
            }

            ((ViewGroup)view).removeAllViews();
         }

      }
   }

   public static boolean isMarshmallowOrLater() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
   }

   public static boolean isAppInForeground() {
      return Foreground.getInstance().isInForeground();
   }

   /**
    * An empty name returns false without asking the PackageManager. A NameNotFoundException means
    * the package is not installed and also gives false.
    */
   public static boolean isPackageInstalled(Context context, String packageName) {
      PackageManager pm = context.getPackageManager();
      if(TextUtils.isEmpty(packageName)) {
         return false;
      } else {
         try {
            PackageInfo e = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return e != null;
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   /**
    * Checks content size against the configured policy. With no policy, or a max size of 0,
    * everything passes. Example: max 1000 and size 1500 gives 1500 > 1000, so false; size 1000 is
    * not greater, so true.
    */
   public static boolean isContentSizeAccepted(ChatContent chatContent) {
      ContentPolicy cp = AppConfig.getContentPolicy();
      if (cp == null)
         return true;

      long maxContentSize = cp.getMaxSize();
      Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", Long.valueOf(maxContentSize), Long.valueOf(chatContent.getSize()));
      if (maxContentSize != 0 && (chatContent.getSize() > maxContentSize))
         return false;
      return true;
   }

   /**
    * Checks the content's extension against the policy's allowed types. A missing policy or a null
    * type list accepts everything, but an empty list rejects everything. A null extension also
    * ends in false once a list exists, because every iteration is skipped.
    */
   public static boolean isContentTypeAccepted(ChatContent chatContent) {
      ContentPolicy cp = AppConfig.getContentPolicy();
      if (cp == null)
         return true;

      List<String> allowTypes = cp.getAllowedTypes();
      String contentType = chatContent.getExtension();
      Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", allowTypes, contentType);
      if (allowTypes == null)
         return true;

      for (String type : allowTypes) {
         if (contentType == null)
            continue;

         // The match ignores case, so an extension of "PDF" is accepted by an allowed type "pdf".
         if (contentType.equalsIgnoreCase(type))
            return true;
      }
      return false;
   }

   /**
    * Masks the UI mode down to its night bits; only UI_MODE_NIGHT_YES gives true, and an undefined
    * or unknown value counts as day.
    */
   public static boolean isNightMode(Context context) {
      int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      switch (nightMode) {
         case Configuration.UI_MODE_NIGHT_NO:
         case Configuration.UI_MODE_NIGHT_UNDEFINED:
            return false;
         case Configuration.UI_MODE_NIGHT_YES:
            return true;
         default:
            return false;
      }
   }

   /**
    * The MIME type comes from MimeTypes based on the URL text alone, and only an exact "image/gif"
    * match returns true. An empty URL returns false without the lookup.
    */
   public static boolean isGifUrl(String url) {
      if (TextUtils.isEmpty(url))
         return false;

      String mimeType = MimeTypes.getMimeType(url);
      return StringHelper.isEqual("image/gif", mimeType);
   }

   /**
    * MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which is what
    * startActivity uses to resolve an implicit intent.
    */
   public static boolean canHandleIntent(Context context, Intent intent) {
      PackageManager packageManager = context.getPackageManager();
      List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      return activities.size() > 0;
   }

   public static boolean isJellyBeanOrLater() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
   }

   /**
    * No active network gives false. Only the CONNECTED state counts, so a network that is still
    * CONNECTING reports false.
    */
   public static boolean isNetworkConnected(Context context) {
       NetworkInfo info = ((ConnectivityManager) context.getSystemService(
               Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
       if (info == null)
          return false;

       return (info.getState() == NetworkInfo.State.CONNECTED);
   }

   /**
    * A null context gives false here, and isTablet also returns false for null, so null is neither
    * phone nor tablet.
    */
   public static final boolean isPhone(Context activity) {
      if (activity == null) {
         return false;
      }
      return !isTablet(activity);
   }

   /**
    * Off-hook (a call in progress) or ringing counts as an active call; idle does not. A missing
    * telephony service gives false.
    */
   public static boolean isPhoneCallActive(Context context) {
       TelephonyManager telephonyManager = (TelephonyManager) context
               .getSystemService(Context.TELEPHONY_SERVICE);
       if (telephonyManager == null)
          return false;

       int state = telephonyManager.getCallState();
       if (state == TelephonyManager.CALL_STATE_OFFHOOK
               || state == TelephonyManager.CALL_STATE_RINGING) {
          return true;
       }

       return false;
   }

   /**
    * Finds this process by pid, as isAcraProcess does, and returns true when its name ends in
    * ":remote", ":keep" or ":channel". A null process list or no matching pid gives false.
    */
   public static boolean isRemoteProcess(Context context) {
      int pid = android.os.Process.myPid();
      ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
      List processes = activityManager.getRunningAppProcesses();
      if(processes != null) {
         Iterator iterator = processes.iterator();

         ActivityManager.RunningAppProcessInfo processInfo;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            processInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
         } while(processInfo.pid != pid);

         return !TextUtils.isEmpty(processInfo.processName) && (processInfo.processName.endsWith(":remote") || processInfo.processName.endsWith(":keep") || processInfo.processName.endsWith(":channel"));
      } else {
         return false;
      }
   }

   /**
    * Scans up to 30 running services for one whose class is NotificationService; the loop stops at
    * the first match. An empty list returns false at once.
    */
   public static boolean isNotificationServiceRunning(Context context) {
      ActivityManager manager = (ActivityManager)context.getSystemService("activity");
      List runningServices = manager.getRunningServices(30);
      if(runningServices.size() <= 0) {
         return false;
      } else {
         Iterator iterator = runningServices.iterator();

         ActivityManager.RunningServiceInfo service;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            service = (ActivityManager.RunningServiceInfo)iterator.next();
         } while(!service.service.getClassName().equals(NotificationService.class.getName()));

         return true;
      }
   }

   /**
    * Only RINGER_MODE_NORMAL counts. Vibrate and silent both give false here; isVibrateOn covers
    * vibrate.
    */
   public static boolean isRingerOn(Context context) {
      AudioManager am = (AudioManager)context.getSystemService("audio");
      int ringerMode = am.getRingerMode();
      Log.d(TAG, "isRingerOn(), ringerMode={}", Integer.valueOf(ringerMode));
      return ringerMode == AudioManager.RINGER_MODE_NORMAL;
   }

   /**
    * Reads the system auto-rotate setting. If the setting is missing, the exception is printed and
    * rotation stays 0, so the result is false.
    */
   public static boolean isAutoRotateOn(Context context) {
      int rotation = 0;

      try {
         rotation = Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation");
      } catch (Settings.SettingNotFoundException e) {
         e.printStackTrace();
      }

      return rotation == 1;
   }

   /**
    * getIdentifier returns 0 when the app has no bool resource with this name, and the && stops
    * before FeatureConfig is asked about id 0. The same pattern is used in isBoolResourceEnabled.
    */
   public static boolean isSiteNameEnabled(Context context) {
      int resId = context.getResources().getIdentifier("enable_site_name", "bool", context.getPackageName());
      return resId != 0 && FeatureConfig.getInstance().isEnabled(resId);
   }

   @TargetApi(23)
   public static boolean canDrawOverlays(Context context) {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M?true:Settings.canDrawOverlays(context);
   }

   public static boolean areNotificationsEnabled(Context context, String appPackage) {
      // Reads only the app-wide notification switch through NotificationManagerCompat; the
      // appPackage argument plays no part in the result.
      boolean result = NotificationManagerCompat.from(context).areNotificationsEnabled();
      Log.d(TAG, "areNotificationsEnabled: master notification switch -> {}", Boolean.valueOf(result));
      return result;
   }

   public static final boolean isTablet(Context activity) {
      if (activity == null) {
         return false;
      }
      // A tablet mode flag on ChatManager overrides the resource, so it can force tablet layout on
      // any screen.
      if (ChatManager.isTabletMode()) {
         return true;
      }
      return activity.getResources().getBoolean(R.bool.is_tablet);
   }

   /**
    * The changed LayoutParams must be written back with setAttributes for the window to apply the
    * new alpha. Values run from 0 (transparent) to 1 (opaque).
    */
   public static void setWindowAlpha(Activity activity, float alpha) {
      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
      lp.alpha = alpha;
      activity.getWindow().setAttributes(lp);
   }

   /**
    * Compares the calendar date of the given time with today's date in the Time object's time
    * zone. Example: when falls on the 15th and today is the 14th of the same month and year, so 15
    * - 1 = 14 and the result is true.
    */
   private static boolean isTomorrow(long when) {
      Time time = new Time();
      time.set(when);
      int thenYear = time.year;
      int thenMonth = time.month;
      int thenMonthDay = time.monthDay - 1;
      time.setToNow();
      return thenYear == time.year && thenMonth == time.month && thenMonthDay == time.monthDay;
   }

   /**
    * Accepts either raw Base64 or a data-URI style string: everything up to and including the
    * first comma is dropped. With no comma, indexOf gives -1, +1 makes 0, and the whole string is
    * decoded. The result is null for an empty input, or when the bytes are not a decodable image.
    */
   public static Bitmap decodeBase64Image(String encodedImage) {
      if (TextUtils.isEmpty(encodedImage))
         return null;

      String base64 = encodedImage.substring(encodedImage.indexOf(",") + 1);
      byte decodedString[] = Base64.decode(base64, Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
   }

   public static boolean isValidUrl(String url) {
      if (TextUtils.isEmpty(url))
         return false;

      String RE_URL = "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,}(:[0-9]{1,5})?(\\/.*)?$";
      return url.matches(RE_URL);
   }

   /**
    * Reports whether some app can resolve an ACTION_SENDTO intent for this URI, for example a mail
    * or SMS scheme. A null context or an empty string gives false.
    */
   public static boolean canSendTo(Context context, String uriString) {
      if (context == null || TextUtils.isEmpty(uriString))
         return false;

      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse(uriString));
      return intent.resolveActivity(context.getPackageManager()) != null;
   }

   public static boolean isVibrateOn(Context context) {
      AudioManager am = (AudioManager)context.getSystemService("audio");
      int ringerMode = am.getRingerMode();
      Log.d(TAG, "isVibrateOn(), ringerMode={}", Integer.valueOf(ringerMode));
      return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
   }

   /**
    * Checks the app SDK's own connection state, not the device network. When it is not connected,
    * this logs an error, shows a "no connection" alert whose OK does nothing, and returns false.
    */
   private static boolean checkBizConnection(Context context) {
       boolean hasConnected = (AccountProvider.getBinderSdk().getConnectionState() == ConnectionState.CONNECTED);
       if (!hasConnected) {
          Log.e(TAG, "checkBizConnection hasConnected = false");
          String title = context.getString(R.string.No_Internet_Connection);
          String message = context.getString(R.string.Please_try_again_once_you_have_a_network_connection);
          MXAlertDialog.showAlert(context, title, message, R.string.OK, new MXAlertDialog.AlertCallback() {
             @Override
             public void onPositiveClick() {
             }
          });
       }
       return hasConnected;
   }

   public static boolean isWifiConnected() {
      // Uses the application context, so no caller context is needed. Network type 1 is queried,
      // and a null NetworkInfo reports false.
      ConnectivityManager connManager = (ConnectivityManager)AppResources.getAppContext().getSystemService("connectivity");
      NetworkInfo mWifi = connManager.getNetworkInfo(1);
      return mWifi != null?mWifi.isConnected():false;
   }

   /**
    * Shows the standard "no connection" alert as a side effect whenever the device has no
    * connected network, then returns false; callers should just stop their action on false.
    */
   public static boolean checkDeviceNetwork(Context context) {
      if (!isNetworkConnected(context)) {
         Log.e(TAG, "checkDeviceNetwork network is not available");
         String title = context.getString(R.string.No_Internet_Connection);
         String message = context.getString(R.string.Please_try_again_once_you_have_a_network_connection);
         MXAlertDialog.showAlert(context, title, message, R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
            }
         });
         return false;
      }
      return true;
   }

   private static boolean isYesterday(long when) {
      Time time = new Time();
      time.set(when);
      int thenYear = time.year;
      int thenMonth = time.month;
      int thenMonthDay = time.monthDay;
      time.setToNow();
      return thenYear == time.year && thenMonth == time.month && thenMonthDay + 1 == time.monthDay;
   }

   /**
    * Like checkDeviceNetwork, but the alert offers Retry and Dismiss. Retry calls
    * callback.onRetry(); Dismiss does nothing. The return value reflects only the state at call
    * time, so on false the caller must rely on the callback.
    */
   public static boolean checkNetworkWithRetry(Context context, final RetryCallback callback) {
      if (!isNetworkConnected(context)) {
         String title = context.getString(R.string.No_Internet_Connection);
         String message = context.getString(R.string.Please_try_again_once_you_have_a_network_connection);
         MXAlertDialog.showConfirmDialog(context, title, message, R.string.Retry, R.string.Dismiss, new MXAlertDialog.DialogActionCallback() {
            @Override
            public void onPositiveClick() {
               (new Handler()).post(new Runnable() {
                  @Override
                  public void run() {
                     if(callback != null) {
                        callback.onRetry();
                     }
                  }
               });
            }

            @Override
            public void onNegativeClick() {
            }
         });
         return false;
      }
      return true;
   }

   /**
    * Returns the 12-hour or 24-hour DateUtils flag to match the user's system clock setting; the
    * flag is meant to be OR-ed into other formatting flags.
    */
   public static int getDateFormatFlags(Context context) {
      return DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
   }

   /**
    * Pins the activity to its current orientation and later restores what was there before. Calls
    * must come in lock, then unlock order. Because savedOrientation is static, a second lock
    * before the unlock overwrites the saved value with the already locked orientation.
    */
   public static void lockOrientation(boolean lock, Activity activity) {
      if (activity == null) {
         return;
      }
      Resources res = activity.getResources();
      int orientation = res.getConfiguration().orientation;
      if (lock) {
         // Only a free (unspecified) orientation gets pinned, using the sensor variant of the
         // current landscape or portrait mode so that 180-degree flips still work. An activity
         // that already requests a fixed orientation is left as it is, and that value is saved so
         // the unlock puts it back.
         if (activity.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            savedOrientation = activity.getRequestedOrientation();
            if (orientation==Configuration.ORIENTATION_LANDSCAPE)
               activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
               activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
         } else {
            savedOrientation = activity.getRequestedOrientation();
         }
      } else {
         activity.setRequestedOrientation(savedOrientation);
      }
   }

   /**
    * Asks for confirmation only after an upload, when the user setting is on and the binder is
    * valid; in every other case the listener runs at once. The direct calls pass a null dialog and
    * which = 0, so the listener must not rely on the dialog argument.
    */
   public static void confirmSaveFiles(Context context, boolean afterUpload, UserBinder objBinder, Folder folderFile, DialogInterface.OnClickListener OnClick) {
      if (afterUpload) {
         if (afterUpload && SessionManager.getInstance().getUserManager().getSettings().isConfirmSaveFilesEnabled() && BinderUtils.isValidBinder(objBinder)) {
            showSaveFilesDialog(context, objBinder, folderFile, OnClick);
         } else {
            OnClick.onClick(null, 0);
         }
      } else {
         OnClick.onClick(null, 0);
      }
   }

   /**
    * Splits the keywords on spaces and returns true if any single keyword occurs in the text,
    * ignoring case through English lowercasing. Example: text "Project Plan" with keywords "plan
    * budget" matches on "plan". Empty text never matches; empty keywords match any non-empty text.
    */
   public static boolean matchesSearchQuery(String text, String keywords) {
      if (TextUtils.isEmpty(text))
         return false;

      if (TextUtils.isEmpty(keywords))
         return true;

      text = text.toLowerCase(Locale.ENGLISH);
      StringTokenizer st = new StringTokenizer(keywords.toLowerCase(Locale.ENGLISH), " ");
      while (st.hasMoreTokens()) {
         String t = st.nextToken();
         if (text.contains(t))
            return true;
      }
      return false;
   }

   public static boolean checkConnectivity(Context context) {
       // check the network first
      if (!checkDeviceNetwork(context))
         return false;

      // Reached only when the device has a network. The && order in this method means at most one
      // alert is shown: the device alert or the SDK alert.
      return checkBizConnection(context);
   }

   /**
    * Reads the EXIF orientation from a content URI. try-with-resources closes the stream on every
    * path, and a read failure is logged and treated as rotation 0.
    */
   public static int getImageRotation(Context context, Uri imageUri) {
       int rotation = 0;
       ExifInterface exif;
       try (InputStream input = context.getContentResolver().openInputStream(imageUri)) {
           exif = new ExifInterface(input);
           rotation = getExifRotation(exif);
       }
       catch (IOException e) {
           Log.e(TAG, "Error when read piacture", e);
       }
       return rotation;
   }

   /**
    * Same as createSelectableAdapter with exclude -1, so no row is highlighted unless a key in
    * items equals -1.
    */
   public static ArrayAdapter<String> createChoiceAdapter(Context context, SparseIntArray items) {
      return createSelectableAdapter(context, items, -1);
   }

   /**
    * Maps EXIF orientation to clockwise degrees. Only the three pure rotations are recognised;
    * normal, missing and mirrored orientations all return 0.
    */
   public static int getExifRotation(ExifInterface exif) {
       int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
               ExifInterface.ORIENTATION_NORMAL);
       switch (orientation) {
       case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;

       case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;

       case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
       }

       return 0;
   }

   /**
    * Builds a simple list adapter from a SparseIntArray whose keys become item ids and whose
    * values are string resource ids for the labels. Rows appear in the array's ascending key
    * order. The row whose id equals exclude is drawn in the danger color.
    */
   public static ArrayAdapter<String> createSelectableAdapter(Context context, SparseIntArray items, final int exclude) {
      int count = items.size();
      // The ids are copied into a final array so the anonymous adapter can map positions back to
      // keys in getItemId.
      final int[] ids = new int[count];
      int i = 0;
      while (i < count) {
         ids[i] = items.keyAt(i);
         i++;
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
         @Override
         public long getItemId(int position) {
            return ids[position];
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            // Both branches set a color, because convertView may be a recycled row that was
            // previously drawn in the danger color. Example: items {3 -> a, 7 -> b} with exclude 7
            // gives row 1 with id 7, drawn in the danger color, and row 0 in black.
            if (exclude == getItemId(position))
               text.setTextColor(AppResources.getColor(R.color.mxColorDanger));
            else
               text.setTextColor(Color.BLACK);
            return convertView;
         }
      };
      i = 0;
      while (i < count) {
         // valueAt(i) must be a valid string resource id, because getString throws for an unknown
         // id.
         adapter.add(context.getString(items.valueAt(i)));
         i++;
      }
      return adapter;
   }

   /**
    * Same as getImageRotation, but reads EXIF from a file path; a read failure is logged and
    * treated as 0.
    */
   public static int getImageRotationFromPath(String filePath) {
       int rotation = 0;
       ExifInterface exif;
       try {
           exif = new ExifInterface(filePath);
           rotation = getExifRotation(exif);
       }
       catch (IOException e) {
           Log.e(TAG, "Error when read piacture", e);
       }
       return rotation;
   }

   /**
    * Splits milliseconds into whole hours, minutes and seconds, dropping any fraction of a second.
    * Example: 3 725 000 ms is 3725 s, which is 1 h with 125 s left, then 2 min with 5 s left,
    * giving "01:02:05".
    */
   public static String formatElapsedTime(long elapsedMillis) {
      long hours = 0, minutes = 0, seconds = 0;
      long totalSeconds = elapsedMillis / 1000;
      if (totalSeconds >= 3600) {
         hours = totalSeconds / 3600;
         totalSeconds -= hours * 3600;
      }
      if (totalSeconds >= 60) {
         minutes = totalSeconds / 60;
         totalSeconds -= minutes * 60;
      }
      seconds = totalSeconds;

      return formatDuration(hours, minutes, seconds);
   }

   /**
    * Opens the system screen for granting this app overlay permission, and only on M or later when
    * it is not yet granted. The result arrives in the fragment's onActivityResult with request
    * code 109. Any failure to start the screen is logged and ignored.
    */
   public static void requestOverlayPermission(Fragment fragment) {
      if (fragment == null)
         return;

      if (isMarshmallowOrLater()) {
         try {
            // SYSTEM_ALERT_WINDOW
            if (!Settings.canDrawOverlays(fragment.getContext())) {
               Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                     Uri.parse("package:" + AppResources.getPackageName()));
               fragment.startActivityForResult(intent, 109);
            }
         } catch (Exception ex) {
            Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", ex);
         }
      }
   }

   /**
    * Adds the hours field when hours or minutes are non-zero. Example: 0 h 1 min 5 s gives
    * "00:01:05", while 0 h 0 min 42 s gives "00:42". Values are zero-padded to at least two digits
    * and are not wrapped.
    */
   public static String formatDuration(long hours, long minutes, long seconds) {
      if (hours > 0 || minutes > 0)
         return String.format("%02d:%02d:%02d", hours, minutes, seconds);

      return String.format("%02d:%02d", minutes, seconds);
   }

   /**
    * Returns thumb rotated by the given degrees, filtering while it scales. If the rotated copy
    * cannot be allocated, the original is returned unchanged. Whenever a new bitmap is returned,
    * thumb is recycled, so callers must use only the returned bitmap.
    */
   public static Bitmap rotateBitmap(int rotate, Bitmap thumb) {
       Matrix matrix = new Matrix();
       matrix.postRotate(rotate);
       Bitmap rotated = null;
       try {
           rotated = Bitmap.createBitmap(thumb, 0, 0, 
              thumb.getWidth(), thumb.getHeight(), matrix, true);
       }
       catch (OutOfMemoryError e) {
           // do nothing
       }
       if (null == rotated)
           rotated = thumb;
       // createBitmap can hand back the source itself, and this identity check keeps that same
       // bitmap from being recycled while it is also the result.
       if (thumb != rotated)
           thumb.recycle();
       return rotated;
   }

   /**
    * Delegates to DateUtils3.format with both boolean options off.
    */
   public static String formatFileSize(long size) {
      return DateUtils3.format(size, false, false);
   }

   /**
    * Writes the bitmap as PNG (lossless, so the quality value 100 has no effect) and always
    * recycles it afterwards, even when the file could not be opened. Close failures are ignored,
    * and only FileNotFoundException is caught.
    */
   public static void saveBitmapToFile(Bitmap newBitmap, File file) {
      OutputStream out = null;
      try {
         out = new FileOutputStream(file);
         newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (FileNotFoundException e) {
         Log.e(TAG, "initResources: File not found.", e);
      } finally {
         try {
            if (null != out) {
               out.close();
            }
         } catch (IOException e) {

         }
         if (null != newBitmap && !newBitmap.isRecycled()) {
            newBitmap.recycle();
         }
      }
   }

   /**
    * Abbreviated date only; the year is added only when it differs from the current year.
    */
   public static String formatDateShort(Context context, long ms) {
      Time time = new Time();
      time.set(ms);
      Time now = new Time();
      now.setToNow();
      int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
      if (time.year != now.year)
         flags |= DateUtils.FORMAT_SHOW_YEAR;
      return DateUtils.formatDateTime(context, ms, flags);
   }

   /**
    * Same as saveBitmapToFile but takes a path string; the bitmap is recycled on every path here
    * too.
    */
   public static void saveBitmapToPath(Bitmap newBitmap, String file) {
      OutputStream out = null;
      try {
         out = new FileOutputStream(file);
         newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (FileNotFoundException e) {
         Log.e(TAG, "initResources: File not found.", e);
      } finally {
         try {
            if (null != out) {
               out.close();
            }
         } catch (IOException e) {

         }
         if (null != newBitmap && !newBitmap.isRecycled()) {
            newBitmap.recycle();
         }
      }
   }

   /**
    * Always shows date, year and time in abbreviated form, with 12-hour or 24-hour time taken from
    * the user's setting.
    */
   public static String formatTimeOfDay(Context context, long ms) {
      int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
      flags |= getDateFormatFlags(context);
      return DateUtils.formatDateTime(context, ms, flags);
   }

   /**
    * A StateListDrawable uses the first state set that matches, and the empty set matches every
    * state. The pressed entry must therefore be added first, or normal would always win.
    */
   public static StateListDrawable createPressedDrawable(Drawable normal, Drawable pressed) {
      StateListDrawable dw = new StateListDrawable();
      dw.addState(new int[] { android.R.attr.state_pressed }, pressed);
      // All other cases
      dw.addState(new int[] {}, normal);
      return dw;
   }
   /**
    * Today shows only the time; yesterday or tomorrow shows a relative phrase whose smallest unit
    * is a day; any other time shows the full date, year and time.
    */
   public static String formatRelativeDateTime(Context context, long when) {
      int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME;
      if (DateUtils.isToday(when))
         return DateUtils.formatDateTime(context, when, flags);

      if (isYesterday(when) || isTomorrow(when)) {
         CharSequence relative = DateUtils.getRelativeDateTimeString(context, when, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
         return relative.toString();
      }
      CharSequence relative = DateUtils.formatDateTime(context, when, flags | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
      return relative.toString();
   }

   /**
    * State order matters as in createPressedDrawable: the pressed set comes first and the empty
    * catch-all set comes last, and the colors array follows the same order.
    */
   public static ColorStateList createTextColorStateList(Context context, final int normal, final int pressed) {
      return new ColorStateList(new int[][] {
            new int[] { android.R.attr.state_pressed },
            new int[] {}
      }, new int[] {
            pressed,
            normal
      });
   }

   /**
    * Delegates to DateUtils3.formatShort with its boolean option off.
    */
   public static String formatTimestamp(long ms) {
      return DateUtils3.formatShort(ms, false);
   }

   /**
    * Like showAlertDialog with the title and message as text; a button id of 0 leaves it out.
    */
   public static void showMessageDialog(Context context,
                                        String title,
                                        String message,
                                        int positiveButtonLabelId,
                                        DialogInterface.OnClickListener onPositiveAction,
                                        int negativeButtonLabelId,
                                        DialogInterface.OnClickListener onNegativeAction) {
      // Title and message are set even when empty, unlike showTextAlertDialog, which skips empty
      // text.
      AlertDialogBuilder b = new AlertDialogBuilder(context);
      b.setTitle(title);
      b.setMessage(message);
      if (positiveButtonLabelId != 0) {
         b.setPositiveButton(positiveButtonLabelId, onPositiveAction);
      }
      if (negativeButtonLabelId != 0) {
         b.setNegativeButton(negativeButtonLabelId, onNegativeAction);
      }
      b.show();
   }

   /**
    * Any id of 0 leaves out that title, message or button, so callers can build one-button or
    * text-only dialogs. cancelable controls whether back or an outside touch dismisses the dialog.
    */
   public static void showAlertDialog(Context context,
                                      int titleId,
                                      int messageId,
                                      int positiveButtonLabelId,
                                      DialogInterface.OnClickListener onPositiveAction,
                                      int negativeButtonLabelId,
                                      DialogInterface.OnClickListener onNegativeAction,
                                      boolean cancelable) {
      AlertDialogBuilder b = new AlertDialogBuilder(context);
      if (titleId != 0) {
         b.setTitle(titleId);
      }
      if (messageId != 0) {
         b.setMessage(messageId);
      }
      if (positiveButtonLabelId != 0) {
         b.setPositiveButton(positiveButtonLabelId, onPositiveAction);
      }
      if (negativeButtonLabelId != 0) {
         b.setNegativeButton(negativeButtonLabelId, onNegativeAction);
      }
      b.setCancelable(cancelable);
      b.show();
   }

   /**
    * Same day shows the time, another day in the same year shows the date, and another year shows
    * the date with year. isShort then forces both date and time on top. Example: a time earlier
    * today with isShort true shows date and time, not time alone.
    */
   public static String formatSmartDateTime(Context context, long when,
                                             boolean isShort) {
      Time time = new Time();
      time.set(when);
      Time now = new Time();
      now.setToNow();
      int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
      // yearDay is compared only when the years are equal, so the same day number in different
      // years still counts as another year.
      if (time.year != now.year)
         flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
      else if (time.yearDay != now.yearDay)
         flags |= DateUtils.FORMAT_SHOW_DATE;
      else
         flags |= DateUtils.FORMAT_SHOW_TIME;
      if (isShort)
         flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
      return DateUtils.formatDateTime(context, when, flags);
   }

   /**
    * Text version of showAlertDialog: an empty title or message is left out, button ids of 0 leave
    * out that button, and the dialog is never cancelable.
    */
   public static void showTextAlertDialog(Context context,
                                      String title,
                                      String msg,
                                      int positiveButtonLabelId,
                                      DialogInterface.OnClickListener onPositiveAction,
                                      int negativeButtonLabelId,
                                      DialogInterface.OnClickListener onNegativeAction) {
      AlertDialogBuilder b = new AlertDialogBuilder(context);
      if (!TextUtils.isEmpty(title)) {
         b.setTitle(title);
      }
      if (!TextUtils.isEmpty(msg)) {
         b.setMessage(msg);
      }
      if (positiveButtonLabelId != 0) {
         b.setPositiveButton(positiveButtonLabelId, onPositiveAction);
      }
      if (negativeButtonLabelId != 0) {
         b.setNegativeButton(negativeButtonLabelId, onNegativeAction);
      }
      b.setCancelable(false);
      b.show();
   }

   /**
    * Builds a focusable popup with three buttons sharing one listener, which tells them apart by
    * view id. The activity window is dimmed to half alpha here and nothing in this method restores
    * it, so the caller must reset the alpha when the popup is dismissed.
    */
   public static PopupWindow createSignMenuPopup(Activity activity, View.OnClickListener onClickListener) {
      LayoutInflater inflater = activity.getLayoutInflater();
      View popupView = inflater.inflate(R.layout.close_sign_view_menu, null);
      PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);

      Button btn = (Button) popupView.findViewById(R.id.btn_close_and_sign_later);
      btn.setOnClickListener(onClickListener);
      btn = (Button) popupView.findViewById(R.id.btn_close_and_decline_to_sign);
      btn.setOnClickListener(onClickListener);
      btn = (Button) popupView.findViewById(R.id.btn_cancel);
      btn.setOnClickListener(onClickListener);

      // A background drawable lets the popup be dismissed by an outside touch; color 0 keeps it
      // fully transparent.
      popupWindow.setBackgroundDrawable(new ColorDrawable(0));
      setWindowAlpha(activity, 0.5f);

      return popupWindow;
   }

   /**
    * Picks the network or the generic error wording from the flag; the buttons are Dismiss and
    * Retry, and the dialog can only be closed through one of them.
    */
   public static void showRetryDialog(Context context,
                                      boolean isNetworkProblem,
                                      DialogInterface.OnClickListener onRetryAction,
                                      DialogInterface.OnClickListener onCancelAction) {
      new AlertDialogBuilder(context)
         .setTitle(context.getString(isNetworkProblem ? R.string.No_Internet_Connection : R.string.Something_went_wrong))
         .setMessage(context.getString(isNetworkProblem ? R.string.Please_try_again_once_you_have_a_network_connection : R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue))
         .setNegativeButton(R.string.Dismiss, onCancelAction)
         .setPositiveButton(R.string.Retry, onRetryAction)
         .setCancelable(false)
         .show();
   }

   /**
    * Same lookup as isSiteNameEnabled, for any bool resource name, using the application context;
    * an unknown name gives resource id 0 and false.
    */
   public static boolean isBoolResourceEnabled(String key) {
      int resId = AppResources.getAppContext().getResources().
            getIdentifier(key, "bool", AppResources.getAppContext().getPackageName());
      return resId != 0 && FeatureConfig.getInstance().isEnabled(resId);
   }

   /**
    * Date-picker version of showTimePickerDialog, with the same framework or reflective androidx
    * paths and the same silent handling of reflection failures.
    */
   public static void showDatePickerDialog(Fragment fragment, DatePickerDialog dlg, String tag) {
      if(fragment == null) {
         Log.w(TAG, "showDatePickerDlg: invalid fragment!");
         return;
      }

      Class fragClass;
      // A framework DialogFragment is shown directly.
      if (dlg instanceof DialogFragment) {
         dlg.show(fragment.getActivity().getFragmentManager(), tag);
         return;
      }
      // Otherwise show it through the androidx DialogFragment via reflection.
      try {
         fragClass = Class.forName("androidx.fragment.app.DialogFragment");
         if (fragClass.isInstance(dlg)) {
            Method method = fragClass.getDeclaredMethod("show",
                  Class.forName("androidx.fragment.app.FragmentManager"),
                  String.class);
            method.invoke(dlg, fragment.getFragmentManager(), tag);
         } else
            Log.w(TAG, "showDatePickerDlg: unknown class={}", dlg);
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      } catch (NoSuchMethodException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      }
   }

   /**
    * Decodes the image picked in the result intent, writes it as PNG to a new file in the cache
    * directory and returns that path. The result is null if the image cannot be decoded or an I/O
    * error occurs.
    */
   public static String saveImageFromIntent(Context context, Intent data) {
      InputStream imageStream = null;
      OutputStream fOut = null;
      try {
         imageStream = context.getContentResolver().openInputStream(data.getData());
         Bitmap bitmap = FileNameUtils.decodeBitmap(imageStream,
            1024, 768, false);
         if (bitmap == null) {
            Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
            return null;
         }

         // A random UUID name gives each call its own file, so earlier saved images are not
         // overwritten.
         String fileName = AppResources.getCachePath() + "/" +
               UUID.randomUUID().toString() + ".png";

         fOut = new FileOutputStream(fileName);

         bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
         fOut.flush();
         // Recycled only once the PNG is written; on an exception the bitmap is left to the
         // garbage collector.
         bitmap.recycle();
         return fileName;
      } catch (FileNotFoundException e) {
         Log.e(TAG, "Error when pick image", e);
      } catch (IOException e) {
         Log.e(TAG, "Error when pick image", e);
      } finally {
         // Both streams are closed on every path, including the early null return, and close
         // errors are ignored.
         try {
            if (fOut != null) {
               fOut.close();
            }
            if (imageStream != null) {
               imageStream.close();
            }
         } catch (IOException e) {
            // do nothing
         }
      }
      return null;
   }

   /**
    * Single Dismiss button and not cancelable, so onCancel runs whenever the user closes it.
    */
   public static void showNoInternetDialog(Context context, DialogInterface.OnClickListener onCancel) {
      showAlertDialog(context, R.string.No_Internet_Connection, R.string.Please_try_again_once_you_have_a_network_connection, R.string.Dismiss, onCancel, 0, (DialogInterface.OnClickListener)null, false);
   }

   /**
    * True when online. Offline it says so, and confirming the alert tries the action again.
    */
   public static boolean checkConnection(Context context, Runnable retry) {
      if (isNetworkConnected(context)) {
         return true;
      }
      // retry must not be null: the method reference is bound here and throws NullPointerException
      // at once for a null receiver. Confirming the alert runs retry.run().
      showNoInternetAlert(context, retry::run);
      return false;
   }

   /**
    * Shows the "no connection" text with one OK button; the callback is what the caller uses to
    * react to the user's confirmation.
    */
   public static void showNoInternetAlert(Context context, MXAlertDialog.AlertCallback callback) {
      String title = context.getString(R.string.No_Internet_Connection);
      String message = context.getString(R.string.Please_try_again_once_you_have_a_network_connection);
      MXAlertDialog.showAlert(context, title, message, R.string.OK, callback);
   }

   /**
    * Reads this app's own version code; defaultVal is returned only if the package lookup fails.
    */
   public static int getVersionCode(Context caller, int defaultVal) {
      try {
         PackageManager manager = caller.getPackageManager();
         PackageInfo info = manager.getPackageInfo(caller.getPackageName(), 0);
         return info.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         return defaultVal;
      }
   }

   /**
    * Message names the binder alone when no folder is given or its name is empty, otherwise the
    * folder inside the binder. Cancel has a null listener, so it only closes the dialog, and the
    * dialog is not cancelable otherwise.
    */
   public static void showSaveFilesDialog(Context context, UserBinder objBinder, Folder selectedFolder, DialogInterface.OnClickListener onPositive) {
      AlertDialogBuilder b = new AlertDialogBuilder(context);
      String binderName = BinderUtils.getBinderName(objBinder);
      String folder = null;
      if (selectedFolder != null)
         folder = selectedFolder.getName();
      String msg = TextUtils.isEmpty(folder) ?
            context.getResources().getString(R.string.The_selected_items_will_be_added_to_x, binderName)
            :
            context.getResources().getString(R.string.The_selected_items_will_be_added_to_x_in_y, folder, binderName);
      b.setTitle(R.string.Save_files)
         .setMessage(msg)
         .setPositiveButton(R.string.OK, onPositive)
         .setNegativeButton(R.string.Cancel, null);
      b.setCancelable(false);
      b.show();
   }

   /**
    * Reads this app's version name, falling back to defaultVal if the package lookup fails.
    */
   public static String getVersionName(Context caller, String defaultVal) {
      try {
         PackageManager manager = caller.getPackageManager();
         PackageInfo info = manager.getPackageInfo(caller.getPackageName(), 0);
         return info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         return defaultVal;
      }
   }

   /**
    * Makes the window resize when the keyboard opens, so content above it stays visible; a null
    * activity is ignored.
    */
   public static void setSoftInputAdjustResize(Activity activity) {
      if (activity != null)
         activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
   }

   /**
    * Index follows java.util.Calendar numbering, 1 for Sunday through 7 for Saturday, matching the
    * array from getWeekdays(), whose slot 0 is unused. Names come from the default locale, and
    * out-of-range values return null.
    */
   public static String getWeekdayName(int index) {
      if (index < 1 || index > 7)
         return null;
      DateFormatSymbols symbols = DateFormatSymbols.getInstance();
      String[] weekDays = symbols.getWeekdays();
      return weekDays[index];
   }

   /**
    * SHOW_IMPLICIT marks the request as not directly user-triggered. A null context or view makes
    * the call a no-op.
    */
   public static void showSoftKeyboard(Context context, View view) {
      if (context == null || view == null)
         return;

      InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
   }



   /**
    * Callback for checkNetworkWithRetry; onRetry runs when the user picks Retry in the "no
    * connection" dialog.
    */
   public static interface RetryCallback {
      public void onRetry();
   }
}
