/*
 * Lets the user pick a university, either to hand it back to the calling screen or to save it as
 * the current user's own school. onCreate reads the "ids" and "setMode" extras from the starting
 * intent. Outside set mode it also requests recommended universities. In both modes, typing in the
 * search box sends a server search whose results fill SearchSchoolAdapter. Tapping a row either
 * saves the school through saveSchool or returns its id and name through sendResult, and
 * searchingName with searchingHandle track the one search that is in flight.
 */
package com.bravovex.ui.pair;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.Model;
import com.bravovex.model.University;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.bravovex.ui.setting.PicturesUI;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class SelectSchoolUI extends CommonUI implements  AdapterView.OnItemClickListener{
    /**
     * Result code set by sendResult; saveSchool uses RESULT_OK instead, so a caller can tell a
     * picked school from a saved one.
     */
    private static int RESULT_SEARCH = 3001;	//searched result

    private SearchSchoolAdapter searchSchoolAdapter;	//显示搜索到的学校

    private EditText searchEdit;
    private ListView schoolListView;

    /**
     * Read from the "ids" intent extra and passed to SearchSchoolAdapter; stays null when there is
     * no intent or no such extra.
     */
    public ArrayList<Integer> ids;
    private University[] recUniversities;
    /**
     * Chooses saveSchool over sendResult on a row tap, and skips the recommendation request when
     * true.
     */
    private boolean setMode = false;
    /**
     * Query text and request handle of the pending search; onComplete clears both so the same text
     * can be searched again later.
     */
    private String searchingName;
    private RequestHandle searchingHandle;

    protected View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_school);
        setTitle(R.string.select_school);

        //初始化
        searchEdit = (EditText) findViewById(R.id.search);   //输入学校名称
        schoolListView = (ListView) findViewById(R.id.school_list);
        loadingView = findViewById(R.id.loading_view);
        schoolListView.setAdapter(searchSchoolAdapter);
        showKeyboard(searchEdit);

        Intent intent = getIntent();
        if(intent != null) {
            ids = intent.getIntegerArrayListExtra("ids");
            setMode = intent.getBooleanExtra("setMode", false);
        }

        //非设置模式时加载推荐的学校
        if(setMode) {
            setTitle(R.string.set_school);
        } else {
            recFollowUniversity();
        }

        // Built only after ids has been read from the intent, because the adapter's constructor
        // takes them; the new adapter replaces the one set on the list earlier.
        searchSchoolAdapter = new SearchSchoolAdapter(this, ids);
        schoolListView.setAdapter(searchSchoolAdapter);


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit first clears the adapter, so rows from the previous query never mix
                // with the next query's results.
                if(searchSchoolAdapter != null) {
                    searchSchoolAdapter.reset();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-blank text starts a search, so erasing the box leaves the list empty
                // after the reset above.
                if(searchEdit.getText().toString().trim().length() != 0)
                    searchSchool();
            }
        });
        schoolListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Fetches recommended universities and appends them to the adapter, parsing the "universitys"
     * result field with Gson into an array; an empty or null array adds nothing, and each kind of
     * error only shows a toast.
     */
    private void recFollowUniversity() {
        Api api = Api.get();
        api.recFollowUniversity(new ApiHandler(){
            @Override
            public void onSuccess(ApiResponse resp) {
                String json = resp.getResultString("universitys");
                recUniversities = Model.gson().fromJson(json, University[].class);
                if(recUniversities != null && recUniversities.length > 0) {
                    searchSchoolAdapter.add(recUniversities);
                }
            }

            @Override
            public void onError(ApiResponse resp) {
                Toast.makeText(SelectSchoolUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Toast.makeText(SelectSchoolUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkFailre() {
                Toast.makeText(SelectSchoolUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                searchSchoolAdapter.notifyDataSetChanged();
            }
        });
    }

    //搜索用户填写的学校
    private void searchSchool() {
        // Shown before the duplicate check, so a repeat of the pending query also shows it; the
        // pending request's onComplete hides it again.
        loadingView.setVisibility(View.VISIBLE);
        Api api = Api.get();
        final String name = searchEdit.getText().toString().trim();
        // When the trimmed text equals the pending query, no new request is sent; typing "abc" and
        // then "abc " trims to "abc" both times and sends only one request.
        if(!name.equals(searchingName)) {
            if(searchingHandle != null) {
                // Cancels the older request so that only the newest query's handler stays live.
                searchingHandle.cancel(true);
            }
            searchingName = name;
            searchingHandle = api.searchUniversity(name, new ApiHandler(){
                @Override
                public void onSuccess(ApiResponse resp) {
                    // Results are used only if the box still holds this exact query; a late reply
                    // for text the user has since changed is dropped.
                    if(searchEdit.getText().toString().trim().equals(name)) {
                        String json = resp.getResultString("universitys");
                        University[] universities = Model.gson().fromJson(json, University[].class);
                        if(universities != null && universities.length > 0) {
                            searchSchoolAdapter.add(universities);
                            loadingView.setVisibility(View.GONE);
                        } else if (universities == null || universities.length == 0){
                            Toast.makeText(SelectSchoolUI.this, R.string.search_renren_empty_schools, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(SelectSchoolUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    Toast.makeText(SelectSchoolUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(SelectSchoolUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                    searchSchoolAdapter.notifyDataSetChanged();
                    // Clearing these lets afterTextChanged start a fresh search even for the text
                    // that was just searched.
                    searchingName = null;
                    searchingHandle = null;
                    loadingView.setVisibility(View.GONE);
                }

            });
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        // The row's University is read back from the list's own adapter, which is the
        // SearchSchoolAdapter set in onCreate.
        University university = (University) schoolListView.getAdapter().getItem(position);
        if(setMode) {
            saveSchool(university);
        }else {
            sendResult(university);
        }

    }

    /**
     * Saves the chosen school on the server while a progress dialog is shown; onComplete dismisses
     * the dialog whatever the outcome. On success it copies the name and id into the current user
     * and stores that user again with User.current(user).
     */
    private void saveSchool(final University university) {
        final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_loading));
        progressDialog.show();

        Api api = Api.get();
        api.setSchool(university.id, new ApiHandler(){
            @Override
            public void onSuccess(ApiResponse resp) {
                User user = User.current();
                if(user != null) {
                    user.school = university.name;
                    user.schoolId = university.id;
                    User.current(user);

                    // A user with a null or empty avatar is sent on to PicturesUI; otherwise
                    // RESULT_OK is returned to the caller.
                    if(user.avatar == null || user.avatar.length() <= 0) {
                        Intent intent = new Intent(SelectSchoolUI.this, PicturesUI.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                    }
                    // Reached only when a current user exists; if User.current() returns null, the
                    // screen stays open.
                    finish();
                }
            }

            @Override
            public void onError(ApiResponse resp) {
                Toast.makeText(SelectSchoolUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SelectSchoolUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkFailre() {
                Toast.makeText(SelectSchoolUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
            }

        });
    }


    /**
     * Returns the school to the caller as "id" and "name" extras under result code 3001, then
     * closes the screen.
     */
    private void sendResult(University university) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("id", university.id);
        bundle.putString("name", university.name);
        intent.putExtras(bundle);
        setResult(RESULT_SEARCH, intent);
        finish();
    }
}
