/*
 * Sends the typed auth key to APIManager.login and opens MainActivity when the response's "result"
 * equals "1". A toast reports both outcomes, and a failed JSON read counts as a failed login.
 */
package log.scan.xlink.ticket.xlinkscan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import log.scan.xlink.ticket.xlinkscan.R;
import log.scan.xlink.ticket.xlinkscan.global.APIManager;
import log.scan.xlink.ticket.xlinkscan.global.APIManagerCallback;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Toast toast;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        toast = Toast.makeText(LoginActivity.this, "", Toast.LENGTH_LONG);

        initUI();
    }

    private void initUI() {
        final EditText edtAuth = findViewById(R.id.edt_auth);
        Button btnAuth = findViewById(R.id.btn_auth);

        btnAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String authKey = edtAuth.getText().toString();
                // The callback is installed on the shared manager before login is called, so this
                // handler receives the login reply.
                final APIManager txManager = APIManager.getInstance();
                txManager.setCallback(new APIManagerCallback() {
                    @Override
                    public void APICallback(boolean success, JSONObject result) {
                        try {
                            // Both conditions must hold. Short-circuit evaluation skips reading
                            // result when the call failed, and a missing "result" key throws and
                            // ends in the same failure toast.
                            if (success && result.getString("result").equals("1")) {
                                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                // The field is cleared before leaving, because this screen stays
                                // underneath and reappears when MainActivity's logout calls
                                // finish.
                                edtAuth.setText("");
                                showToast("Login success!");
                                LoginActivity.this.startActivity(mainIntent);
                            } else {
                                showToast("Failed on login! Try again!");
                            }
                        } catch (Exception e) {
                            Log.e("LOGIN", "JSON Exception - " + e.getLocalizedMessage());
                            showToast("Failed on login! Try again!");
                        }
                    }
                });
                txManager.login(authKey);
            }
        });

        // Colouring the status bar needs API 21. Older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(0xFF0C4F9C);
        }
    }

    private void showToast(String str) {
        toast.setText(str);
        toast.show();
    }
}
