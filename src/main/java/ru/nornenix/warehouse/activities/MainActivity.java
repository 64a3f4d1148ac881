/*
 * Hosts a web app in a WebView and connects it to native camera, gallery, barcode scanning,
 * vibration and logout. The web app address comes from MainViewModel using the "link" intent
 * extra. The page then sends commands in one of two ways: by name through call(), or by navigating
 * to URLs that start with R.string.host, which MyWebviewClient intercepts. Scanner and picker
 * results arrive in onActivityResult and are pushed back with evaluateJavascript, using format
 * strings and the static sCallback. Picked images go through a sequence: send a thumbnail, receive
 * an imageId from the page, upload with UploadImagesWorker, then report the result. The static
 * sJson, sCallback, sUploadUrl and sWarehouseVersion are shared by these paths, so a command must
 * set them before its results come back.
 */
package ru.nornenix.warehouse.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.esafirm.imagepicker.features.ImagePickerConfig;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.zxing.integration.android.IntentIntegrator;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.ConnectionClosedException;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import ru.nornenix.warehouse.Constants;
import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.GeneralUtils;
import ru.nornenix.warehouse.R;
import ru.nornenix.warehouse.ServiceHelper;
import ru.nornenix.warehouse.application.BasicApplication;
import ru.nornenix.warehouse.databinding.ActivityMainBinding;
import ru.nornenix.warehouse.fragments.LivePreviewFragment;
import ru.nornenix.warehouse.interfaces.CustomJavascriptInterface;
import ru.nornenix.warehouse.models.Resource;
import ru.nornenix.warehouse.models.Status;
import ru.nornenix.warehouse.models.WebAppUriResponse;
import ru.nornenix.warehouse.utils.AppUpdateUtils;
import ru.nornenix.warehouse.utils.DialogUtils;
import ru.nornenix.warehouse.utils.ImageUploadManager;
import ru.nornenix.warehouse.utils.ThreadUtils;
import ru.nornenix.warehouse.utils.Utils;
import ru.nornenix.warehouse.viewmodels.MainViewModel;
import ru.nornenix.warehouse.workers.UploadImagesWorker;

/**
 * OnDataPass receives barcode lists from LivePreviewFragment and from the scanner result. The
 * PopupMenu listener handles the logout item, and InstallStateUpdatedListener reacts to in-app
 * update downloads.
 */
public class MainActivity extends BaseActivity<ActivityMainBinding> implements LivePreviewFragment.OnDataPass, PopupMenu.OnMenuItemClickListener, InstallStateUpdatedListener {
    protected static final String LOG_TAG = "MainActivity";
    /**
     * Command names sent by the page. call() handles all six. MyWebviewClient handles only the two
     * scan commands, vibrate and image upload, so reload and leave work only through call().
     */
    public static final String COMMAND_CAMERA_SCAN = "camera-scan";
    public static final String COMMAND_VIBRATE = "vibrate";
    public static final String COMMAND_RELOAD = "reload";
    public static final String COMMAND_IMAGE_UPLOAD = "start-image-upload";
    public static final String COMMAND_LEAVE = "leave";
    public static final String COMMAND_CAMERA_SCAN_BARCODE = "open-camera-barcode-scanner";
    /**
     * Created during field initialisation, before onCreate. This works because the constructor
     * only stores a WeakReference to the activity.
     */
    private final MyWebviewClient webviewClient = new MyWebviewClient(this);
    /**
     * Extra key put on the barcode scanner intent by scanByCamera.
     */
    public static final String PARAMETER_MULTIPLE = "multiple";
    private static final int ACTIVITY_CAPTURE_IMAGE = 1000;
    /**
     * Request code for the WebView file chooser started in onShowFileChooser. onActivityResult
     * answers the pending mUMA callback for it.
     */
    private static final int FCR = 1;
    /**
     * Request code for CustomCameraActivity. Its result carries the "captured_uris" list that
     * feeds startProcessingImages.
     */
    private static final int REQUEST_CODE_CUSTOM_CAMERA = 1007;

    /**
     * Callback name from the most recent command. It is inserted into the scan (wh4), queue and
     * upload-result scripts. It is static and also saved in onSaveInstanceState, so it outlives a
     * re-created activity.
     */
    private static String sCallback;
    /**
     * Upload target taken from the command's upload_url. startUpload passes it to
     * UploadImagesWorker.
     */
    private static String sUploadUrl;
    /**
     * Last parsed command. scanByCamera reads its multiple field, so a command must have been
     * parsed before a scan starts.
     */
    private static JSModel sJson;
    private FragmentManager fragmentManager;
    private MyWebChromeClient myWebChromeClient;
    private MainViewModel viewModel;
    private String link;
    private View mLayout;
    /**
     * Set by onShowFileChooser to the file the camera writes into. onActivityResult reads it when
     * a camera result carries no data, and uses it as a fallback for the 553 and custom-camera
     * results.
     */
    private Uri mCMUri;              // Единый URI для файла
    private ValueCallback<Uri> mUM;           // Для старых API
    /**
     * Pending WebView file-chooser callback. It is answered exactly once in onActivityResult, or
     * with null when a newer chooser replaces it, and then cleared.
     */
    private ValueCallback<Uri[]> mUMA;        // Для Android 5+
    private ValueCallback<String[]> mUSA;
    /**
     * Registered in onResume and unregistered in onPause, so upload broadcasts are only delivered
     * while the activity is in the foreground.
     */
    private LocalMessageReceiver messageReceiver;
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Filled by the cameraLauncher callback. processCapturedImages empties it.
     */
    private List<Uri> capturedImageUris = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        // Pull-to-refresh is disabled. The layout is used only as the loading spinner, which the
        // ViewModel observer drives.
        mBinding.swipeRefreshLayout.setEnabled(false);
        // Создаем канал уведомлений
        ServiceHelper.createNotificationChannel(this);

        ServiceHelper.createForegroundNotificationChannel(this);
        // Only constructed here. Registration waits for onResume.
        messageReceiver = new LocalMessageReceiver();
        fragmentManager = getSupportFragmentManager();
        mLayout = mBinding.mainLayout;
        // Interface for JS and Android
        mBinding.webView.addJavascriptInterface(new CustomJavascriptInterface(this), "JavascriptInterface");

        // JavaScript must be enabled for both the JavascriptInterface bridge and
        // evaluateJavascript. MIXED_CONTENT_NEVER_ALLOW stops a secure page from loading
        // plain-http resources.
        WebSettings webSettings = mBinding.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mBinding.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        myWebChromeClient = new MyWebChromeClient();
        // Both clients are attached before any page loads, so command URLs and file choosers are
        // handled from the very first page.
        mBinding.webView.setWebViewClient(webviewClient);
        mBinding.webView.setWebChromeClient(myWebChromeClient);
        // Registers with true. onDestroy calls the same helper with false to remove the listener,
        // so these two calls must stay paired.
        AppUpdateUtils.registerInstallStateUpdatedListener(BasicApplication.getInstance().getAppUpdateManager(), true, this);
        AppUpdateUtils.checkAppUpdateAvailable(this,
                BasicApplication.getInstance().getAppUpdateManager(),
                AppUpdateUtils.REQUEST_CODE_FLEXIBLE_UPDATE);
        // The ViewModel survives configuration changes. Observing it before the request is made
        // means the LOADING state reaches the spinner.
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        observeViewModel();
        // The address is fetched only on a fresh start. On re-creation, onRestoreInstanceState
        // restores the link and the WebView's saved state instead.
        if (savedInstanceState == null) {
            link = getIntent().getStringExtra("link");
            viewModel.getWebAppUri(this, link);
        }
        // Регистрируем обработчик результата
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled. The photo already written to mCMUri is added to
                    // capturedImageUris and the user is asked about another shot. Cancelled
                    // captures are ignored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Обработка успешного результата съемки
                        capturedImageUris.add(mCMUri);
                        showContinueDialog();
                    }
                }
        );
    }
               /**
                * Registered as a field initializer, so registration happens before the activity
                * starts, as the Activity Result API requires. A grant does nothing further here,
                * so the page has to resend its command afterwards.
                */
               private ActivityResultLauncher cameraPermissionRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                       // A denied camera permission only shows a toast asking the user to enable
                       // it in settings.
                       if (!result.equals(true)) {
                            Toast.makeText(MainActivity.this, "Перейдите в настройки и включите разрешение на камеру для использования этой функции", Toast.LENGTH_SHORT).show();
                        }
                }
            }
    );

    /**
     * Turns each Resource emission into one of three outcomes: spinner state, an error dialog with
     * retry or exit, or loading the returned web app address.
     */
    private void observeViewModel() {
        viewModel.getWebAppUri().observe(this, new Observer<Resource<WebAppUriResponse, Throwable>>() {
            @Override
            public void onChanged(Resource<WebAppUriResponse, Throwable> resource) {
                // The spinner is shown only while LOADING. SUCCESS and ERROR both hide it.
                if (resource.getStatus() == Status.LOADING) {
                    mBinding.swipeRefreshLayout.setRefreshing(true);
                } else {
                    mBinding.swipeRefreshLayout.setRefreshing(false);
                }

                if (resource.getStatus() == Status.ERROR) {
                    // The saved "extra_link_original" is the address shown in error messages.
                    // logout() clears it.
                    SharedPreferences sp = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
                    String extraLinkOriginal = sp.getString("extra_link_original", "");
                    String positiveButton = null;
                    String message = "Адрес сайта - " + extraLinkOriginal + "\n" +
                            "У Вас не настроен ни один из складов. Для подключения отправьте заявку на почту support@company.example";
                    Throwable t;
                    // Unwraps one level of cause, because the network layer may wrap the real
                    // exception. Anything nested deeper is not inspected.
                    if (resource.getFailure().getCause() != null) {
                        t = resource.getFailure().getCause();
                    } else {
                        t = resource.getFailure();
                    }
                    // Timeouts, socket errors and closed connections get a connection-check
                    // message with a retry button.
                    if (t instanceof TimeoutException || t instanceof SocketException || t instanceof ConnectionClosedException) {
                        message = "Проверьте соединение с интернетом";
                        positiveButton = "Повторить";
                    } else if (t instanceof UnknownHostException || t.getClass().getSimpleName().equals("GaiException")) {
                        message = "Адрес сайта - " + extraLinkOriginal + ".\n" +
                                "Проверьте правильность ввода.";
                        positiveButton = "Повторить";
                    } else {
                        // A JSON parse error keeps the default "no warehouse configured" text. Any
                        // other error shows its own message. Neither case offers retry.
                        if (t instanceof JsonParseException) {
                            positiveButton = null;
                        } else {
                            positiveButton = null;
                            message = t.getMessage();
                        }
                    }
                    // A positive click repeats the request with the same link. Any other button
                    // logs out.
                    DialogUtils.showAlertDialog(MainActivity.this,
                            "Ошибка",
                            message,
                            positiveButton,
                            "Выйти",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        viewModel.getWebAppUri(MainActivity.this, link);
                                    } else {
                                        logout();
                                    }
                                }
                            });
                }
                if (resource.getStatus() == Status.SUCCESS) {
                    // An empty web app address is handled like a missing warehouse.
                    // sWarehouseVersion is set before loading so onDataPass picks the right scan
                    // script format.
                    if (!TextUtils.isEmpty(resource.getData().getWebAppUri())) {
                        sWarehouseVersion = resource.getData().getWarehouseVersion();
                        mBinding.webView.loadUrl(resource.getData().getWebAppUri());
                    } else {
                        SharedPreferences sp = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
                        String extraLinkOriginal = sp.getString("extra_link_original", "");
                        String message = "Адрес сайта - " + extraLinkOriginal + "\n" + "У Вас не настроен ни один из складов. Для подключения отправьте заявку на почту support@company.example";
                        // Only the exit button is passed, and only BUTTON_NEGATIVE triggers
                        // logout.
                        DialogUtils.showAlertDialog(MainActivity.this, "Ошибка", message, null, "Выйти", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    logout();
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to the app's own broadcasts. The
        // "warehouse.RegService" action must match the check in LocalMessageReceiver.onReceive.
        registerReceiver(messageReceiver, new IntentFilter("warehouse.RegService"), Context.RECEIVER_NOT_EXPORTED);

        // Checks that the update is not stalled during 'onResume()'.
        AppUpdateUtils.checkAppUpdateInstallStatus(this, BasicApplication.getInstance().getAppUpdateManager(), this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registerReceiver in onResume.
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the binding is still reachable.
        mBinding.webView.destroy();
        // Removes the install listener that onCreate registered.
        AppUpdateUtils.registerInstallStateUpdatedListener(BasicApplication.getInstance().getAppUpdateManager(), false, this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: first pop a fragment and make the WebView visible again, then
        // go back in web history, and only then leave the activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            mBinding.webView.setVisibility(View.VISIBLE);
        } else if (mBinding.webView.canGoBack()) {
            mBinding.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Вызывается после завершения действия другого приложения, результаты этой работы.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes results by request code. Scanner results go to onDataPass. Codes 553 and
        // REQUEST_CODE_CUSTOM_CAMERA go to the thumbnail and upload pipeline. Every other code
        // answers the WebView file-chooser callback.
        super.onActivityResult(requestCode, resultCode, intent);
        DLog.d(LOG_TAG, "onActivityResult");
        DLog.d(LOG_TAG, "requestCode " + requestCode);
        DLog.d(LOG_TAG, "resultCode " + resultCode);
        if (intent != null) {
            DLog.d(LOG_TAG, "intent.getData() " + intent.getData());
            DLog.printBundle(LOG_TAG, intent.getExtras());
        }
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Only a successful result with the "argument_barcodes_list" extra is passed on.
            // Cancelled scans are dropped.
            if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("argument_barcodes_list")) {
                onDataPass(intent.getStringArrayListExtra("argument_barcodes_list"));
            }
        } else {
            try {
                List<Uri> uris = null;
                // 553 - выбор изображения из галереи
                if (requestCode != 553 &&
                        requestCode != REQUEST_CODE_CUSTOM_CAMERA) {
                    // For a successful FCR result, missing data means the camera was chosen and
                    // the image is in mCMUri. Otherwise the returned data string is the picked
                    // content Uri.
                    if (resultCode == Activity.RESULT_OK && requestCode == FCR) {
                        // With no pending chooser callback there is nothing to answer, so the
                        // method returns.
                        if (mUMA == null) {
                            return;
                        }
                        if (intent == null || intent.getDataString() == null) {
                            if (mCMUri != null) { // May be null if using Camera
                                uris = new ArrayList<>();
                                uris.add(mCMUri);
                            }
                        } else {
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                uris = new ArrayList<>();
                                uris.add(Uri.parse(dataString));
                            }
                        }
                    }
                    // Non-OK results and other request codes also reach this block with uris still
                    // null. They answer mUMA with null, which cancels the page's file request.
                    if (mUMA != null) {
                        Uri[] _uris = uris != null ? uris.toArray(new Uri[uris.size()]) : null;
                        if (_uris != null) {
                            String imageUriString = _uris[0].getPath();
                            Uri uri = Uri.parse("file://" + imageUriString);

                            Uri[] result = new Uri[]{imageUriString != null
                                    ? ImageUploadManager.resizeImage(MainActivity.this, imageUriString.startsWith("/document") ?
                                    ImageUploadManager.getRealPathFromUri(MainActivity.this, Uri.parse("content://com.android.providers.media.documents" + imageUriString)) : uri, Constants.IMAGE_SIZE_WIDTH, Constants.IMAGE_SIZE_HEIGHT, false)
                                    : null};
                            mUMA.onReceiveValue(result);
                        } else {
                            mUMA.onReceiveValue(null);
                        }
                        // Clearing the callback stops a later chooser from answering an
                        // already-completed request with null.
                        mUMA = null;
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // Code 553 yields at most one Uri, from getData. The custom camera returns its
                    // whole list in "captured_uris".
                    ArrayList<Uri> imageFiles = new ArrayList<>();
                    if (requestCode == 553) {
                        Uri file = intent != null ? intent.getData() : null;
                        if (file != null) {
                            imageFiles.add(file);
                        }
                    } else if (requestCode == REQUEST_CODE_CUSTOM_CAMERA) {
                        imageFiles = intent.getParcelableArrayListExtra("captured_uris");
                    }
                    // If neither source produced a Uri, mCMUri is used as a fallback when it is
                    // set.
                    if (imageFiles.size() == 0 && mCMUri != null) {
                        imageFiles.add(mCMUri);
                    }
                    DLog.d(LOG_TAG, "uriList " + imageFiles);
                    startProcessingImages(imageFiles);
                } else if (requestCode == ACTIVITY_CAPTURE_IMAGE) {
                    DocumentFile file = DocumentFile.fromSingleUri(this, mCMUri);
                    if( file != null && file.exists()) {
                        DLog.d(LOG_TAG, "file.exists() " + file.exists());
                        DLog.d(LOG_TAG, "file.length() " + file.length());
                        boolean result = ImageUploadManager.deleteFile(this, mCMUri) > 0;
                        DLog.d(LOG_TAG, "result " + result);
                    }
                }
            } catch (Exception e) {
                // Any failure while building results is shown as a long toast instead of crashing.
                e.printStackTrace();
                Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startProcessingImages(List<Uri> imageList) {
        // A null or empty list is logged and ignored, so no JavaScript is sent.
        if (imageList == null || imageList.isEmpty()) {
            DLog.e(LOG_TAG, "Список изображений пуст или null");
            return;
        }
        processImagesSequentially(imageList, 0);
    }

    /**
     * Processes images one at a time through callbacks, not a loop. Each step sends the thumbnail
     * of image index to the page, which answers with an imageId. The upload then starts and the
     * next index is scheduled. With three Uris, indices 0, 1 and 2 run, and index 3 stops here.
     */
    private void processImagesSequentially(List<Uri> imageList, int index) {
        if (index >= imageList.size()) {
            DLog.d(LOG_TAG, "Все изображения обработаны.");
            return;
        }
        Uri sourceUri = imageList.get(index);
        try {
            DLog.d(LOG_TAG, "Обработка изображения #" + index + ": " + sourceUri);
            // Builds a preview no larger than PREVIEW_IMAGE_SIZE in each direction. Only the
            // thumbnail is sent to the page. The upload uses the original sourceUri.
            Uri thumbnailUri = ImageUploadManager.resizeImage(this, sourceUri, Constants.PREVIEW_IMAGE_SIZE, Constants.PREVIEW_IMAGE_SIZE, true);
            String thumbnailBase64Str = makeBase64Str(thumbnailUri);
            ThumbnailSrcModel thumbnailSrcModel = new ThumbnailSrcModel();
            thumbnailSrcModel.thumbnailSrc = thumbnailBase64Str;
            // The payload is the serialized ThumbnailSrcModel, like
            // {"thumbnail_src":"data:image/png;base64,..."}, placed into the javascript_queue
            // string together with sCallback.
            String javascript = String.format(getString(R.string.javascript_queue), sCallback, new Gson().toJson(thumbnailSrcModel));
            DLog.d(LOG_TAG, "Отправляем JS: " + javascript);
            // Posting to the WebView runs evaluateJavascript on the UI thread, in queue order.
            mBinding.webView.post(() -> {
                mBinding.webView.evaluateJavascript(javascript, value -> {
                    DLog.d(LOG_TAG, "Получен JS-ответ: " + value);
                    String imageId = value;
                    // evaluateJavascript returns the result JSON-encoded. A string result arrives
                    // quoted, so "\"42\"" becomes 42 after removing quotes. A JavaScript null
                    // comes back as the text null, which counts as a failure.
                    if (!TextUtils.isEmpty(imageId) && !imageId.equals("null")) {
                        String cleanImageId = imageId.replace("\"", "");
                        DLog.d(LOG_TAG, "Получен imageId: " + cleanImageId);
                        startUpload(sourceUri, cleanImageId);
                        // The next image starts after a fixed 1000 ms delay. This does not depend
                        // on how far the worker has got, so uploads can overlap.
                        waitForUploadAndProceed(()->processImagesSequentially(imageList, index + 1));
                    } else {
                        DLog.e(LOG_TAG, "Ошибка получения imageId: " + value);
                        // A missing imageId shows a dialog with the raw value, and the chain still
                        // moves on to the next index.
                        showErrorDialog(value);
                        // Продолжаем с следующим даже при ошибке
                        processImagesSequentially(imageList, index + 1);
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Ошибка при обработке изображения: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            // A thumbnail or encoding failure skips that image synchronously and continues with
            // the next.
            processImagesSequentially(imageList, index + 1);
        }
    }

    private void waitForUploadAndProceed(Runnable runnable){
        // The Handler binds to the calling thread's looper, which here is the main thread inside
        // the evaluateJavascript callback.
        new Handler().postDelayed(runnable, 1000);
    }

    private void showErrorDialog(String value) {
        new AlertDialog.Builder(this)
                .setTitle("Ошибка")
                .setMessage("Произошла ошибка при выгрузке фотографии(-ий)\nimageId: " +value)
                .setPositiveButton("Закрыть", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onDataPass(ArrayList<String> barcodes) {
        // Duplicate barcodes are removed and empty strings skipped. Each remaining barcode is sent
        // in its own script call.
        DLog.e(LOG_TAG, "onDataPass");
        DLog.e(LOG_TAG, "barcodes: " + barcodes);
        ArrayList<String> distinctBarcodes = GeneralUtils.removeDuplicates(barcodes);
        if (distinctBarcodes != null) {
            DLog.e(LOG_TAG, "onDataPass: " + distinctBarcodes);
            DLog.e(LOG_TAG, "sWarehouseVersion: " + sWarehouseVersion);
            for (String s : distinctBarcodes) {
                if (!s.isEmpty()) {
                    String script;
                    // sWarehouseVersion starts as "", so equals never sees null. "wh4" selects the
                    // script that also carries sCallback.
                    if (sWarehouseVersion.equals("wh4")) {
                        // Gson encodes the barcode as a JSON string literal, so embedded quotes
                        // are escaped: 12"3 becomes "12\"3".
                        script = String.format(getResources().getString(R.string.javascript_scan_wh4), sCallback, new Gson().toJson(s));
                    } else {
                        script = String.format(getResources().getString(R.string.javascript_scan), new Gson().toJson(s));
                    }
                    if (!TextUtils.isEmpty(script)) {
                        DLog.e(LOG_TAG, "script " + script);
                        mBinding.webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                DLog.d(LOG_TAG, "onReceiveValue");
                                DLog.d(LOG_TAG, "value " + value);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static fields are written too, because the process may be killed while the activity
        // is in the background. Statics would not survive that, but the Bundle does.
        super.onSaveInstanceState(outState);
        outState.putString("link", link);
        outState.putParcelable("outputFileUri", mCMUri);
        outState.putString("sCallback", sCallback);
        outState.putString("sUploadUrl", sUploadUrl);
        if (mBinding != null) {
            DLog.d(LOG_TAG, "mBinding.webView.getUrl() " + mBinding.webView.getUrl());
            DLog.d(LOG_TAG, "mBinding.webView.getOriginalUrl() " + mBinding.webView.getOriginalUrl());
            Bundle webViewBundle = new Bundle();
            // The WebView history and page state go into a nested Bundle under "webViewState".
            mBinding.webView.saveState(webViewBundle);
            outState.putBundle("webViewState", webViewBundle);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the binding and WebView already exist. Because onCreate
        // skipped the address fetch when state was present, restoring the WebView state is what
        // brings the page back.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Missing values fall back to an empty link.
            link = savedInstanceState.getString("link", "");
            mCMUri = savedInstanceState.getParcelable("outputFileUri");
            sCallback = savedInstanceState.getString("sCallback");
            sUploadUrl = savedInstanceState.getString("sUploadUrl");
            if (mBinding != null) {
                Bundle webViewBundle = savedInstanceState.getBundle("webViewState");
                mBinding.webView.restoreState(webViewBundle);
                DLog.d(LOG_TAG, "mBinding.webView.getUrl() " + mBinding.webView.getUrl());
                DLog.d(LOG_TAG, "mBinding.webView.getOriginalUrl() " + mBinding.webView.getOriginalUrl());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action opens the popup anchored to the WebView. Home pops a fragment, unlocks
        // orientation, shows the WebView and hides the up arrow again.
        if (item.getItemId() == R.id.action_menu) {
            showMenu(mBinding.webView, R.menu.main_activity_popup, this);
            return true;
        } else if (item.getItemId() == android.R.id.home) {       // id - android.R.id.home
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);  // portrait and landscape
            webViewVisible();
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                supportActionBar.setDisplayShowHomeEnabled(false);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the logout item is handled. Returning false lets other listeners process any other
        // item.
        switch (menuItem.getItemId()) {
            case R.id.logout_link:
                logout();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads extra_link_original before clearing it, so StartActivity receives the previous
     * address. Both saved keys are then blanked, and finish() removes this screen from the back
     * stack.
     */
    private void logout() {
        SharedPreferences sp = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        Intent intent = new Intent(MainActivity.this, StartActivity.class);
        intent.putExtra("extra_link_original", sp.getString("extra_link_original", ""));
        SharedPreferences.Editor e = sp.edit();
        e.putString("link", "");
        e.putString("extra_link_original", "");
        e.apply();
        startActivity(intent);
        finish();
    }

    /**
     * Set from the web app address response. onDataPass compares it with "wh4" to choose the scan
     * script.
     */
    private static String sWarehouseVersion = "";

    /**
     * Fetches the address JSON directly with Ion instead of going through MainViewModel. It reads
     * warehouse.web-app as the version and warehouse.web-app-uri as the page, and appends platform
     * query parameters before loading.
     */
    @Deprecated
    private void getWebAppUri(String link) {
        DLog.d(LOG_TAG, "getWebAppUri");
        DLog.d(LOG_TAG, "link " + link);
        // An empty link does nothing, and the spinner is not shown.
        if (!TextUtils.isEmpty(link)) {
            mBinding.swipeRefreshLayout.setRefreshing(true);
            Ion.with(this)
                    .load("GET", link)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                DLog.e(LOG_TAG, "e " + e.toString());
                                DLog.e(LOG_TAG, "e.getCause() " + e.getCause());
                                e.printStackTrace();
                                SharedPreferences sp = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
                                String extraLinkOriginal = sp.getString("extra_link_original", "");
                                String positiveButton = null;
                                String negativeButton = null;
                                String message = "Адрес сайта - " + extraLinkOriginal + "\n" +
                                        "У Вас не настроен ни один из складов. Для подключения отправьте заявку на почту support@company.example";
                                Throwable t;
                                if (e.getCause() != null) {
                                    t = e.getCause();
                                } else {
                                    t = e;
                                }
                                if (t instanceof TimeoutException || t instanceof SocketException || t instanceof ConnectionClosedException) {
                                    message = "Проверьте соединение с интернетом";
                                    positiveButton = "Повторить";
                                    negativeButton = "Выйти";
                                } else if (t instanceof UnknownHostException || t.getClass().getSimpleName().equals("GaiException")) {
                                    message = "Адрес сайта - " + extraLinkOriginal + ".\n" +
                                            "Проверьте правильность ввода.";
                                    positiveButton = "Повторить";
                                    negativeButton = "Выйти";
                                } else {
                                    if (t instanceof JsonParseException) {
                                        positiveButton = null;
                                        negativeButton = "Выйти";
                                    } else {
                                        positiveButton = null;
                                        negativeButton = null;
                                    }
                                }
                                // Any button other than positive logs out. A positive click calls
                                // this method again with the same link.
                                DialogUtils.showAlertDialog(MainActivity.this, "Ошибка", message, positiveButton, negativeButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            getWebAppUri(link);
                                        } else {
                                            logout();
                                        }
                                    }
                                });
                            } else {
                                // A missing or JSON-null warehouse object shows the "no warehouse
                                // configured" dialog with only an exit button.
                                JsonObject jsonWarehouse = result.getAsJsonObject("warehouse");
                                if (jsonWarehouse != null && !jsonWarehouse.isJsonNull()) {
                                    sWarehouseVersion = jsonWarehouse.get("web-app").getAsString();
                                    String webAppUrl = jsonWarehouse.get("web-app-uri").getAsString() + "?platform=android&a=wh-hybrid&v=1.6.4";
                                    DLog.d(LOG_TAG, "link " + webAppUrl);
                                    mBinding.webView.loadUrl(webAppUrl);
                                } else {
                                    SharedPreferences sp = getSharedPreferences("mySettings", Context.MODE_PRIVATE);
                                    String extraLinkOriginal = sp.getString("extra_link_original", "");
                                    String message =
                                            "Адрес сайта - " + extraLinkOriginal + "\n" +
                                                    "У Вас не настроен ни один из складов. Для подключения отправьте заявку на почту support@company.example";
                                    DialogUtils.showAlertDialog(MainActivity.this, "Ошибка",
                                            message,
                                            null, "Выйти", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                        logout();
                                                    }
                                                }
                                            });
                                }
                            }
                            // The spinner is hidden after both the error and the success branches.
                            mBinding.swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    /**
     * Starts the ZXing capture using BarcodeScanActivity for 1D formats, with no beep and
     * orientation unlocked. The result comes back in onActivityResult under
     * IntentIntegrator.REQUEST_CODE. The multiple extra is false in both branches. sJson must be
     * non-null because its field is read.
     */
    public void scanByCamera() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        if (sJson.multiple != null) {
            integrator.addExtra(PARAMETER_MULTIPLE, false);
        } else {
            integrator.addExtra(PARAMETER_MULTIPLE, false);
        }
        integrator.setCaptureActivity(BarcodeScanActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Used after the home action so the WebView is visible again when a fragment is dismissed.
     */
    public void webViewVisible() {
        mBinding.webView.setVisibility(View.VISIBLE);
    }

    /**
     * The listener passed in receives the item clicks. MainActivity passes itself, so
     * onMenuItemClick handles them.
     */
    public void showMenu(View view, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(listener);
        popup.inflate(menuRes);
        popup.show();
    }

    /**
     * True only when both the platform-dependent storage permission and CAMERA are granted.
     * onShowFileChooser uses it as a gate.
     */
    public boolean arePermissionsGranted() {
        return (ActivityCompat.checkSelfPermission(this, REQUIRED_EXTERNAL_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reports storage as missing only when both READ_MEDIA_IMAGES and READ_EXTERNAL_STORAGE are
     * denied. Either one is enough, which covers both newer and older platform levels.
     */
    private static boolean externalStorageNotGranted(MainActivity context) {
        int readMediaImages = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
        int readExternalStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return readMediaImages != PackageManager.PERMISSION_GRANTED && readExternalStorage != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Used before every camera or scanner launch. A denial routes to requestCameraPermissions
     * instead.
     */
    private static boolean cameraNotGranted(MainActivity context) {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Legacy storage applies below Android Q, or when Environment reports legacy external storage
     * for this app.
     */
    private static final boolean IS_EXTERNAL_STORAGE_LEGACY =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();

    private static final String REQUIRED_EXTERNAL_STORAGE_PERMISSION;

    private static final int RC_PERMISSION_REQUEST_EXTERNAL_STORAGE = 1002;

    static {
        // The static block runs after IS_EXTERNAL_STORAGE_LEGACY is initialised, because it
        // appears later in the file. Legacy mode requires WRITE_EXTERNAL_STORAGE; otherwise
        // READ_EXTERNAL_STORAGE is required.
        REQUIRED_EXTERNAL_STORAGE_PERMISSION = IS_EXTERNAL_STORAGE_LEGACY ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Requests both image-read permissions together under RC_PERMISSION_REQUEST_EXTERNAL_STORAGE.
     * Both branches send the same request, and onRequestPermissionsResult handles the answer.
     */
    private void requestExternalStoragePermissions() {
        String[] permissions = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_PERMISSION_REQUEST_EXTERNAL_STORAGE);
        } else {
            // Первый запрос
            ActivityCompat.requestPermissions(this, permissions, RC_PERMISSION_REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * The camera permission goes through cameraPermissionRequestLauncher, not
     * onRequestPermissionsResult, so its answer arrives in that launcher's callback.
     */
    private void requestCameraPermissions() {
        DLog.d(LOG_TAG, "1111requestCameraPermissions");
        cameraPermissionRequestLauncher.launch(android.Manifest.permission.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request code is handled. The first denied entry opens the settings
        // dialog and stops. If every entry is granted, a snackbar confirms availability.
        if (requestCode == RC_PERMISSION_REQUEST_EXTERNAL_STORAGE && grantResults.length > 0) {
            DLog.d(LOG_TAG, "grantResults: " + grantResults.length);
            int t = 0;
            for (int result : grantResults) {
                t++;
                DLog.d(LOG_TAG, "onRequestPermissionsResult: " + result);
                DLog.d(LOG_TAG, "PackageManager.PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
                DLog.d(LOG_TAG, "t : " + t);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDeniedDialog();
                    return;
                }
            }
            Snackbar.make(mLayout, R.string.permission_available, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * "Yes" opens this app's details page in system settings with NEW_TASK and shows a toast about
     * needing all permissions. "No" just closes the dialog.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permissions_not_granted);
        builder.setMessage(getString(R.string.go_to_settings));
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // Открываем настройки приложения
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
            Toast.makeText(this, R.string.need_all_permissions, Toast.LENGTH_LONG).show();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Only the DOWNLOADED status prompts the user. Other install states are ignored.
     */
    @Override
    public void onStateUpdate(InstallState state) {
        // Установка обновления была скачана. Попросите пользователя перезагрузить приложение.
        if (state.installStatus() == InstallStatus.DOWNLOADED)
            AppUpdateUtils.notifyUserForInstallUpdate(this, BasicApplication.getInstance().getAppUpdateManager(), this);
    }

    /**
     * Returns the image bytes as a data URL with a PNG prefix. Base64.DEFAULT inserts line breaks
     * into long output. An encoding failure shows a toast.
     */
    private String makeBase64Str(Uri uri) {
        DLog.d(LOG_TAG, "makeBase64Str");
        byte[] bytes;
        try {
            bytes = ImageUploadManager.makeBase64FromBitmap(this, uri);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "makeBase64FromBitmap, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            bytes = null;
        }
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Метод используется для переопределения методов внутри WebViewClient.
     * Становится возможным использовать "свои" схемы в настоящих ссылках, которые будут обрабатываться как событие.
     */
    private static class MyWebviewClient extends WebViewClient {
        private final String LOG = getClass().getSimpleName();

        /**
         * A static nested class holding a WeakReference does not keep an implicit reference to the
         * activity. Once the activity is gone, every URL falls back to default handling.
         */
        private final WeakReference<MainActivity> mActivity;

        MyWebviewClient(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * В зависимости от действий, видимость прогрессбара не меняется
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DLog.d(LOG, "onPageStarted");
            DLog.d(LOG, "url " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DLog.d(LOG, "onPageFinished");
            DLog.d(LOG, "url " + url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The superclass implementation cancels the load on an SSL error, so pages with
            // certificate problems are not shown.
            DLog.d(LOG, "onReceivedSslError");
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Load errors are only logged. The page gets no native error screen.
            super.onReceivedError(view, request, error);
            DLog.e(LOG, "onReceivedError");
            DLog.e(LOG, "error.getErrorCode() " + error.getErrorCode());
            DLog.e(LOG, "error.getDescription() " + error.getDescription());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DLog.d(LOG, "shouldOverrideUrlLoading");
            DLog.d(LOG, "url " + url);
            MainActivity activity = mActivity.get();
            if (activity != null) {
                DLog.e(LOG, "overrideUrl: " + url);
                if (Uri.parse(url).toString().startsWith(activity.getString(R.string.host))) {
                    sJson = new GsonBuilder().create().fromJson(url.substring(18), JSModel.class);
                    DLog.d(LOG, "sJson " + sJson);
                    String cmd = sJson.command;
                    switch (cmd) {
                        case COMMAND_CAMERA_SCAN_BARCODE:
                        case COMMAND_CAMERA_SCAN:
                            // The callback is stored before the permission check, so the scan
                            // result that follows a grant and a retry can still reach the page.
                            sCallback = sJson.callback;
                            if (cameraNotGranted(activity)) {
                                activity.requestCameraPermissions();
                            } else {
                                activity.scanByCamera();
                            }
                            break;
                        case COMMAND_VIBRATE:
                            try {
                                // Vibrates for 200 ms. A missing service or any other failure is
                                // only printed.
                                Vibrator v = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
                                v.vibrate(200);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case MainActivity.COMMAND_IMAGE_UPLOAD:
                            sCallback = sJson.callback;
                            // The upload URL is stored now, because startUpload reads it later
                            // when the images come back.
                            sUploadUrl = sJson.uploadUrl;
                            if (externalStorageNotGranted(activity)) {
                                activity.requestExternalStoragePermissions();
                            } else {
                                // Through this path, "gallery" only logs and opens nothing.
                                // "camera" opens CustomCameraActivity once the camera permission
                                // is present.
                                if (sJson.device.equals("gallery")) {
                                    DLog.d(LOG_TAG, "IMAGE_FROM_GALLERY, NO CODE");
                                } else if (sJson.device.equals("camera")) {
                                    if (cameraNotGranted(activity)) {
                                        activity.requestCameraPermissions();
                                    } else {
                                        activity.startCaptureImage();
                                    }
                                }
                            }
                            break;
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }
    }

    /**
     * Получает результат загрузки изображения и передает его в webview.
     */
    private class LocalMessageReceiver extends BroadcastReceiver {

        private final String LOG = getClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.d(LOG, "onReceive");
          // Reads the result string, result code and image id from the broadcast extras under the
          // "warehouse." keys.
          String uploadFinishUrl = "";
            String resultString = null;
            String resultCode = null;
            String imageId = null;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                resultString = extras.getString("warehouse.RESULT_STRING");
                resultCode = extras.getString("warehouse.RESULT_CODE");
                imageId = extras.getString("warehouse.IMAGE_ID");
            }
            // A result string with a code means success and is pushed to the page. A string
            // without a code is shown as a message. No string at all shows a generic upload-failed
            // dialog.
            if (intent.getAction() != null && intent.getAction().equals("warehouse.RegService")) {
                if(resultString != null) {
                    if(resultCode != null){
                        DLog.e(LOG, "upload result: " + resultString);
                        // The javascript_uploaded format takes sCallback, the broadcast image id
                        // and the result string, in that order.
                        uploadFinishUrl = String.format(getString(R.string.javascript_uploaded), sCallback,
                                imageId,
                                resultString);
                        DLog.d(LOG, "uploadFinishUrl " + uploadFinishUrl);
                        mBinding.webView.evaluateJavascript(uploadFinishUrl, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                DLog.e(LOG, "value " + value);
                                DLog.e(LOG, "uploaded");
                            }
                        });
                    } else {
                        GeneralUtils.showOkDialog(MainActivity.this, resultString);
                    }
                } else {
                    GeneralUtils.showOkDialog(MainActivity.this, "Загрузка изображений не удалась. Попробуйте позднее.");
                }
            }
        }
    }

    /**
     * An inner class, so it can reach mUM, mUMA, mCMUri and the permission helpers of the
     * enclosing activity.
     */
    class MyWebChromeClient extends WebChromeClient {

        /**
         * openFileChooser overloads with these signatures are not annotated as overrides. Each one
         * stores its callback in mUM and starts an openable GET_CONTENT chooser under FCR.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            DLog.d(LOG_TAG, "openFileChooser, 3.0");
            mUM = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.choose)), FCR);
        }

        /**
         * Unlike the other overloads, this one accepts any MIME type.
         */
        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            DLog.d(LOG_TAG, "openFileChooser, 3.0+");
            mUM = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.choose)), FCR);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            DLog.d(LOG_TAG, "openFileChooser, 4.1+");
            mUM = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.choose)), FCR);
        }

        public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptType, boolean allowMultiple) {
            DLog.d(LOG_TAG, "showFileChooser, android 4.4.0-4.4.2");
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            DLog.d(LOG_TAG, "openFileChooser, 5.0+");
            if(!arePermissionsGranted()) {
                if (cameraNotGranted(MainActivity.this)) {
                    requestCameraPermissions();
                } else if (externalStorageNotGranted(MainActivity.this)) {
                    requestExternalStoragePermissions();
                }
                return false;
            }
            // A still-pending earlier callback is answered with null before being replaced, so no
            // request is left open.
            if (mUMA != null) {
                mUMA.onReceiveValue(null);
            }
            mUMA = filePathCallback;
            // A camera option is offered only if some app can handle the capture and createFile
            // returned a Uri. That Uri gets URI permission for the intent and becomes the capture
            // output.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                boolean createdOk = false;
                mCMUri = ImageUploadManager.createFile(MainActivity.this, false);
                if (mCMUri != null) {
                    createdOk = true;
                    Utils.setGrantUriPermissionForIntent(MainActivity.this, takePictureIntent, mCMUri);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCMUri);
                }
                if (!createdOk) {
                    takePictureIntent = null;
                }
            }
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            // The chooser opens an image GET_CONTENT picker and offers the camera as an extra
            // entry when one is available. Both results return under FCR.
            Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, FCR);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            DLog.d(LOG_TAG, "onJsPrompt");
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            DLog.d(LOG_TAG, "onJsConfirm");
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            DLog.d(LOG_TAG, "onJsBeforeUnload");
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            DLog.d(LOG_TAG, "onConsoleMessage");
            DLog.d(LOG_TAG, "consoleMessage.message() " + consoleMessage.message());
            DLog.d(LOG_TAG, "consoleMessage.lineNumber() " + consoleMessage.lineNumber());
            DLog.d(LOG_TAG, "consoleMessage.sourceId() " + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

    }

    /**
     * Gson target for command payloads. upload_url maps to uploadUrl. multiple stays null when
     * absent. device is compared with "gallery" and "camera".
     */
    private static class JSModel {
        String command;
        Boolean multiple;
        String device;

        /**
         * call() sets the command from its argument, so the JSON payload does not need to contain
         * it.
         */
        public void setCommand(String command) {
            this.command = command;
        }

        @SerializedName("upload_url")
        String uploadUrl;

        String callback;

        @Override
        public String toString() {
            // Appends every field after Object.toString, for the debug log in
            // shouldOverrideUrlLoading.
            return super.toString() +
                    " JSModel{" +
                    "command='" + command + '\'' +
                    ", multiple=" + multiple +
                    ", device='" + device + '\'' +
                    ", uploadUrl='" + uploadUrl + '\'' +
                    ", callback='" + callback + '\'' +
                    '}';
        }
    }

    /**
     * An empty command is ignored. Any other command, known or not, replaces sJson and sCallback,
     * even one like vibrate. The callback used by a pending scan or upload result is therefore
     * whichever came last.
     */
    public void call(String cmd, String json) {

        if (TextUtils.isEmpty(cmd)) return;
        sJson = new GsonBuilder().create().fromJson(json, JSModel.class);
        sJson.setCommand(cmd);
        sCallback = sJson.callback;

        switch (cmd) {
            case COMMAND_RELOAD:
                reloadWebView();
                break;

            case COMMAND_IMAGE_UPLOAD:
                handleImageUpload();
                break;

            case COMMAND_LEAVE:
                logout();
                break;

            case COMMAND_CAMERA_SCAN_BARCODE:
            case COMMAND_CAMERA_SCAN:
                handleCameraScan();
                break;

            case COMMAND_VIBRATE:
                vibrateDevice();
                break;
        }
    }


    private void reloadWebView() {
        // The reload is handed to the UI thread through ThreadUtils because the WebView must be
        // used on its own thread.
        ThreadUtils.runOnUiThread(() -> mBinding.webView.reload());
    }

    /**
     * Vibrates for 200 ms. A failure, such as a missing vibrator service, is only logged.
     */
    private void vibrateDevice() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(200);
        } catch (Exception ex) {
            DLog.e(LOG_TAG, "Vibration failed" + ex);
        }
    }

    /**
     * A scan starts only when the camera permission is held. Otherwise only the permission request
     * is made.
     */
    private void handleCameraScan() {
        if (cameraNotGranted(this)) {
            requestCameraPermissions();
        } else {
            scanByCamera();
        }
    }

    /**
     * The upload URL is stored before any permission check. Storage permission comes first, then
     * device selects the gallery picker or the camera. Any other device value does nothing.
     */
    private void handleImageUpload() {
        DLog.d(LOG_TAG, "handleImageUpload");
        sUploadUrl = sJson.uploadUrl;

        if (externalStorageNotGranted(this)) {
            DLog.d(LOG_TAG, "externalStorageNotGranted");
            requestExternalStoragePermissions();
        } else if (sJson.device.equals("gallery")) {
            DLog.d(LOG_TAG, "sJson.device.equals(IMAGE_FROM_GALLERY)");
            showImagePicker();
        } else if (sJson.device.equals("camera")) {
            DLog.d(LOG_TAG, "sJson.device.equals(IMAGE_FROM_CAMERA)");
            handleCameraImageUpload();
        }
    }

    private void handleCameraImageUpload() {
        if (cameraNotGranted(this)) {
            requestCameraPermissions();
        } else {
             startCaptureImage();
        }
    }

    /**
     * Opens CustomCameraActivity. Its "captured_uris" result returns under
     * REQUEST_CODE_CUSTOM_CAMERA.
     */
    private void startCaptureImage() {
        DLog.d(LOG_TAG, "startCaptureImage");
        Intent intent = new Intent(this, CustomCameraActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CUSTOM_CAMERA);
    }

    /**
     * Logs each photo gathered through cameraLauncher, then clears the list. An empty list shows a
     * toast instead.
     */
    private void processCapturedImages() {
        if (capturedImageUris.isEmpty()) {
            Toast.makeText(this, "Не было сделано ни одного фото", Toast.LENGTH_SHORT).show();
            return;
        }

        for (Uri uri : capturedImageUris) {
            DLog.d(LOG_TAG, "Обрабатываем изображение: " + uri.toString());
        }

        // Очищаем список после обработки
        capturedImageUris.clear();
    }

    /**
     * The dialog cannot be cancelled, so one button must be chosen. "Yes" opens the custom camera
     * again; "No" runs processCapturedImages.
     */
    private void showContinueDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Дополнительное фото")
                .setMessage("Хотите сделать еще одно фото?")
                .setPositiveButton("Да", (dialog, which) -> startCaptureImage())
                .setNegativeButton("Нет", (dialog, which) -> processCapturedImages())
                .setCancelable(false)
                .show();
    }

    /**
     * Creates an empty file named JPEG_ followed by a yyyyMMdd_HHmmss timestamp, an underscore, a
     * random part and .jpg, in the app-specific Pictures directory. If getExternalFilesDir returns
     * null, createTempFile falls back to the default temp directory.
     */
    private File createPrivateImageFile() throws IOException {
        // Генерация уникального имени файла
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Используем приватную директорию приложения
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Android 13 and newer use the system photo picker. Older versions use an ACTION_PICK image
     * intent. Both return a single data Uri under request code 553.
     */
    private void showImagePicker() {
        if (externalStorageNotGranted(this)) {
            requestExternalStoragePermissions();
        } else {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            }      else {
                ImagePickerConfig config = new ImagePickerConfig();
                intent = createImagePickerIntent(this, config);
            }
            startActivityForResult(intent, 553);
        }
    }

    private Intent createImagePickerIntent(Context context, ImagePickerConfig config){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Enqueues the worker for this file and imageId, then observes its WorkInfo with the activity
     * as lifecycle owner. Results are handled only once the work reaches a finished state.
     */
    private void startUpload(Uri sourceFileUri, String imageId){
        UUID uuid = UploadImagesWorker.startUploadImagesWorker(getApplicationContext(), sourceFileUri, MainActivity.sUploadUrl, imageId);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(uuid)
                .observe(MainActivity.this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        DLog.d(LOG_TAG, "onChanged");
                        DLog.d(LOG_TAG, "workInfo.getState() " + workInfo.getState());
                        DLog.d(LOG_TAG, "workInfo.getState().isFinished() " + workInfo.getState().isFinished());
                        if (workInfo.getState().isFinished()) {
                            String result = workInfo.getOutputData().getString("warehouse.RESULT_STRING");
                            String imageId = workInfo.getOutputData().getString("warehouse.IMAGE_ID");
                            // A result with SUCCEEDED is pushed to the page. A result with any
                            // other finished state is shown as a message. No result at all shows
                            // the generic failure dialog.
                            if(result != null) {
                                DLog.d(LOG_TAG, "workInfo.getState() " + workInfo.getState());
                                if(workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                    DLog.e(LOG_TAG, "upload result: " + result);
                                    // The image id comes from the worker's output data rather than
                                    // the imageId argument passed to startUpload.
                                    String uploadFinishUrl = String.format(getString(R.string.javascript_uploaded),
                                            sCallback,
                                            imageId,
                                            result);
                                    mBinding.webView.evaluateJavascript(uploadFinishUrl, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            DLog.e(LOG_TAG, "value " + value);
                                            DLog.e(LOG_TAG, "uploaded");
                                        }
                                    });
                                } else {
                                    GeneralUtils.showOkDialog(MainActivity.this, result);
                                }
                            }else {
                                GeneralUtils.showOkDialog(MainActivity.this, "Загрузка изображений не удалась. Попробуйте позднее.");
                            }
                        }
                    }
                });
    }

    /**
     * Serialized by Gson as {"thumbnail_src": ...} and embedded in the javascript_queue script.
     */
    class ThumbnailSrcModel {
        @SerializedName("thumbnail_src")
        String thumbnailSrc;
    }
}
