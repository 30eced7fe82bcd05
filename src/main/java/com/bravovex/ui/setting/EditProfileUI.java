/*
 * Activity screen that shows the current user's profile fields and lets the user edit them one at
 * a time. Each row click opens a dialog, a date picker or another screen. Text and choice edits go
 * to the server through Api, with the label updated before or on the response. On success the
 * changed field is written into the User object, which is stored back with User.current(user).
 * onCreate binds the views and renders all labels, onResume re-renders only part of them, and
 * results from the school and picture screens arrive in onActivityResult. Leaving through back or
 * Up goes through onBack, which warns while photo, birthday, school or gender is still missing.
 */
package com.bravovex.ui.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.image.SmartImageView;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.pair.SelectSchoolUI;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Handles clicks for all seven profile rows itself through onClick, and keeps view references as
 * fields so the asynchronous Api callbacks can update or roll back the labels.
 */
public class EditProfileUI extends CommonUI implements View.OnClickListener {

    /**
     * Request code for PicturesUI; onActivityResult reloads the avatar when this code comes back
     * with RESULT_OK. The school screen uses the literal code 3001 instead.
     */
    private static final int REQ_ADD_AVATAR = 1004;
    /**
     * Id passed to showDialog for the birthday picker; onCreateDialog builds the DatePickerDialog
     * for it.
     */
    static final int DATE_DIALOG_ID = 0;
    protected static final String TAG = "EditProfileUI";
    private TextView nameTv;
    private TextView constellationTv;
    private TextView birthdayTv;
    private TextView schoolTv;
    private TextView genderTv;
    private TextView aboutTv;
    private TextView hobbyTv;
    /**
     * Last gender chosen in the picker dialog, 1 for boy and 2 for girl. It is handed to
     * setGenderTip and is separate from user.gender, which changes only after the server accepts
     * the value.
     */
    private int gender;
    private ProgressBar genderProgressBar;
    private ProgressBar birthdayProgressBar;
    private SmartImageView avatar;
    private TextView clickToSetAvatarTv;
    /**
     * Receives the picked date, formats it as year-MM-dd, shows it at once and hands it to
     * saveBirth, which restores the previous label if the request fails.
     */
    private DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // The two-digit pattern pads single digits; the values are whole numbers, so the
            // rounding mode never changes them. Example: March 5 in 1991 arrives as monthOfYear 2
            // and dayOfMonth 5 and gives "1991-03-05".
            DecimalFormat mFormat = new DecimalFormat("00");
            mFormat.setRoundingMode(RoundingMode.DOWN);
            String date = year + "-"
                    + mFormat.format(Double.valueOf(monthOfYear + 1)) + "-"
                    + mFormat.format(Double.valueOf(dayOfMonth));
            birthdayTv.setText(date);
            // The star sign is recomputed before saving so it matches the shown date while the
            // request runs.
            constellation(date);
            saveBirth(date);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle(R.string.edit_profile);
        // Every row forwards its click to onClick, which routes by view id.
        findViewById(R.id.set_pictures).setOnClickListener(this);
        findViewById(R.id.set_name).setOnClickListener(this);
        findViewById(R.id.set_birthday).setOnClickListener(this);
        findViewById(R.id.set_school).setOnClickListener(this);
        findViewById(R.id.set_gender).setOnClickListener(this);
        findViewById(R.id.set_about).setOnClickListener(this);
        findViewById(R.id.set_hobby).setOnClickListener(this);
        avatar = (SmartImageView) findViewById(R.id.avatar);
        nameTv = (TextView) findViewById(R.id.name);
        clickToSetAvatarTv = (TextView) findViewById(R.id.click_to_set_avatar);
        constellationTv = (TextView) findViewById(R.id.constellation_tv);
        birthdayTv = (TextView) findViewById(R.id.birthday_tv);
        schoolTv = (TextView) findViewById(R.id.school_tv);
        genderTv = (TextView) findViewById(R.id.gender);
        aboutTv = (TextView) findViewById(R.id.about_tv);
        hobbyTv = (TextView) findViewById(R.id.hobby_tv);
        genderProgressBar = (ProgressBar) findViewById(R.id.gender_progress_bar);
        birthdayProgressBar = (ProgressBar) findViewById(R.id.birthday_progress_bar);
        // Full render of every label; onResume follows right after in the activity lifecycle and
        // repeats the partial render.
        renderData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The partial render picks up avatar, about and school values already on the current user
        // without overwriting labels that the edit callbacks have just set.
        renderData(true);
    }

    /**
     * With onlyAvatar set, only the avatar, the about text and a set school are refreshed.
     * onResume() uses this mode, so the other labels keep whatever the edit callbacks last wrote.
     */
    private void renderData(boolean onlyAvatar) {
        // With no current user nothing is rendered and the layout's default texts stay.
        User user = User.current();
        if (user != null) {
            String avatarUrl = user.getAvatar();
            // The test reads the raw avatar field while the image URL comes from getAvatar(); the
            // URL is passed through ImageUtil.dimension with 80, and the default avatar drawable
            // is the placeholder.
            if (StringUtil.isNotEmpty(user.avatar)) {
                avatar.setImageUrl(ImageUtil.dimension(avatarUrl, 80),
                        R.drawable.default_avatar);
                clickToSetAvatarTv.setVisibility(View.GONE);
            } else {
                clickToSetAvatarTv.setVisibility(View.VISIBLE);
            }
            // The about hint follows the user's progress: with a photo set but no about text the
            // "next" hint leads the user on; otherwise the plain hint is shown.
            if (user.about != null && user.about.length() > 0) {
                aboutTv.setText(user.about);
            } else {
                if (StringUtil.isNotEmpty(user.avatar)
                        && StringUtil.isEmpty(user.about)) {
                    aboutTv.setText(R.string.next_click_to_set_about);
                } else {
                    aboutTv.setText(R.string.click_to_set_about);
                }
            }
            // The school also comes back from SelectSchoolUI, which may return no result.
            if (user.school != null && user.school.length() > 0) {
                schoolTv.setText(user.school);
            }
            // Name, birthday, school, gender and hobby are written only on the full render.
            if (!onlyAvatar) {
                // An empty name leaves the layout's text in place.
                if (user.name != null && user.name.length() > 0) {
                    nameTv.setText(user.name);
                }
                if (user.birthday != null && user.birthday.length() > 0) {
                    // constellation needs a year-MM-dd string, so the stored birthday is expected
                    // in that form.
                    birthdayTv.setText(user.birthday);
                    constellation(user.birthday);
                } else {
                    birthdayTv.setText(getString(R.string.click_to_set_birthday));
                }
                if (user.school != null && user.school.length() > 0) {
                    schoolTv.setText(user.school);
                } else {
                    schoolTv.setText(R.string.click_to_set_school);
                }
                // 1 shows boy and 2 shows girl; any other nonzero value leaves the label as it
                // was.
                if (user.gender != 0) {
                    if (user.gender == 1) {
                        genderTv.setText(getString(R.string.boy));
                    } else if (user.gender == 2) {
                        genderTv.setText(getString(R.string.girl));
                    }
                } else {
                    genderTv.setText(R.string.click_to_set_gender);
                }
                if (user.hobby != null && user.hobby.length() > 0) {
                    hobbyTv.setText(user.hobby);
                } else {
                    // The hobby hint becomes "next" only when photo and about are both filled, so
                    // the hints walk the user through photo, then about, then hobby.
                    if (StringUtil.isNotEmpty(user.avatar)
                            && StringUtil.isNotEmpty(user.about)
                            && StringUtil.isEmpty(user.hobby)) {
                        hobbyTv.setText(R.string.next_click_to_set_hobby);
                    } else {
                        hobbyTv.setText(R.string.click_to_set_hobby);
                    }
                }
            }
        }
    }

    /**
     * Maps a year-MM-dd string to a star-sign label by month and a last-day cutoff: days up to the
     * cutoff get the sign that ends in that month, later days get the next sign. Example:
     * "1991-03-21" gives month 3 and day 21, which is above 20, so aries. It expects at least
     * three dash-separated parts with a numeric month and day; the year is not read, and a month
     * outside 1 to 12 leaves the label unchanged.
     */
    private void constellation(String birthday) {
        String[] reslut = birthday.split("-");
        int month = Integer.valueOf(reslut[1]);
        int day = Integer.valueOf(reslut[2]);
        if (month == 1) {
            if (day <= 19) {
                constellationTv.setText(R.string.capricorn);
            } else {
                constellationTv.setText(R.string.aquarius);
            }
        }
        if (month == 2) {
            if (day <= 18) {
                constellationTv.setText(R.string.aquarius);
            } else {
                constellationTv.setText(R.string.pisces);
            }
        }
        if (month == 3) {
            if (day <= 20) {
                constellationTv.setText(R.string.pisces);
            } else {
                constellationTv.setText(R.string.aries);
            }
        }
        if (month == 4) {
            if (day <= 19) {
                constellationTv.setText(R.string.aries);
            } else {
                constellationTv.setText(R.string.taurus);
            }
        }
        if (month == 5) {
            if (day <= 20) {
                constellationTv.setText(R.string.taurus);
            } else {
                constellationTv.setText(R.string.gemini);
            }
        }
        if (month == 6) {
            if (day <= 21) {
                constellationTv.setText(R.string.gemini);
            } else {
                constellationTv.setText(R.string.cancer);
            }
        }
        if (month == 7) {
            if (day <= 22) {
                constellationTv.setText(R.string.cancer);
            } else {
                constellationTv.setText(R.string.leo);
            }
        }
        if (month == 8) {
            if (day <= 22) {
                constellationTv.setText(R.string.leo);
            } else {
                constellationTv.setText(R.string.virgo);
            }
        }
        if (month == 9) {
            if (day <= 22) {
                constellationTv.setText(R.string.virgo);
            } else {
                constellationTv.setText(R.string.libra);
            }
        }
        if (month == 10) {
            if (day <= 23) {
                constellationTv.setText(R.string.libra);
            } else {
                constellationTv.setText(R.string.scorpio);
            }
        }
        if (month == 11) {
            if (day <= 22) {
                constellationTv.setText(R.string.scorpio);
            } else {
                constellationTv.setText(R.string.sagittarius);
            }
        }
        if (month == 12) {
            if (day <= 21) {
                constellationTv.setText(R.string.sagittarius);
            } else {
                constellationTv.setText(R.string.capricorn);
            }
        }
    }

    /**
     * Builds a prompt listing the profile items still missing, or returns null when nothing is
     * missing or there is no current user. The text starts with "请", adds each missing item's word
     * in the order photo, birthday, school, gender, puts "、" before every item after the first,
     * and ends with a clause saying the discover feature can't be used otherwise. Example: photo
     * and school set, birthday empty and gender 0 give "请生日、性别，否则无法使用发现功能。".
     */
    private String profileIsValid() {
        User user = User.current();
        StringBuilder builder = new StringBuilder();
        builder.append("请");
        if (user != null) {
            // need records whether any item has been listed yet; it decides both the separator and
            // whether a message is returned.
            boolean need = false;
            // The photo counts as missing only when the field is null, while birthday and school
            // also count as missing when empty.
            if (user.avatar == null) {
                builder.append("设置照片");
                need = true;
            }
            if (user.birthday == null || user.birthday.length() == 0) {
                if (need) {
                    builder.append("、");
                }
                builder.append("生日");
                need = true;
            }
            if (user.school == null || user.school.length() == 0) {
                if (need) {
                    builder.append("、");
                }
                builder.append("学校");
                need = true;
            }
            // A gender of 0 or below counts as unset.
            if (user.gender <= 0) {
                if (need) {
                    builder.append("、");
                }
                builder.append("性别");
                need = true;
            }
            if (need) {
                builder.append("，否则无法使用发现功能。");
                return builder.toString();
            }
            return null;
        }
        return null;
    }

    @Override
    protected void onBack() {
        String message = profileIsValid();
        if (message != null) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.continue_profile,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.give_up,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                            EditProfileUI.this.finish();
                        }
                    });
            builder.create().show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the missing-item check runs first.
        onBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // So does the action bar's Up button, which CommonUI would finish at once.
        if (item.getItemId() == android.R.id.home) {
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Picture editing happens in PicturesUI, which returns through onActivityResult; the
        // birthday uses the managed dialog from onCreateDialog; the other rows open dialogs built
        // in this class.
        switch (v.getId()) {
        case R.id.set_about:
            editAbout();
            break;
        case R.id.set_hobby:
            editHobby();
            break;
        case R.id.set_pictures:
            Intent intent = new Intent(this, PicturesUI.class);
            startActivityForResult(intent, REQ_ADD_AVATAR);
            break;
        case R.id.set_name:
            editName();
            break;
        case R.id.set_gender:
            editGender();
            break;
        case R.id.set_birthday:
            showDialog(DATE_DIALOG_ID);
            break;
        case R.id.set_school:
            editSchool();
            break;
        }
    }

    /**
     * Sends a new gender only when it differs from the stored one. The progress bar shows while
     * the request runs and onComplete hides it. On success the label and the User's gender are
     * updated and the User is stored back with User.current(user). An unchanged gender only shows
     * the gender_keep toast.
     */
    private void setGender(final int gender) {
        User user = User.current();
        if (user != null && gender != user.gender) {
            Api api = Api.get();
            genderProgressBar.setVisibility(View.VISIBLE);
            api.setGender(gender, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    // The current user is fetched again inside the callback rather than reusing
                    // the one read before the request.
                    User user = User.current();
                    if (user != null) {
                        user.gender = gender;
                        String genderText = null;
                        if (gender == 1) {
                            genderText = getString(R.string.boy);
                        } else if (gender == 2) {
                            genderText = getString(R.string.girl);
                        }
                        genderTv.setText(genderText);
                        User.current(user);
                        genderProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    // On a server-reported error the toast shows the message carried by the
                    // response; the label stays unchanged because it is only written on success.
                    Toast.makeText(EditProfileUI.this, resp.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    // Logs the raw response body, when there is one, before the generic
                    // server-error toast.
                    Log.e(TAG, responseBody == null ? "" : new String(responseBody));
                    Toast.makeText(EditProfileUI.this, R.string.server_error,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(EditProfileUI.this, R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                    genderProgressBar.setVisibility(View.GONE);
                }
            });
        } else {
            Toast.makeText(EditProfileUI.this, R.string.gender_keep,
                    Toast.LENGTH_SHORT).show();
            genderProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            User user = User.current();
            // Start values used when there is no usable birthday; DatePickerDialog months are
            // 0-based, so month holds an index.
            int year = 1991;
            int month = 1;
            int day = 1;
            if (user.birthday != null) {
                // A stored "1990-07-15" gives year 1990, month index 6 and day 15; a string that
                // does not split into exactly three parts keeps the defaults.
                String[] birthday = user.birthday.split("-");
                if (birthday.length == 3) {
                    year = Integer.valueOf(birthday[0]);
                    month = Integer.valueOf(birthday[1]) - 1;
                    day = Integer.valueOf(birthday[2]);
                }
            }
            dialog = new DatePickerDialog(this, pDateSetListener, year, month,
                    day);
            break;
        }
        return dialog;
    }

    /**
     * Sends the picked birthday. onDateSet has already shown the new date, so each failure path
     * puts the old birthday back on the label and recomputes the sign when that old value is not
     * empty. A date equal to the stored one sends nothing.
     */
    private void saveBirth(final String birthday) {
        User user = User.current();
        if (user != null) {
            // The label already shows this date through onDateSet, so there is nothing to send or
            // undo.
            if (birthday.equals(user.birthday)) {
                return;
            }
            // Captured before the request so the failure callbacks can roll the label back.
            final String oldBirthday = user.birthday;
            birthdayProgressBar.setVisibility(View.VISIBLE);
            Api api = Api.get();
            api.setBirth(birthday, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    User user = User.current();
                    if (user != null) {
                        // The cached User gets the new birthday only here, on success.
                        user.birthday = birthday;
                        birthdayTv.setText(birthday);
                        constellation(birthday);
                        User.current(user);
                        birthdayProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(EditProfileUI.this, resp.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                    birthdayTv.setText(oldBirthday);
                    if (StringUtil.isNotEmpty(oldBirthday)) {
                        constellation(oldBirthday);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    Log.e(TAG, responseBody == null ? "" : new String(responseBody));
                    Toast.makeText(EditProfileUI.this, R.string.server_error,
                            Toast.LENGTH_SHORT).show();
                    birthdayTv.setText(oldBirthday);
                    if (StringUtil.isNotEmpty(oldBirthday)) {
                        constellation(oldBirthday);
                    }
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(EditProfileUI.this, R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                    birthdayTv.setText(oldBirthday);
                    if (StringUtil.isNotEmpty(oldBirthday)) {
                        constellation(oldBirthday);
                    }
                }

                @Override
                public void onComplete() {
                    // Hides the spinner that was shown when the request started.
                    birthdayProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens a one-line text dialog prefilled with the current name. Confirming hands the text to
     * saveName, which dismisses the dialog only for text that passes its length checks.
     */
    private void editName() {
        final User user = User.current();
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.input_name);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setSingleLine(true);
        input.setText(user.name);
        input.setTextColor(getResources().getColor(R.color.text_content));
        builder.setContentView(input);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveName(dialog, input.getEditableText().toString());
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
        // Keyboard and cursor setup are posted so they run after the dialog's show has been
        // handled on the main thread; the cursor is placed after the existing text.
        new Handler().post(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, 0);
                input.setSelection(input.getEditableText().toString().length());
            }
        });
    }

    /**
     * Same dialog shape as editName, but multi-line with an edit background. Confirming goes to
     * setAbout, which runs its byte, script and numeral checks before dismissing.
     */
    private void editAbout() {
        final User user = User.current();
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.input_about);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setBackgroundResource(R.drawable.edit_bg);
        input.setLayoutParams(lp);
        input.setText(user.about);
        input.setTextColor(getResources().getColor(R.color.text_content));
        builder.setContentView(input);
        int resId;
        // The button reads finish instead of confirm when about is the last of photo, hobby and
        // about still to fill.
        if (StringUtil.isNotEmpty(user.avatar)
                && StringUtil.isNotEmpty(user.hobby)
                && StringUtil.isEmpty(user.about)) {
            resId = R.string.finish;
        } else {
            resId = R.string.confirm;
        }
        builder.setPositiveButton(resId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setAbout(dialog, input.getEditableText().toString(),
                                input);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
        new Handler().post(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, 0);
                input.setSelection(input.getEditableText().toString().length());
            }
        });
    }

    /**
     * Mirror of editAbout for the hobby text, which setHobby checks and sends.
     */
    private void editHobby() {
        final User user = User.current();
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.input_hobby);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setBackgroundResource(R.drawable.edit_bg);
        input.setLayoutParams(lp);
        input.setText(user.hobby);
        input.setTextColor(getResources().getColor(R.color.text_content));
        builder.setContentView(input);
        int resId;
        // finish is shown when hobby is the only one of the three still empty.
        if (StringUtil.isNotEmpty(user.avatar)
                && StringUtil.isNotEmpty(user.about)
                && StringUtil.isEmpty(user.hobby)) {
            resId = R.string.finish;
        } else {
            resId = R.string.confirm;
        }
        builder.setPositiveButton(resId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setHobby(dialog, input.getEditableText().toString());
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
        new Handler().post(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, 0);
                input.setSelection(input.getEditableText().toString().length());
            }
        });
    }

    /**
     * Shows a tip first; only on confirm does it open SelectSchoolUI with the setMode extra under
     * request code 3001, whose result onActivityResult handles.
     */
    private void editSchool() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(getString(R.string.set_school_only_tip));
        builder.setTitle(getString(R.string.tip));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent bintent = new Intent(EditProfileUI.this,
                                SelectSchoolUI.class);
                        bintent.putExtra("setMode", true);
                        startActivityForResult(bintent, 3001);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Three dialogs in a row: a tip, then a picker offering boy or girl, then the confirmation
     * from setGenderTip, which finally calls setGender.
     */
    private void editGender() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(getString(R.string.set_gender_only_tip));
        builder.setTitle(getString(R.string.tip));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        final AlertDialog dlg = new AlertDialog.Builder(
                                EditProfileUI.this).create();
                        dlg.show();
                        // Cancelling the picker only closes it, so no gender is chosen.
                        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dlg.dismiss();
                            }
                        });
                        // The picker layout is put on the window after show(), because AlertDialog
                        // installs its own content when first shown and would replace a layout set
                        // earlier.
                        Window window = dlg.getWindow();
                        window.setContentView(R.layout.option_gender);
                        TextView selectBoy = (TextView) window
                                .findViewById(R.id.select_boy);
                        selectBoy.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dlg.dismiss();
                                // The choice is stored in the field before the confirmation dialog
                                // asks about it.
                                gender = 1;
                                setGenderTip(gender);
                            }
                        });
                        TextView selectGirl = (TextView) window
                                .findViewById(R.id.select_girl);
                        selectGirl.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dlg.dismiss();
                                gender = 2;
                                setGenderTip(gender);
                            }
                        });
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Fills the set_gender_tip format with the chosen gender's text and asks once more; confirm
     * calls setGender, and cancel drops the choice.
     */
    private void setGenderTip(final int gender) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        String genderText = null;
        if (gender == 1) {
            genderText = getString(R.string.boy);
        } else if (gender == 2) {
            genderText = getString(R.string.girl);
        }
        String message = String.format(getString(R.string.set_gender_tip),
                genderText);
        builder.setMessage(message);
        builder.setTitle(getString(R.string.tip));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        setGender(gender);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 3001 && data != null) {
                final User user = User.current();
                // onActivityResult runs before onResume, so schoolTv still holds the value shown
                // before the school screen opened.
                final String school = schoolTv.getText().toString();
                if (user != null && !school.equals(user.school)) {
                    final String setName = user.school;
                    if (!StringUtil.isEmpty(setName)) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(this);
                        String message = String.format(
                                getString(R.string.set_school_tip), setName);
                        builder.setMessage(message);
                        builder.setTitle(getString(R.string.tip));
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();
                                        schoolTv.setText(setName);
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                }
            } else if (requestCode == REQ_ADD_AVATAR) {
                User user = User.current();
                if (user != null) {
                    avatar.setImageUrl(user.avatar);
                }
            }
        }
    }

    /**
     * Checks the length, then sends the name. Empty input returns with no toast and the dialog
     * still open. Lengths of 2 to 15 characters pass: "A" is too short and a 16-character name is
     * too long. The label is updated before the request, and each failure callback restores the
     * old name; the cached User changes only on success.
     */
    protected void saveName(DialogInterface dialog, final String name) {
        if (name.length() == 0) {
            return;
        } else if (name.length() < 2) {
            Toast.makeText(EditProfileUI.this, R.string.name_too_short,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (name.length() > 15) {
            Toast.makeText(EditProfileUI.this, R.string.name_too_long,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after the checks pass. The dialog closes before the unchanged-name test, so
        // confirming the same name just closes it without a request.
        dialog.dismiss();
        final User user = User.current();
        if (user != null) {
            if (name.equals(user.name)) {
                return;
            }
            nameTv.setText(name);
            final String oldName = user.name;
            Api api = Api.get();
            api.setName(name, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    User user = User.current();
                    if (user != null) {
                        user.name = name;
                        User.current(user);
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(EditProfileUI.this, resp.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                    nameTv.setText(oldName);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    Log.e(TAG, responseBody == null ? "" : new String(responseBody));
                    Toast.makeText(EditProfileUI.this, R.string.server_error,
                            Toast.LENGTH_SHORT).show();
                    nameTv.setText(oldName);
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(EditProfileUI.this, R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                    nameTv.setText(oldName);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Validates in this order: empty, byte length, script, then numeral count. The first failing
     * check shows its toast (except for empty input) and returns, leaving the dialog open.
     */
    protected void setAbout(DialogInterface dialog, final String about,
            EditText input) {
        // getBytes uses the platform default charset, UTF-8 on Android, so each Chinese character
        // counts as 3 bytes: 48 such characters make 144 bytes and pass, while 49 make 147 and are
        // refused.
        if (about.getBytes().length == 0) {
            return;
        } else if (about.getBytes().length > 144) {
            Toast.makeText(EditProfileUI.this, R.string.about_too_long,
                    Toast.LENGTH_SHORT).show();
            return;

        }
        // find(0) searches the whole string, so one character from either range anywhere is
        // enough; text made only of ASCII letters, digits and punctuation is refused.
        Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]|[\ufe30-\uffa0]");
        if (!chinesePattern.matcher(about).find(0)) {
            Toast.makeText(EditProfileUI.this, R.string.about_just_chinese,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Each character is tested on its own against the numeral set, so charCount is the total
        // number of numeral characters, whether adjacent or not. Example: text containing 一二三四五
        // anywhere has five and is refused, while four would pass.
        String COMMON_CHINESENUMBERS = "幺一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾";
		Pattern chineseNumberPattern = Pattern.compile("["+COMMON_CHINESENUMBERS+"]");
		String character;
		int charCount = 0;
		for (int i = 0; i < about.length(); i++) {
			// substring(i, i + 1) takes one UTF-16 unit; all the listed numerals are single units,
			// so each one counts once.
			character = about.substring(i, i + 1); // 获取一个字符
			Matcher mat = chineseNumberPattern.matcher(character);
			boolean result = mat.find();
			if (result) {
				charCount++;
			}
		}

    	if(charCount >=5) {
        	
            Toast.makeText(EditProfileUI.this, R.string.about_five_chinese_num,
            		Toast.LENGTH_SHORT).show();
            return;
        }
        // Dismissed only once every check has passed; an unchanged text then returns without a
        // request.
        dialog.dismiss();
        final User user = User.current();
        if (user != null) {
            if (about.equals(user.about)) {
                return;
            }
            // Optimistic label update; each failure callback restores oldAbout.
            aboutTv.setText(about);
            final String oldAbout = user.about;
            Api api = Api.get();
            api.setAbout(about, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    User user = User.current();
                    if (user != null) {
                        user.about = about;
                        User.current(user);
                        aboutTv.setText(about);
                    }
                    // Once the about text is saved, the hobby row switches to its "next" hint when
                    // the photo is set and the hobby is still empty, matching renderData.
                    if (StringUtil.isNotEmpty(user.avatar)
                            && StringUtil.isNotEmpty(user.about)
                            && StringUtil.isEmpty(user.hobby)) {
                        hobbyTv.setText(R.string.next_click_to_set_hobby);
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(EditProfileUI.this, resp.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                    aboutTv.setText(oldAbout);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    Log.e(TAG, responseBody == null ? "" : new String(responseBody));
                    Toast.makeText(EditProfileUI.this, R.string.server_error,
                            Toast.LENGTH_SHORT).show();
                    aboutTv.setText(oldAbout);
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(EditProfileUI.this, R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                    aboutTv.setText(oldAbout);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

	/**
	 * Like setAbout but with only the empty check and a 150-byte limit, which is 50 Chinese
	 * characters under UTF-8; there is no script or numeral check. The label is set before the
	 * request and restored on failure, and the cached User gets the hobby only on success.
	 */
	protected void setHobby(DialogInterface dialog, final String hobby) {
        if (hobby.getBytes().length == 0) {
            return;
        } else if (hobby.getBytes().length > 150) {
            Toast.makeText(EditProfileUI.this, R.string.hobby_too_long,
                    Toast.LENGTH_SHORT).show();
            return;

        }
        // The dialog closes before the unchanged-hobby test, so confirming the same text sends
        // nothing.
        dialog.dismiss();
        final User user = User.current();
        if (user != null) {
            if (hobby.equals(user.hobby)) {
                return;
            }
            hobbyTv.setText(hobby);
            final String oldHobby = user.hobby;
            Api api = Api.get();
            api.setHobby(hobby, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    User user = User.current();
                    if (user != null) {
                        user.hobby = hobby;
                        User.current(user);
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(EditProfileUI.this, resp.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                    hobbyTv.setText(oldHobby);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    Log.e(TAG, responseBody == null ? "" : new String(responseBody));
                    Toast.makeText(EditProfileUI.this, R.string.server_error,
                            Toast.LENGTH_SHORT).show();
                    hobbyTv.setText(oldHobby);
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(EditProfileUI.this, R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                    hobbyTv.setText(oldHobby);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }
}
