package ru.nornenix.warehouse.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.net.URI;
import java.net.URISyntaxException;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.R;
import ru.nornenix.warehouse.databinding.ActivityScanQrBinding;
import ru.nornenix.warehouse.fragments.ScanQRFragment;

public class ScanQRActivity extends BaseActivity<ActivityScanQrBinding> implements ScanQRFragment.OnDataPass {

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mBinding = ActivityScanQrBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        fragmentManager= getSupportFragmentManager();

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The scanner fills the layout container and is tagged with a string-resource name, so it
        // can be found again by that tag.
        fragmentManager.beginTransaction().replace(R.id.activity_scan_qr_layout, new ScanQRFragment(), getString(R.string.scan_fragment)).commit();

    }

    @Override
    public void onDataPass(String data) {
        DLog.d(LOG_TAG,"onDataPass");
        DLog.d(LOG_TAG,"data " + data);
        if (!TextUtils.isEmpty(data)) {
            try {
                // The URI constructor throws URISyntaxException for malformed text, which the
                // catch below turns into the error toast.
                URI url = new URI(data);
                DLog.d(LOG_TAG, "url.getHost() " + url.getHost());
                String site = url.getHost();

                // Код без хоста (например, текст без схемы) обрабатываем как ошибочный
                if (site == null)
                    throw new URISyntaxException(data, "No host");

                if (site.startsWith("www."))
                    site = site.substring(4);

                // This is the same settings file the start screen reads, so on the next launch the
                // saved link sends the user straight to the main screen.
                SharedPreferences settings = getSharedPreferences(StartActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

                String link = String.format(getResources().getString(R.string.link_value),site);
                DLog.d(LOG_TAG, "linkValue " + link);
                //Сохраняем в настройках
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("link", link);
                editor.putString("extra_link_original", site);
                editor.apply();

                //Отправляем в главную активити и инициализируем ссылку на сайт
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("link", link);
                startActivity(intent);
                // Closing the scanner keeps Back from returning to the camera view.
                finish();

            } catch (URISyntaxException e) {
                // A bad scan is not fatal. The user is told to try another code, and the screen
                // closes.
                e.printStackTrace();
                Toast.makeText(this, "Не удалось открыть сайт. Попробуйте другой QR код.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else {
            Toast.makeText(this, "Не удалось открыть сайт. Попробуйте другой QR код.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
