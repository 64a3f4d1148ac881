package ru.nornenix.warehouse.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import ru.nornenix.warehouse.DLog;

/**
 * Базовый класс для всех Activity с поддержкой View Binding.
 * <p>Особенности:</p>
 * <ul>
 *   <li>Хранит View Binding, который инициализируют наследники</li>
 *   <li>Логирует стандартные методы жизненного цикла</li>
 * </ul>
 *
 * @param <T> Тип ViewBinding для конкретной Activity
 */
public class BaseActivity<T extends ViewBinding> extends AppCompatActivity {

    /** Тип ViewBinding для конкретной Activity */
    protected T mBinding;

    /** Тег для логирования, по умолчанию имя класса */
    protected final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Вызывается при создании Activity.
     *
     * @param savedInstanceState сохраненное состояние (может быть null)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mBinding stays null here. Subclasses inflate and assign it after this super call
        // returns.
        super.onCreate(savedInstanceState);
        DLog.d(LOG_TAG, "onCreate");
    }

    /**
     * Вызывается при запуске Activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DLog.d(LOG_TAG, "onStart");
    }

    /**
     * Вызывается при возобновлении Activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DLog.d(LOG_TAG, "onResume");
    }

    /**
     * Вызывается при приостановке Activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DLog.d(LOG_TAG, "onPause");
    }

    /**
     * Вызывается при перезапуске Activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        DLog.d(LOG_TAG, "onRestart");
    }

    /**
     * Вызывается при остановке Activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DLog.d(LOG_TAG, "onStop");
    }

    /**
     * Вызывается при уничтожении Activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DLog.d(LOG_TAG, "onDestroy");
    }

    /**
     * Вызывается при получении нового Intent.
     *
     * @param intent новый Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Delivered only when an existing instance is reused. getIntent() still returns the
        // original Intent.
        super.onNewIntent(intent);
        DLog.d(LOG_TAG, "onNewIntent");
    }

    /**
     * Called only for configuration changes the activity declares it handles itself. Otherwise the
     * activity is recreated and this is not called.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DLog.d(LOG_TAG, "onConfigurationChanged");
    }

    /**
     * Сохранение состояния.
     *
     * @param outState сохраняемое состояние
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Each override calls super first, so the log line appears after the framework has done
        // its work.
        super.onSaveInstanceState(outState);
        DLog.d(LOG_TAG, "onSaveInstanceState");
    }

    /**
     * Восстановление состояния.
     *
     * @param savedInstanceState сохраненное состояние
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Called only when there is saved state, after onStart and before onResume.
        super.onRestoreInstanceState(savedInstanceState);
        DLog.d(LOG_TAG, "onRestoreInstanceState");
    }

}
