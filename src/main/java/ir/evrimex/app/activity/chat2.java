/*
 * Shows a web-based chat page in a WebView with JavaScript enabled, loading a fixed chat address
 * with the stored token appended as the token query value. Load errors show a toast with the
 * description. The back key and the back menu item open the same confirmation dialog, and its
 * confirm button only finishes the activity, with no server call on exit.
 */
package ir.evrimex.app.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import ir.evrimex.app.R;

/**
 * The type Chat.
 */
public class chat2 extends AppCompatActivity {
    /**
     * The MyWebView.
     */
    WebView myWebView;
    /**
     * The Url.
     */
    String url="http://chat.service.example:8000/chat?token=";

    TextView title;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //برای تنظیم کردن جهت صفحه از چپ به راست
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setContentView(R.layout.activity_chat);

        //تعریف کردن تولبار
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // The field initializer gives each new instance the bare address, so the token is appended
        // once per activity. It is read from the StartActivity defaults under "token".
        url+=StartActivity.getDefaults("token",getApplicationContext());
        //تعریف ویوب ویو
        myWebView = findViewById(R.id.chat);
        myWebView.getSettings().setJavaScriptEnabled(true);

        Toast.makeText(getApplicationContext(), "لطفا تا بارگذاری صفحه صبر نمائید", Toast.LENGTH_SHORT).show();

        // onPageFinished only passes the call on to the superclass. On a load error the
        // four-argument onReceivedError shows a toast with the description, and the page is not
        // reloaded.
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(myWebView, url);

            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), "متاسفانه خطایی پیش آمده" + description, Toast.LENGTH_SHORT).show();
            }
        });

       //تعریف لود کردن ویوب ویو به همراه ادرس سایت
        myWebView.loadUrl(url);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press, with no repeat, goes to onBackPressed so the dialog opens instead of
        // the activity closing; other keys get the default handling.
        boolean Baction = false;
        if (Integer.parseInt(android.os.Build.VERSION.SDK) > android.os.Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            Baction = true;
        } else {
            Baction = super.onKeyDown(keyCode, event);
        }
        return Baction;
    }

    @Override
    public void onBackPressed() {
        show_notfication_exit("آیا میخواهید به چت پایان دهید؟");
    }

    /**
     * Closing here only finishes the activity; no request is sent.
     */
    public void end() {
       finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back menu item opens the same dialog, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == R.id.back) {
            show_notfication_exit("آیا میخواهید به چت پایان دهید؟");
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Show_notfication_exit.
     *
     * @param message
     *            the message
     */
    private void show_notfication_exit(String message) {
        // The confirm button calls end() and the cancel button dismisses the dialog. The no-title
        // feature is requested before setContentView, as the dialog requires.
        final Dialog d = new Dialog(this);
        d.getWindow();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.setContentView(R.layout.dialog_ok);
        TextView dialog_up = d.findViewById(R.id.dialog_up);
        dialog_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                end();
            }
        });
        TextView dialog_down = d.findViewById(R.id.dialog_down);
        dialog_down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                d.dismiss();
            }
        });
        TextView dialog_text = d.findViewById(R.id.dialog_matn);
        dialog_text.setText(message);
        d.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        d.show();
    }


}
