/*
 * Edits the five connection settings stored in a private SharedPreferences file. onResume fills
 * the fields from the stored values, falling back to resource defaults, and onStop writes all five
 * back.
 */
package ru.solratix.replaceable;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    private EditText restApi;
    private EditText restCli;
    private EditText restSct;
    private EditText appUser;
    private EditText appPasw;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        restApi = findViewById(R.id.editRestServer);
        restCli = findViewById(R.id.editRestClient);
        restSct = findViewById(R.id.editRestSecret);
        appUser = findViewById(R.id.editAppClient);
        appPasw = findViewById(R.id.editAppSecret);
    }

    @Override protected void onResume() {
        super.onResume();

        SharedPreferences sPref = getSharedPreferences("NoteremSettings", MODE_PRIVATE);

        restApi.setText(sPref.getString("rest.api",    getResources().getString(R.string.default_server)));
        restCli.setText(sPref.getString("rest.client", getResources().getString(R.string.default_client)));
        // Secret and password default to empty text rather than to a resource string.
        restSct.setText(sPref.getString("rest.secret", ""));
        appUser.setText(sPref.getString("app.user",    getResources().getString(R.string.default_user)));
        appPasw.setText(sPref.getString("app.pass",    ""));
    }

    @Override protected void onStop() {
        super.onStop();

        SharedPreferences sPref = getSharedPreferences("NoteremSettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        ed.putString("rest.api",    restApi.getText().toString());
        ed.putString("rest.client", restCli.getText().toString());
        ed.putString("rest.secret", restSct.getText().toString());
        ed.putString("app.user",    appUser.getText().toString());
        ed.putString("app.pass",    appPasw.getText().toString());

        // commit writes synchronously, so the values are saved by the time onStop returns.
        ed.commit();
    }

    /**
     * Saving happens in onStop, which finishing the activity leads to; leaving the screen any
     * other way saves as well.
     */
    public void onClickSave(View v) {
        finish();
    }
}
