package ru.nornenix.warehouse.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.Arrays;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.R;
import ru.nornenix.warehouse.databinding.ActivityBarcodeScanBinding;

/**
 * Активити для сканирования штрих-кодов с использованием библиотеки ZXing.
 * Поддерживает единичное и множественное сканирование, управление фонариком.
 */
public class BarcodeScanActivity
        extends BaseActivity<ActivityBarcodeScanBinding>
        implements DecoratedBarcodeView.TorchListener {

    /** Ключ для передачи списка сканированных штрих-кодов */
    public static final String ARGUMENT_BARCODES_LIST = "argument_barcodes_list";

    /** ZXing view для отображения сканера */
    private DecoratedBarcodeView mBarcodeScannerView;

    /** Менеджер захвата изображения */
    private CaptureManager mCapture;

    /** Текущий отсканированный штрих-код */
    private String mCurrentBarcode = "";

    /** Флаг множественного сканирования */
    private boolean mDecodeMultiple = false;

    /** Список отсканированных штрих-кодов */
    private ArrayList<String> mBarcodesList = new ArrayList<>();

    /** Флаг активного сканирования */
    private boolean isScanning = true; // Флаг для управления сканированием
    /** Флаг включения фонарика */
    private boolean isFlashOn = true;
    /** Возобновляет сканирование после паузы; очищается при уничтожении */
    private final Handler mResumeHandler = new Handler();

    /**
     * Инициализирует активити, настраивает сканер и обработчики событий.
     *
     * @param savedInstanceState состояние для восстановления
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityBarcodeScanBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        // Включаем edge-to-edge дизайн
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setupSystemBars();

        // Восстанавливаем состояние
        if (savedInstanceState != null) {
            // The list comes back under the "barcodes" key written in onSaveInstanceState. The two
            // keys must stay equal.
            mBarcodesList = savedInstanceState.getStringArrayList("barcodes");
        }

        // Загружаем параметры из Intent
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // The "multiple" extra selects continuous or single decoding. With no extras, scanning
            // runs in single mode.
            mDecodeMultiple = args.getBoolean("multiple", false);
        }

        // Инициализация сканера
        mBarcodeScannerView = mBinding.zxingBarcodeScanner;
        mBarcodeScannerView.setTorchListener(this);
        // The torch starts on, and isFlashOn starts true to match, so the first menu toggle turns
        // it off.
        mBarcodeScannerView.setTorchOn();

        // Конфигурируем CaptureManager
        mCapture = new CaptureManager(this, mBarcodeScannerView);
        try {
            // Reads scanner options from the launching Intent and restores CaptureManager state
            // from the same bundle that onSaveInstanceState fills.
            mCapture.initializeFromIntent(getIntent(), savedInstanceState);
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка инициализации камеры", Toast.LENGTH_LONG).show();
            finish();
        }

        // Обработчик результатов сканирования
        BarcodeCallback callback = new BarcodeCallback() {
            @Override
            public void barcodeResult(@NonNull BarcodeResult result) {
                DLog.d(LOG_TAG, "result " + result);
                String text = result.getText();

                // Repeated reads of the same text are ignored. In continuous mode a barcode is
                // added once per run of identical reads, and the same code can be added again only
                // after a different one has been read.
                if (text != null && !text.equals(mCurrentBarcode)) {
                    mCurrentBarcode = text;

                    // Если сканирование активно
                    if (isScanning) {
                        // While isScanning is false, a different text still replaces
                        // mCurrentBarcode but is not added to the list. That text is lost, not
                        // queued.
                        isScanning = false;     // Останавливаем сканирование
                        mBarcodesList.add(text);// Добавляем найденный баркод в список
                        mBarcodeScannerView.pause(); // Ставим сканер на паузу

                        // Через 1 сек возобновляем сканирование
                        mResumeHandler.postDelayed(() -> {
                            isScanning = true;
                            mBarcodeScannerView.resume(); // Возобновляем сканирование
                        }, 1000);
                    }

                    // если это одно сканирование, завершаем активити
                    if (!mDecodeMultiple) {
                        finishScan();
                    }

                }
            }
        };

        // Устанавливаем заголовок как кнопку назад
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Поддержка многократного чтения кода
        if (mDecodeMultiple)
            mBarcodeScannerView.decodeContinuous(callback);
        else
            mBarcodeScannerView.decodeSingle(callback);
        }

    /**
     * Создает опции меню с иконкой фонарика.
     *
     * @param menu само меню
     * @return true если меню создано успешно
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies action_flash, which onOptionsItemSelected routes to toggleFlash.
        getMenuInflater().inflate(R.menu.menu_scanner, menu);
        return true;
    }

    /**
     * Обрабатывает нажатия на элементы меню.
     *
     * @param item выбранный элемент меню
     * @return true если обработка прошла успешно
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation finishes without setResult, so the caller gets RESULT_CANCELED and no
        // list.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if(item.getItemId() == R.id.action_flash) {
            toggleFlash(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Переключает режим работы фонарика.
     *
     * @param item элемент меню для изменения
     */
    private void toggleFlash(MenuItem item) {
        if (!isFlashOn) {
            // The icon follows isFlashOn. onTorchOn and onTorchOff only log and do not update it.
            mBarcodeScannerView.setTorchOn();
            isFlashOn = true;
            item.setIcon(R.drawable.ic_flash_on);
        } else {
            mBarcodeScannerView.setTorchOff();
            isFlashOn = false;
            item.setIcon(R.drawable.ic_flash_off);
        }
    }

    /**
     * Настраивает цвета системных панелей.
     */
    private void setupSystemBars() {
        // Только цвет строки состояния
        getWindow().setStatusBarColor(Color.BLACK);
    }

    /**
     * Колбэк при включении фонарика.
     */
    @Override
    public void onTorchOn() {
        DLog.d(LOG_TAG, "onTorchOn");
    }

    /**
     * Колбэк при выключении фонарика.
     */
    @Override
    public void onTorchOff() {
        DLog.d(LOG_TAG, "onTorchOff");
    }

    /**
     * Сохраняет состояние при сворачивании активити.
     *
     * @param outState сохраняемое состояние
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // CaptureManager writes its own keys into the shared bundle, next to the "barcodes" list.
        mCapture.onSaveInstanceState(outState);
        outState.putStringArrayList("barcodes", mBarcodesList);
    }

    /**
     * Возобновляет сканирование при возвращении в активити.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // CaptureManager must follow the activity lifecycle so the camera is opened on resume and
        // released on pause and destroy.
        mCapture.onResume();
    }

    /**
     * Приостанавливает сканирование при сворачивании приложения.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCapture.onPause();
    }

    /**
     * Освобождает ресурсы при уничтожении активити.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mResumeHandler.removeCallbacksAndMessages(null);
        mCapture.onDestroy();
    }

    /**
     * Завершает сканирование и возвращает результаты.
     */
    protected void finishScan() {
        Intent intent = new Intent();
        DLog.d(LOG_TAG, "barcodesList = " + Arrays.toString(mBarcodesList.toArray()));
        // Callers read the barcodes under ARGUMENT_BARCODES_LIST, in the order they were scanned.
        intent.putStringArrayListExtra(ARGUMENT_BARCODES_LIST, mBarcodesList);
        setResult(RESULT_OK, intent);
        finish();
    }
}
