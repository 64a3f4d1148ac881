/*
 * Entry screen for choosing the site. On creation it pre-fills the field from the
 * "extra_link_original" extra. If the settings already hold a non-blank link, it forwards straight
 * to the main screen. Otherwise the user can type a site, or scan a QR code once camera permission
 * is granted, and the typed site and the formatted link are saved under the same keys the scanner
 * uses. A help button shows a dialog built from a layout resource.
 */
package ru.nornenix.warehouse.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import org.apache.commons.lang.StringUtils;

import ru.nornenix.warehouse.R;
import ru.nornenix.warehouse.databinding.ActivityStartBinding;

public class StartActivity extends BaseActivity<ActivityStartBinding> {

    /**
     * Settings file name, also used by the QR scan screen, so both screens read and write the same
     * "link" and "extra_link_original" keys.
     */
    public static final String APP_PREFERENCES = "mySettings";

    /**
     * Request code passed with the camera permission request.
     */
    private static final int REQUEST_CAMERA = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mBinding = ActivityStartBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        //Подставляем исходный адрес сайта из переданных данных
        if (getIntent() != null && getIntent().getExtras() != null){
            // The default "" leaves the field blank when the extra is missing.
            mBinding.etSite.setText(getIntent().getExtras().getString("extra_link_original", ""));
        }

        //Читаем настройки
        final SharedPreferences settings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // normalizeSpace trims the value and collapses inner whitespace runs. A missing or blank
        // saved link ends up empty, which means no site has been chosen yet.
        String link = StringUtils.normalizeSpace(settings.getString("link", ""));
        //Если ссылку уже ввводили
        if (!link.isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("link", link);
            startActivity(intent);
            // A saved link skips this screen. finish() does not return, so the listener setup
            // below still runs on the closing activity.
            finish();
        }

        //Обработчик нажатия на кнопку "перейти"
        mBinding.btnGoToTheSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, "  my   site " becomes "my site". Input made only of spaces becomes
                // empty and falls through to the toast.
                String site = StringUtils.normalizeSpace(mBinding.etSite.getText().toString());
                if (!site.isEmpty()) {
                    // The site is placed into the link template resource, in the same way the QR
                    // path builds its link.
                    String linkValue = String.format(getResources().getString(R.string.link_value), site);

                    // Сохраняем в настройках
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("extra_link_original", site);
                    editor.putString("link", linkValue);
                    editor.apply();

                    //Отправляем в главную активити и инициализируем ссылку на сайт
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    intent.putExtra("link", linkValue);
                    // Unlike the saved-link path, this screen is not finished, so Back from the
                    // main screen returns here.
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.link_empty_message, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Permission is checked on each tap. Without it only the request is made, and the scanner
        // is not opened on that tap.
        mBinding.btnGoToTheSiteThroughQR.setOnClickListener(view -> {
            // Если нет доступа к камере, то запрашиваем, если да - то открываем закладку сканирования qr
            if (!isCameraPermissionGranted()) {
                requestCameraPermission();
            } else {
                startActivity(new Intent(this, ScanQRActivity.class));
            }
        });

        //Обработчик нажатия на кнопку помощь
        mBinding.btnHelp.setOnClickListener(new View.OnClickListener() {

            //При нажатии вызываем диалоговое окно с текстом помощи
            @Override
            public void onClick(View v) {

                LinearLayout linearLayout = buildTextLayout();

                AlertDialog alertDialogAbout = new AlertDialog.Builder(StartActivity.this)
                        .setTitle(R.string.help_title)
                        .setView(linearLayout)
                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                alertDialogAbout.show();
            }
        });

        // The version label is a fixed string, not read from the package.
        mBinding.tvVersion.setText("Версия 1.6.4");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean isCameraPermissionGranted() {
        // Compares the runtime camera permission state against PERMISSION_GRANTED.
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        // The rationale check is true after an earlier denial. A snackbar that stays until
        // dismissed then explains the need, and the request is only made when OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(findViewById(R.id.etSite), R.string.permission_camera_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private LinearLayout buildTextLayout() {
        // Inflated with no parent because the dialog becomes its parent. The padding is in raw
        // pixels, with no bottom padding.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_text, null);
        layout.setPadding(60, 60, 60, 0);
        return layout;
    }
}
