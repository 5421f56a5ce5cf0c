/*
 * Shows a searchable list of parts fetched from the REST server through a Rest instance. Each
 * resume builds a fresh Rest from the saved settings and logs in, and each stop logs out, so the
 * session only lives while the screen is visible. Typing in the filter field sends a part query
 * through Rest.getParts. PartsCallback then runs on the UI thread, parses the JSON reply into the
 * parts list, and builds a matching array of row labels for the ListView. Tapping a row opens
 * ImageActivity with that part's id and the current session id, and the menu opens
 * SettingsActivity.
 */
package ru.solratix.replaceable;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private EditText editFilter;
    private ListView listParts;

    private Rest rest;
    /**
     * Stays null until the first successful reply and is replaced by each later one. ListView row
     * positions index straight into this list, and the item click relies on that.
     */
    private List<PartInfo> parts;

    private Logger logger = Logger.getLogger(getClass().getName());

    private class FilterTextWatcher implements TextWatcher {
        /**
         * The last trimmed filter that was sent to the server, used to skip repeated requests.
         */
        private String last = "";

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable edit) {
            String filterString = edit.toString().trim();

            // Only a trimmed filter of four or more characters queries the server. For example
            // "bolt" sends a request, while " m8 " (trimmed to "m8") clears the list instead.
            if (filterString.length() > 3) {
                // Skips the request when an edit leaves the trimmed text unchanged, such as adding
                // trailing spaces.
                if (!filterString.equals(last)) {
                    rest.getParts(MainActivity.this, new PartsCallback(), filterString);
                }
                last = filterString;
            } else {
                listParts.setAdapter(null);
                // Resetting last means that retyping the same text after clearing sends the
                // request again.
                last = "";
            }
        }
    }

    /**
     * Only a failed login is shown to the user, as a toast with the code and body. On success Rest
     * has already stored the session id.
     */
    private class LoginCallback implements CallCallback {
        @Override public void receive(CallResult response) {
            String responseString = "[" + response.getResponseCode() + "] " + response.getResponseText();

            // a successful response carries the session id, so only the code is logged
            logger.log(Level.INFO, "Logging in: [" + response.getResponseCode() + "]");

            if (response.getResponseCode() != HttpURLConnection.HTTP_OK)
                Toast.makeText(MainActivity.this, responseString, Toast.LENGTH_LONG).show();
        }
    }

    private class PartsCallback implements CallCallback {

        @Override public void receive(CallResult response) {
            // Any code other than 200 lands here. That includes -1 from getParts when typing
            // happens before login completes or after it fails, and -4 when the URL cannot be
            // built.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.log(Level.INFO, "Part List Request: [" + response.getResponseCode() + "] " + response.getResponseText());
                Toast.makeText(MainActivity.this, getResources().getString(R.string.error_connect), Toast.LENGTH_LONG).show();
            } else {
                logger.log(Level.INFO, "Part List Request: [" + response.getResponseCode() + "] length: " + response.getResponseText().length());

                // The list is rebuilt before parsing. If a JSONException hits partway through, the
                // parts parsed before it are still listed.
                parts = new ArrayList<PartInfo>();

                // A body that is the literal text "null" is treated the same as no body.
                if (response.getResponseText() != null && !"null".equals(response.getResponseText()))
                {
                    try {
                        // Expects an object whose "partInfo" array holds items with an int "id"
                        // and a "data" array of key/value/description entries.
                        JSONObject jsonObject = new JSONObject(response.getResponseText());
                        JSONArray jsonArray = jsonObject.getJSONArray("partInfo");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject joPartInfo = jsonArray.getJSONObject(i);
                                PartInfo partInfo = new PartInfo();
                                JSONObject joPartEntry;
                                Entry entry;
                                partInfo.setData(new ArrayList<Entry>());

                                partInfo.setId(joPartInfo.getInt("id"));
                                JSONArray jaPartData = joPartInfo.getJSONArray("data");
                                for (int j = 0; j < jaPartData.length(); ++j) {
                                    joPartEntry = jaPartData.getJSONObject(j);
                                    entry = new Entry();
                                    if (joPartEntry.has("key"))
                                        entry.setKey(joPartEntry.getString("key"));
                                    if (joPartEntry.has("value"))
                                        entry.setValue(joPartEntry.getString("value"));
                                    if (joPartEntry.has("description"))
                                        entry.setDescription(joPartEntry.getString("description"));

                                    partInfo.getData().add(entry);
                                    // Only these three keys fill the display fields. Every entry,
                                    // known or not, is still kept in the part's data list.
                                    if (entry.getKey().equals("part.name")) partInfo.setPartName(entry.getValue());
                                    else if (entry.getKey().equals("part.sellprice")) partInfo.setPrice(entry.getValue());
                                    else if (entry.getKey().equals("part.quantity")) partInfo.setQuantity(entry.getValue());

                                }

                                parts.add(partInfo);
                            }
                        } else
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.error_emptylist), Toast.LENGTH_LONG).show();
                    } catch(JSONException ex) {
                        logger.log(Level.SEVERE, "Part List Request: broken structure = " + ex.getMessage());
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.error_parsing), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error_emptylist), Toast.LENGTH_LONG).show();
                }

                // Labels keep the order of parts. A part with name "Filter", quantity "5" and
                // price "120" shows as "Filter => 5, 120", and one without a part.name entry shows
                // as "Part #" plus its index.
                String names[] = new String[parts.size()];

                for(int i = 0; i < parts.size(); ++i) {
                    PartInfo part = parts.get(i);
                    if (part.getPartName() != null)
                        names[i] = part.getPartName() + " => " + part.getQuantity() + ", " + part.getPrice();
                    else {
                        names[i] = "Part #" + i;
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, names);
                listParts.setAdapter(adapter);
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.log(Level.INFO, "creating PartListActivity");

        setContentView(R.layout.activity_main);

        editFilter = findViewById(R.id.editFilter);
        editFilter.addTextChangedListener(new FilterTextWatcher());

        listParts = findViewById(R.id.listParts);

        listParts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ImageActivity.class);
                // The row position is used directly as an index into parts, which holds because
                // labels were built from parts in the same order.
                intent.putExtra("partId", parts.get(position).getId());
                intent.putExtra("sessionId", rest.get("SID"));
                startActivity(intent);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();

        logger.log(Level.INFO, "resuming PartListActivity");

        // A new Rest is built on every resume, so settings saved on the settings screen are read
        // the next time this screen resumes.
        rest = Rest.fromSettings(this);
        rest.logIn(this, new LoginCallback());
    }

    @Override protected void onStop() {
        super.onStop();

        // Ends the session whenever the screen is no longer visible, including when
        // SettingsActivity is opened.
        rest.logOut(this);

        logger.log(Level.INFO, "stopping PartListActivity");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.action_settings);
        return true;
    }

    /**
     * Every menu item opens the settings screen; only one item is added in onCreateOptionsMenu.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        logger.log(Level.INFO, "menu called");

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

        return super.onOptionsItemSelected(item);
    }
}
